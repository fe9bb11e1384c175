/*
 * Drives the game through an emulated phone, relying on JUnit's name order: job01 to job06 share
 * the one phone session started before any test, each picking up where the last left off, and
 * job06 ends the MIDlet. The two rule tests sort after the jobs and call Transition and
 * ResourceLoader.buildImage directly, without pressing keys.
 */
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

    /**
     * Runs once for the whole class, so every job works on the same running game.
     */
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
        // The selector moves by animation, so the test polls for its y of 38 plus 25 per item,
        // which is 88 for item 2.
        Phone.await("selector at item 2", () -> MenuPainter.barY == 38 + 2 * 25);
        // Three UPs from item 2 pass items 1 and 0 and wrap to the last item, 4, and the following
        // DOWN from 4 wraps back to 0.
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
        // The page must reach its lowest offset, -187, in one DOWN, a second DOWN must not go
        // further, and one UP returns it to the top.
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
        // Item 2 switches sound, and its label then names the opposite choice, so after switching
        // sound off it reads Sound On.
        Phone.choose(2);
        assertEquals("Sound On", Phone.game().mainMenuItems[2]);
        SoundPlayer[] players = {RaceCanvas.introMusic, RaceCanvas.bgMusic, RaceCanvas.finishMusic, RaceCanvas.enterMusic,
            RaceCanvas.selectMusic, RaceCanvas.startMusic, RaceCanvas.cancelMusic};
        for (SoundPlayer player : players) {
            assertTrue(!player.enabled);
        }
        // Playing a disabled player must not enable it again.
        RaceCanvas.enterMusic.play(1);
        assertTrue(!RaceCanvas.enterMusic.enabled);
        // Relies on the cursor still being on item 2 after choose(2), so FIRE switches sound back
        // on.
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
        // The MIDlet ends asynchronously, so the test waits until the bridge no longer reports it
        // as current.
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void ruleTransitionEndsOnceAndRestartsOnlyForAnotherRun() {
        Transition transition = new Transition();
        assertEquals(0, transition.state());
        // One tick after a start toward target 41 the cover is recorded, and a second start toward
        // the same target must leave it. A start toward a new target, 42, resets it to 0.
        transition.start(0, -10, 240, 340, 41, 0, 1, 20);
        transition.state();
        int cover = transition.cover;
        transition.start(0, -10, 240, 340, 41, 0, 1, 20);
        assertEquals(cover, transition.cover);
        transition.start(0, -10, 240, 340, 42, 0, 1, 20);
        assertEquals(0, transition.cover);
        // Over 30 ticks the returned values must add up to 1, so the end is reported once and not
        // again on later ticks.
        int ends = 0;
        for (int tick = 0; tick < 30; tick++) {
            ends += transition.state();
        }
        assertEquals(1, ends);
        assertEquals(42, transition.target);

        transition.start(0, -10, 240, 340, 0, 1, 1, 20);
        // With these arguments the cover starts at 170, half of the 340 passed, and state must
        // stop returning 0 by its ninth call.
        assertEquals(170, transition.cover);
        int ticks = 1;
        while (transition.state() == 0) {
            ticks++;
        }
        assertTrue(ticks < 10);
    }

    @Test
    public void ruleBuildImagePicksTheFrameFlipsAndKeepsTransparency() {
        // The first four bytes are 9, which is outside the four-entry palette, and the checks
        // expect the pixels to come from bytes 4 to 7. Each palette entry is an RGB triple, with
        // reds of 0, 10, 20 and 30.
        byte[] data = {9, 9, 9, 9, 0, 1, 2, 3};
        byte[] palette = {0, 0, 0, 10, 0, 0, 20, 0, 0, 30, 0, 0};
        int[] plain = pixels(ResourceLoader.buildImage(2, 2, 4, data, palette, 0, 0, 1, 0));
        // Index 0 comes out transparent with alpha 0, while reds 10, 20 and 30 come out opaque as
        // 0xFF0A0000, 0xFF140000 and 0xFF1E0000.
        assertEquals(0, plain[0] >>> 24);
        assertEquals(0xFF0A0000, plain[1]);
        assertEquals(0xFF140000, plain[2]);
        assertEquals(0xFF1E0000, plain[3]);
        // With -1 as the sixth argument, index 0 stays opaque black. With 4, 2 or 1 as the
        // seventh, the checked pixel matches the frame mirrored left to right, top to bottom, or
        // across its diagonal, giving index 1, 2 and 2.
        assertEquals(0xFF000000, pixels(ResourceLoader.buildImage(2, 2, 4, data, palette, -1, 0, 1, 0))[0]);
        assertEquals(0xFF0A0000, pixels(ResourceLoader.buildImage(2, 2, 4, data, palette, 0, 4, 1, 0))[0]);
        assertEquals(0xFF140000, pixels(ResourceLoader.buildImage(2, 2, 4, data, palette, 0, 2, 1, 0))[0]);
        assertEquals(0xFF140000, pixels(ResourceLoader.buildImage(2, 2, 4, data, palette, 0, 1, 1, 0))[1]);
    }

    static int[] pixels(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[4];
        // Reads the 2x2 image row by row with a scan length of 2, so array index 1 is x 1, y 0 and
        // index 2 is x 0, y 1.
        image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        return rgb;
    }
}
