import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs MainMidlet in MicroEmulator without a display (in-memory RMS) and presses its keys.
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static MainMidlet midlet;

    public static void start() {
        if (midlet == null) {
            // The first start loads the JAD so getAppProperty works. Later starts make a new
            // MIDlet in the same emulator, which keeps its in-memory RMS.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "src/main/jad/HorseRacing.jad", "MainMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        // Screen 11 is the first screen startApp sets.
        screen(11);
    }

    public static RaceCanvas game() {
        return midlet.gameCanvas;
    }

    // a key as the phone gives it to the shown screen, once that screen takes keys
    public static void press(int... keys) {
        for (int key : keys) {
            // Each key waits until the canvas takes input.
            await("input", () -> RaceCanvas.inputEnabled);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
            // The pause gives the canvas time to handle this key before the next one.
            pause(150);
        }
    }

    // waits for the screen to be shown with its opening transition done
    public static void screen(int n) {
        // game() is null until startApp has run.
        await("screen " + n, () -> game() != null && game().screen == n && !game().transition.running && RaceCanvas.inputEnabled);
        pause(200);
    }

    public static void await(String what, BooleanSupplier done) {
        // The wait gives up after 60 seconds and names the screen shown at that moment.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + (game() == null ? -1 : game().screen) + ")");
            }
            pause(50);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // moves the selector bar down to an item of the shown menu and selects it
    public static void choose(int item) {
        // Only DOWN is pressed, so the cursor reaches the item by moving or wrapping down.
        pressUntil("menu item " + item, () -> game().menuCursor == item, DOWN);
        press(FIRE);
    }

    // presses a key until done, ten times at the most
    public static void pressUntil(String what, BooleanSupplier done, int key) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // Ten presses without success fail the test instead of looping forever.
            if (i == 10) {
                fail("no " + what + " (screen " + game().screen + ", dialog " + game().dialogState + ")");
            }
            press(key);
        }
    }

    // the bet table's slide-in menu
    public static void openTableMenu() {
        press(LEFT_SOFT);
        await("bet-table menu", () -> RaceCanvas.slideOffset >= 240 && RaceCanvas.inputEnabled);
    }

    public static void chooseAction(int index) {
        pressUntil("menu action " + index, () -> game().actionIndex == index, DOWN);
        press(FIRE);
    }

    // main menu: from the title, with the items slid in
    public static void toMenu() {
        press(FIRE);
        screen(12);
        // The sixth item at x 50 or more means all items have slid in.
        await("menu items", () -> game().menuItemX[5] >= 50);
    }
}
