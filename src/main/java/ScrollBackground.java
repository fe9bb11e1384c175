/*
 * Draws a tile-map background that moves by speed pixels per paint and wraps its map one strip at
 * a time. init sizes the grid and allocates an off-screen buffer. Each paint draws the previous
 * buffer shifted, redraws the base image and tiles into the buffer, shows it, then calls advance.
 * With div 2 map rows move down the screen; otherwise they become columns moving left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 背景
public final class ScrollBackground {
    public int tileWidth;//宽度
    public int tileHeight;//高度
    public int columns;//屏幕列数
    public int rows;//屏幕行数
    public int stripLength;//条带长度
    public int stripCount;//条带数
    public int startIndex;//起始索引
    public byte[] tileMap;//地图
    public byte[] scrollBuffer;//滚动缓冲区
    public byte div;//分割
    public byte scrollOffset;
    public byte scrolledStrips;//已滚过的条带数
    public boolean firstTime;
    public int speed;//速度
    public boolean stopScroll;
    
    public int viewLength = 270;//视图长度
    public int viewVerticalLength = 320;//视图垂直长度
    public Image[] tiles;//瓦片数组
    public Image backBuffer;//背景图像缓冲
    public Graphics backGraphics;//图形
    public int type;
    public boolean looping;

    // 初始化滚动背景
    public final void init(byte[] map, byte[] scrollMap, byte speed, boolean isLoop, byte div, Image[] tiles, int type) {
        this.type = type;
        this.tiles = tiles;//读入背景瓦片数组
        tileMap = map;//铺满背景的瓦片图索引
        scrollBuffer = scrollMap;//只滚动的缓冲区
        this.speed = speed;//移动速度
        tileWidth = this.tiles[0].getWidth();//单个瓦片图的宽度
        tileHeight = this.tiles[0].getHeight();//单个瓦片图的高度
        this.div = div;
        //一副视图屏幕内的tile的列数
        if(this.div == 2) {
            // Rounds up to whole tiles, and rows gets one more for a part-scrolled tile: 48-pixel
            // tiles give 320/48 = 6, plus 1 for the remainder 32, plus 1, making 8.
            columns = viewLength / tileWidth + (viewLength % tileWidth > 0 ? 1 : 0);
            rows = viewVerticalLength / tileHeight + 1 + (viewVerticalLength % tileHeight > 0 ? 1 : 0);
        } else {            
            columns = viewVerticalLength / tileHeight + (viewVerticalLength % tileHeight > 0 ? 1 : 0);
            rows = viewLength / tileWidth + 1 + (viewLength % tileWidth > 0 ? 1 : 0);
        }
        
        // The final column count depends only on type: 5 for type 93, otherwise 3.
        this.columns = type == 93 ? 5 : 3;
        
        stripLength = columns;//条带长度就是列数
        stripCount = tileMap.length / columns;//条带数(也就是坐标数量/列数)
        // Painting reads columns*rows entries from here, e.g. a 60-entry map with 3 columns and 8
        // rows starts at 36.
        startIndex = tileMap.length - columns * rows;//起始索引
        
        scrolledStrips = 0;
        scrollOffset = 0;
        firstTime = true;
        stopScroll = false;
        looping = isLoop;
        // The extra tile in each direction holds the tile that is partly scrolled in; type 94 gets
        // a buffer only 48 pixels plus one tile high.
        backBuffer = type == 94 ? Image.createImage(viewLength + tileWidth, 48 + tileHeight) : Image.createImage(viewLength + tileWidth, viewVerticalLength + tileHeight);        
        backGraphics = backBuffer.getGraphics();//创建图形
    }

    // 绘制
    public final void paint(Graphics g, boolean updateGfx) {
        if(div == 2) {
            // Anchor 20 is Graphics.TOP|LEFT; stopScroll pins the old frame at 0 instead of
            // shifting it by speed.
            g.drawImage(backBuffer, 0, stopScroll ? 0 : speed, 20);
        } else if(type == 93) {
            g.setClip(stopScroll ? 0 : -speed, 51, viewLength + speed, 160);
            g.drawImage(backBuffer, stopScroll ? 0 : -speed, 0, 20);
        } else {
            g.setClip(stopScroll ? 0 : -speed, 0, viewLength + speed, 51);
            g.drawImage(backBuffer, stopScroll ? 0 : -speed, 0, 20);
        }
        backGraphics.drawImage(RaceCanvas.bgImage, 0, 0, 20);
        
        for(int index = startIndex, i = 0; i < rows; i++)
            for(int j = 0; j < columns; j++) {
                // Without updateGfx only the first two rows are redrawn.
                if(!updateGfx && i > 1)
                    continue;
                
                byte tile = tileMap[index];
                int tileX = j * tileWidth;
                // Row 0 sits one tile above the top, and every row slides down by scrollOffset.
                int tileY = (i - 1) * tileHeight + scrollOffset;
                
                if(div != 2) {
                    if(type == 93) {
                        // Rows run right to left: 7 rows of 48-pixel tiles with offset 10 put row
                        // 0 at 6*48 - 10 = 278; column j sets the height, below a 51-pixel band
                        // for type 93.
                        tileX = (rows - 1) * tileWidth - i * tileWidth - scrollOffset;
                        tileY = 51 + j * tileHeight;
                    } else {
                        tileX = (rows - 1) * tileWidth - i * tileWidth - scrollOffset;
                        tileY = j * tileHeight;
                    }
                }
                backGraphics.drawImage(tiles[tile], tileX, tileY, 20);
                index++;
            }

        g.drawImage(backBuffer, 0, 0, 20);
        advance();
    }

    private void advance() {

        if (scrollOffset > tileHeight) {
            scrollOffset = 0;
            scrolledStrips++;
            byte newMap[] = new byte[tileMap.length];
            // With 4 strips of 3, lastStrip is 9, so new entries 0-2 come from old 9-11 and
            // entries 3-11 from old 0-8.
            int lastStrip = (stripCount - 1) * stripLength;
            byte target[];
            if (scrollBuffer != null) {
                // The buffer's last strip enters the map's front while the map's last strip goes
                // to the buffer's front; arraycopy treats overlapping ranges as if copied through
                // a temporary array.
                System.arraycopy(scrollBuffer, lastStrip, newMap, 0, stripLength);
                System.arraycopy(scrollBuffer, 0, scrollBuffer, stripLength, lastStrip);
                target = scrollBuffer;
            } else {
                target = newMap;
            }
            System.arraycopy(tileMap, lastStrip, target, 0, stripLength);
            System.arraycopy(tileMap, 0, newMap, stripLength, lastStrip);
            // Once stopScroll is set the offset stops growing, so no further strip rotates.
            if (looping && firstTime && scrolledStrips == stripCount - rows)
                stopScroll = true;
            if (scrolledStrips == stripCount) {
                scrolledStrips = 0;
                firstTime = true;
            }
            tileMap = newMap;
        }
        
        if (!stopScroll)
            scrollOffset += speed;
    }
}
