/*
 * Keeps scene objects in insertion order and paints them in that order, so later items are drawn
 * over earlier ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 场景对象列表
public class ObjectList {
    private Vector items = new Vector();

    public final void add(Object item) {
        items.addElement(item);
    }

    public final int size() {
        return items.size();
    }

    public final Object elementAt(int i) {
        return items.elementAt(i);
    }

    public final void removeElementAt(int i) {
        items.removeElementAt(i);
    }

    // 绘制每个对象
    public final void paint(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            // Any item that is not a Sprite is cast to Viewport, so only these two types may be
            // added.
            if (item instanceof Sprite) {
                ((Sprite) item).draw(g);
            } else {
                ((Viewport) item).paint(g);
            }
        }
    }
}
