/*
 * Wraps one realized MMAPI Player for a bundled sound. Every call swallows exceptions, so a player
 * that could not be created stays null and each call then does nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐播放; 没有声音设备时静默失败, 游戏照常进行
public final class SoundPlayer {
    public boolean enabled = true;
    private Player player;

    public SoundPlayer(String resource, String mimeType) {
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(resource), mimeType);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }

    // loopCount: 1 播放一次
    public final void play(int loopCount) {
        // Rechecks the sound switch first, so a toggle takes effect on the next play.
        refresh();
        if (!enabled) {
            return;
        }
        try {
            // Stopping and rewinding restarts the sound from its beginning even when it is still
            // playing.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    // 与声音开关一致: 显示 "Sound Off" 时声音是开着的
    public final void refresh() {
        enabled = RaceCanvas.soundLabel.equals("Sound Off");
        if (!enabled) {
            stop();
        }
    }
}
