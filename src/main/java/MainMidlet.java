/*
 * Starts the game, holds the login and edit forms, and turns their commands into work for the game
 * canvas. startApp builds both canvases once, shows the loading canvas and sends the game canvas
 * to its first screen. commandAction copies the form fields into the game canvas, then sets its
 * serverAction and screen or starts a transition. destroyApp stops the timer that is shared
 * through RaceCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// 程序入口
public class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public RaceCanvas raceCanvas;//载入时显示的画布
    public RaceCanvas gameCanvas;//游戏画布
    public Form loginForm;
    public Form editForm;
    public TextField phoneField;
    public TextField passwordField;
    public TextField newNameField;
    public TextField confirmField;
    public StringItem infoItem;
    public Command loginCommand = new Command("Login", Command.OK, 1);
    public Command backCommand = new Command("Back", Command.BACK, 2);
    public Command saveCommand = new Command("Save", Command.OK, 1);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    public void startApp() {
        // The null check keeps the existing canvases when startApp runs again after pauseApp.
        if (display == null) {
            display = Display.getDisplay(this);
            // The server address comes from the Server-URL application property, and every
            // ServerConnection shares it.
            ServerConnection.url = getAppProperty("Server-URL");
            gameCanvas = new RaceCanvas(this);//先建游戏画布,由它持有计时器
            raceCanvas = new RaceCanvas(this);
            display.setCurrent(raceCanvas);
            gameCanvas.setScreen(11);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The timer is static on RaceCanvas, so it is cancelled and cleared here when the MIDlet
        // ends.
        if (RaceCanvas.timer != null) {
            RaceCanvas.timer.cancel();
            RaceCanvas.timer = null;
        }
    }

    // 登录与编辑表单的命令
    public void commandAction(Command c, Displayable d) {
        RaceCanvas game = gameCanvas;
        // The game canvas becomes current before any command is handled, so every form command
        // leaves the form.
        display.setCurrent(game);
        if (c == loginCommand) {
            game.phoneNumber = phoneField.getString();
            game.password = passwordField.getString();
            game.serverAction = 1;
            RaceCanvas.nextScreen = 0;//与 Start Game 一样重新开局
            // Screen 73 picks up serverAction 1 and sends the login. The tests then see 74 while
            // it waits, 75 for a message, or 90 for the table.
            game.setScreen(73);
        } else if (c == saveCommand) {
            game.newName = newNameField.getString();
            // The edit form reuses passwordField for the new password.
            game.newPassword = passwordField.getString();
            game.confirmPassword = confirmField.getString();
            game.serverAction = 2;
            game.setScreen(73);
        } else if (c == cancelCommand) {
            // Cancel on the edit form sets nextScreen to 2 and closes toward screen 90, the bet
            // table.
            RaceCanvas.nextScreen = 2;
            game.startTransition(90);
        } else {
            // Any other command, such as Back, closes toward the main menu, screen 12.
            game.startTransition(12);
        }
    }
}
