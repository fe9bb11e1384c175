/*
 * Holds one frame-animated image at a position: update steps the frame index every delayFrame
 * calls and wraps it, and draw paints the current frame unless hidden.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 单个动画
public class Sprite {
    public int posX;
    public int posY;
    public Image[] frames;
    public int frame;
    public int maxFrame;
    public int increment;//增量
    public int lifeTime;
    public int delayFrame;
    public int frameCount;
    public int frameHeight;
    public boolean hide;
    public int scale;

    public Sprite() {
        hide = false;
        scale = 1;
    }

    public Sprite(int frame, int increment, int frameDelay, int maxFrame, int posX, int posY, int width, int height, int lifeTime, int spriteId, int spriteTimer, int frameCounter) {
        hide = false;
        scale = 1;
        this.posX = posX;
        this.posY = posY;
        this.frame = frame;
        this.maxFrame = maxFrame;
        this.increment = increment;
        // The counter starts full, so the first step comes after frameDelay update calls.
        frameCount = frameDelay;
        this.lifeTime = lifeTime;
        this.delayFrame = frameDelay;
    }

    //设置动画的帧
    public final void setFrames(Image[] frames) {
        this.frames = frames;//读入动画帧数组
        // frames must hold at least one image.
        frameHeight = frames[0].getHeight();//第一帧的高度
    }

    public final void update() {
        
        // A delayFrame of 0 or less never animates; a delay of 3 steps the frame on every third
        // call.
        if (delayFrame > 0 && --frameCount <= 0)
        {
            frameCount = delayFrame;
            frame += increment;//画面index后移一张
            // Wrapping resets rather than taking a remainder: with maxFrame 4, frame 3 plus 1
            // gives 0, and frame 0 minus 1 gives 3.
            if (frame >= maxFrame)
                frame = 0;//动作播完重来
            else
            if (frame < 0)
                frame = maxFrame - 1;//动作播完重来
        }
    }

    //状态标志,最低位为1时从列表中移除
    public int getState() {
        // Not final, so subclasses can override it; this version keeps every sprite in a
        // SpriteList.
        return 0;
    }

    public final void draw(Graphics g) {
        if (!hide)
            g.drawImage(frames[frame], posX, posY, 20);
    }
}
