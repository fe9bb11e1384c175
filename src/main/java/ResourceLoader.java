/*
 * Reads raw resource bytes and turns palette-indexed pixel data into an RGB image, choosing one
 * frame and applying the mirror and diagonal flags.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 资源读取与调色板图像
// .d 文件: 每字节一个调色板索引, 各帧依次存放 (每帧 w*h 字节)
// .p 文件: 每种颜色 R,G,B 三个字节
public final class ResourceLoader {

    public static byte[] readBytes(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Resource not found: " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Copies until read returns 0 or -1; a missing resource has already failed with an
        // IOException.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // transparent: 透明的调色板索引, -1 为不透明
    // flags: 1 沿对角线翻转, 2 上下翻转, 4 左右翻转
    public static Image buildImage(int w, int h, int colours, byte[] data, byte[] palette, int transparent, int flags, int frame, int unused0) {
        int[] colour = new int[colours];
        // Each entry gets alpha 0xFF. Colours past the end of the palette stay 0, which is fully
        // transparent.
        for (int i = 0; i < colours && i * 3 + 2 < palette.length; i++) {
            colour[i] = 0xFF000000 | (palette[i * 3] & 0xFF) << 16 | (palette[i * 3 + 1] & 0xFF) << 8 | (palette[i * 3 + 2] & 0xFF);
        }
        int[] rgb = new int[w * h];
        // Frame n starts n*w*h bytes in; for example, with w 4 and h 2, frame 1 starts at byte 8.
        int offset = frame * w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The source pixel for destination (x, y) is found in this order: flag 4 mirrors
                // x, flag 2 mirrors y, then flag 1 swaps the two. With w 4 and flag 4, x 1 reads
                // column 2.
                int sx = (flags & 4) != 0 ? w - 1 - x : x;
                int sy = (flags & 2) != 0 ? h - 1 - y : y;
                if ((flags & 1) != 0) {
                    int t = sx;
                    sx = sy;
                    sy = t;
                }
                // The byte is masked to 0..255 first, and every index must be below colours.
                int index = data[offset + sy * w + sx] & 0xFF;
                rgb[y * w + x] = index == transparent ? 0 : colour[index];
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
