/*
 * Drives the single-player bet table through Phone, choosing the main menu's first item twice to
 * reach the table at screen 90. Tests run in name order and share one game, so each starts where
 * the previous one left off. job12 saves the race horses for job13, and job14 quits and restarts
 * the MIDlet to check that the players were kept. ODDS is the list the game's odds grid is checked
 * against, indexed by a pair of horse ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Jobs 7-14: the single-player bet table, its menu, horse status, new player, race, skip, result, saved players
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {
    static String[] horses;
    /**
     * The index is high*(high-1)/2 + low, so ids 1 and 3 give index 4 and odds 10.
     */
    static final int[] ODDS = {3, 4, 5, 8, 10, 20, 30, 40, 60, 80, 100, 125, 250, 500, 1000};

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toMenu();
        Phone.choose(0);
        Phone.choose(0);
        Phone.screen(90);
    }

    static RaceCanvas game() {
        return Phone.game();
    }

    /**
     * Goes up and left until at or before the target, then down and right until at or past it.
     * Each pressUntil gives up after ten presses. Row r has 5 - r boxes, so moving up first
     * reaches the target column in a row wide enough for it.
     */
    static void moveTo(int row, int col) {
        Phone.pressUntil("row " + row, () -> RaceCanvas.selRow <= row, Phone.UP);
        Phone.pressUntil("column " + col, () -> RaceCanvas.selCol <= col, Phone.LEFT);
        Phone.pressUntil("row " + row, () -> RaceCanvas.selRow >= row, Phone.DOWN);
        Phone.pressUntil("column " + col, () -> RaceCanvas.selCol >= col, Phone.RIGHT);
    }

    @Test
    public void job07BetTable() {
        // The table opens with a dialog (dialogState 1) that the first '1' closes. Later '1'
        // presses step currentPlayer through 0, 1, 2 and back to 0.
        assertEquals(1, game().dialogState);
        Phone.press('1');
        assertEquals(0, game().dialogState);
        assertFalse(RaceCanvas.firstRun);
        assertEquals(0, RaceCanvas.currentPlayer);
        Phone.press('1', '1');
        assertEquals(2, RaceCanvas.currentPlayer);
        Phone.press('1');
        assertEquals(0, RaceCanvas.currentPlayer);

        // odds of box (lane a, lane b) come from the two horses' ids
        for (int a = 0; a < 6; a++) {
            for (int b = a + 1; b < 6; b++) {
                int low = Math.min(game().horseIds[a], game().horseIds[b]);
                int high = Math.max(game().horseIds[a], game().horseIds[b]);
                assertEquals(ODDS[high * (high - 1) / 2 + low], RaceCanvas.oddsGrid[a][5 - b]);
            }
        }

        // the selection box moves over bet boxes only
        Phone.press(Phone.LEFT, Phone.UP);
        assertEquals(0, RaceCanvas.selRow);
        assertEquals(0, RaceCanvas.selCol);
        // Box column c is drawn at x 35 + 36c and row r at y 75 + 36r, so (0,4) gives x 179.
        moveTo(0, 4);
        assertEquals(35 + 4 * 36, game().viewport.x);
        // Neither key moves from (0,4) because there is no column 5 and row 1 has only four boxes.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(0, RaceCanvas.selRow);
        assertEquals(4, RaceCanvas.selCol);
        moveTo(4, 0);
        assertEquals(75 + 4 * 36, game().viewport.y);
        // From (4,0), the only box in row 4, RIGHT and DOWN do nothing.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(4, RaceCanvas.selRow);
        assertEquals(0, RaceCanvas.selCol);

        // bets: up raises, down lowers, 20 at most a box, both wrap by 20
        int money = game().playerMoney[0];
        // '5' enters bet mode on (4,0), and player money follows each bet change. Three UP presses
        // and one DOWN leave 2; the next DOWN presses give 1, 0, then 20 after wrapping.
        Phone.press('5');
        assertTrue(game().betMode);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.DOWN);
        assertEquals(2, RaceCanvas.playerBets[0][4][0]);
        assertEquals(money - 2, game().playerMoney[0]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(20, RaceCanvas.playerBets[0][4][0]);
        assertEquals(money - 20, game().playerMoney[0]);
        Phone.press(Phone.UP);
        assertEquals(0, RaceCanvas.playerBets[0][4][0]);
        assertEquals(money, game().playerMoney[0]);
        // a box that another player filled to 20 takes no more and gives nothing back
        Phone.press(Phone.DOWN, Phone.FIRE, '1', Phone.FIRE);
        // Player 1 is now current on the box that player 0 filled to 20, and UP there leaves both
        // that player's bet and money unchanged.
        int other = game().playerMoney[1];
        Phone.press(Phone.UP);
        assertEquals(0, RaceCanvas.playerBets[1][4][0]);
        assertEquals(other, game().playerMoney[1]);
        // Pressing '1' twice moves from player 1 through 2 to 0. Player 0's UP then wraps 20 to 0
        // and refunds the 20.
        Phone.press(Phone.FIRE, '1', '1', Phone.FIRE, Phone.UP);
        assertEquals(money, game().playerMoney[0]);
        Phone.press(Phone.FIRE);
        assertFalse(game().betMode);
    }

    @Test
    public void job08BetTableMenuOpensAndResumes() {
        Phone.openTableMenu();
        // The action index wraps, so UP from 0 gives 4, the last of five actions, and RIGHT_SOFT
        // closes the menu.
        assertEquals(1, game().dialogState);
        Phone.press(Phone.UP);
        assertEquals(4, game().actionIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game().dialogState);
    }

    @Test
    public void job09HorseStatus() {
        Phone.openTableMenu();
        Phone.chooseAction(0);
        Phone.screen(92);
        // Horse selection wraps over six horses: 0, then DOWN gives 1, UP gives 0, and UP again
        // gives 5.
        Phone.press(Phone.DOWN);
        assertEquals(1, game().selectedHorse);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(5, game().selectedHorse);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
    }

    @Test
    public void job10NewPlayerNameEntry() {
        Phone.press('1');
        assertEquals(1, RaceCanvas.currentPlayer);
        // a player with no money left names a new player at once, from PLAYERn and its first letter
        for (int box = 0; game().playerMoney[1] > 0; box++) {
            moveTo(box / 4, box % 4);
            Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        }
        Phone.openTableMenu();
        // With no money, action 1 opens name entry at once (newAccount) without asking to confirm.
        Phone.chooseAction(1);
        assertTrue(game().newAccount);
        // Six RIGHT presses reach the seventh character, '2' writes A there, and LEFT_SOFT saves
        // the name with a fresh 200.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, '2', Phone.LEFT_SOFT);
        assertEquals("PLAYERA", game().playerNames[1]);
        assertEquals(200, game().playerMoney[1]);

        Phone.openTableMenu();
        Phone.chooseAction(1);
        // A player who still has money is asked to confirm first, and LEFT_SOFT accepts and opens
        // name entry.
        assertTrue(game().confirmCreate);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(game().newAccount);
        // Name entry is multi-tap: '2' twice gives B, '6' once gives M, '9' four times gives Z,
        // and RIGHT moves to the next position. The untouched YER2 comes from the default name.
        Phone.press('2', '2', Phone.RIGHT, '6', Phone.RIGHT, '9', '9', '9', '9');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("BMZYER2", game().playerNames[1]);
        assertEquals(200, game().playerMoney[1]);
        assertEquals("BMZYER2", game().profile.playerNames[1]);

        // a blank name becomes PLAYERn
        Phone.openTableMenu();
        Phone.chooseAction(1);
        Phone.press(Phone.LEFT_SOFT);
        // Seven '0' presses with RIGHT blank every position, and a blank name is stored as the
        // default PLAYER2.
        for (int i = 0; i < 7; i++) {
            Phone.press('0', Phone.RIGHT);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("PLAYER2", game().playerNames[1]);
        // Pressing '1' twice steps from player 1 through 2 back to 0 for the next tests.
        Phone.press('1', '1');
        assertEquals(0, RaceCanvas.currentPlayer);
    }

    @Test
    public void job11RaceRunsToTheResult() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("confirm", () -> RaceCanvas.slideOffset >= 240 && RaceCanvas.inputEnabled);
        // No bets were placed, so confirming leads to the skip prompt, where LEFT_SOFT runs the
        // race at screen 91 instead of skipping.
        assertTrue(RaceCanvas.noBetsPlaced);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(RaceCanvas.skipPrompt);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(91);
        // Waits until the leader passes 500, so the race is seen in motion before it ends at
        // result screen 93.
        Phone.await("horses to run", () -> game().horseTotalDistance[RaceCanvas.leaderIndex] > 500);
        Phone.await("the race to end", () -> game().screen == 93);
        assertTrue(RaceCanvas.raceFinished);
        Phone.screen(93);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
    }

    @Test
    public void job12SkipToTheResultThatPaysTheWinningBox() {
        int money = game().playerMoney[0];
        // One unit on each of the 15 boxes (5 + 4 + 3 + 2 + 1) covers every pair of lanes, so
        // exactly one box wins whatever the result.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5 - row; col++) {
                moveTo(row, col);
                Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
            }
        }
        assertEquals(money - 15, game().playerMoney[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("confirm", () -> RaceCanvas.slideOffset >= 240 && RaceCanvas.inputEnabled);
        assertFalse(RaceCanvas.noBetsPlaced);
        // LEFT_SOFT confirms, and RIGHT_SOFT at the skip prompt jumps to the result.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.screen(93);

        int first = Math.min(game().rankOrder[0], game().rankOrder[1]);
        int second = Math.max(game().rankOrder[0], game().rankOrder[1]);
        // The paying box is the one for the first two lanes in either order, and one unit there
        // returns payout; for example, lanes 1 and 4 pay oddsGrid[1][1].
        assertEquals(RaceCanvas.oddsGrid[first][5 - second], RaceCanvas.payout);
        assertEquals(money - 15 + RaceCanvas.payout, game().playerMoney[0]);
        assertEquals(money - 15 + RaceCanvas.payout, game().profile.playerMoney[0]);
        // rankOrder must hold each of the six lanes exactly once.
        int[] order = game().rankOrder.clone();
        java.util.Arrays.sort(order);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, order);
        // Kept so job13 can check that a new race builds a new name array.
        horses = game().raceHorseNames;
    }

    @Test
    public void job13ResultBackStartsANewRace() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
        // Going back from the result deals a new race, with the odds filled again and all bets
        // reset to 0.
        assertNotEquals(0, RaceCanvas.oddsGrid[0][0]);
        assertEquals(0, RaceCanvas.playerBets[0][0][0]);
        assertNotSame(horses, game().raceHorseNames);
    }

    @Test
    public void job14PlayersSurviveARestart() {
        String[] names = game().playerNames.clone();
        int[] money = game().playerMoney.clone();
        Phone.openTableMenu();
        // In single-player mode, action 4 goes to screen 20 and ends the MIDlet, and Phone.start
        // then starts it again in the same emulator.
        Phone.chooseAction(4);
        Phone.screen(20);
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        Phone.start();
        Phone.toMenu();
        // The players match, so they were saved and read back across the restart.
        assertArrayEquals(names, game().playerNames);
        assertArrayEquals(money, game().playerMoney);
    }
}
