/*
 * Runs a horse-race betting game on a fixed 240x320 off-screen frame. A timer task ticks every 83
 * ms: it advances the frame counters and the per-screen animation, then repaints. paint() and
 * keyPressed() both branch on the integer screen field, with one painter and one key handler per
 * screen. A screen change goes startTransition, then the timer calls setScreen, which starts a
 * worker thread that may talk to the server, then onScreenLoad prepares the state and finally sets
 * screen. In local play rollRace picks the first two horses and pays three local players. Online,
 * the bets go to ServerConnection and requestServer parses the order, payout and bankroll from the
 * reply. Nearly all state is in static fields shared by the timer, worker and key event threads.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RaceCanvas extends Canvas {

    /**
     * Height and width of the off-screen frame. Every coordinate used by the painters assumes this
     * fixed surface, and paint() copies it to the screen at the origin.
     */
    private static final int SCREEN_HEIGHT = 320;

    private static final int SCREEN_WIDTH = 240;

    /**
     * Sets the size of horseStats and horseImages. Most loops over horses use the literal 6, so
     * this value and those loops must agree.
     */
    private final static int HORSE_COUNT = 6;

    public ServerConnection connection;
    public MainMidlet midlet;
    public SaveData profile;
    /**
     * Static, so every instance shares it. The constructor schedules the tick task only while this
     * is still null, so a later RaceCanvas reuses the first task, whose body reads the fields of
     * the instance that created it.
     */
    public static Timer timer;
    /**
     * Highlighted entry of the five-entry overlay menu on the bet table, 0 to 4. UP and DOWN wrap
     * it, and FIRE runs the action with this index.
     */
    public byte actionIndex;
    /**
     * 0 while the bet grid has focus, 1 while an overlay is open (the menu, the start
     * confirmation, the first-run hint or name entry). Most branches of onScreenKey test it first.
     */
    public byte dialogState;
    /**
     * Highlighted row of the main menu or of the Single Player/Online submenu. It is a byte and
     * wraps in onMenuKey.
     */
    public byte menuCursor;
    /**
     * Index into nameInput of the letter being edited. RIGHT stops at 6, the last index of the
     * seven-entry default name.
     */
    public byte nameCursor;
    /**
     * Animation clock, advanced once per tick unless sliding is set or screen is 30. It wraps from
     * 9999 to 49, so tests such as frameCounter < 30 stay false after a wrap. Screens reset it to
     * 0 to replay their entry effects.
     */
    public static int frameCounter;
    /**
     * Second clock that also runs while frameCounter is paused. This is why paintLoading animates
     * from it during loading.
     */
    public static int tickCounter;
    /**
     * Horizontal shift of the two overlay panels. paintBetTable moves it 24 px per frame between 0
     * and 240, so opening or closing takes 10 frames.
     */
    public static int slideOffset;
    /**
     * Help scroll in pixels: 0 at the top and negative when scrolled down. One text line is 17 px,
     * and a key press moves 187 px, which is 11 lines.
     */
    public static int scrollOffset;
    public static int scrollLimit;
    /**
     * Selected bet cell. Row and column are 0-based indices into oddsGrid, betAmounts and
     * playerBets, and one larger into tableLayout, whose row 0 and column 0 hold the headers.
     */
    public static int selRow;
    public static int selCol;
    /**
     * Local player whose money and stakes are being edited, 0 to 2, cycled with keypad 1 on the
     * bet grid.
     */
    public static int currentPlayer;
    /**
     * Mode passed to resetGame when screen 90 loads. 0 comes from the Single Player menu entry and
     * 1 follows a result screen; both start a new round. 2 keeps the current horses, odds and
     * bets.
     */
    public static int nextScreen = 0;
    /**
     * Odds of the winning pair, one of the fifteen values in computeBetTable. rollRace sets it in
     * local play, reply 1002 sets it online. rollRace matches it against oddsGrid to find the
     * winning cell.
     */
    public static int payout;
    public static int leaderSpeed = 0;
    /**
     * Largest on-screen x this frame and the lane holding it. Ties go to the later lane because
     * paintRace compares with <=. The sign boards, win board and timer checks follow this lane's
     * total distance.
     */
    public static int leaderDistance;
    public static int leaderIndex = 0;
    /**
     * Screen x the leader must pass before the grass starts scrolling. It is 120 at the start,
     * then set to -40 so the test in paintRace holds on every later frame and the camera keeps
     * following the leader.
     */
    public static int finishLine;
    /**
     * Race clock. One of these "seconds" is one 83 ms tick after frame 30, so it runs about twelve
     * per real second. tickSeconds goes from 0 to 60 before it rolls into tickMinutes.
     */
    public static int tickSeconds;
    public static int tickMinutes;
    /**
     * 0 or 1, chosen per race by initRace. When images load it picks the sky palette, and on the
     * horse status screen it picks which part of infoIconImage shows.
     */
    public static int trackType = 0;
    /**
     * Number of sign boards passed. paintRace prints it followed by "00M", so each board marks 100
     * metres.
     */
    public static int signBoardCount;
    /**
     * Distance units between sign boards: finishDistance divided by trackLength/100. With
     * finishDistance 5500 and trackLength 1200 it is 5500 / 12 = 458. The first two multiples also
     * end the two start phases in computeHorseStep.
     */
    public static int stepDistance = 0;
    /**
     * Total distance of the leader at which the next sign board appears. It grows by stepDistance
     * each time it is reached.
     */
    public static int nextThreshold = 0;
    /**
     * Race length in metres: 800, 1200 or 1600.
     */
    public static int trackLength;
    /**
     * Online only. resetGame stores the bankroll here before betting, initRaceState turns it into
     * the amount won, and paintResult counts it down to 0.
     */
    public static int winDisplay = 0;
    /**
     * Screen x of the sign board, then of the win board near the finish. It starts at 265, just
     * past the right edge of the 240 px frame.
     */
    public static int boardX;
    /**
     * How far the starting gates have scrolled left. The timer stops growing it at 120 and
     * paintRace stops drawing the gates there.
     */
    public static int gateOffset;
    /**
     * Total distance a horse must cover, in the units of horseTotalDistance: trackLength + 4200 +
     * 0 to 200 in steps of 50.
     */
    public static int finishDistance;
    /**
     * Ticks spent on error screen 75. After 33 ticks, about 2.7 s, the timer leaves the screen the
     * way the back key does.
     */
    public static int pollTimer = 0;
    /**
     * paintRace adds one per frame for every horse past x 180, so it equals 1 only on the first
     * frame in which exactly one horse qualifies. The timer switches to the finish music on that
     * frame.
     */
    public static int finishedCount = 0;
    /**
     * Per-frame shift that keeps each horse's number tag on its bobbing sprite, set from
     * frameCounter % 4 in paintRace.
     */
    public static int horseOffsetX = 0;
    public static int horseOffsetY = 0;
    /**
     * Graphics of frameImage. Every painter draws here, and paint() copies the finished frame to
     * the screen in one drawImage.
     */
    public static Graphics frameGraphics;
    /**
     * Graphics of betTableImage, a 240x221 cache of the bet grid. drawBetTableImage rebuilds it,
     * and paintBetTable copies it to y 40.
     */
    public static Graphics betTableGraphics;
    public static Image frameImage;
    public static Image betTableImage;
    public static Image logoImage;
    public static Image titleImage;
    public static Image infoImage;
    public static Image infoIconImage;
    public static Image statusImage;
    public static Image horseBarImage;
    public static Image horseIconImage;
    public static Image gate1Image;
    public static Image gate2Image;
    public static Image signBoardImage;
    public static Image doorImage;
    public static Image winBoardImage;
    public static Image netTileImage;
    public static Image whiteNetImage;
    public static Image trophyImage;
    public static Image userTableImage;
    public static Image recordImage;
    public static Image largeFontImage;
    public static Image betTileImage;
    public static Image numberImage;
    public static Image bgImage;
    public static Image[] arrowImages;
    public static Image[] subMenuImages;
    public static Image[] folderImages;
    public static Image[] buttonImages;
    public static Image[] smallTitleImages;
    public static Image[] grassImages;
    public static Image[] skyImages;
    /**
     * Indexed [lane][frame]: four running frames per lane, each lane built with its own palette
     * file. Frame 1 is the pose shown before the gates open.
     */
    public static Image[][] horseImages;
    /**
     * Read only by onScreenKey. While true, the bet grid ignores navigation and stake keys.
     */
    public static boolean connectionBusy;
    /**
     * Passed to both ScrollBackground.paint calls on the first race frame after screen 91 loads,
     * then cleared.
     */
    public static boolean redrawBackground;
    /**
     * Set once the leader's total distance reaches finishDistance. The grass then stops scrolling
     * and horses still on screen run at step 12.
     */
    public static boolean raceFinished;
    public static boolean signBoardShown = false;
    /**
     * keyPressed and keyRepeated ignore keys while this is false. startTransition clears it. The
     * end of the revealing transition, or the end of a panel slide, sets it again.
     */
    public static boolean inputEnabled = true;
    /**
     * Set by paintRace when five or more horses are past x 180. The timer clears it and moves to
     * the result screen 93.
     */
    public static boolean allHorsesDone = false;
    /**
     * needsRedraw asks the current screen for a full repaint including its background. boardDirty
     * asks paintBetTable only for the grid, its labels and the player box.
     */
    public static boolean needsRedraw = false;
    public static boolean boardDirty = false;
    /**
     * True after reply 101. It switches betting, painting and menus between the server bankroll
     * and the three local players. Loading screen 12 sets it back to false.
     */
    public static boolean loggedIn = false;
    /**
     * The race-start confirmation is open. In that state onScreenKey sends the soft keys to its
     * last two branches.
     */
    public static boolean betConfirmOpen = false;
    /**
     * Second step of that confirmation, which asks whether to skip the race animation and relabels
     * the buttons NO/YES.
     */
    public static boolean skipPrompt = false;
    /**
     * Online skip request. After reply 1002 the worker thread computes the finish times locally
     * and goes straight to results.
     */
    public static boolean skipAnimation = false;
    /**
     * Set when the race is skipped mid-run, so that updateHorseTimes(0) stops overwriting the
     * times computed by updateHorseTimes(1).
     */
    public static boolean raceSkipped = false;
    /**
     * Result of allBetsEmpty when the start confirmation opens. It selects the "not bet yet"
     * wording.
     */
    public static boolean noBetsPlaced = true;
    /**
     * True while screen 11 loads. It stops onScreenLoad from starting the revealing transition.
     * Any key press clears it.
     */
    public static boolean onTitleScreen = false;
    /**
     * Shows the keypad-1 hint once in local play. The first key on the bet table clears it for the
     * rest of the run.
     */
    public static boolean firstRun = true;
    /**
     * Sprites painted over the bet grid outside bet mode. It holds the viewport cursor and is
     * rebuilt by resetGame for each new round.
     */
    public static SpriteList scene;
    /**
     * Lines of the current help screen, filled by loadHelpText. An empty string is followed by a
     * heading line.
     */
    public String helpLines[];
    public String mainMenuItems[];
    public String singleMenuItems[];
    public String playerNames[];
    /**
     * One string per letter of the name being entered. An entry can be a letter, a space (keypad
     * 0) or empty.
     */
    public String nameInput[];
    public String raceHorseNames[];
    /**
     * Fields of the last reply: [0] is the request code, [1] the status (200 means success), then
     * the code-specific fields parsed in requestServer. Screen 75 uses [0] to decide where to go
     * back to.
     */
    public String serverReply[];
    /**
     * Up to five names from reply 1003, shown with hallScores. Fields missing from the reply
     * become "-" and 0.
     */
    public String hallNames[];
    public Random random = new Random();
    /**
     * Money of the three local players. A stake is taken from it when placed and winnings are
     * added by rollRace. It is saved through profile.save.
     */
    public int playerMoney[];
    /**
     * Per lane, a distinct id from 0 to 5 that sets the horse's stats and the odds of its pairs.
     * Lower ids get higher stats and form the cheaper pairs. Online it comes from reply 1001.
     */
    public int horseIds[];
    /**
     * rankOrder[p] is the lane that finishes in place p, with 0 the winner.
     */
    public int rankOrder[] = new int[6];
    /**
     * Step each lane moved on the last race frame. The mid-race phase of computeHorseStep builds
     * on it.
     */
    public int horseMoves[];
    /**
     * Screen x of each horse. It grows by the horse's step and shrinks by the grass scroll every
     * frame.
     */
    public int horseDistance[];
    /**
     * Distance each horse has covered since the start. Unlike horseDistance it is never reduced by
     * scrolling.
     */
    public int horseTotalDistance[];
    /**
     * Index of the last past-run record per lane, 0 to 5, so each horse shows 1 to 6 past runs.
     */
    public int horseLastRun[];
    /**
     * Scores beside hallNames on screen 50.
     */
    public int hallScores[] = {
        0, 0, 0, 0, 0
    };
    /**
     * Total distance copied only while the horse is at x 210 or less, so a mini-map icon stops
     * when its horse leaves the screen.
     */
    public int horseMapDistance[];
    public int horseMinutes[];
    public int horseSeconds[];
    /**
     * Winnings of each local player from rollRace. The result screen counts them down to 0.
     */
    public int winAmounts[];
    /**
     * Slide-in x of each main-menu row. They are staggered 10 px apart so the rows arrive one
     * after another at 5 px per tick. The menu accepts keys once row 5 reaches 50, which takes 20
     * ticks.
     */
    public int menuItemX[] = {
        0, -10, -20, -30, -40, -50
    };
    /**
     * Red, green and blue parts of each lane's highlight colour on the horse status screen.
     */
    public int horseColorRed[] = {
        33, 255, 240, 255, 67, 97
    };
    public int horseColorGreen[] = {
        213, 255, 66, 43, 185, 97
    };
    public int horseColorBlue[] = {
        255, 0, 173, 43, 0, 255
    };
    /**
     * Account fields sent with every request. name falls back to phoneNumber when the profile has
     * none.
     */
    public String phoneNumber = "";
    public String name = "";
    public String password = "";
    public String newName = "";
    public String newPassword = "";
    public String confirmPassword = "";
    /**
     * Label of the sound menu entry. It is static so the main menu and the bet-table overlay show
     * the same text.
     */
    public static String soundLabel = "Sound Off";
    public static String gameId = "";
    public static String profileOwner = "";
    public static String platform = "";
    public static String serverKey = "";
    /**
     * Bet grid layout from createTableLayout. Navigation and drawing treat cells of 99 as
     * bettable.
     */
    public static int tableLayout[][];
    /**
     * Odds of each bettable cell, indexed [row][column], from computeBetTable. Cells outside the
     * triangle hold 0.
     */
    public static int oddsGrid[][] = new int[5][5];
    /**
     * Four stats per lane. Stats 0 and 3 set the start speed in computeHorseStep, and all four are
     * drawn as bars.
     */
    public static int horseStats[][] = new int[HORSE_COUNT][4];
    /**
     * Online stakes per cell, 0 to 20, sent as text by betsToString.
     */
    public static int betAmounts[][] = new int[5][5];
    /**
     * Past-run records [lane][run] generated by initRace and shown on the horse status screen.
     */
    public static int horseRunPlace[][];
    public static int horseRunDistance[][];
    public static int horseRunMinutes[][];
    public static int horseRunSeconds[][];
    /**
     * Local stakes indexed [player][row][column]. The three players' stakes on one cell together
     * may not exceed 20 when raised one at a time.
     */
    public static int playerBets[][][] = new int[3][5][5];
    /**
     * sliding is true while the overlay panels animate or stay open, and it also pauses
     * frameCounter. slideIn gives the direction: true moves slideOffset towards 240.
     */
    public boolean sliding;
    public boolean slideIn;
    public boolean singleMenu = false;
    public boolean newAccount = false;
    public boolean confirmCreate = false;
    /**
     * When true, UP and DOWN change the stake in the selected cell instead of moving the
     * selection.
     */
    public boolean betMode;
    /**
     * Current screen number. paint, keyPressed and the timer all branch on it. 30 is a pause value
     * set by setScreen and no painter matches it.
     */
    public int screen;
    public int selectedHorse;
    /**
     * Request the worker thread sends for screen 73: 1 sends 101 then 1001, 2 sends 1004, 3 sends
     * 1003, 5 sends 1002 with the bets. 4 asks for a 1001 refresh on the way back to the bet
     * table.
     */
    public int serverAction = 0;
    /**
     * Offset of the title image on screen 12. It drops from 80 to 0 by 5 px per tick, so the image
     * moves from y 210 down to 290.
     */
    public int bottomY = 80;
    /**
     * Selection cursor sprite. It moves 36 px, one cell, per navigation key, and resetGame puts it
     * back at 35,75, the first cell.
     */
    public Viewport viewport;
    public static ScrollBackground grassBackground;
    public static ScrollBackground skyBackground;
    /**
     * errorShown marks a failed request. dataInvalid marks a 1001 or 1002 reply whose lane list
     * was out of range or repeated a value.
     */
    public boolean errorShown;
    public boolean dataInvalid;
    /**
     * Online values: rank from reply 1003, balance from 1001, and bankroll, the spendable amount
     * that stakes come out of and that replies 1001 and 1002 reset.
     */
    public int rank = 0;
    public int balance = 0;
    public int bankroll = 0;
    public static String errorMessage = "";
    /**
     * Drives the folder-slide effect between screens. Its target tells the timer which screen to
     * load, and target 0 means the reveal is finished.
     */
    public Transition transition = new Transition();
    public static SoundPlayer introMusic;
    public static SoundPlayer bgMusic;
    public static SoundPlayer finishMusic;
    public static SoundPlayer enterMusic;
    public static SoundPlayer selectMusic;
    public static SoundPlayer startMusic;
    public static SoundPlayer cancelMusic;

    /**
     * The frame buffer and the timer are created only on first construction. The sound players are
     * recreated by every construction.
     */
    public RaceCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        // Static and shared, so a second canvas draws into the same 240x320 image.
        if (frameGraphics == null) {
            frameImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics = frameImage.getGraphics();
        }
        if (timer == null) {
            timer = new Timer();
            // Runs every 83 ms, about 12 ticks per second, from the start on the timer's own
            // thread, so every change here races with the key handlers.
            timer.schedule(new TimerTask() {
                public final void run() {
                    // While panels slide or screen is 30, only tickCounter advances, in the else
                    // branch below.
                    if (!sliding && screen != 30) {
                        if (++frameCounter == 9999) {
                            frameCounter = 49;
                        }
                        if (++tickCounter == 9999) {
                            tickCounter = 49;
                        }
                        // Asks for garbage collection every 100 frames, about every 8 s.
                        if (frameCounter % 100 == 0) {
                            System.gc();
                        }
                        // Main-menu entry animation: the title drops 5 px per tick, and each row
                        // moves right 5 px per tick until it reaches x 50.
                        if (screen == 12) {
                            if (bottomY > 0) {
                                bottomY -= 5;
                            }
                            for (int i = 0; i < 6; i++) {
                                if (menuItemX[i] < 50) {
                                    menuItemX[i] += 5;
                                }
                            }
                        }
                        // After 33 ticks on the error screen, this branch picks the next screen
                        // from the request code in serverReply[0], as onGameKey does for the back
                        // key.
                        if (screen == 75) {
                            if (pollTimer < 32) {
                                pollTimer++;
                            } else {
                                pollTimer = 0;
                                frameCounter = 0;
                                needsRedraw = true;
                                try {
                                    // A null serverReply, when no reply ever arrived, throws here
                                    // and the catch returns to the main menu.
                                    if (serverReply[0].equals("101") || serverReply[0].equals("1001")) {
                                        startTransition(12);
                                    } else if (serverReply[0].equals("1002") || serverReply[0].equals("1003")) {
                                        startTransition(90);
                                    } else if (serverReply[0].equals("1004")) {
                                        // Reply 1004 counts as done when the two passwords match
                                        // or no new password was given. Otherwise the fields are
                                        // cleared and the edit form is reopened.
                                        if (newPassword.equals(confirmPassword) || newPassword.equals("")) {
                                            nextScreen = 2;
                                            startTransition(90);
                                        } else {
                                            newName = "";
                                            newPassword = "";
                                            confirmPassword = "";
                                            createEditForm();
                                            midlet.display.setCurrent(midlet.editForm);
                                            startTransition(72);
                                        }
                                    } else {
                                        startTransition(12);
                                    }
                                } catch (Exception ex) {
                                    startTransition(12);
                                }
                            }
                        }
                        if (screen == 90) {
                            // Drops finished sprites from the bet-table scene on every tick.
                            scene.removeFinished();
                        } else if (screen == 91) {
                            // Frame 30 is when the gates open, so the race music starts then,
                            // looping 50 times.
                            if (frameCounter == 30) {
                                bgMusic.play(50);
                            }
                            if (raceFinished && finishedCount == 1) {
                                bgMusic.stop();
                                finishMusic.play(1);
                            }
                            // The sky scrolls at 1 whenever the grass scrolls faster than 1, which
                            // gives a slower distant layer.
                            if (grassBackground.speed > 1) {
                                skyBackground.speed = 1;
                            } else {
                                skyBackground.speed = 0;
                            }
                            // Clock, gates and sign boards start only after frame 30, matching the
                            // standing start in computeHorseStep.
                            if (frameCounter > 30) {
                                tickSeconds++;
                                if (tickSeconds > 60) {
                                    tickSeconds = 0;
                                    tickMinutes++;
                                }
                                if (gateOffset < 120) {
                                    gateOffset += grassBackground.speed;
                                }
                                // Example: with stepDistance 458, boards appear when the leader
                                // passes 458, 916, 1374 and so on, and signBoardCount labels them
                                // 100M, 200M, 300M.
                                if (horseTotalDistance[leaderIndex] >= nextThreshold) {
                                    signBoardShown = true;
                                    signBoardCount++;
                                    nextThreshold += stepDistance;
                                }
                            }
                            // paintRace raises this flag; clearing it here starts the transition
                            // to the result screen once.
                            if (allHorsesDone) {
                                allHorsesDone = false;
                                frameCounter = 0;
                                needsRedraw = true;
                                startTransition(93);
                            }
                        } else if (screen != 31 && screen != 74) {
                            // Screen 60 scrolls its text by 2 px per tick until scrollOffset
                            // reaches scrollLimit. On credits screen 20 the extra ++ in the test
                            // makes frameCounter advance twice per tick, so the app exits after
                            // about 31 ticks.
                            if (screen == 60 && scrollOffset > scrollLimit) {
                                scrollOffset -= 2;
                            } else if (screen == 20 && frameCounter++ > 60) {
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                        } else if (midlet.raceCanvas != null) {
                            midlet.raceCanvas.repaint();
                        }
                    } else {
                        if (++tickCounter == 9999) {
                            tickCounter = 49;
                        }
                        if ((screen == 74 || screen == 31) && midlet.raceCanvas != null) {
                            midlet.raceCanvas.repaint();
                        }
                    }
                    // state() returning 1 ends a transition. Target 0 marks the end of the reveal
                    // and re-enables input; any other target is loaded with setScreen.
                    if (transition.state() == 1) {
                        if (transition.target == 0) {
                            frameCounter = 0;
                            inputEnabled = true;
                        } else if (screen != 31 || screen != 74) {
                            setScreen(transition.target);
                        }
                    }
                    // serviceRepaints waits for the paint to finish, so one tick draws at most one
                    // frame.
                    repaint();
                    serviceRepaints();
                }
            }, 0L, 83L);
        }
        // Each player loads its MIDI resource at volume 50. They are static, so a new canvas
        // replaces the previous players.
        introMusic = new SoundPlayer("/Introduction.mid", "audio/midi");
        introMusic.setVolume(50);
        bgMusic = new SoundPlayer("/Background.mid", "audio/midi");
        bgMusic.setVolume(50);
        finishMusic = new SoundPlayer("/Finish.mid", "audio/midi");
        finishMusic.setVolume(50);
        enterMusic = new SoundPlayer("/Enter.mid", "audio/midi");
        enterMusic.setVolume(50);
        selectMusic = new SoundPlayer("/Select.mid", "audio/midi");
        selectMusic.setVolume(50);
        startMusic = new SoundPlayer("/Start.mid", "audio/midi");
        startMusic.setVolume(50);
        cancelMusic = new SoundPlayer("/Cancel.mid", "audio/midi");
        cancelMusic.setVolume(50);
        setFullScreenMode(true);
    }

    /**
     * Paints the current screen into frameImage, adds the transition on top, then copies the frame
     * to the device.
     */
    public final void paint(Graphics g) {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (screen == 90) {
            paintBetTable();
        } else if (screen == 75) {
            paintConnectionError();
        } else if (screen == 91) {
            paintRace();
        } else if (screen == 93) {
            paintResult();
        } else if (screen == 92) {
            paintHorseStatus();
        } else if (screen == 11 || screen == 12) {
            paintMenu();
        } else if (screen == 31 || screen == 74) {
            paintLoading();
        } else if (screen == 42 || screen == 41 || screen == 60) {
            paintHelp();
        } else if (screen == 73) {
            // Screen 73 shows the hall-of-fame table only for the hall request (serverAction 3);
            // for the other requests the frame keeps its previous content.
            if (serverAction == 3) {
                paintHallOfFameTable();
            }
        } else if (screen == 50) {
            paintHallOfFameTable();
        } else if (screen == 20) {
            paintCredits();
        }
        if (screen != 31 || screen != 74) {
            // The transition is drawn over whatever the screen painted, using the folder images
            // and the same grey as the background bands.
            transition.draw(frameGraphics, folderImages, 16, 1, 201, 201, 201);
        }
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        frameGraphics.setColor(0, 0, 0);
        // One-pixel black border, drawn after the transition so it stays visible.
        frameGraphics.drawRect(0, 0, SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1);
        g.drawImage(frameImage, 0, 0, 0);
    }

    /**
     * Called when the canvas becomes visible again, for example after a login or edit form. It
     * closes every overlay and re-enables keys so the bet grid starts without a dialog.
     */
    public final void showNotify() {
        inputEnabled = true;
        sliding = false;
        slideIn = false;
        confirmCreate = false;
        newAccount = false;
        betConfirmOpen = false;
        dialogState = 0;
        repaint();
    }

    /**
     * Marking the canvas as sliding pauses frameCounter and the per-screen timer logic while it is
     * hidden.
     */
    public final void hideNotify() {
        sliding = true;
        slideIn = true;
        repaint();
    }

    /**
     * Routes a key to the handler of the current screen. Keys are dropped while a transition runs.
     * On screen 50 only key -7 acts, returning to the bet table with its state kept. On 74 it
     * cancels the connection.
     */
    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (screen == 90) {
                onScreenKey(keyCode);
            } else if (screen == 11 || screen == 12) {
                onMenuKey(keyCode);
            } else if (screen == 50) {
                if (keyCode == -7) {
                    nextScreen = 2;
                    startTransition(90);
                }
            } else if (screen == 74) {
                if (keyCode == -7) {
                    connection.cancel();
                }
            } else if (screen == 42 || screen == 41 || screen == 75 || screen == 60 || screen == 92 || screen == 93 || screen == 91) {
                onGameKey(keyCode);
            }
        }
        // Any key, even one ignored above, clears the title-loading flag.
        onTitleScreen = false;
    }

    /**
     * Held keys repeat only on the bet grid and only with no overlay open, so a held key moves the
     * cursor or changes a stake repeatedly.
     */
    public final void keyRepeated(int keyCode) {
        if (inputEnabled && screen == 90 && dialogState == 0) {
            onScreenKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (screen == 90) {
            onKeyUp(keyCode);
        }
    }

    /**
     * Prepares the bet table. Mode 0 or 1 starts a new round: bets cleared, profile saved, new
     * horses and odds, new scene. Mode 2 keeps all of these and only resets the cursor, flags and
     * cached images.
     */
    private void resetGame(int mode) {
        menuCursor = 0;
        signBoardShown = false;
        singleMenu = false;
        dialogState = 0;
        selRow = 0;
        selCol = 0;
        if (mode < 2) {
            clearBets();
            // Saving before initRace stores each player's money after the previous round was
            // settled.
            profile.save(playerNames, playerMoney, 0, phoneNumber, name, password);
            initRace();
            tableLayout = createTableLayout();
            oddsGrid = computeBetTable();
            currentPlayer = 0;
            scene = new SpriteList();
            viewport = new Viewport(35, 75, SCREEN_WIDTH, SCREEN_HEIGHT, 2);
            scene.add(viewport);
            // Online play keeps the profile's name after the round is rebuilt.
            if (loggedIn) {
                name = profile.name;
            }
        }
        // Rebuilt on every call because tableLayout can be replaced above.
        drawBetTableImage();
        introMusic.stop();
        System.gc();
        sliding = false;
        slideIn = false;
        frameCounter = 0;
        finishedCount = 0;
        MenuPainter.reset();
        needsRedraw = true;
        boardDirty = true;
        viewport.x = 35;
        viewport.y = 75;
        // Snapshot of the bankroll before any stake is placed. initRaceState subtracts it from the
        // post-race bankroll to get the winnings.
        winDisplay = bankroll;
        newAccount = false;
        confirmCreate = false;
        betConfirmOpen = false;
        skipPrompt = false;
        skipAnimation = false;
        raceSkipped = false;
        // On the first local round the overlay opens right away, sliding in to show the keypad-1
        // hint.
        if (firstRun && !loggedIn) {
            betMode = false;
            slideOffset = 0;
            slideIn = true;
            actionIndex = 0;
            dialogState = 1;
            sliding = true;
        }
    }

    /**
     * Fills helpLines for help screens 42 (credit lines), 60 and 41. For any other value helpLines
     * keeps its previous content. An empty line makes paintHelp draw the next line as a heading.
     */
    private void loadHelpText(int helpScreen) {
        if (helpScreen == 42) {
            helpLines = new String[] {
                "", "Publisher:", "Harbor Games", "www.harborgames.example", " ", "", "Developed\tby:", "Bluefield Studios", "www.bluefield.example"
            };
        } else if (helpScreen == 60) {
            helpLines = new String[] {
                "use the keypad numbers", "2,4,6 and 8 to move.", "press 1 to toggle between", "users.",
                "press 5 to select the box ", "you wish to place your bet ", "in. Once a box is selected,",
                "press the up/down key to", "increase or decrease your", "bet. The maximum amount",
                "per box is 20."
            };
        } else if (helpScreen == 41) {
            helpLines = new String[] {
                "use the keypad numbers", "2,4,6 and 8 to move.", "press 1 to toggle between", "users.",
                "press 5 to select the box ", "you wish to place your bet ", "in. Once a box is selected,",
                "press the up/down key to", "increase or decrease your", "bet. The maximum amount",
                "per box is 20.", "", "Key Config", "keypad 2\t -\t Up/increase",
                "             bet amount", "keypad 8\t -\t down/decrease", "             bet amount",
                "keypad 4\t -\t left", "keypad 6\t -\t right", "keypad 5\t -\t select/",
                "             deselect box"
            };
        }
    }

    /**
     * 6x6 grid. Row 0 and column 0 hold headers (values 1 to 7), 99 marks a bettable cell, and 0
     * is empty. Grid row r, for r from 1 to 5, has 6 - r bettable cells, 15 in all, one per
     * unordered pair of the six horses.
     */
    private static int[][] createTableLayout() {
        return new int[][] {
            {
                7, 6, 5, 4, 3, 2
            }, {
                1, 99, 99, 99, 99, 99
            }, {
                2, 99, 99, 99, 99, 0
            }, {
                3, 99, 99, 99, 0, 0
            }, {
                4, 99, 99, 0, 0, 0
            }, {
                5, 99, 0, 0, 0, 0
            }
        };
    }

    /**
     * Sequence of grass tile indices, each 0 to 9, one per entry of the ten grassImages, handed to
     * the grass ScrollBackground.
     */
    private static byte[] buildGrassMap() {
        return new byte[] {
            0, 1, 2, 8, 9, 5, 6, 7, 3, 9, 5, 1, 2, 3, 4, 0, 1, 7, 8, 9, 5, 6, 2, 3, 9, 5, 6, 7, 8, 4, 0,
            1, 7, 8, 9, 5, 6, 7, 8, 9, 5, 6, 2, 8, 4, 0, 1, 2, 8, 9, 5, 6, 7, 3, 9, 5, 1, 2, 3, 4, 0, 1, 7, 8, 9, 5,
            6, 2, 3, 9, 5, 6, 7, 8, 4, 0, 1, 7, 8, 9, 5, 6, 7, 8, 9, 5, 6, 2, 8, 4, 0, 1, 2, 8, 9, 5, 6, 7, 3, 9, 5,
            1, 2, 3, 4, 0, 1, 7, 8, 9, 5, 6, 2, 3, 9, 5, 6, 7, 8, 4, 0, 1, 7, 8, 9, 5, 6, 7, 8, 9, 5, 6, 2, 8, 4
        };
    }

    /**
     * Sequence of sky tile indices, each 0 to 5, one per entry of the six skyImages.
     */
    private static byte[] buildSkyMap() {
        return new byte[] {
            3, 4, 5, 0, 1, 2, 0, 4, 2, 0, 1, 5, 0, 1, 5, 0, 4, 5, 3, 4, 5, 3, 1, 2, 0, 1, 2, 3, 4, 5, 0,
            1, 2, 0, 4, 2, 0, 1, 5, 0, 1, 5, 0, 4, 5, 3, 4, 5, 3, 1, 2, 0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 4, 2, 0, 1, 5,
            0, 1, 5, 0, 4, 5, 3, 4, 5, 3, 1, 2, 0, 1, 2
        };
    }

    /**
     * Gives each unordered pair of horse ids its odds and stores them at [smaller lane][5 - larger
     * lane]. The pairs are visited in the order (0,1), (0,2), (1,2), (0,3), (1,3), (2,3) and so on
     * up to (4,5), so they get 3, 4, 5, 8, ... 1000. For example, with id 0 in lane 1 and id 1 in
     * lane 3, the value 3 goes to [1][2]. The row plus the column never exceeds 4, which fits the
     * triangle of tableLayout.
     */
    private int[][] computeBetTable() {
        int betValues[] = {
            3, 4, 5, 8, 10, 20, 30, 40, 60, 80, 100, 125, 250, 500, 1000
        };
        int result[][] = new int[5][5];
        int lowId = 0;
        int highId = 1;
        int lowIndex = 0;
        int highIndex = 0;
        for (int pair = 0; pair < 15; pair++) {
            for (int k = 0; k < 6; k++) {
                if (horseIds[k] == lowId) {
                    lowIndex = k;
                }
                if (horseIds[k] == highId) {
                    highIndex = k;
                }
            }

            if (lowIndex < highIndex) {
                result[lowIndex][5 - highIndex] = betValues[pair];
            } else {
                result[highIndex][5 - lowIndex] = betValues[pair];
            }
            // Advances to the next pair: lowId counts up to highId - 1, then highId grows and
            // lowId restarts at 0.
            if (lowId == highId - 1) {
                lowId = 0;
                highId++;
            } else {
                lowId++;
            }
        }

        return result;
    }

    /**
     * Joins the name letters. A space entry stays in the result and an empty entry adds nothing,
     * so "A","","B" gives "AB".
     */
    private String joinNameChars() {
        StringBuffer sb = new StringBuffer();
        int i = nameInput.length;
        for (int j = 0; j < i; j++) {
            sb.append(nameInput[j]);
        }

        return sb.toString();
    }

    /**
     * Mode 0 runs each race frame: every horse that has not passed finishDistance copies the
     * clock, so a finisher keeps the time it finished at. Mode 1 is for skipped races and builds
     * times from the place: 6 minutes plus (trackLength/400)*20 + 4*place + 0 to 2 seconds. With
     * trackLength 1200, place 0 gets 60 to 62 seconds, which becomes 7:00 to 7:02.
     */
    public final void updateHorseTimes(int mode) {
        if (mode == 0) {
            for (int i = 0; i < 6; i++) {
                if (frameCounter > 30 && horseTotalDistance[i] <= finishDistance) {
                    horseSeconds[i] = tickSeconds;
                    horseMinutes[i] = tickMinutes;
                    // tickSeconds can reach 60, which is shown as the next minute, 0 seconds.
                    if (horseSeconds[i] >= 60) {
                        horseSeconds[i] = horseSeconds[i] - 60;
                        horseMinutes[i]++;
                    }
                }
            }

        } else {
            for (int j = 0; j < 6; j++) {
                horseMinutes[rankOrder[j]] = 6;
                horseSeconds[rankOrder[j]] = (trackLength / 400) * 20 + (j * 4) + Math.abs(random.nextInt() % 3);
                while (horseSeconds[rankOrder[j]] >= 60) {
                    horseSeconds[rankOrder[j]] = horseSeconds[rankOrder[j]] - 60;
                    horseMinutes[rankOrder[j]]++;
                }
            }
        }
    }

    private static void clearBets() {
        if (loggedIn) {
            for (int j = 0; j < 5; j++) {
                for (int j1 = 0; j1 < 5; j1++) {
                    betAmounts[j][j1] = 0;
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 5; k++) {
                    for (int l = 0; l < 5; l++) {
                        playerBets[i][k][l] = 0;
                    }
                }
            }
        }
    }

    /**
     * Makes the shown times agree with rankOrder. Second place ends one second ahead of third if
     * it was not already faster; places 3 to 5 are made no slower than the place behind them, ties
     * allowed. Example: second at 7:05 and third at 7:03 gives second 7:02. Second at 7:04 and
     * third at 7:00 gives 7:-1, which the borrow step turns into 6:59. First place is not
     * adjusted.
     */
    public final void sortRanking() {
        if (horseMinutes[rankOrder[1]] == horseMinutes[rankOrder[2]] && horseSeconds[rankOrder[1]] >= horseSeconds[rankOrder[2]]) {
            horseSeconds[rankOrder[1]] = horseSeconds[rankOrder[2]] - 1;
        } else if (horseMinutes[rankOrder[1]] > horseMinutes[rankOrder[2]]) {
            horseMinutes[rankOrder[1]] = horseMinutes[rankOrder[2]];
            horseSeconds[rankOrder[1]] = horseSeconds[rankOrder[2]] - 1;
        }
        if (horseSeconds[rankOrder[1]] < 0) {
            horseMinutes[rankOrder[1]]--;
            horseSeconds[rankOrder[1]] = 59;
        }
        for (int i = 2; i < 5; i++) {
            if (horseMinutes[rankOrder[i]] == horseMinutes[rankOrder[i + 1]] && horseSeconds[rankOrder[i]] > horseSeconds[rankOrder[i + 1]]) {
                horseSeconds[rankOrder[i]] = horseSeconds[rankOrder[i + 1]];
            } else if (horseMinutes[rankOrder[i]] > horseMinutes[rankOrder[i + 1]]) {
                horseMinutes[rankOrder[i]] = horseMinutes[rankOrder[i + 1]];
                horseSeconds[rankOrder[i]] = horseSeconds[rankOrder[i + 1]];
            }
        }

    }

    /**
     * Draws the local result: picks the first two horses by weighted chance, pays every local
     * stake on that pair's cell, orders the other four lanes at random, and saves the profile.
     */
    private void rollRace() {
        int mapped[] = {
            0, 0, 0, 0, 0, 0
        };
        // Inverts horseIds, so mapped[id] is the lane holding that id.
        for (int i = 0; i < 6; i++) {
            mapped[horseIds[i]] = i;
        }

        int nextPlace = 2;
        // roll is 0 to 2234. Each branch covers a slice of that range. Ids 0 and 1 win with payout
        // 3 for 1000 of the 2235 values, and ids 4 and 5 win with payout 1000 for only 3. The
        // rarer the pair, the higher its odds.
        int roll = Math.abs(random.nextInt() % 2235);
        if (roll < 3) {
            rankOrder[0] = mapped[4];
            rankOrder[1] = mapped[5];
            payout = 1000;
        } else if (roll < 7) {
            rankOrder[0] = mapped[3];
            rankOrder[1] = mapped[5];
            payout = 500;
        } else if (roll < 12) {
            rankOrder[0] = mapped[2];
            rankOrder[1] = mapped[5];
            payout = 250;
        } else if (roll < 20) {
            rankOrder[0] = mapped[1];
            rankOrder[1] = mapped[5];
            payout = 125;
        } else if (roll < 30) {
            rankOrder[0] = mapped[0];
            rankOrder[1] = mapped[5];
            payout = 100;
        } else if (roll < 50) {
            rankOrder[0] = mapped[3];
            rankOrder[1] = mapped[4];
            payout = 80;
        } else if (roll < 80) {
            rankOrder[0] = mapped[2];
            rankOrder[1] = mapped[4];
            payout = 60;
        } else if (roll < 120) {
            rankOrder[0] = mapped[1];
            rankOrder[1] = mapped[4];
            payout = 40;
        } else if (roll < 180) {
            rankOrder[0] = mapped[0];
            rankOrder[1] = mapped[4];
            payout = 30;
        } else if (roll < 260) {
            rankOrder[0] = mapped[2];
            rankOrder[1] = mapped[3];
            payout = 20;
        } else if (roll < 360) {
            rankOrder[0] = mapped[1];
            rankOrder[1] = mapped[3];
            payout = 10;
        } else if (roll < 485) {
            rankOrder[0] = mapped[0];
            rankOrder[1] = mapped[3];
            payout = 8;
        } else if (roll < 735) {
            rankOrder[0] = mapped[1];
            rankOrder[1] = mapped[2];
            payout = 5;
        } else if (roll < 1235) {
            rankOrder[0] = mapped[0];
            rankOrder[1] = mapped[2];
            payout = 4;
        } else {
            rankOrder[0] = mapped[0];
            rankOrder[1] = mapped[1];
            payout = 3;
        }
        winAmounts = new int[3];
        // Payout values in oddsGrid are unique and unused cells are 0, so exactly one cell
        // matches. Stakes were already taken out when placed, so stake * payout is added back.
        // Example: a stake of 5 on odds 20 adds 100.
        for (int i1 = 0; i1 < 5; i1++) {
            for (int l = 0; l < 5; l++) {
                if (payout == oddsGrid[i1][l]) {
                    for (int j2 = 0; j2 < 3; j2++) {
                        if (playerBets[j2][i1][l] > 0) {
                            playerMoney[j2] += (playerBets[j2][i1][l] * payout);
                            winAmounts[j2] = (playerBets[j2][i1][l] * payout);
                        }
                    }

                }
            }

        }

        // Fills places 2 to 5 with the remaining lanes in lane order before the shuffle below.
        for (int j1 = 0; j1 < 6; j1++) {
            if (mapped[j1] != rankOrder[0] && mapped[j1] != rankOrder[1]) {
                rankOrder[nextPlace] = mapped[j1];
                nextPlace++;
            }
        }

        // Four swaps, each with a random index from 2 to 5. The top two places are never touched.
        for (int k1 = 2; k1 < 6; k1++) {
            int i2 = 2 + Math.abs(random.nextInt() % 4);
            int k2 = rankOrder[k1];
            rankOrder[k1] = rankOrder[i2];
            rankOrder[i2] = k2;
        }

        profile.save(playerNames, playerMoney, 0, phoneNumber, name, password);
    }

    /**
     * Sets up a new field of six horses: track, distance, distinct names, distinct ids (drawn
     * locally, from reply 1001 online), stats and a random history of past runs.
     */
    private void initRace() {
        int pick = 0;
        horseLastRun = new int[6];
        String names[] = {
            "Speedy", "Long Leg", "Panda", "Crown", "ButterFly", "Pretty", "Famous", "Hercules", "Angel",
            "Shaker", "Cobra", "Silencer", "Rhasta", "The Myth", "Phantom", "The One", "Hopes", "Kindling",
            "Lucky", "Knight"
        };
        raceHorseNames = new String[6];
        // Online, horseIds came from reply 1001 and are kept, so only names and stats are drawn.
        if (!loggedIn) {
            horseIds = new int[6];
        }
        trackType = Math.abs(random.nextInt() % 2);
        // 100 * (8 + 4 * {0,1,2}) gives 800, 1200 or 1600 metres.
        trackLength = 100 * (8 + 4 * Math.abs(random.nextInt() % 3));
        finishDistance = trackLength + 4200 + Math.abs(random.nextInt() % 5) * 50;
        for (int horse = 0; horse < 6; horse++) {
            boolean taken = true;
            // Draws again until the name is unused by an earlier lane. Twenty names for six lanes,
            // so the loop ends.
            while (taken) {
                taken = false;
                pick = Math.abs(random.nextInt() % 20);
                for (int other = 0; other < horse; other++) {
                    if (names[pick].equals(raceHorseNames[other])) {
                        taken = true;
                    }
                }

            }
            raceHorseNames[horse] = names[pick];
            taken = true;
            // Draws an id not yet used by earlier lanes. Online it checks against the server ids
            // but does not store the pick.
            while (taken) {
                taken = false;
                pick = Math.abs(random.nextInt() % 6);
                for (int other = 0; other < horse; other++) {
                    if (pick == horseIds[other]) {
                        taken = true;
                    }
                }

            }
            if (!loggedIn) {
                horseIds[horse] = pick;
            }
            for (int stat = 0; stat < 4; stat++) {
                // Stat 1 is 1 to id + 1, and the other three are 5 - id + 0 to 2. Id 0 gets 5 to 7
                // with stat 1 equal to 1; id 5 gets 0 to 2 with stat 1 from 1 to 6.
                if (stat == 1) {
                    horseStats[horse][stat] = Math.abs(random.nextInt() % (horseIds[horse] + 1)) + 1;
                } else {
                    horseStats[horse][stat] = 5 - horseIds[horse] + Math.abs(random.nextInt() % 3);
                }
            }

            horseLastRun[horse] = Math.abs(random.nextInt() % 6);
        }

        horseRunPlace = new int[6][6];
        horseRunDistance = new int[6][6];
        horseRunMinutes = new int[6][6];
        horseRunSeconds = new int[6][6];
        for (int horse = 0; horse < 6; horse++) {
            for (int run = 0; run <= horseLastRun[horse]; run++) {
                int place = Math.abs(random.nextInt() % 6) + 1;
                int distance = 800 + 400 * Math.abs(random.nextInt() % 3);
                int minutes = 6;
                // Example: place 3, distance 1200 and random 4 give 30 + 4 + 60 = 94 seconds. The
                // loop then makes this 7 minutes 34. A value of exactly 60 is left as it is.
                int seconds = place * 10 + Math.abs(random.nextInt() % 10) + ((distance / 400) * 20);
                for (; seconds > 60; seconds -= 60) {
                    minutes++;
                }

                horseRunPlace[horse][run] = place;
                horseRunDistance[horse][run] = distance;
                horseRunMinutes[horse][run] = minutes;
                horseRunSeconds[horse][run] = seconds;
            }

        }

    }

    /**
     * Returns how far a lane moves this frame. It is 0 before frame 31, then three phases. The
     * first two stepDistance lengths use a start speed from stats 0 and 3. Mid-race the step grows
     * by 1 per frame up to 12. The last 2000 units steer each horse towards its place in
     * rankOrder.
     */
    private int computeHorseStep(int horse) {
        int step = 0;
        int divisor = 0;
        int i = 0;
        int place = 0;
        int jitter = Math.abs(random.nextInt() % 3);
        if (frameCounter > 30) {
            if (horseTotalDistance[horse] < stepDistance) {
                step = 9 + jitter + horseStats[horse][0] / 4;
            } else if (horseTotalDistance[horse] < stepDistance * 2) {
                step = 9 + jitter + horseStats[horse][3] / 4;
            } else if (horseTotalDistance[horse] < finishDistance - 2000) {
                // horseMoves holds last frame's step, so the speed ramps up to 12 in steps of 1.
                step = horseMoves[horse] < 12 ? horseMoves[horse] + 1 : 12;
            } else if (horseTotalDistance[horse] < finishDistance) {
                // Finds this lane's finishing place so the run-in can be timed to it.
                for (i = 0; i < 6; i++) {
                    if (rankOrder[i] == horse) {
                        place = i;
                        break;
                    }
                }

                // Each place is aimed 40 units further, so later places need a larger divisor and
                // take smaller steps. At finishDistance - 2000, place 0 gets divisor 166 and step
                // 2000/166 = 12; place 5 gets divisor 183 and step 10.
                int remaining = finishDistance + 40 * place - horseTotalDistance[horse];
                divisor = remaining / 12;
                if ((finishDistance - horseTotalDistance[horse]) % divisor > 5 && finishDistance < finishDistance - 50) {
                    step = (finishDistance - horseTotalDistance[horse]) / divisor + 1;
                } else {
                    step = (finishDistance - horseTotalDistance[horse]) / divisor;
                }
            } else {
                // Past the finish a horse keeps its last step.
                step = horseMoves[horse];
            }
        }
        // Once the race is won, horses still at screen x 255 or less run at 12 so they leave the
        // screen.
        if (raceFinished && horseDistance[horse] <= 255) {
            step = 12;
        }
        return step;
    }

    /**
     * Writes the online stakes of the triangle row by row, 5 cells then 4, 3, 2, 1, each followed
     * by "|". Fifteen values in the same cell order as the odds table.
     */
    public static String betsToString() {
        int j = 5;
        String s = "";
        for (int k = 0; k < 5; k++) {
            for (int i = 0; i < j; i++) {
                s = s + betAmounts[k][i] + "|";
            }

            j--;
        }

        return s;
    }

    /**
     * True when no stake is placed: the online grid when logged in, otherwise all three local
     * players' grids.
     */
    private static boolean allBetsEmpty() {
        boolean flag = true;
        if (loggedIn) {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    if (betAmounts[i][j] != 0) {
                        flag = false;
                    }
                }
            }
        } else {
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < 5; l++) {
                    for (int i1 = 0; i1 < 5; i1++) {
                        if (playerBets[k][l][i1] != 0) {
                            flag = false;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Resets per-race state before the race or a skipped result. Mode 0 also plays the start sound
     * and builds the two scrolling backgrounds; mode 1, the skip path, leaves them alone. Local
     * play settles the bets here through rollRace.
     */
    public final void initRaceState(int mode) {
        dialogState = 0;
        if (mode == 0) {
            startMusic.play(1);
            grassBackground = new ScrollBackground();
            grassBackground.init(buildGrassMap(), null, (byte) 0, false, (byte) 1, grassImages, 93);
            skyBackground = new ScrollBackground();
            skyBackground.init(buildSkyMap(), null, (byte) 0, false, (byte) 1, skyImages, 94);
        }
        if (loggedIn) {
            // Bankroll after reply 1002 minus the pre-bet snapshot is the amount won. Example: 100
            // before betting, 10 staked, reply bankroll 130 gives 30. Without a gain it is 0.
            if (winDisplay < bankroll) {
                winDisplay = bankroll - winDisplay;
            } else {
                winDisplay = 0;
            }
        } else {
            rollRace();
        }
        System.gc();
        horseMoves = new int[6];
        horseDistance = new int[6];
        horseTotalDistance = new int[6];
        horseSeconds = new int[6];
        horseMinutes = new int[6];
        pollTimer = 0;
        sliding = false;
        slideIn = false;
        raceFinished = false;
        allHorsesDone = false;
        finishLine = 120;
        frameCounter = 0;
        tickSeconds = 0;
        tickMinutes = 0;
        signBoardCount = 0;
        horseMapDistance = new int[6];
        // Sign spacing of 100 metres. Example: finishDistance 5500 on a 1200 m track gives 5500 /
        // 12 = 458.
        stepDistance = finishDistance / (trackLength / 100);
        nextThreshold = stepDistance;
        betConfirmOpen = false;
        skipPrompt = false;
        // Sign board starts just right of the frame, and the gates start unscrolled.
        boardX = 265;
        gateOffset = 0;
    }

    /**
     * Loads newScreen. Screen 30 pauses the timer's per-screen logic. Screens 91, 90 and 11 first
     * show the loading screen 31, and 73 the connecting screen 74, on the calling thread. A worker
     * thread then performs any server exchange, may change the target, and calls onScreenLoad.
     */
    public final void setScreen(final int newScreen) {
        sliding = true;
        screen = 30;
        sliding = false;
        if (newScreen == 91 || newScreen == 90 || newScreen == 11) {
            onScreenLoad(31);
        } else if (newScreen == 73) {
            onScreenLoad(74);
        }
        // server requests run off the event thread, then the target screen is loaded
        (new Thread() {
            public int target;

            {
                target = newScreen;
            }

            public void run() {
                try {
                    if (target == 73 && serverAction != 0) {
                        if (serverAction == 5) {
                            // Race request 1002 sends the balance and the fifteen stakes. When it
                            // succeeds and a skip was asked, the final times are computed here and
                            // the race screen is bypassed.
                            connection.send("q=1002|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|" + balance + "|" + betsToString());
                            requestServer(1002);
                            if (!errorShown) {
                                if (skipAnimation) {
                                    initRaceState(1);
                                    updateHorseTimes(1);
                                    sortRanking();
                                    target = 93;
                                } else {
                                    target = 91;
                                }
                            } else {
                                target = 75;
                            }
                        }
                        // Request 101 must succeed before 1001 is sent. Only both together lead to
                        // the bet table; any failure goes to error screen 75.
                        if (serverAction == 1) {
                            connection.send("q=101|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|");
                            requestServer(101);
                            if (!errorShown) {
                                connection.send("q=1001|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|");
                                requestServer(1001);
                                if (!errorShown) {
                                    target = 90;
                                } else {
                                    target = 75;
                                }
                            } else {
                                target = 75;
                            }
                        } else if (serverAction == 2) {
                            // Whether it succeeds or fails, 1004 ends on screen 75, which shows
                            // the success text or the error.
                            connection.send("q=1004|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|" + newName + "|" + newPassword + "|");
                            requestServer(1004);
                            target = 75;
                        } else if (serverAction == 3) {
                            connection.send("q=1003|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|");
                            requestServer(1003);
                            if (!errorShown) {
                                target = 50;
                            } else {
                                target = 75;
                            }
                        }
                    } else if (target == 90 || target == 91) {
                        // After a result (nextScreen 1, serverAction 4) online, 1001 refreshes the
                        // horses and bankroll for the next round. Otherwise the loading screen
                        // simply stays for 3 s.
                        if (nextScreen == 1 && serverAction == 4 && loggedIn) {
                            serverAction = 0;
                            connection.send("q=1001|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|");
                            requestServer(1001);
                        } else {
                            Thread.sleep(3000L);
                        }
                    }
                } catch (Exception e) {
                    // Any exception during the exchange ends on screen 75. A message already set
                    // by requestServer is kept.
                    inputEnabled = true;
                    if (!errorShown) {
                        errorMessage = "Connection Error. Please Try Again";
                    }
                    target = 75;
                }
                onScreenLoad(target);
            }
        }).start();
    }

    /**
     * Disables keys and starts the covering slide. When the timer sees the slide end with this
     * target, it calls setScreen(newScreen).
     */
    public final void startTransition(int newScreen) {
        inputEnabled = false;
        transition.start(0, -10, SCREEN_WIDTH, SCREEN_HEIGHT + 20, newScreen, 0, 1, 20);
    }

    /**
     * Prepares the state for newScreen, starts the revealing slide (target 0), then sets screen.
     * Setting screen last means painters only see fully prepared state. Screen 11 is the
     * exception: it ends by handing the display to midlet.gameCanvas.
     */
    public final void onScreenLoad(int newScreen) {
        if (newScreen == 90) {
            resetGame(nextScreen);
        } else if (newScreen == 11) {
            onTitleScreen = true;
            try {
                Thread.sleep(30L);
            } catch (Exception _ex) {
            }
            try {
                // The game id comes from the application property "gid" and the platform from the
                // system property. On failure the profile is opened with an empty owner.
                gameId = midlet.getAppProperty("gid");
                profileOwner = phoneNumber;
                platform = System.getProperty("microedition.platform");
                profile = new SaveData(gameId, profileOwner);
            } catch (Exception _ex) {
                profile = new SaveData(gameId, "");
            }
            try {
                Thread.sleep(30L);
            } catch (Exception _ex) {
            }
            try {
                // The palette is read once and reused for most of the images built below.
                byte pal[] = ResourceLoader.readBytes("/Universal.p");
                logoImage = Image.createImage("/MainLogo.i");
                netTileImage = Image.createImage("/Net.i");
                whiteNetImage = Image.createImage("/WhiteNet.i");
                titleImage = Image.createImage("/Title.i");
                statusImage = Image.createImage("/Status.i");
                buttonImages = new Image[3];
                buttonImages[0] = ResourceLoader.buildImage(20, 22, 256, ResourceLoader.readBytes("/Button.d"), pal, -1, 0, 0, 0);
                buttonImages[1] = ResourceLoader.buildImage(20, 22, 256, ResourceLoader.readBytes("/Button.d"), pal, -1, 0, 1, 0);
                buttonImages[2] = ResourceLoader.buildImage(20, 22, 256, ResourceLoader.readBytes("/Button.d"), pal, -1, 4, 0, 0);
                folderImages = new Image[2];
                folderImages[0] = ResourceLoader.buildImage(SCREEN_WIDTH, 16, 256, ResourceLoader.readBytes("/Folder.d"), pal, 0, 0, 0, 0);
                folderImages[1] = ResourceLoader.buildImage(SCREEN_WIDTH, 16, 256, ResourceLoader.readBytes("/Folder.d"), pal, 0, 2, 0, 0);
                smallTitleImages = new Image[7];
                for (int k = 0; k < 7; k++) {
                    smallTitleImages[k] = ResourceLoader.buildImage(66, 12, 256, ResourceLoader.readBytes("/SmallTitle.d"), pal, 0, 0, k, 0);
                }

                arrowImages = new Image[4];
                byte barLayout[] = ResourceLoader.readBytes("/LRUD.d");
                arrowImages[0] = ResourceLoader.buildImage(13, 13, 256, barLayout, pal, 0, 1, 0, 0);
                arrowImages[1] = ResourceLoader.buildImage(13, 13, 256, barLayout, pal, 0, 3, 0, 0);
                arrowImages[2] = ResourceLoader.buildImage(13, 13, 256, barLayout, pal, 0, 1, 1, 0);
                arrowImages[3] = ResourceLoader.buildImage(13, 13, 256, barLayout, pal, 0, 3, 1, 0);
                subMenuImages = new Image[2];
                subMenuImages[0] = ResourceLoader.buildImage(SCREEN_WIDTH, 90, 256, ResourceLoader.readBytes("/SubMenu.d"), ResourceLoader.readBytes("/Universal.p"), 0, 0, 0, 0);
                subMenuImages[1] = ResourceLoader.buildImage(SCREEN_WIDTH, 90, 256, ResourceLoader.readBytes("/SubMenu.d"), ResourceLoader.readBytes("/Universal.p"), 0, 2, 0, 0);
                // The bet grid cache is created once and kept across screens and canvases.
                if (betTableGraphics == null) {
                    betTableImage = Image.createImage(SCREEN_WIDTH, 221);
                    betTableGraphics = betTableImage.getGraphics();
                }
                recordImage = Image.createImage("/Record.i");
                userTableImage = Image.createImage("/UserTable.i");
                infoImage = Image.createImage("/Info.i");
                infoIconImage = Image.createImage("/InfoIcon.i");
                trophyImage = Image.createImage("/Trophy.i");
                largeFontImage = Image.createImage("/LargeFont.i");
                betTileImage = Image.createImage("/BetTile.i");
                Viewport.init();
            } catch (Exception e1) {
                // A missing resource is only printed. Fields not yet loaded keep their previous
                // value, possibly null.
                System.out.println("Image not found\n" + e1);
            }
            try {
                grassImages = new Image[10];
                skyImages = new Image[6];
                for (int i = 0; i <= 5; i++) {
                    // Sky tiles use the Cold palette when trackType is 0, otherwise Hot.
                    if (trackType == 0) {
                        skyImages[i] = ResourceLoader.buildImage(28, 17, 8, ResourceLoader.readBytes("/Sky.d"), ResourceLoader.readBytes("/Cold.p"), -1, 4, i, 0);
                    } else {
                        skyImages[i] = ResourceLoader.buildImage(28, 17, 8, ResourceLoader.readBytes("/Sky.d"), ResourceLoader.readBytes("/Hot.p"), -1, 4, i, 0);
                    }
                }

                horseImages = new Image[HORSE_COUNT][4];
                for (int j = 0; j < HORSE_COUNT; j++) {
                    for (int l = 0; l < 4; l++) {
                        // Each lane gets its own palette file, Horse0.p to Horse5.p, and four
                        // frames from Horse.d.
                        horseImages[j][l] = ResourceLoader.buildImage(85, 48, 21, ResourceLoader.readBytes("/Horse.d"), ResourceLoader.readBytes("/Horse" + j + ".p"), 0, 0, l, 0);
                    }

                }

                numberImage = Image.createImage("/Number.i");
                for (int k = 0; k < 10; k++) {
                    grassImages[k] = ResourceLoader.buildImage(32, 32, 256, ResourceLoader.readBytes("/Grass.d"), ResourceLoader.readBytes("/Universal.p"), -1, 0, k, 0);
                }

                horseBarImage = Image.createImage("/Horse_Bar.i");
                horseIconImage = Image.createImage("/Horse_Icon.i");
                signBoardImage = Image.createImage("/SignBoard.i");
                winBoardImage = Image.createImage("/WinBoard.i");
                gate1Image = Image.createImage("/Gate1.i");
                gate2Image = Image.createImage("/Gate2.i");
                doorImage = Image.createImage("/Door.i");
                bgImage = Image.createImage("/Background.i");
            } catch (Exception _ex) {
            }
            try {
                Thread.sleep(30L);
            } catch (Exception _ex) {
            }
            introMusic.play(1);
            frameCounter = 0;
            // Switches the display to midlet.gameCanvas and drops the midlet's references to this
            // canvas and its profile.
            midlet.display.setCurrent(midlet.gameCanvas);
            midlet.raceCanvas.profile = null;
            midlet.raceCanvas = null;
        } else if (newScreen == 12) {
            // Copies the three local players from the saved profile. An empty name falls back to
            // the phone number, and the result is saved right away.
            playerNames = new String[3];
            playerMoney = new int[3];
            for (int j = 0; j < 3; j++) {
                playerNames[j] = profile.playerNames[j];
                playerMoney[j] = profile.playerMoney[j];
            }

            serverKey = profile.saveTime;
            phoneNumber = profile.phoneNumber;
            name = profile.name;
            password = profile.password;
            if (name.equals("")) {
                name = phoneNumber;
            }
            profile.save(playerNames, playerMoney, 0, phoneNumber, name, password);
            // mainMenuItems is null only on first entry, so the intro plays again only when the
            // menu is re-entered.
            if (mainMenuItems != null) {
                introMusic.play(1);
            }
            mainMenuItems = new String[] {
                "Start Game", "Instructions", soundLabel, "About", "Exit"
            };
            singleMenuItems = new String[] {
                "Single Player", "Online", "Back"
            };
            // Six letters here. The bet table's name entry builds a seven-entry version with the
            // player number.
            nameInput = new String[] {
                "P", "L", "A", "Y", "E", "R"
            };
            frameCounter = 0;
            // Places the menu highlight under the current row, sized to the row's text at font
            // size 2.
            MenuPainter.drawSelector(10, 38 + menuCursor * 25, TextRenderer.measure((singleMenu ? singleMenuItems : mainMenuItems)[menuCursor], 2), 21, 4);
            // Entering the main menu ends online mode locally.
            loggedIn = false;
        } else if (newScreen == 42 || newScreen == 41 || newScreen == 60 || newScreen == 50 || newScreen == 70) {
            // Screens 50 and 70 keep helpLines unchanged. All of these screens reset the scroll to
            // the top.
            if (newScreen != 50 && newScreen != 70) {
                loadHelpText(newScreen);
            }
            actionIndex = 0;
            scrollOffset = 0;
            try {
                logoImage = Image.createImage("/MainLogo.i");
            } catch (Exception _ex) {
            }
            frameCounter = 0;
        } else if (newScreen == 20) {
            frameCounter = 0;
        } else if (newScreen == 91) {
            initRaceState(0);
            redrawBackground = true;
        }
        // Every screen except 11 gets the revealing slide. Its target 0 re-enables keys when it
        // ends.
        if (newScreen != 11 && !onTitleScreen) {
            transition.start(0, -10, SCREEN_WIDTH, SCREEN_HEIGHT + 20, 0, 1, 1, 20);
        }
        screen = newScreen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Bet table painter. The full background is redrawn only when asked or in the first 8 frames;
     * the cached grid is redrawn when dirty or every 6th frame. It then adds the cursor or bet
     * arrows, the sliding panels, the overlay text and the soft-key labels.
     */
    private void paintBetTable() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (needsRedraw || frameCounter < 8) {
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.setColor(0, 0, 0);
            frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawBackground(1);
            TextRenderer.drawString("Bet Table", 15, 18, 2, 0);
            needsRedraw = false;
        }
        if (boardDirty || frameCounter < 8 || frameCounter % 6 == 3) {
            frameGraphics.drawImage(betTableImage, 0, 40, 20);
            TextRenderer.drawString("-", 18, 47, 2, 1);
            // Column headers read 6 down to 2 from left to right, so column c is horse 6 - c. Row
            // headers 1 to 5 make row r horse r + 1. This matches the [lane][5 - lane] placement
            // in computeBetTable.
            for (int k = 6; k > 1; k--) {
                TextRenderer.drawString("" + k, 0 + 36 * (7 - k) + 18, 48, 2, 1);
            }

            for (int i = 1; i < 6; i++) {
                TextRenderer.drawString("" + i, 18, 40 + 36 * i + 8, 2, 1);
            }

            drawBetNumbers();
            if (loggedIn) {
                drawResultBox(115, 191, name, bankroll, 0);
            } else {
                drawResultBox(115, 191, playerNames[currentPlayer], playerMoney[currentPlayer], 0);
            }
            boardDirty = false;
        }
        if (betMode) {
            // In bet mode two blinking arrows, one above and one below the cell, show that UP/DOWN
            // change the stake.
            frameGraphics.drawImage(arrowImages[frameCounter % 6 < 3 ? 2 : 0], 18 + (selCol + 1) * 36, 40 + (selRow + 1) * 36, 33);
            frameGraphics.drawImage(arrowImages[frameCounter % 6 < 3 ? 3 : 1], 18 + (selCol + 1) * 36, 40 + (selRow + 1) * 36 + 18, 17);
        } else {
            scene.paint(frameGraphics);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        // Each frame moves the panels 24 px. Keys are blocked until they meet or separate fully,
        // and closing also ends sliding.
        if (sliding) {
            if (slideIn && slideOffset < SCREEN_WIDTH) {
                inputEnabled = false;
                slideOffset += 24;
                if (slideOffset >= SCREEN_WIDTH) {
                    inputEnabled = true;
                }
            } else if (!slideIn && slideOffset > 0) {
                inputEnabled = false;
                slideOffset -= 24;
                if (slideOffset <= 0) {
                    sliding = false;
                    inputEnabled = true;
                }
            }
            frameGraphics.setColor(0, 0, 0);
            // The two halves of the sub-menu image enter from opposite edges and meet when
            // slideOffset reaches 240.
            frameGraphics.drawImage(subMenuImages[0], 0 + slideOffset, 160, 40);
            frameGraphics.drawImage(subMenuImages[1], SCREEN_WIDTH - slideOffset, 160, 20);
            boardDirty = true;
        }
        // Overlay text appears only once the panels are fully in.
        if (dialogState == 1 && slideOffset >= SCREEN_WIDTH) {
            if (firstRun && !loggedIn) {
                TextRenderer.drawString("Press Keypad 1 to toggle", 120, 132, 1, 1);
                TextRenderer.drawString("between user. The maximum", 120, 154, 1, 1);
                TextRenderer.drawString("Users you may choose is 3.", 120, 176, 1, 1);
                TextRenderer.drawString("Press Any Key", 120, 208, 1, 1);
            } else if (betConfirmOpen) {
                if (skipPrompt) {
                    TextRenderer.drawString("Do You want to", 120, 134, 2, 1);
                    TextRenderer.drawString("Skip Animation?", 120, 154, 2, 1);
                } else if (noBetsPlaced) {
                    TextRenderer.drawString("You Have not", 120, 134, 2, 1);
                    TextRenderer.drawString("bet yet!", 120, 154, 2, 1);
                    TextRenderer.drawString("Start Racing?", 120, 174, 2, 1);
                } else {
                    TextRenderer.drawString("Start Racing?", 120, 154, 2, 1);
                }
            } else if (confirmCreate) {
                TextRenderer.drawString("Create new account", 120, 132, 1, 1);
                TextRenderer.drawString("previous data will lost.", 120, 154, 1, 1);
                TextRenderer.drawString("Are you sure?", 120, 176, 1, 1);
            } else if (newAccount) {
                TextRenderer.drawString("New Account", 120, 132, 1, 1);
                TextRenderer.drawString("Please Insert Name", 120, 154, 1, 1);
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                frameGraphics.setColor(255, 255, 0);
                frameGraphics.fillRect(47 + nameCursor * 18, 185, 18, 20);
                int k1 = nameInput.length;
                for (int l1 = 0; l1 < k1; l1++) {
                    TextRenderer.drawString(nameInput[l1], 48 + l1 * 18, 185, 2, 0);
                }

            } else {
                if (loggedIn) {
                    // Highlight bar behind the selected menu line. The lines are 22 px apart from
                    // y 110, and the bar is wider online.
                    drawButtonBar(60, 104 + actionIndex * 22, 4, "");
                } else {
                    drawButtonBar(70, 104 + actionIndex * 22, 3, "");
                }
                TextRenderer.drawString("Horse", 120, 110, 1, 1);
                TextRenderer.drawString("Edit User", 120, 132, 1, 1);
                TextRenderer.drawString(loggedIn ? "Hall of Fame" : "Main Menu", 120, 154, 1, 1);
                TextRenderer.drawString(soundLabel, 120, 176, 1, 1);
                TextRenderer.drawString(loggedIn ? "Logout" : "Exit", 120, 198, 1, 1);
            }
        }
        // Dialogs label the soft keys OK/CANCEL, or NO/YES for the skip question. Otherwise the
        // labels show whether the overlay menu is open.
        if (newAccount || confirmCreate || betConfirmOpen) {
            if (skipPrompt) {
                drawButtonBar(3, 295, 2, "NO");
                drawButtonBar(157, 295, 2, "YES");
            } else {
                drawButtonBar(3, 295, 2, "OK");
                drawButtonBar(157, 295, 2, "CANCEL");
            }
        } else if (loggedIn || !firstRun) {
            drawButtonBar(3, 295, 2, dialogState == 1 ? "Select" : "Menu");
            drawButtonBar(157, 295, 2, dialogState == 1 ? "Resume" : "Race");
        }
    }

    /**
     * Waits for the answer to request code and parses it into fields. It sleeps, so it must run on
     * the worker thread. It first waits without limit, 2 s at a time, for connection.ready. It
     * then polls up to 11 times, 2 s apart, about 22 s, before giving up with "No response from
     * server...".
     */
    public final void requestServer(int code) {
        errorShown = false;
        dataInvalid = false;
        int i = 0;
        while (!connection.ready) {
            try {
                Thread.sleep(2000L);
            } catch (Exception _ex) {
            }
            System.gc();
        }
        while (connection.poll(code) <= 0) {
            // A poll result of -1 reports a failure whose text comes from connection.errorText().
            if (connection.poll(code) == -1) {
                errorMessage = connection.errorText();
                errorShown = true;
                break;
            }
            if (code == -1) {
                errorMessage = "No response from server...";
                errorShown = true;
                break;
            }
            try {
                Thread.sleep(2000L);
            } catch (Exception _ex) {
            }
            if (++i > 10) {
                errorMessage = "No response from server...";
                errorShown = true;
                break;
            }
        }

        boolean replyHandled = false;
        if (!errorShown) {
            try {
                serverReply = ServerConnection.request(code);
                // Field [1] must be 200. Otherwise field [2] holds the server's message, which is
                // shown on screen 75.
                if (Integer.parseInt(serverReply[1]) == 200) {
                    if (serverReply[0].equals("101")) {
                        loggedIn = true;
                    } else if (serverReply[0].equals("102")) {
                        loggedIn = false;
                    } else if (serverReply[0].equals("1001")) {
                        // Reply 1001: [2] balance, [3] to [8] the horse id per lane, [9] bankroll,
                        // [10] name. The ids must be a permutation of 0 to 5.
                        horseIds = new int[6];
                        balance = Integer.parseInt(serverReply[2]);
                        bankroll = Integer.parseInt(serverReply[9]);
                        name = serverReply[10];
                        for (int k = 0; k < 6; k++) {
                            horseIds[k] = Integer.parseInt(serverReply[k + 3]);
                            if (horseIds[k] >= 6 || horseIds[k] < 0) {
                                dataInvalid = true;
                                break;
                            }
                            for (int i1 = 0; i1 < k; i1++) {
                                if (horseIds[i1] == horseIds[k]) {
                                    dataInvalid = true;
                                    break;
                                }
                            }
                        }
                    } else if (serverReply[0].equals("1002")) {
                        // Reply 1002: [2] to [7] the lane per finishing place, [8] the new
                        // bankroll, [9] the payout, with the same 0 to 5 permutation check.
                        bankroll = Integer.parseInt(serverReply[8]);
                        payout = Integer.parseInt(serverReply[9]);
                        for (int j1 = 0; j1 < 6; j1++) {
                            rankOrder[j1] = Integer.parseInt(serverReply[j1 + 2]);
                            if (rankOrder[j1] >= 6 || rankOrder[j1] < 0) {
                                dataInvalid = true;
                                break;
                            }
                            for (int k1 = 0; k1 < j1; k1++) {
                                if (rankOrder[k1] == rankOrder[j1]) {
                                    dataInvalid = true;
                                    break;
                                }
                            }
                        }
                    } else if (serverReply[0].equals("1003")) {
                        // Reply 1003: [2] the player's rank, then name and score pairs at [3 + 2l]
                        // and [4 + 2l].
                        hallNames = new String[5];
                        hallScores = new int[5];
                        rank = Integer.parseInt(serverReply[2]);
                        for (int l = 0; l < 5; l++) {
                            try {
                                hallNames[l] = serverReply[l * 2 + 3];
                                hallScores[l] = Integer.parseInt(serverReply[l * 2 + 4]);
                            } catch (Exception _ex) {
                                hallNames[l] = "-";
                                hallScores[l] = 0;
                            }
                        }
                    } else if (serverReply[0].equals("1004")) {
                        // Reply 1004 confirms the change, so the new name and password are adopted
                        // and saved.
                        name = newName;
                        password = newPassword;
                        errorMessage = "You have successfully change password and name!";
                        profile.save(playerNames, playerMoney, 0, phoneNumber, name, password);
                    }
                } else {
                    errorShown = true;
                    errorMessage = serverReply[2];
                    startTransition(75);
                    midlet.display.setCurrent(this);
                }
                // Invalid lane data turns a successful status into an error and shows screen 75.
                if (dataInvalid) {
                    errorShown = true;
                    errorMessage = "Invalid Data. Please Try Again";
                    startTransition(75);
                    midlet.display.setCurrent(this);
                }
                replyHandled = true;
            } catch (Exception _ex) {
                errorShown = true;
                errorMessage = "Connection Error. Please Try Again";
            }
        }
        // replyHandled stays false when polling failed or parsing threw, so the error screen is
        // shown.
        if (!replyHandled) {
            startTransition(75);
            midlet.display.setCurrent(this);
        }
        // a failed race request gives the placed bets back
        if (serverReply[0].equals("1002") && errorShown) {
            // Example: stakes of 5 and 3 on a failed race request add 8 back to bankroll and zero
            // both cells.
            for (int j = 0; j < 5; j++) {
                for (int l1 = 0; l1 < 5; l1++) {
                    if (betAmounts[j][l1] > 0) {
                        bankroll = bankroll + betAmounts[j][l1];
                        betAmounts[j][l1] = 0;
                    }
                }

            }

        }
    }

    /**
     * Draws one race frame and advances the race: sky, sign board, grass, win board, then each
     * lane's gates, sprite, number tag and clock, then the mini-map, finish markers and end
     * checks.
     */
    private void paintRace() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        skyBackground.paint(frameGraphics, redrawBackground);
        // Sign boards run only while another threshold lies before the finish. The board moves
        // with the grass, is labelled once it is inside x 260, and resets off the left edge.
        if (signBoardShown && nextThreshold < finishDistance) {
            boardX = boardX - grassBackground.speed;
            frameGraphics.drawImage(signBoardImage, boardX, 51, 40);
            if (boardX < 260) {
                TextRenderer.drawString(signBoardCount + "00M", boardX - 26, 24, 1, 1);
            }
            if (boardX < 0) {
                boardX = 265;
                signBoardShown = false;
            }
        }
        grassBackground.paint(frameGraphics, redrawBackground);
        // Within 100 units of the finish the win board slides in to x 120. Alternating y 26 and
        // -28 inside a fixed clip shows the two halves of winBoardImage in turn.
        if (horseTotalDistance[leaderIndex] >= finishDistance - 100) {
            if (boardX > 120) {
                boardX -= grassBackground.speed;
            }
            frameGraphics.setClip(boardX, 26, 48, 54);
            frameGraphics.drawImage(winBoardImage, boardX, frameCounter % 2 == 0 ? 26 : -28, 20);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.setColor(255, 255, 255);
            frameGraphics.drawImage(whiteNetImage, boardX + 13, 80, 20);
        }
        redrawBackground = false;
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        leaderDistance = horseDistance[0];
        // Moves every horse by its step, tracking the rightmost screen x as the leader.
        for (int i = 0; i < 6; i++) {
            horseMoves[i] = computeHorseStep(i);
            horseDistance[i] += horseMoves[i];
            if (leaderDistance <= horseDistance[i]) {
                leaderDistance = horseDistance[i];
                leaderSpeed = horseMoves[i];
                leaderIndex = i;
            }
            horseTotalDistance[i] += horseMoves[i];
            // The mini-map stops updating once a horse is past x 210 on screen.
            if (horseDistance[i] <= 210) {
                horseMapDistance[i] = horseTotalDistance[i];
            }
        }

        if (leaderDistance > finishLine) {
            // Once the leader crosses finishLine the grass scrolls at the leader's step, which
            // keeps the leader in place on screen. After the finish the scroll stops so horses run
            // off to the right.
            grassBackground.speed = !raceFinished ? leaderSpeed : 0;
            finishLine = -40;
        }
        if (!raceSkipped) {
            updateHorseTimes(0);
        }
        for (int j = 0; j < 6; j++) {
            // Subtracting the scroll keeps horseDistance a screen position, while
            // horseTotalDistance keeps the true distance.
            horseDistance[j] -= grassBackground.speed;
            // Gates and doors are drawn only for the first 90 frames and while gateOffset is below
            // 120. Doors are shown closed before frame 30 and open after it.
            if (frameCounter < 90 && gateOffset < 120) {
                if (j <= 0 && frameCounter > 30) {
                    frameGraphics.setClip(75 - gateOffset, 53, 15, 14);
                    frameGraphics.drawImage(doorImage, 75 - gateOffset, 53, 20);
                }
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                frameGraphics.drawImage(gate2Image, 75 - j * 6 - gateOffset, 32 + j * 18, 20);
                if (frameCounter < 30) {
                    frameGraphics.setClip(71 - j * 6 - gateOffset, 53 + j * 18, 15, 32);
                    frameGraphics.drawImage(doorImage, 71 - j * 6 - gateOffset, 53 + j * 18 - 14, 20);
                }
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (j < 2) {
                    frameGraphics.drawImage(gate2Image, 9 - j * 6 - gateOffset, 29 + j * 18, 20);
                }
            }
            // Frame 1 while standing, then frames 0 to 3 in turn. Lanes are drawn 6 px left and 18
            // px lower per lane, which gives a diagonal field.
            frameGraphics.drawImage(horseImages[j][frameCounter < 30 ? 1 : frameCounter % 4], 5 + horseDistance[j] - j * 6, 95 + j * 18, 36);
            if (frameCounter < 30 || frameCounter % 4 == 0) {
                horseOffsetY = 0;
                horseOffsetX = 0;
            } else if (frameCounter % 4 == 1) {
                horseOffsetY = -1;
                horseOffsetX = 1;
            } else if (frameCounter % 4 == 2) {
                horseOffsetY = -3;
                horseOffsetX = 2;
            } else if (frameCounter % 4 == 3) {
                horseOffsetY = 0;
                horseOffsetX = 1;
            }
            frameGraphics.setClip(5 + horseDistance[j] - j * 6 + 36 + horseOffsetX, 95 + j * 18 - 24 + horseOffsetY - 8, 8, 10);
            // numberImage is a strip of 10 px cells. Shifting it up by (j + 1) * 10 inside an 8x10
            // clip shows cell j + 1 over lane j.
            frameGraphics.drawImage(numberImage, 5 + horseDistance[j] - j * 6 + 36 + horseOffsetX, 95 + j * 18 - 24 + horseOffsetY - (j + 1) * 10, 20);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (frameCounter < 90 && gateOffset < 120) {
                if (frameCounter > 30) {
                    frameGraphics.setClip(69 - j * 6 - gateOffset, 58 + j * 18 + 14, 15, 14);
                    frameGraphics.drawImage(doorImage, 69 - j * 6 - gateOffset, 58 + j * 18 + 14, 20);
                }
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (j == 5) {
                    frameGraphics.drawImage(gate2Image, 69 - j * 6 - gateOffset, 48 + j * 18, 20);
                }
                frameGraphics.drawImage(gate1Image, 0 - j * 6 - gateOffset, 25 + j * 18, 20);
            }
            frameGraphics.drawImage(horseBarImage, 0, SCREEN_HEIGHT - j * 18, 36);
            // Clock rows stack upward from the bottom, so row j shows the time of lane 5 - j.
            TextRenderer.drawString("0" + horseMinutes[5 - j] + (horseSeconds[5 - j] < 10 ? ":0" : ":") + horseSeconds[5 - j], 223, 305 - j * 18, 1, 2);
        }

        int w = 0;
        for (int id = 0; id < 6; id++) {
            if (horseDistance[id] >= 180) {
                finishedCount++;
                w++;
            }
            // The mini-map spans 140 px, so x = 2 + distance / (finishDistance / 140). The icon
            // strip is offset by id * 17 to pick each lane's icon.
            frameGraphics.setClip(2 + horseMapDistance[id] / (finishDistance / 140), 208 + id * 18, 25, 17);
            frameGraphics.drawImage(horseIconImage, 2 + horseMapDistance[id] / (finishDistance / 140), 209 + id * 18 - id * 17, 20);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        // Once three horses are past x 180, the numbers of the first two finishers blink in large
        // digits, smaller lane first, with a fixed cell of the strip between them.
        if (w > 2 && frameCounter % 6 > 2) {
            frameGraphics.setClip(78, 100, 23, 30);
            frameGraphics.drawImage(largeFontImage, 78, 100 - rankOrder[rankOrder[0] < rankOrder[1] ? 0 : 1] * 30, 20);
            frameGraphics.setClip(109, 100, 23, 30);
            frameGraphics.drawImage(largeFontImage, 109, -80, 20);
            frameGraphics.setClip(140, 100, 23, 30);
            frameGraphics.drawImage(largeFontImage, 140, 100 - rankOrder[rankOrder[0] < rankOrder[1] ? 1 : 0] * 30, 20);
        } else if (w >= 5) {
            sortRanking();
            allHorsesDone = true;
        }
        if (horseTotalDistance[leaderIndex] >= finishDistance) {
            raceFinished = true;
        }
    }

    /**
     * Result painter. It counts the winnings down to 0 while redrawing every frame, so the shown
     * balance (final minus remaining) climbs to its final value. It also draws the finishing
     * table, the winning pair, the odds and the total paid.
     */
    private void paintResult() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int tableOffset = 27;
        if (loggedIn) {
            tableOffset = 42;
            if (winDisplay > 0) {
                needsRedraw = true;
                // Large amounts fall faster. Example: 300 goes 272, 244, ... 76 in steps of 28,
                // then by 4 while above 50, then by 1.
                if (winDisplay > 1000) {
                    winDisplay -= 263;
                } else if (winDisplay > 100) {
                    winDisplay -= 28;
                } else if (winDisplay > 50) {
                    winDisplay -= 4;
                } else {
                    winDisplay--;
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (winAmounts[i] > 0) {
                    needsRedraw = true;
                    if (winAmounts[i] > 1000) {
                        winAmounts[i] -= 263;
                    } else if (winAmounts[i] > 100) {
                        winAmounts[i] -= 28;
                    } else if (winAmounts[i] > 50) {
                        winAmounts[i] -= 4;
                    } else {
                        winAmounts[i]--;
                    }
                }
            }

        }
        if (needsRedraw || frameCounter < 8) {
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.setColor(0, 0, 0);
            frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawBackground(1);
            TextRenderer.drawString("Result", 25, 18, 2, 0);
            if (loggedIn) {
                drawResultBox(20, 200, name, winDisplay > 0 ? bankroll - winDisplay : bankroll, 1);
            } else {
                for (int j = 0; j < 3; j++) {
                    drawResultBox(20, 168 + j * 40, playerNames[j], winAmounts[j] > 0 ? playerMoney[j] - winAmounts[j] : playerMoney[j], 1);
                }
            }
            // recordImage is shown through clips: its top row as the table header, its body rows
            // behind each place.
            frameGraphics.setClip(7, 13 + tableOffset, 136, 18);
            frameGraphics.drawImage(recordImage, 7, 13 + tableOffset, 20);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.drawImage(smallTitleImages[6], 27, 15 + tableOffset, 20);
            for (int k = 0; k < 6; k++) {
                frameGraphics.setClip(7, 30 + k * 17 + tableOffset, 136, 18);
                frameGraphics.drawImage(recordImage, 7, 30 + k * 17 - 18 + tableOffset, 20);
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (k < 2) {
                    frameGraphics.setClip(10, 31 + k * 17 + tableOffset, 15, 15);
                    // trophyImage holds two 15 px cells. Place 1 shifts it up 15 to show the first
                    // cell and place 2 shows the second. Places 3 to 6 are printed as numbers.
                    frameGraphics.drawImage(trophyImage, 10, (k == 0 ? 31 + k * 17 - 15 : 31 + k * 17) + tableOffset, 20);
                } else {
                    TextRenderer.drawString("" + (k + 1), 17, 33 + k * 17 + tableOffset, 1, 1);
                }
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                TextRenderer.drawString("" + (rankOrder[k] + 1), 36, 33 + k * 17 + tableOffset, 1, 1);
                TextRenderer.drawString("0" + horseMinutes[rankOrder[k]] + (horseSeconds[rankOrder[k]] < 10 ? ":0" : ":") + horseSeconds[rankOrder[k]], 80, 33 + k * 17 + tableOffset, 1, 1);
            }

            frameGraphics.setClip(146, 20 + tableOffset, 23, 30);
            frameGraphics.drawImage(largeFontImage, 146, 20 - rankOrder[rankOrder[0] < rankOrder[1] ? 0 : 1] * 30 + tableOffset, 20);
            frameGraphics.setClip(173, 20 + tableOffset, 23, 30);
            frameGraphics.drawImage(largeFontImage, 173, -160 + tableOffset, 20);
            frameGraphics.setClip(200, 20 + tableOffset, 23, 30);
            frameGraphics.drawImage(largeFontImage, 200, 20 - rankOrder[rankOrder[0] < rankOrder[1] ? 1 : 0] * 30 + tableOffset, 20);
            TextRenderer.drawString("oddx", 182, 55 + tableOffset, 2, 1);
            TextRenderer.drawString("" + payout, 182, 73 + tableOffset, 2, 1);
            TextRenderer.drawString("Pays:", 182, 95 + tableOffset, 2, 1);
            TextRenderer.drawString(loggedIn ? "" + winDisplay : "" + (winAmounts[0] + winAmounts[1] + winAmounts[2]), 182, 113 + tableOffset, 2, 1);
            drawButtonBar(157, 295, 2, "Back");
            needsRedraw = false;
        }
    }

    /**
     * Horse status painter. The static part (horse list, stat bars, run history) is drawn on full
     * redraws. The blinking selection, the track info and the animated preview horse are drawn
     * every frame.
     */
    private void paintHorseStatus() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (needsRedraw || frameCounter < 8) {
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.setColor(0, 0, 0);
            frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawBackground(1);
            TextRenderer.drawString("Horse Status", 10, 18, 2, 0);
            frameGraphics.setColor(0, 0, 0);
            frameGraphics.fillRect(0, 40, SCREEN_WIDTH, 129);
            frameGraphics.setColor(159, 159, 159);
            frameGraphics.fillRect(1, 41, SCREEN_WIDTH - 2, 127);
            for (int j = 0; j < 6; j++) {
                frameGraphics.setColor(198, 197, 197);
                frameGraphics.fillRect(2, 42 + 21 * j, 14, 20);
                frameGraphics.fillRect(17, 42 + 21 * j, 90, 20);
                frameGraphics.setColor(241, 241, 241);
                frameGraphics.fillRect(3, 43 + 21 * j, 12, 18);
                frameGraphics.fillRect(18, 43 + 21 * j, 88, 18);
            }

            // The selected horse's number box takes its lane colour from the three colour arrays.
            frameGraphics.setColor(horseColorRed[selectedHorse], horseColorGreen[selectedHorse], horseColorBlue[selectedHorse]);
            frameGraphics.fillRect(3, 43 + 21 * selectedHorse, 12, 18);
            frameGraphics.setClip(111, 42, 127, 125);
            frameGraphics.fillRect(111, 42, 127, 125);
            for (int k = 0; k < 5; k++) {
                for (int i = 0; i < 5; i++) {
                    frameGraphics.drawImage(netTileImage, 111 + i * 30, 42 + k * 30, 20);
                }

            }

            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.setColor(0, 0, 0);
            frameGraphics.fillRect(108, 41, 2, 127);
            frameGraphics.fillRect(129, 45, 90, 56);
            frameGraphics.setColor(255, 255, 255);
            frameGraphics.fillRect(130, 46, 88, 54);
            for (int l = 0; l < 4; l++) {
                frameGraphics.drawImage(statusImage, 236, 107 + 14 * l, 24);
                frameGraphics.drawImage(smallTitleImages[l + 2], 114, 107 + 14 * l, 20);
                frameGraphics.setColor(255, 255, 0);
                // Draws stat + 1 yellow blocks, 5 px apart, so a stat of 0 still shows one block.
                for (int j1 = 0; j1 <= horseStats[selectedHorse][l]; j1++) {
                    frameGraphics.fillRect(189 + j1 * 5, 109 + 14 * l, 4, 8);
                }

            }

            frameGraphics.setClip(104, 171, 136, 18);
            frameGraphics.drawImage(recordImage, SCREEN_WIDTH, 171, 24);
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            frameGraphics.drawImage(smallTitleImages[0], 110, 174, 20);
            frameGraphics.drawImage(smallTitleImages[1], 153, 174, 20);
            for (int i1 = 0; i1 < 6; i1++) {
                TextRenderer.drawString("" + (i1 + 1), 6, 47 + i1 * 21, 1, 0);
                TextRenderer.drawString("" + raceHorseNames[i1], 21, 47 + i1 * 21, 1, 0);
                frameGraphics.setClip(104, 189 + i1 * 17, 136, 18);
                frameGraphics.drawImage(recordImage, SCREEN_WIDTH, 189 + i1 * 17 - 36, 24);
                frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                for (int l1 = 0; l1 <= horseLastRun[selectedHorse]; l1++) {
                    TextRenderer.drawString("" + (l1 + 1), 112, 192 + l1 * 17, 1, 1);
                    // Places 1 and 2 show a trophy cell, chosen by the same 15 px offset as the
                    // result table. Other places are printed.
                    if (horseRunPlace[selectedHorse][l1] <= 2) {
                        frameGraphics.setClip(120, 190 + l1 * 17, 15, 15);
                        frameGraphics.drawImage(trophyImage, 120, horseRunPlace[selectedHorse][l1] == 1 ? 190 + l1 * 17 - 15 : 190 + l1 * 17, 20);
                    } else {
                        TextRenderer.drawString("" + horseRunPlace[selectedHorse][l1], 127, 192 + l1 * 17, 1, 1);
                    }
                    frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    TextRenderer.drawString("" + horseRunDistance[selectedHorse][l1] + "M", 160, 192 + l1 * 17, 1, 1);
                    TextRenderer.drawString("0" + horseRunMinutes[selectedHorse][l1] + (horseRunSeconds[selectedHorse][l1] < 10 ? ":0" : ":") + horseRunSeconds[selectedHorse][l1], 230, 192 + l1 * 17, 1, 2);
                }

            }

            drawButtonBar(157, 295, 2, "Back");
            needsRedraw = false;
        }
        frameGraphics.drawImage(infoImage, 16, 190, 20);
        // Every 5 frames the clip alternates between two regions of infoIconImage, and trackType
        // decides which regions.
        if (trackType == 0) {
            frameGraphics.setClip(26, 244, frameCounter % 10 < 5 ? 24 : 59, 24);
        } else {
            frameGraphics.setClip(frameCounter % 10 < 5 ? 26 : 50, 244, 59, 24);
        }
        frameGraphics.drawImage(infoIconImage, 26, 244, 20);
        frameGraphics.drawImage(infoIconImage, 59, 220, 20);
        TextRenderer.drawString(trackLength + "M", 53, 193, 1, 1);
        // The selected row blinks between its lane colour and the row background every 5 frames.
        if (frameCounter % 10 < 5) {
            frameGraphics.setColor(horseColorRed[selectedHorse], horseColorGreen[selectedHorse], horseColorBlue[selectedHorse]);
        } else {
            frameGraphics.setColor(241, 241, 241);
        }
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        frameGraphics.fillRect(17, 42 + 21 * selectedHorse, 90, 20);
        TextRenderer.drawString("" + (selectedHorse + 1), 6, 47 + selectedHorse * 21, 1, 0);
        TextRenderer.drawString("" + raceHorseNames[selectedHorse], 21, 47 + selectedHorse * 21, 1, 0);
        frameGraphics.setColor(106, 212, 69);
        frameGraphics.fillRect(130, 46, 88, 54);
        // The preview horse stands for the first 8 frames, then runs through frames 0 to 3.
        frameGraphics.drawImage(horseImages[selectedHorse][frameCounter > 8 ? frameCounter % 4 : 1], 172, 50, 17);
    }

    /**
     * Mode 1 first tiles the whole frame with the 30 px net. Grey bands and the folder images are
     * then drawn at the top and bottom. MIDP anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT.
     */
    private static void drawBackground(int mode) {
        if (mode == 1) {
            for (int i = 0; i < 11; i++) {
                for (int j = 0; j < 8; j++) {
                    frameGraphics.drawImage(netTileImage, j * 30, i * 30, 20);
                }
            }

        }
        frameGraphics.setColor(201, 201, 201);
        frameGraphics.fillRect(0, 0, SCREEN_WIDTH, folderImages[1].getHeight() - 4);
        frameGraphics.fillRect(0, SCREEN_HEIGHT - folderImages[1].getHeight() + 4, SCREEN_WIDTH, folderImages[1].getHeight());
        frameGraphics.drawImage(folderImages[1], 0, 0 + folderImages[1].getHeight() - 4, 20);
        frameGraphics.drawImage(folderImages[0], 0, SCREEN_HEIGHT - folderImages[0].getHeight() + 4, 36);
    }

    /**
     * Draws the title logo and, on screen 11, a prompt blinking every 5 frames. On screen 12 it
     * draws the net background, the sliding rows, and the highlight once every row has arrived.
     * The selected row is skipped in the small-font loop and redrawn at size 2 over the highlight.
     */
    private void paintMenu() {
        frameGraphics.drawImage(logoImage, 120, 0, 17);
        if (screen == 11) {
            if (frameCounter % 10 < 5) {
                TextRenderer.drawString("Press Any Key", 120, 250, 1, 1);
            }
        } else {
            frameGraphics.setClip(0, 0, SCREEN_WIDTH, 311);
            for (int j = 0; j < 11; j++) {
                for (int k = 0; k < 9; k++) {
                    frameGraphics.drawImage(netTileImage, k * 30, j * 30, 20);
                }
            }

            frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            for (int i = 0; i < (singleMenu ? singleMenuItems : mainMenuItems).length; i++) {
                if (i != menuCursor || menuItemX[5] < 50) {
                    TextRenderer.drawString((singleMenu ? singleMenuItems : mainMenuItems)[i], -40 + menuItemX[i], 40 + i * 25, 1, 0);
                }
            }

            if (menuItemX[5] >= 50) {
                MenuPainter.paint(frameGraphics);
                TextRenderer.drawString((singleMenu ? singleMenuItems : mainMenuItems)[menuCursor], -40 + menuItemX[menuCursor], 40 + menuCursor * 25 - 2, 2, 0);
            }
        }
        frameGraphics.drawImage(titleImage, 120, 290 - bottomY, 33);
    }

    /**
     * Builds the login form with phone and password fields of at most 12 characters. The midlet
     * listens for its commands.
     */
    private void createLoginForm() {
        midlet.loginForm = new Form("Login Form");
        midlet.phoneField = new TextField("Phone No:", phoneNumber, 12, TextField.PHONENUMBER);
        midlet.passwordField = new TextField("Password:", password, 12, TextField.PASSWORD);
        midlet.infoItem = new StringItem("", "For more information please visit www.bluefield.example");
        midlet.loginForm.append(midlet.phoneField);
        midlet.loginForm.append(midlet.passwordField);
        midlet.loginForm.append(midlet.infoItem);
        midlet.loginForm.addCommand(midlet.loginCommand);
        midlet.loginForm.addCommand(midlet.backCommand);
        midlet.loginForm.setCommandListener(midlet);
    }

    /**
     * Builds the account edit form. The new password uses midlet.passwordField, the same slot as
     * the login form's password field. Fields start from the current newName, newPassword and
     * confirmPassword.
     */
    public final void createEditForm() {
        midlet.editForm = new Form("Edit Form");
        midlet.newNameField = new TextField("New Name:", newName, 12, TextField.ANY);
        midlet.passwordField = new TextField("New Password:", newPassword, 12, TextField.PASSWORD);
        midlet.confirmField = new TextField("Confirm Password:", confirmPassword, 12, TextField.PASSWORD);
        midlet.infoItem = new StringItem("", "For more information please visit www.bluefield.example");
        midlet.editForm.append(midlet.newNameField);
        midlet.editForm.append(midlet.passwordField);
        midlet.editForm.append(midlet.confirmField);
        midlet.editForm.append(midlet.infoItem);
        midlet.editForm.addCommand(midlet.saveCommand);
        midlet.editForm.addCommand(midlet.cancelCommand);
        midlet.editForm.setCommandListener(midlet);
    }

    /**
     * Error screen painter. It draws the header and the wrapped errorMessage; without an error the
     * text moves 20 px up to replace the "error occur" line.
     */
    private void paintConnectionError() {
        int lineY = 0;
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(1);
        TextRenderer.drawString("Connection", 5, 18, 2, 0);
        if (errorShown) {
            TextRenderer.drawString("error occur: ", 120, 140, 2, 1);
        } else {
            lineY = -20;
        }
        try {
            int length = errorMessage.length();
            int lineStep = TextRenderer.rowSpacing + 3;
            int start = 0;
            // wraps the message at spaces, about 23 characters per line
            while (start < length) {
                // Example: "Connection Error. Please Try Again" has 34 characters. The last space
                // at or before index 23 is at 17, giving "Connection Error." then "Please Try
                // Again". A chunk with no space throws, and the catch skips the remaining lines.
                if (start + 23 >= length) {
                    TextRenderer.drawString(errorMessage.substring(start), 119, 166 + lineY, 1, 1);
                    start = length;
                } else {
                    int space = errorMessage.lastIndexOf(' ', start + 23);
                    TextRenderer.drawString(errorMessage.substring(start, space), 119, 166 + lineY, 1, 1);
                    start = space + 1;
                    lineY += lineStep;
                }
            }
        } catch (Exception _ex) {
        }
        drawButtonBar(157, 295, 2, "Back");
    }

    /**
     * Draws the five hall-of-fame entries and the player's rank from reply 1003.
     */
    private void paintHallOfFameTable() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(1);
        TextRenderer.drawString("Hall of Fame", 5, 18, 2, 0);
        for (int i = 0; i < 5; i++) {
            TextRenderer.drawString("" + hallNames[i], 20, 80 + i * 19, 1, 0);
            TextRenderer.drawString("" + hallScores[i], 170, 80 + i * 19, 1, 0);
        }

        TextRenderer.drawString("Your Rank: ", 120, 214, 2, 1);
        TextRenderer.drawString("" + rank, 120, 238, 2, 1);
        drawButtonBar(157, 295, 2, "Back");
    }

    private void paintHelp() {
        if (needsRedraw || frameCounter < 8) {
            frameGraphics.drawImage(logoImage, 120, 0, 17);
            drawBackground(1);
            TextRenderer.drawString(screen == 60 ? "Introduction" : screen == 42 ? "About" : "Instructions", screen == 60 ? 10 : screen == 42 ? 30 : 5, 18, 2, 0);
            needsRedraw = false;
        }
        int i = -scrollOffset / 17 + 12;
        if (i > helpLines.length) {
            i = helpLines.length;
        }
        for (int j = -scrollOffset / 17; j < i; j++) {
            if (j != 0 && helpLines[j - 1].equals("")) {
                TextRenderer.drawString(helpLines[j], 12, 58 + 17 * j + scrollOffset - 1, screen != 42 ? 2 : 1, 0);
            } else {
                TextRenderer.drawString(helpLines[j], 17, 65 + 17 * j + scrollOffset, screen != 42 ? 1 : 2, 0);
            }
        }

        // The up arrow shows when scrolled down and the down arrow when more lines follow. Both
        // share one spot, so the down arrow covers the up arrow.
        if (scrollOffset < 0) {
            frameGraphics.drawImage(arrowImages[frameCounter % 6 < 3 ? 2 : 0], 114, 305, 20);
        }
        if (11 - scrollOffset / 17 < helpLines.length - 1) {
            frameGraphics.drawImage(arrowImages[frameCounter % 6 < 3 ? 3 : 1], 114, 305, 20);
        }
        drawButtonBar(157, 295, 2, "Back");
    }

    /**
     * Loading/connecting painter. It animates from tickCounter, which keeps running while
     * setScreen pauses frameCounter.
     */
    private void paintLoading() {
        frameGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(1);
        if (horseImages[5][tickCounter % 4] != null) {
            frameGraphics.drawImage(horseImages[5][tickCounter % 4], 120, 155, 33);
        }
        String s = "Please\twait ...";
        TextRenderer.drawString(screen == 74 ? "Connecting" : "Loading", 120, 155, 2, 1);
        // Shows 0 to 3 dots, one more every 3 ticks, repeating every 12 ticks, about once a
        // second.
        TextRenderer.drawString(s.substring(0, s.length() - 3 + tickCounter % 12 / 3), 120 - TextRenderer.measure(s, 1) / 2, 178, 1, 0);
        if (screen == 74) {
            drawButtonBar(157, 295, 2, "Cancel");
        }
    }

    /**
     * Credits painter. It refreshes the intro and race music players on each frame.
     */
    private void paintCredits() {
        frameGraphics.drawImage(logoImage, 120, 0, 17);
        drawBackground(1);
        introMusic.refresh();
        bgMusic.refresh();
        frameGraphics.drawImage(titleImage, 120, 65, 17);
        TextRenderer.drawString("Powered by", 120, 200, 2, 1);
        TextRenderer.drawString("Bluefield Studios", 120, 220, 1, 1);
        TextRenderer.drawString("www.bluefield.example", 120, 236, 1, 1);
    }

    /**
     * Renders the grid into betTableImage: the net tiles, then a 36x36 cell of betTileImage per
     * non-empty layout cell. Header cells (values up to 7) show its second cell and bettable cells
     * its first.
     */
    private static void drawBetTableImage() {
        betTableGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        betTableGraphics.setColor(0, 0, 0);
        betTableGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 9; i++) {
                betTableGraphics.drawImage(netTileImage, i * 30 - 1, j * 30 - 2, 0);
            }

        }

        for (int l = 0; l < 6; l++) {
            for (int k = 0; k < 6; k++) {
                if (tableLayout[l][k] > 0) {
                    betTableGraphics.setClip(k * 36, l * 36, 36, 36);
                    betTableGraphics.drawImage(betTileImage, k * 36, tableLayout[l][k] <= 7 ? l * 36 - 36 : l * 36, 0);
                }
            }

        }

    }

    /**
     * Draws a button as a left cap, segments 20 px middle pieces and a right cap, with the label
     * centred. Example: segments 2 gives an 80 px button with the label at x + 40.
     */
    private static void drawButtonBar(int x, int y, int segments, String label) {
        frameGraphics.drawImage(buttonImages[0], x, y, 20);
        for (int l = 1; l <= segments; l++) {
            frameGraphics.drawImage(buttonImages[1], x + l * 20, y, 20);
        }

        frameGraphics.drawImage(buttonImages[2], x + (segments + 1) * 20, y, 20);
        TextRenderer.drawString(label, x + (segments + 2) * 20 / 2, y + 5, 1, 1);
    }

    /**
     * Layout 0 stacks the name above the money in a 100 px wide box. Layout 1 places them side by
     * side across 200 px. Both are built from clipped rows of userTableImage.
     */
    private static void drawResultBox(int x, int y, String name, int money, int layout) {
        if (layout == 0) {
            frameGraphics.setClip(x, y, 100, 20);
            frameGraphics.drawImage(userTableImage, x, y, 20);
            frameGraphics.setClip(x, y + 20, 100, 20);
            frameGraphics.drawImage(userTableImage, x, y - 20, 20);
            frameGraphics.setClip(x, y + 40, 100, 40);
            frameGraphics.drawImage(userTableImage, x, y + 20, 20);
            TextRenderer.drawString(name, x + 8, y + 23, 1, 0);
            TextRenderer.drawString("" + money, x + 8, y + 63, 1, 0);
        } else {
            frameGraphics.setClip(x, y, 100, 20);
            frameGraphics.drawImage(userTableImage, x, y, 20);
            frameGraphics.setClip(x, y + 20, 100, 20);
            frameGraphics.drawImage(userTableImage, x, y - 20, 20);
            frameGraphics.setClip(x + 100, y, 100, 40);
            frameGraphics.drawImage(userTableImage, x + 100, y - 20, 20);
            TextRenderer.drawString(name, x + 15, y + 23, 1, 0);
            TextRenderer.drawString("" + money, x + 115, y + 23, 1, 0);
        }
    }

    /**
     * For each bettable cell, prints the odds and above them the total stake. In local play that
     * is the sum of all three players' stakes.
     */
    private static void drawBetNumbers() {
        for (int j = 1; j < 6; j++) {
            for (int i = 1; i < 6; i++) {
                if (tableLayout[j][i] > 6) {
                    int k = loggedIn ? betAmounts[j - 1][i - 1] : playerBets[0][j - 1][i - 1] + playerBets[1][j - 1][i - 1] + playerBets[2][j - 1][i - 1];
                    TextRenderer.drawString("" + oddsGrid[j - 1][i - 1], 18 + i * 36, 60 + j * 36, 1, 1);
                    TextRenderer.drawString("" + k, 18 + i * 36, 44 + j * 36, 1, 1);
                }
            }

        }

    }

    /**
     * Main-menu keys. The soft keys -6 and -7 skip getGameAction. On screen 11 any key opens the
     * menu directly. On screen 12 keys act only after every row has slid in.
     */
    private void onMenuKey(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        if (screen == 11) {
            onScreenLoad(12);
        } else if (menuItemX[5] >= 50) {
            if (action == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                // Entry 0 of the main menu opens the Single Player/Online submenu. Entry 0 of the
                // submenu starts a local round as mode 0.
                if (menuCursor == 0 && !singleMenu) {
                    enterMusic.play(1);
                    singleMenu = true;
                } else if (menuCursor == 0) {
                    enterMusic.play(1);
                    nextScreen = 0;
                    loggedIn = false;
                    startTransition(90);
                    menuCursor = 0;
                } else if (menuCursor == 1) {
                    enterMusic.play(1);
                    if (singleMenu) {
                        // Online creates a new connection and shows the login form. The transition
                        // to 71 runs behind the form.
                        connection = new ServerConnection();
                        startTransition(71);
                        createLoginForm();
                        midlet.display.setCurrent(midlet.loginForm);
                    } else {
                        startTransition(41);
                    }
                } else if (menuCursor == 2) {
                    if (singleMenu) {
                        enterMusic.play(1);
                        menuCursor = 0;
                        singleMenu = false;
                    } else {
                        try {
                            // The new label is read from introMusic.enabled before the refresh
                            // calls, and refresh is then called on every player.
                            if (introMusic.enabled) {
                                mainMenuItems[2] = "Sound On";
                                soundLabel = "Sound On";
                            } else {
                                mainMenuItems[2] = "Sound Off";
                                soundLabel = "Sound Off";
                                introMusic.play(1);
                            }
                            enterMusic.refresh();
                            bgMusic.refresh();
                            introMusic.refresh();
                            finishMusic.refresh();
                            selectMusic.refresh();
                            startMusic.refresh();
                            cancelMusic.refresh();
                        } catch (Exception _ex) {
                        }
                    }
                } else if (menuCursor == 3) {
                    enterMusic.play(1);
                    startTransition(42);
                } else {
                    enterMusic.play(1);
                    startTransition(20);
                }
            } else if (action == LEFT || keyCode == KEY_NUM4 || action == UP || keyCode == KEY_NUM2) {
                menuCursor--;
                if (menuCursor < 0) {
                    // menuCursor is a byte. Below 0 it wraps to the last row of the visible menu.
                    menuCursor = (byte) ((singleMenu ? singleMenuItems : mainMenuItems).length - 1);
                }
            } else if (action == RIGHT || keyCode == KEY_NUM6 || action == DOWN || keyCode == KEY_NUM8) {
                menuCursor++;
                // Past the last row it wraps to 0. In the submenu the first test catches it at 3.
                if ((singleMenu && menuCursor > singleMenuItems.length - 1) || menuCursor > mainMenuItems.length - 1) {
                    menuCursor = 0;
                }
            }
            MenuPainter.drawSelector(10, 38 + menuCursor * 25, TextRenderer.measure((singleMenu ? singleMenuItems : mainMenuItems)[menuCursor], 2), 21, 4);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Keys for help, error, horse status, result and race screens. Key -7 leaves the screen; other
     * keys scroll help or change the selected horse.
     */
    private void onGameKey(int keyCode) {
        if (keyCode == -7) {
            if (screen == 91) {
                // Skipping mid-race freezes the clock updates, builds place-based times and goes
                // to results.
                raceSkipped = true;
                startTransition(93);
                bgMusic.stop();
                finishMusic.play(1);
                updateHorseTimes(1);
                sortRanking();
            } else if (screen == 75) {
                try {
                    // Same choice as the timer's automatic exit from screen 75, based on the last
                    // reply code. Resetting pollTimer keeps the timer from firing it again.
                    if (serverReply[0].equals("101") || serverReply[0].equals("1001")) {
                        startTransition(12);
                    } else if (serverReply[0].equals("1002") || serverReply[0].equals("1003")) {
                        startTransition(90);
                    } else if (serverReply[0].equals("1004")) {
                        if (newPassword.equals(confirmPassword) || newPassword.equals("")) {
                            nextScreen = 2;
                            startTransition(90);
                        } else {
                            newName = "";
                            newPassword = "";
                            confirmPassword = "";
                            createEditForm();
                            midlet.display.setCurrent(midlet.editForm);
                            startTransition(72);
                        }
                    } else {
                        startTransition(12);
                    }
                    pollTimer = 0;
                } catch (Exception _ex) {
                    pollTimer = 0;
                    startTransition(12);
                }
            } else if (screen == 92 || screen == 93) {
                // After results, mode 1 starts a new round and serverAction 4 asks for a 1001
                // refresh when online. Leaving horse status keeps the round with mode 2.
                if (screen == 93) {
                    nextScreen = 1;
                    serverAction = 4;
                } else {
                    nextScreen = 2;
                }
                enterMusic.play(1);
                startTransition(90);
            } else if (screen != 91) {
                startTransition(12);
            }
        } else {
            if (keyCode == -6 && screen == 60) {
                enterMusic.play(1);
                startTransition(90);
                return;
            }
            if (screen == 60 || screen == 41) {
                int action = getGameAction(keyCode);
                if (action == DOWN || keyCode == KEY_NUM8) {
                    needsRedraw = true;
                    // Scrolls 11 lines per key press, and only while lines remain below the
                    // visible window.
                    if (12 - scrollOffset / 17 < helpLines.length) {
                        scrollOffset -= 187;
                    }
                } else if (action == UP || keyCode == KEY_NUM2) {
                    needsRedraw = true;
                    if (scrollOffset < 0) {
                        scrollOffset += 187;
                    }
                }
            } else if (screen == 92) {
                selectMusic.play(1);
                int action = getGameAction(keyCode);
                if (action == DOWN || keyCode == KEY_NUM8) {
                    needsRedraw = true;
                    // The selected horse wraps between 0 and 5.
                    selectedHorse = selectedHorse == 5 ? 0 : selectedHorse + 1;
                } else if (action == UP || keyCode == KEY_NUM2) {
                    needsRedraw = true;
                    selectedHorse = selectedHorse == 0 ? 5 : selectedHorse - 1;
                }
            } else {
                return;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Bet-table keys. The first branch ends the first-run hint. The next handles key -6 (overlay
     * menu) and -7 (start confirmation), name entry, overlay navigation and grid navigation or
     * betting. The last two branches answer the start confirmation.
     */
    private void onScreenKey(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        boardDirty = true;
        if (firstRun && !loggedIn) {
            // any key closes the first-run hint
            confirmCreate = false;
            newAccount = false;
            slideIn = false;
            dialogState = 0;
            firstRun = false;
        } else if (!betConfirmOpen) {
            // Key -6 with no overlay opens the menu panels at entry 0.
            if (keyCode == -6 && dialogState == 0) {
                enterMusic.play(1);
                betMode = false;
                slideOffset = 0;
                slideIn = true;
                actionIndex = 0;
                dialogState = 1;
                sliding = true;
            } else if (keyCode == -7) {
                if (dialogState == 0) {
                    // Key -7 opens the start confirmation and records whether any stake is placed.
                    // Pressed again, it closes the open overlay.
                    noBetsPlaced = allBetsEmpty();
                    betConfirmOpen = true;
                    betMode = false;
                    slideOffset = 0;
                    slideIn = true;
                    actionIndex = 0;
                    dialogState = 1;
                    sliding = true;
                    enterMusic.play(1);
                } else if (dialogState > 0) {
                    enterMusic.play(1);
                    confirmCreate = false;
                    newAccount = false;
                    slideIn = false;
                    dialogState = 0;
                }
            } else if (dialogState > 0) {
                // A confirmed account reset moves on to name entry with "PLAYER" plus the player
                // number.
                if (confirmCreate) {
                    if (keyCode == -6) {
                        enterMusic.play(1);
                        confirmCreate = false;
                        newAccount = true;
                        nameCursor = 0;
                        nameInput = new String[] {
                            "P", "L", "A", "Y", "E", "R", "" + (currentPlayer + 1)
                        };
                    }
                } else if (newAccount && !loggedIn) {
                    if (keyCode == -6) {
                        enterMusic.play(1);
                        // An all-blank name reverts to the default. The player then gets 200, is
                        // saved, and every local stake is cleared.
                        boolean blank = true;
                        for (int i = 0; i < nameInput.length; i++) {
                            if (!nameInput[i].equals("") && !nameInput[i].equals(" ")) {
                                blank = false;
                                break;
                            }
                        }
                        if (blank) {
                            nameInput = new String[] {
                                "P", "L", "A", "Y", "E", "R", "" + (currentPlayer + 1)
                            };
                        }
                        playerNames[currentPlayer] = joinNameChars();
                        playerMoney[currentPlayer] = 200;
                        profile.save(playerNames, playerMoney, 0, phoneNumber, name, password);
                        clearBets();
                        newAccount = false;
                        slideIn = false;
                        dialogState = 0;
                    } else if (keyCode == KEY_NUM0) {
                        nameInput[nameCursor] = " ";
                    } else if (keyCode == KEY_NUM2) {
                        if (nameInput[nameCursor].equals("A")) {
                            nameInput[nameCursor] = "B";
                        } else if (nameInput[nameCursor].equals("B")) {
                            nameInput[nameCursor] = "C";
                        } else {
                            nameInput[nameCursor] = "A";
                        }
                    } else if (keyCode == KEY_NUM3) {
                        if (nameInput[nameCursor].equals("D")) {
                            nameInput[nameCursor] = "E";
                        } else if (nameInput[nameCursor].equals("E")) {
                            nameInput[nameCursor] = "F";
                        } else {
                            nameInput[nameCursor] = "D";
                        }
                    } else if (keyCode == KEY_NUM4) {
                        if (nameInput[nameCursor].equals("G")) {
                            nameInput[nameCursor] = "H";
                        } else if (nameInput[nameCursor].equals("H")) {
                            nameInput[nameCursor] = "I";
                        } else {
                            nameInput[nameCursor] = "G";
                        }
                    } else if (keyCode == KEY_NUM5) {
                        if (nameInput[nameCursor].equals("J")) {
                            nameInput[nameCursor] = "K";
                        } else if (nameInput[nameCursor].equals("K")) {
                            nameInput[nameCursor] = "L";
                        } else {
                            nameInput[nameCursor] = "J";
                        }
                    } else if (keyCode == KEY_NUM6) {
                        if (nameInput[nameCursor].equals("M")) {
                            nameInput[nameCursor] = "N";
                        } else if (nameInput[nameCursor].equals("N")) {
                            nameInput[nameCursor] = "O";
                        } else {
                            nameInput[nameCursor] = "M";
                        }
                    } else if (keyCode == KEY_NUM7) {
                        if (nameInput[nameCursor].equals("P")) {
                            nameInput[nameCursor] = "Q";
                        } else if (nameInput[nameCursor].equals("Q")) {
                            nameInput[nameCursor] = "R";
                        } else if (nameInput[nameCursor].equals("R")) {
                            nameInput[nameCursor] = "S";
                        } else {
                            nameInput[nameCursor] = "P";
                        }
                    } else if (keyCode == KEY_NUM8) {
                        if (nameInput[nameCursor].equals("T")) {
                            nameInput[nameCursor] = "U";
                        } else if (nameInput[nameCursor].equals("U")) {
                            nameInput[nameCursor] = "V";
                        } else {
                            nameInput[nameCursor] = "T";
                        }
                    } else if (keyCode == KEY_NUM9) {
                        if (nameInput[nameCursor].equals("W")) {
                            nameInput[nameCursor] = "X";
                        } else if (nameInput[nameCursor].equals("X")) {
                            nameInput[nameCursor] = "Y";
                        } else if (nameInput[nameCursor].equals("Y")) {
                            nameInput[nameCursor] = "Z";
                        } else {
                            nameInput[nameCursor] = "W";
                        }
                    } else if (action == LEFT) {
                        if (nameCursor > 0) {
                            nameCursor--;
                        }
                    } else if (action == RIGHT && nameCursor < 6) {
                        nameCursor++;
                    }
                } else if (action == UP || keyCode == KEY_NUM2) {
                    actionIndex--;
                    if (actionIndex < 0) {
                        actionIndex = 4;
                    }
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    actionIndex++;
                    if (actionIndex > 4) {
                        actionIndex = 0;
                    }
                } else if (action == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                    if (actionIndex == 0) {
                        enterMusic.play(1);
                        needsRedraw = true;
                        frameCounter = 0;
                        startTransition(92);
                    } else if (actionIndex == 1) {
                        enterMusic.play(1);
                        if (loggedIn) {
                            newName = "";
                            newPassword = "";
                            confirmPassword = "";
                            createEditForm();
                            midlet.display.setCurrent(midlet.editForm);
                            startTransition(72);
                        } else if (playerMoney[currentPlayer] != 0) {
                            confirmCreate = true;
                        } else {
                            newAccount = true;
                            nameCursor = 0;
                            nameInput = new String[] {
                                "P", "L", "A", "Y", "E", "R", "" + (currentPlayer + 1)
                            };
                        }
                    } else if (actionIndex == 2) {
                        // Online this loads the hall of fame through setScreen(73) at once, with
                        // no covering transition. Locally it returns to the main menu.
                        if (loggedIn) {
                            serverAction = 3;
                            setScreen(73);
                            enterMusic.play(1);
                        } else {
                            startTransition(12);
                        }
                    } else if (actionIndex == 3) {
                        try {
                            if (enterMusic.enabled) {
                                mainMenuItems[2] = "Sound On";
                                soundLabel = "Sound On";
                            } else {
                                mainMenuItems[2] = "Sound Off";
                                soundLabel = "Sound Off";
                                enterMusic.play(1);
                            }
                            enterMusic.refresh();
                            bgMusic.refresh();
                            introMusic.refresh();
                            finishMusic.refresh();
                            selectMusic.refresh();
                            startMusic.refresh();
                            cancelMusic.refresh();
                        } catch (Exception _ex) {
                        }
                    } else if (loggedIn) {
                        startTransition(12);
                        connection.send("q=102|" + phoneNumber + "|" + gameId + "|" + name + "|" + password + "|" + platform + "|" + serverKey + "|");
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception _ex) {
                        }
                        connection.disconnect();
                    } else {
                        enterMusic.play(1);
                        startTransition(20);
                    }
                }
            } else if (!connectionBusy && dialogState == 0) {
                // Keypad 1 cycles the local player 0, 1, 2 outside bet mode.
                if (keyCode == KEY_NUM1 && !betMode && !loggedIn) {
                    enterMusic.play(1);
                    if (currentPlayer == 2) {
                        currentPlayer = 0;
                    } else {
                        currentPlayer++;
                    }
                } else if ((action == LEFT || keyCode == KEY_NUM4) && !betMode) {
                    // LEFT stops at column 0, whose layout cell to the left is a header.
                    if (selCol != 0 || tableLayout[selRow + 1][selCol] >= 99) {
                        selectMusic.play(1);
                        selCol--;
                        viewport.x = viewport.x - 36;
                    }
                } else if ((action == RIGHT || keyCode == KEY_NUM6) && !betMode) {
                    // RIGHT needs the layout cell to the right to be bettable. Example: on row 2
                    // (layout row 3) column 2 is the last, since layout[3][4] is 0.
                    if (selCol != 4 && tableLayout[selRow + 1][selCol + 2] >= 99) {
                        selectMusic.play(1);
                        selCol++;
                        viewport.x = viewport.x + 36;
                    }
                } else if (action == UP || keyCode == KEY_NUM2) {
                    if (betMode) {
                        // raise the bet; at the limit it wraps back down by 20
                        if (loggedIn) {
                            // Online, a stake rises by 1 from the bankroll while below 20.
                            // Example: at stake 20 with bankroll 50, it becomes 0 and bankroll 70.
                            if (betAmounts[selRow][selCol] < 20 && bankroll != 0) {
                                betAmounts[selRow][selCol]++;
                                bankroll--;
                            } else if (bankroll >= 20) {
                                betAmounts[selRow][selCol] -= 20;
                                bankroll += 20;
                            }
                        } else if (playerBets[0][selRow][selCol] + playerBets[1][selRow][selCol] + playerBets[2][selRow][selCol] < 20 && playerMoney[currentPlayer] != 0) {
                            playerBets[currentPlayer][selRow][selCol]++;
                            playerMoney[currentPlayer]--;
                        } else if (playerMoney[currentPlayer] >= 20 && playerBets[currentPlayer][selRow][selCol] >= 20) {
                            playerBets[currentPlayer][selRow][selCol] -= 20;
                            playerMoney[currentPlayer] += 20;
                        }
                    } else if (selRow != 0 && tableLayout[selRow][selCol + 1] >= 99) {
                        selectMusic.play(1);
                        selRow--;
                        viewport.y = viewport.y - 36;
                    }
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    if (betMode) {
                        // lower the bet; at zero it wraps up to 20
                        if (loggedIn) {
                            // Online, a stake falls by 1 back into the bankroll. At 0 with a
                            // bankroll of at least 20 it becomes 20. Example: stake 0, bankroll 30
                            // gives stake 20, bankroll 10.
                            if (betAmounts[selRow][selCol] > 0) {
                                betAmounts[selRow][selCol]--;
                                bankroll++;
                            } else if (bankroll >= 20) {
                                betAmounts[selRow][selCol] += 20;
                                bankroll -= 20;
                            }
                        } else if (playerBets[0][selRow][selCol] + playerBets[1][selRow][selCol] + playerBets[2][selRow][selCol] > 0 && playerBets[currentPlayer][selRow][selCol] > 0) {
                            playerBets[currentPlayer][selRow][selCol]--;
                            playerMoney[currentPlayer]++;
                        } else if (playerMoney[currentPlayer] >= 20) {
                            playerBets[currentPlayer][selRow][selCol] += 20;
                            playerMoney[currentPlayer] -= 20;
                        }
                    } else if (selRow != 4 && tableLayout[selRow + 2][selCol + 1] >= 99) {
                        selectMusic.play(1);
                        selRow++;
                        viewport.y = viewport.y + 36;
                    }
                } else if (action == FIRE || keyCode == KEY_NUM5) {
                    enterMusic.play(1);
                    // FIRE switches between moving the cursor and changing the stake.
                    betMode = !betMode;
                }
            }
        } else if (keyCode == -6) {
            // The first -6 in the confirmation asks about skipping. A second -6 (NO) runs the full
            // race: locally through screen 91, online by sending 1002 via screen 73.
            if (!skipPrompt) {
                skipPrompt = true;
            } else if (!loggedIn) {
                startTransition(91);
            } else {
                serverAction = 5;
                setScreen(73);
            }
            enterMusic.play(1);
        } else if (keyCode == -7) {
            // Key -7 before the skip question cancels the confirmation.
            if (!skipPrompt) {
                enterMusic.play(1);
                confirmCreate = false;
                newAccount = false;
                slideIn = false;
                dialogState = 0;
                betConfirmOpen = false;
                skipPrompt = false;
            } else {
                frameCounter = 0;
                needsRedraw = true;
                // Key -7 at the skip question (YES) goes to results without the animation. Online
                // the worker sends 1002 and then computes the times. Locally the race is rolled
                // and timed here before moving to screen 93.
                if (loggedIn) {
                    serverAction = 5;
                    skipAnimation = true;
                    setScreen(73);
                } else {
                    initRaceState(1);
                    updateHorseTimes(1);
                    sortRanking();
                    startTransition(93);
                }
                enterMusic.play(1);
            }
        }
        repaint();
        serviceRepaints();
    }

    private void onKeyUp(int keyCode) {
        getGameAction(keyCode);
    }

}
