/*
 * Draws the main-menu selection bar as a yellow box with a black outline. The bar slides toward
 * the last target set by drawSelector, and each paint call moves its position and size one step
 * closer.
 */
import javax.microedition.lcdui.Graphics;

// 主菜单的选择条
public final class MenuPainter {
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int targetX;
    public static int targetY;
    public static int targetWidth;
    public static int targetHeight;
    public static int step = 1;//每帧移动剩余距离的 1/step

    // 选择条移向新的菜单项
    public static void drawSelector(int x, int y, int width, int height, int step) {
        // The target reaches 5 pixels past the item on each side.
        targetX = x - 5;
        targetY = y;
        targetWidth = width + 10;
        targetHeight = height;
        MenuPainter.step = step;
    }

    public static void paint(Graphics g) {
        barX = approach(barX, targetX);
        barY = approach(barY, targetY);
        barWidth = approach(barWidth, targetWidth);
        barHeight = approach(barHeight, targetHeight);
        g.setColor(255, 204, 0);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0, 0, 0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
    }

    // 回到初始位置
    public static void reset() {
        barX = 0;
        barY = 0;
        barWidth = 0;
        barHeight = 0;
    }

    private static int approach(int value, int target) {
        // This uses integer division. With value 0, target 100 and step 4, the value goes 25, 43,
        // 57 and so on, and once the remaining distance is under step it snaps to the target.
        int d = (target - value) / step;
        if (d == 0) {
            return target;
        }
        return value + d;
    }
}
