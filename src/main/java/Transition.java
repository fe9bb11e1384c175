/*
 * Animates two panels that close toward the middle of a rectangle or open from it, speeding up on
 * each tick. start sets the animation up and state advances it once per timer tick and reports its
 * end. draw paints the current frame only while the animation runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 换屏动画: 上下两块文件夹面板合拢(关闭)或分开(打开)
public final class Transition {
    public int target;//关闭后要载入的画面, 0 为打开
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean opening;
    public boolean running;
    public int speed;//每帧移动的像素
    public int acceleration;//每帧速度的增量
    public int cover;//每块面板盖住的高度

    // 同一动画进行中时不重新开始
    public final void start(int x, int y, int width, int height, int target, int opening, int acceleration, int speed) {
        // A repeat call with the same target and direction while running is ignored, so calling
        // start on every tick does not restart it.
        if (running && target == this.target && this.opening == (opening == 1)) {
            return;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.target = target;
        this.opening = opening == 1;
        this.acceleration = acceleration;
        this.speed = speed;
        // Opening starts fully closed, with each panel covering half the height.
        cover = this.opening ? height / 2 : 0;
        running = true;
    }

    // 每次计时调用: 一次动画结束时返回 1, 其余返回 0
    public final int state() {
        if (!running) {
            return 0;
        }
        // Closing with height 320, speed 4 and acceleration 2, cover goes 4, 10, 18, 28 and so on.
        // The run ends on the tick where cover reaches 160.
        cover += opening ? -speed : speed;
        speed += acceleration;
        if (cover <= 0 || cover >= height / 2) {
            running = false;
            return 1;
        }
        return 0;
    }

    public final void draw(Graphics g, Image[] panels, int panelHeight, int unused, int r, int gr, int bl) {
        if (!running) {
            return;
        }
        g.setClip(x, y, width, height);
        g.setColor(r, gr, bl);
        g.fillRect(x, y, width, cover);
        g.fillRect(x, y + height - cover, width, cover);
        // Anchor 20 is TOP|LEFT. The top panel image ends at the lower edge of the top strip, and
        // the bottom panel image starts at the upper edge of the bottom strip.
        g.drawImage(panels[1], x, y + cover - panelHeight, 20);
        g.drawImage(panels[0], x, y + height - cover, 20);
    }
}
