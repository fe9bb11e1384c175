/*
 * Draws and measures text in black with the system font, in a small or a large size, on the shared
 * frame graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文字绘制,用手机自带字体画在 RaceCanvas.frameGraphics 上, 画时裁剪区为整个屏幕
public final class TextRenderer {
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int rowSpacing = SMALL_FONT.getHeight();//行高

    // size 1 小字, 2 大字; align 0 左对齐, 1 居中, 2 右对齐
    public static void drawString(String s, int x, int y, int size, int align) {
        Graphics g = RaceCanvas.frameGraphics;
        // The caller's colour is saved and restored, but the clip is left at the full 240x320
        // screen.
        int color = g.getColor();
        g.setClip(0, 0, 240, 320);
        g.setFont(size == 2 ? LARGE_FONT : SMALL_FONT);
        g.setColor(0, 0, 0);
        g.drawString(s.replace('\t', ' '), x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT));
        g.setColor(color);
    }

    // 文字宽度
    public static int measure(String s, int size) {
        // Tabs become spaces here as in drawString, so the width matches what is drawn.
        return (size == 2 ? LARGE_FONT : SMALL_FONT).stringWidth(s.replace('\t', ' '));
    }
}
