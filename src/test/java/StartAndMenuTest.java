import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Jobs 1-6: start, main menu, instructions, about, sound switch, exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void job01StartShowsTitleWithArtAndSave() {
        assertEquals(11, Phone.game().screen);
        assertNotNull(RaceCanvas.logoImage);
        assertNotNull(RaceCanvas.betTileImage);
        assertNotNull(RaceCanvas.horseImages[5][3]);
        assertNotNull(RaceCanvas.bgImage);
        assertEquals("1", Phone.game().profile.profile);
        assertEquals(null, Phone.midlet.raceCanvas);
        assertSame(Phone.game(), Phone.midlet.display.getCurrent());
    }

    @Test
    public void job02MenuSlidesInAndSelectorFollows() {
        Phone.toMenu();
        assertEquals("Start Game", Phone.game().mainMenuItems[0]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.game().menuCursor);
        Phone.await("selector at item 2", () -> MenuPainter.barY == 38 + 2 * 25);
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(4, Phone.game().menuCursor);
        Phone.await("selector at Exit", () -> MenuPainter.barY == 38 + 4 * 25);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.game().menuCursor);
    }

    @Test
    public void job03InstructionsScrollAndGoBack() {
        Phone.choose(1);
        Phone.screen(41);
        assertEquals("Key Config", Phone.game().helpLines[12]);
        Phone.press(Phone.DOWN);
        assertEquals(-187, RaceCanvas.scrollOffset);
        Phone.press(Phone.DOWN);
        assertEquals(-187, RaceCanvas.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(0, RaceCanvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);
    }

    @Test
    public void job04AboutShowsPublisherAndGoesBack() {
        Phone.choose(3);
        Phone.screen(42);
        assertEquals("Harbor Games", Phone.game().helpLines[2]);
        assertEquals("Bluefield Studios", Phone.game().helpLines[7]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);
    }

    @Test
    public void job05SoundSwitchesAllPlayers() {
        Phone.choose(2);
        assertEquals("Sound On", Phone.game().mainMenuItems[2]);
        SoundPlayer[] players = {RaceCanvas.introMusic, RaceCanvas.bgMusic, RaceCanvas.finishMusic, RaceCanvas.enterMusic,
            RaceCanvas.selectMusic, RaceCanvas.startMusic, RaceCanvas.cancelMusic};
        for (SoundPlayer player : players) {
            assertTrue(!player.enabled);
        }
        RaceCanvas.enterMusic.play(1);
        assertTrue(!RaceCanvas.enterMusic.enabled);
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", Phone.game().mainMenuItems[2]);
        for (SoundPlayer player : players) {
            assertTrue(player.enabled);
        }
    }

    @Test
    public void job06ExitShowsCreditsThenEnds() {
        Phone.choose(4);
        Phone.screen(20);
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
