/*
 * Drives the online part of the game end to end against a GameServer on a free localhost port,
 * with the MIDlet run through Phone. Tests run in name order and share one server, account and
 * game state. job15 logs in, job16 bets and races, job17 to job19 use the table menu's online
 * actions, job20 causes connection errors, and the rule tests follow. The server subclass can
 * delay one answer or replace one reply to force a chosen case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Jobs 15-20 against the game server stand-in from stubs/, started here on localhost
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * tamper holds a reply code. The first reply that starts with that code and '|' is replaced by
     * tampered, and then tamper is cleared.
     */
    static String tamper;//when set, the next reply of that code is replaced
    static String tampered;
    /**
     * The test sets this to make the next answer wait five seconds, which is long enough to cancel
     * the request.
     */
    static volatile boolean slow;

    static GameServer server = new GameServer() {
        synchronized String answer(String query) {
            if (slow) {
                slow = false;
                Phone.pause(5000);
            }
            String reply = super.answer(query);
            if (tamper != null && reply.startsWith(tamper + "|")) {
                tamper = null;
                return tampered;
            }
            return reply;
        }
    };

    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed before the server
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.start(port);
        Phone.start();
        // This is set after Phone.start because startApp overwrites the field with the Server-URL
        // property when the MIDlet starts.
        ServerConnection.url = "http://localhost:" + port + "/horse";
        Phone.toMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static RaceCanvas game() {
        return Phone.game();
    }

    static void login(String phone, String password) {
        // Unless singleMenu is set, menu item 0 is chosen first, and item 1 then opens the login
        // form. The form is ready when it is current, the canvas shows screen 71 and no transition
        // runs.
        if (!game().singleMenu) {
            Phone.choose(0);
        }
        Phone.choose(1);
        Phone.await("login form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.loginForm && game().screen == 71 && !game().transition.running);
        Phone.midlet.phoneField.setString(phone);
        Phone.midlet.passwordField.setString(password);
        command(Phone.midlet.loginCommand, Phone.midlet.loginForm);
    }

    static void command(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
        // Sends the command through MicroEmulator's display access, so MainMidlet.commandAction
        // receives it the way a soft key would deliver it.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().commandAction(c, d);
    }

    static GameServer.Account account(String phone) {
        return server.accounts.get(phone);
    }

    @Test
    public void job15LoginShowsTheOnlineTable() {
        // after a single-player horse status and back to the menu, the online table still starts anew
        Phone.choose(0);
        // Together with the first choose this reaches the single-player table at screen 90, and
        // '1' closes the dialog shown on entry.
        Phone.choose(0);
        Phone.screen(90);
        Phone.press('1');
        Phone.openTableMenu();
        Phone.chooseAction(0);
        Phone.screen(92);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
        Phone.openTableMenu();
        // In single-player mode, action 2 of the table menu returns to the main menu.
        Phone.chooseAction(2);
        Phone.screen(12);
        login("5550001", "secret");
        Phone.screen(90);
        assertTrue(RaceCanvas.loggedIn);
        assertEquals("5550001", game().name);
        assertEquals(1000, game().bankroll);
        assertArrayEquals(account("5550001").horseIds, game().horseIds);
        // Odds for a pair of horses use the index high*(high-1)/2 + low, so ids 2 and 5 give
        // ODDS[12]. oddsGrid[0][4] is the box for lanes 0 and 1.
        int first = Math.min(game().horseIds[0], game().horseIds[1]);
        int second = Math.max(game().horseIds[0], game().horseIds[1]);
        assertEquals(GameServer.ODDS[second * (second - 1) / 2 + first], RaceCanvas.oddsGrid[0][4]);
    }

    @Test
    public void job16BetAndRaceWithTheServersResult() {
        // FIRE enters bet mode on the selected box, three UP presses raise its bet to 3, and FIRE
        // leaves bet mode.
        Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(997, game().bankroll);
        assertEquals("3|0|0|0|0|0|0|0|0|0|0|0|0|0|0|", RaceCanvas.betsToString());
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT opens the confirm panel, which counts as open once slideOffset reaches 240.
        Phone.await("confirm", () -> RaceCanvas.slideOffset >= 240 && RaceCanvas.inputEnabled);
        // LEFT_SOFT starts the race, and RIGHT_SOFT at the skip prompt jumps to the result at
        // screen 93.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.screen(93);
        GameServer.Account account = account("5550001");
        assertEquals(account.bankroll, game().bankroll);
        // The win check treats the box as the one for lanes 0 and 5. It pays 3 times payout only
        // when those two lanes finish first and second, in either order.
        boolean won = Math.min(game().rankOrder[0], game().rankOrder[1]) == 0 && Math.max(game().rankOrder[0], game().rankOrder[1]) == 5;
        assertEquals(997 + (won ? 3 * RaceCanvas.payout : 0), account.bankroll);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
        // Going back from the result reloads the account's horses and clears the bets.
        assertArrayEquals(account.horseIds, game().horseIds);
        assertEquals(0, RaceCanvas.betAmounts[0][0]);
    }

    @Test
    public void job17HallOfFame() {
        // This 101 query goes straight to the server so that an account for 5550002 named Ann
        // exists. Its bankroll is then raised so it tops the hall of fame.
        server.answer("q=101|5550002|1|Ann|pw|x|k|");
        account("5550002").bankroll = 5000;
        Phone.openTableMenu();
        // When online, action 2 opens the hall of fame at screen 50.
        Phone.chooseAction(2);
        Phone.screen(50);
        assertEquals("Ann", game().hallNames[0]);
        assertEquals(5000, game().hallScores[0]);
        assertEquals("5550001", game().hallNames[1]);
        // Rows past the known accounts show '-', and the logged-in player ranks 2 behind Ann's
        // 5000.
        assertEquals("-", game().hallNames[2]);
        assertEquals(2, game().rank);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
    }

    @Test
    public void job18EditAccount() {
        Phone.openTableMenu();
        Phone.chooseAction(1);
        // Action 1 opens the edit form, which like the login form is ready once current, at screen
        // 72 and with no transition running.
        Phone.await("edit form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.editForm && game().screen == 72 && !game().transition.running);
        Phone.midlet.newNameField.setString("Rider");
        Phone.midlet.passwordField.setString("newpw");
        Phone.midlet.confirmField.setString("newpw");
        command(Phone.midlet.saveCommand, Phone.midlet.editForm);
        // Screen 75 shows the server's message, and RIGHT_SOFT from there returns to the table
        // with the new name.
        Phone.screen(75);
        assertEquals("You have successfully change password and name!", RaceCanvas.errorMessage);
        assertEquals("Rider", account("5550001").name);
        assertEquals("newpw", account("5550001").password);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(90);
        assertEquals("Rider", game().name);

        // a confirm that differs brings the form back
        Phone.openTableMenu();
        Phone.chooseAction(1);
        Phone.await("edit form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.editForm && game().screen == 72 && !game().transition.running);
        Phone.midlet.passwordField.setString("one");
        Phone.midlet.confirmField.setString("two");
        command(Phone.midlet.saveCommand, Phone.midlet.editForm);
        // A mismatched confirm also ends at screen 75, but RIGHT_SOFT there leads back to the edit
        // form. Cancel then returns to the table through MainMidlet's cancel branch.
        Phone.screen(75);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("edit form again", () -> Phone.midlet.display.getCurrent() == Phone.midlet.editForm && game().screen == 72 && !game().transition.running);
        command(Phone.midlet.cancelCommand, Phone.midlet.editForm);
        Phone.screen(90);
    }

    @Test
    public void job19Logout() {
        Phone.openTableMenu();
        // Action 4 logs out and returns to the main menu.
        Phone.chooseAction(4);
        Phone.screen(12);
        assertFalse(RaceCanvas.loggedIn);
    }

    @Test
    public void job20ConnectionErrors() throws Exception {
        // A wrong password ends at message screen 75, and RIGHT_SOFT goes back to the menu.
        login("5550001", "wrong");
        Phone.screen(75);
        assertEquals("Wrong phone number or password", RaceCanvas.errorMessage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);

        // The next answer waits five seconds, so the test can catch screen 74 with the request in
        // flight and cancel it with RIGHT_SOFT.
        slow = true;
        login("5550003", "pw");
        Phone.await("the login request", () -> game().screen == 74 && !game().connection.ready);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(75);
        assertEquals("Connection cancelled", RaceCanvas.errorMessage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);

        // With the server stopped, the connection fails. The server is started again on the same
        // port before the last step, so later tests can reach it.
        server.stop();
        login("5550001", "one");
        Phone.screen(75);
        assertEquals("Cannot connect to the server. Please Try Again", RaceCanvas.errorMessage);
        server.start(port);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);
    }

    @Test
    public void ruleInvalidHorseIdsAreRefused() {
        // The login reply keeps status 200 but carries horse ids that the client must refuse.
        tamper = "1001";
        tampered = "1001|200|1000|0|0|1|2|3|4|1000|x|";
        login("5550001", "one");
        Phone.screen(75);
        assertEquals("Invalid Data. Please Try Again", RaceCanvas.errorMessage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(12);
    }

    @Test
    public void ruleRefusedRaceGivesTheBetsBack() {
        login("5550001", "one");
        Phone.screen(90);
        int bankroll = game().bankroll;
        Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(bankroll - 2, game().bankroll);
        Phone.await("confirm", () -> RaceCanvas.slideOffset >= 240 && RaceCanvas.inputEnabled);
        // Tampering is set only after the bets are placed, so the race request (1002) gets a 402
        // refusal. The bets must then be refunded and the box cleared.
        tamper = "1002";
        tampered = "1002|402|Not enough money|";
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.screen(75);
        assertEquals("Not enough money", RaceCanvas.errorMessage);
        assertEquals(bankroll, game().bankroll);
        assertEquals(0, RaceCanvas.betAmounts[0][0]);
    }
}
