/*
 * Draws the bet table's selection box from a strip of stacked frames, showing one frame at a time.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 下注表的选择框
public final class Viewport {
    public static Image boxImage;//选择框图像, 各帧上下排列
    public int x;
    public int y;
    public int width;//可绘制区域
    public int height;
    public int frames;//帧数

    public Viewport(int x, int y, int width, int height, int frames) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public static void init() throws IOException {
        boxImage = Image.createImage("/Viewport.i");
    }

    // 逐帧闪烁
    public final void paint(Graphics g) {
        // Each frame shows for three counter ticks. With an image 60 high and 2 frames, size is
        // 30, so counter 4 gives frame 1, drawn 30 pixels up so that the clip shows only that
        // frame.
        int size = boxImage.getHeight() / frames;
        g.setClip(0, 0, width, height);
        g.clipRect(x, y, boxImage.getWidth(), size);
        g.drawImage(boxImage, x, y - RaceCanvas.frameCounter / 3 % frames * size, 20);
    }
}
