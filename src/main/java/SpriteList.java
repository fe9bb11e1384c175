// 动画列表
public final class SpriteList extends ObjectList {

    /**
     * Drops each element whose state has bit 0 set; i advances only when nothing is removed, so
     * the shifted-in element gets checked, and any element that throws is kept.
     */
    public final void removeFinished() {
        for (int i = 0; i < size();) { 
            try {
                Sprite sprite = (Sprite) elementAt(i);
                int j = sprite.getState();
                if ((j & 1) == 1)
                    removeElementAt(i);
                else
                    i++;
            } catch (Exception exception) {
                i++;
            }
        }
    }
}
