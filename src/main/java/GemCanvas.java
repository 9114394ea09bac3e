/*
 * Runs a falling-gem matching game on a MIDP GameCanvas, with a worker thread looping in run() and
 * choosing each frame's work by state: splash loading, main menu, difficulty menu, highscores,
 * rules, loading a saved game, or play. During play, runPlayLoop chooses by subState and cycles
 * through spawning, falling, matching, clear animation and settling. The board is an 8 by 9 int
 * grid mirrored into a TiledLayer, and gems in motion live in SpriteGroups. Key and visibility
 * callbacks only set boolean flags, which the loop reads and clears. Most methods share cursorX,
 * cursorY and tmpIndex as scratch, and limitFrameRate paces every loop from frameStartMs.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Canvas and game thread in one object: start() runs run() on a new thread, while the platform
 * calls keyPressed, hideNotify and the like on its own thread, and the two sides meet mainly
 * through the boolean flag fields.
 */
public final class GemCanvas extends GameCanvas implements Runnable {
    /**
     * Seeded from the clock in initGame; used for spawned gems, board fills, stones, cleared
     * columns and the drift of flash sprites.
     */
    public Random random = new Random();
    /**
     * Eight columns by nine rows of 16 px cells cut from gemsImage; cells hold the negated board
     * value, so they refer to the animated tiles that initGame creates.
     */
    public TiledLayer boardLayer;
    /**
     * Page of ruleTexts that showRules draws, kept between 0 and ruleTexts.length - 1 by the left
     * and right keys.
     */
    public short ruleIndex;
    /**
     * Gems spawned in the current level, starting at 1; spawnGems uses it both to pick special
     * gems and to decide when the board is pushed up.
     */
    public short spawnCount;
    /**
     * Every specialInterval-th spawned gem is special; the tenth-level setups set it, and levels
     * ending in 4 and 8 halve it while it is above 2, so at level 14 it goes from 40 to 20 and at
     * level 18 to 10.
     */
    public short specialInterval;
    /**
     * Number of the next board push; a push happens once spawnCount / (20 + level) reaches it, and
     * the value then goes up by one.
     */
    public short nextPush;
    /**
     * Shortest frame in milliseconds that limitFrameRate waits for: 1500 while the logo and splash
     * show, 42 afterwards.
     */
    public int frameDelayMs;
    /**
     * Points in the current game; clears, combo bonuses, time bonuses and the lives bonus at the
     * end add to it, and saving takes 20 off.
     */
    public int score;
    /**
     * Gems melted in this level; reaching targetGems completes the level.
     */
    public int clearedGems;
    public int targetGems;
    public int secondsLeft;
    /**
     * Last score turned into scoreText; startLevel sets it and the next two to -1 so the first
     * frame of a level rebuilds all three texts.
     */
    public int shownScore;
    public int shownSeconds;
    public int shownCleared;
    /**
     * True while startLevel should apply the setup table for the new level and grant a life on
     * tenth levels; a retry after losing a life leaves it false and keeps the current settings.
     */
    public boolean levelPending;
    /**
     * True while the combo bonus text slides down and then holds for a second; drawGameScreen
     * clears it.
     */
    public boolean comboVisible;
    /**
     * Keeps run() looping; stop(), the quit menu entry and an interrupted frame wait clear it.
     */
    public boolean running;
    /**
     * Set by hideNotify; the play loop treats it like the back key and opens the pause menu.
     */
    public boolean hidden;
    public MyMIDlet midlet;
    /**
     * Top-level screen chosen in run(): 0 loading, 1 play, 2 main menu, 3 highscores, 4 rules, 5
     * difficulty menu, 6 loading a saved game.
     */
    public int state;
    /**
     * Play phase chosen in runPlayLoop; values below 9 are active play in which the level clock
     * runs, and 20 and 21 are lost tries.
     */
    public int subState;
    public int level;
    /**
     * Frame, from 0 to 3, of the hair animation; drawBoardEffects advances it when animTick wraps,
     * every sixth drawn frame.
     */
    public int animFrame;
    public int animTick;
    /**
     * Nonzero from the next level ending in 5 on, chooses background2Image and the second hair
     * strip; each tenth-level setup sets it back to 0.
     */
    public int useAltBackground;
    /**
     * Counts drawn frames up to 8; each time it wraps, tileFrame moves on and the board's animated
     * tiles switch to the next image row.
     */
    public int tileTick;
    public int tileFrame;
    /**
     * Tries left; shown as butterflies left of the board, one lost per overflow or time-out, one
     * gained on each tenth level.
     */
    public int lives;
    /**
     * Row chosen in the difficulty menu, 0 to 2 when a game starts, 3 meaning back. It adds
     * difficulty * 10 - 10 seconds to the time limit, so level 1 gets 30, 40 or 50 s, and it
     * multiplies the time bonus, so difficulty 0 earns none.
     */
    public int difficulty;
    /**
     * The six key flags are set and cleared by handleKeyEvent; handlers that act on a single press
     * reset them to false themselves.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean firePressed;
    public boolean backPressed;
    public int screenWidth;
    /**
     * Horizontal centre of the screen; the board, menus and texts are all placed relative to it.
     */
    public int centerX;
    /**
     * Half the menu image width, set in initGame, so menu art is drawn centred on centerX.
     */
    public int menuHalfWidth;
    public int screenHeight;
    /**
     * The board is 128 px wide, eight 16 px columns centred on the screen: a 240 px width gives 56
     * to 184.
     */
    public int boardLeft;
    public int boardRight;
    /**
     * Top y of the sliding combo bonus text, starting at -9 and moving down 4 px per frame to at
     * least 100.
     */
    public int comboY;
    /**
     * Start of the level clock, moved forward by the length of each pause; the menus also use it
     * as the time of the last animation step.
     */
    public long levelStartMs;
    /**
     * Taken at the top of each frame; limitFrameRate measures the frame's length from it.
     */
    public long frameStartMs;
    public long frameElapsedMs;
    /**
     * Seconds allowed for the level, from the setup table in startLevel.
     */
    public long levelTimeLimit;
    /**
     * Seconds left as updateTimer last computed them; scales the time bar and the time bonus.
     */
    public long remainingSeconds;
    /**
     * Time of the last spawn; handleFalling keeps new gems still for 1.5 s after it.
     */
    public long lastSpawnMs;
    /**
     * Time at which a combo text that has reached y 100 disappears.
     */
    public long comboEndMs;
    /**
     * Selected row in the main menu (0 to 6) or in the pause menu (0 to 4).
     */
    public int menuIndex;
    public GemRecords highscores;
    public boolean musicOn = false;
    public boolean vibrationOn = false;
    /**
     * messageText holds whatever one-line message the current screen draws; the other buffers
     * cache the numbers drawGameScreen shows so they are rebuilt only when the values change.
     */
    public StringBuffer messageText;
    public StringBuffer scoreText;
    public StringBuffer timeText;
    public StringBuffer clearedText;
    public StringBuffer targetText;
    public Graphics graphics;
    public Player music;
    /**
     * Shared scratch index and positions; many methods reuse them as loop counters, so a method
     * called inside such a loop must not rely on their values surviving.
     */
    public int tmpIndex;
    public int shiftX;
    public int cursorX;
    public int cursorY;
    /**
     * One-based highscore row outlined by showHighscores after a new entry, 0 for none.
     */
    public int highlightRow;
    /**
     * Clearing waves since the last spawn; a finished cascade of more than 2 waves earns
     * addComboBonus.
     */
    public int comboCount;
    /**
     * Kinds of ordinary gem, so ordinary board values run from 1 to gemTypes.
     */
    public int gemTypes;
    /**
     * Settle steps the falling gems take per frame once the spawn hang is over, 1 to 3 by level.
     */
    public int fallSpeed;
    /**
     * Kinds of special gem that may spawn: 0 turns specials off, and 4 also lets the sprite that
     * lands as a stone (board value 10) spawn.
     */
    public int specialKinds;
    /**
     * Stones fillBoard places in the filled rows at the start of a level.
     */
    public int initialStones;
    /**
     * Controls how much of the board fillBoard fills, which is fillRows + 1 bottom rows.
     */
    public int fillRows;
    /**
     * Gems per spawn, placed side by side from column 3: two fill columns 3 and 4, four fill
     * columns 3 to 6.
     */
    public int spawnsPerTick;
    /**
     * Indexed [column][row], 8 by 9, row 0 at the top. 0 is empty, 1 to 6 are ordinary gems, 7
     * blasts its neighbours, 8 its column, 9 its row, and 10 is a stone; settleGems turns value v
     * back into sprite index v - 1.
     */
    public int[][] board;
    // bit 1: cell already visited, bit 2: cell is to be cleared
    public int[][] markGrid;
    /**
     * The three letters of the highscore name, each kept from 'a' to 'z'.
     */
    public char[] nameChars;
    public Image menuImage;
    public Image gemsImage;
    public Image backgroundImage;
    public Image background2Image;
    public Image meltImage;
    public Image fontImage;
    public Image lineImage;
    public Image babeHairImage;
    public Image babeHair2Image;
    public Image butterflyImage;
    public Image butterflyFlashImage;
    public Image menuBabe1Image;
    public Image menuBabe2Image;
    public Image fireImage;
    public Image endScreenImage;
    public Image rulesImage;
    /**
     * Four images, each one 16 px high row of gemsImage, cut in loadGameImages.
     */
    public Image[] gemFrames;
    /**
     * Groups of moving sprites: falling gems, melting gems, butterflies that fly to the gem
     * counter, their flashes, and the row and column blast flames.
     */
    public SpriteGroup gemLayer;
    public SpriteGroup meltLayer;
    public SpriteGroup butterflyLayer;
    public SpriteGroup butterflyFlashLayer;
    public SpriteGroup rowBlastLayer;
    public SpriteGroup columnBlastLayer;
    /**
     * List handed to gemLayer.settle; resolveMatches starts a chain search at each entry and
     * removes it, and startLevel empties it.
     */
    public PointList pendingCells;
    /**
     * One neighbour list per recursion depth of markChain, so each level of the search collects
     * its matches apart from the others; depth is at most 64 on a 72-cell board.
     */
    public PointList[] chainBuffers = new PointList[64];
    /**
     * Depth of the running markChain call, -1 when no search is active; it indexes chainBuffers.
     */
    private int chainDepth = -1;

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final StringBuffer loadGameText = new StringBuffer("load game");
    public static final StringBuffer newGameText = new StringBuffer("start a new game");
    public static final StringBuffer highscoreText = new StringBuffer("highscore");
    public static final StringBuffer rulesText = new StringBuffer("rules");
    public static final StringBuffer quitText = new StringBuffer("quit");
    public static final StringBuffer vibrationOnText = new StringBuffer("vibration on");
    public static final StringBuffer vibrationOffText = new StringBuffer("vibration off");
    public static final StringBuffer setDifficultyText = new StringBuffer("set difficulty");
    public static final StringBuffer easyText = new StringBuffer("easy");
    public static final StringBuffer normalText = new StringBuffer("normal");
    public static final StringBuffer hardText = new StringBuffer("hard");
    public static final StringBuffer backText = new StringBuffer("back");
    private static final StringBuffer continueText = new StringBuffer("continue");
    public static final StringBuffer pausedText = new StringBuffer("paused");
    public static final StringBuffer resumeText = new StringBuffer("resume");
    public static final StringBuffer giveUpText = new StringBuffer("give up");
    public static final StringBuffer saveAndQuitText = new StringBuffer("save and quit");
    public static final StringBuffer soundOnText = new StringBuffer("sound is on");
    public static final StringBuffer soundOffText = new StringBuffer("sound is off");
    public static final StringBuffer gameOverText = new StringBuffer("game over");
    public static final StringBuffer outOfTimeText = new StringBuffer("out of time");
    public static final StringBuffer gemOverflowText = new StringBuffer("gem overflow");
    public static final StringBuffer levelCompletedText = new StringBuffer("level completed");
    public static final StringBuffer slashText = new StringBuffer("/");
    public static final StringBuffer pressLeftRightText = new StringBuffer("press left and right");
    public static final StringBuffer returnKeyText = new StringBuffer("or key 5 to return.");
    public static final StringBuffer comboBonusText = new StringBuffer("combo bonus");
    public static final StringBuffer[][] ruleTexts = new StringBuffer[][]{{new StringBuffer(" conquer the ladies"), new StringBuffer(" of your dreams by "), new StringBuffer("the most effective "), new StringBuffer("method: bring them "), new StringBuffer("a lot of jewelery !"), new StringBuffer("give as much as you"), new StringBuffer("can at once. do not"), new StringBuffer("even try with less "), new StringBuffer("than three of them."), new StringBuffer("but do take care of"), new StringBuffer("the passing time...")}, {new StringBuffer("you can align the  "), new StringBuffer("falling gems left  "), new StringBuffer("and right with keys"), new StringBuffer("4 and 6. to change "), new StringBuffer("the order of them  "), new StringBuffer("press key 5. quicken"), new StringBuffer("the drop by pressing"), new StringBuffer("key 8. you can see  "), new StringBuffer("how many gems you  "), new StringBuffer("have to gather on the"), new StringBuffer("bottom of the screen.")}, {new StringBuffer("the remaining tries"), new StringBuffer("of yours are shown "), new StringBuffer("on the left side of"), new StringBuffer("the screen.you lose"), new StringBuffer("one each time when "), new StringBuffer("you run out of time"), new StringBuffer("or the gems have no"), new StringBuffer("more room on the top"), new StringBuffer("of the screen.but on"), new StringBuffer("every 10th level an"), new StringBuffer("extra life is awarded")}, {new StringBuffer("-the explanation of-"), new StringBuffer(" -the special gems- "), new StringBuffer("--------------------"), new StringBuffer("    a stone. try to "), new StringBuffer("           blast it."), new StringBuffer("   blows the adjacent"), new StringBuffer("                gems."), new StringBuffer("    detonates the row"), new StringBuffer("     next to itself."), new StringBuffer("    takes down the"), new StringBuffer("      whole column.")}};
    /**
     * Pixels the menu butterflies move inward for each row away from the widest entry: (16 * 8 - 4
     * * 8) / 10 gives 96 / 10 = 9.
     */
    private static final int menuSpacing = (newGameText.length() * 8 - quitText.length() * 8) / 10;

    /**
     * Records the height before switching to full screen, so that run() can wait for the change,
     * and fetches the one Graphics object every screen draws into.
     */
    public GemCanvas(MyMIDlet midlet) {
        super(false);
        this.messageText = new StringBuffer();
        this.scoreText = new StringBuffer();
        this.timeText = new StringBuffer();
        this.clearedText = new StringBuffer();
        this.targetText = new StringBuffer();
        this.menuIndex = 1;
        this.screenHeight = this.getHeight();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.graphics = this.getGraphics();
    }

    /**
     * Main thread body: waits for the screen size to settle, lays out the board from the real
     * width, then runs each state's handler with frame pacing until running is cleared, and
     * finally asks the MIDlet to close.
     */
    public final void run() {
        // wait until the full screen mode has taken effect, or the canvas is shown on a device
        // where it does not change the height
        while(this.getHeight() == this.screenHeight && !this.isShown()) {
            Thread.yield();
        }

        // Example layout: a 240 px wide screen gives centerX 120, a board from x 56 to x 184, and
        // 8 columns of 16 px.
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        this.centerX = this.screenWidth / 2;
        this.boardLeft = this.centerX - 64;
        this.boardRight = this.boardLeft + 128;

        try {
            // Each handler either draws one frame and returns or runs its own loop until it
            // changes state, so this loop only dispatches and paces.
            while(this.running) {
                this.frameStartMs = System.currentTimeMillis();
                switch (this.state) {
                    case 0:
                        this.loadStartImages();
                        break;
                    case 1:
                        this.runPlayLoop();
                        // After a game the main menu opens on "start a new game".
                        this.menuIndex = 1;
                        break;
                    case 2:
                        this.runMenu();
                        break;
                    case 3:
                        this.showHighscores();
                        break;
                    case 4:
                        this.showRules();
                        break;
                    case 5:
                        this.showDifficultyMenu();
                        break;
                    case 6:
                        this.loadSavedGame();
                }

                this.limitFrameRate();
            }

            // Reached only after a normal exit; an exception skips the closing and shows the error
            // screen instead.
            this.highscores.close();
            this.music.close();
        } catch (Exception ex) {
            // Any exception from a screen lands here; the message is drawn on a black screen and
            // flushed before the MIDlet closes.
            this.firePressed = false;
            ex.printStackTrace();
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString("Sorry, an error has occured.", 0, 0, 0);
            this.graphics.drawString("Please try to reinstall the software.", 0, 20, 0);
            this.graphics.drawString(ex.toString(), 0, 40, 0);
            this.flushGraphics();
        }

        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Runs play frames until state leaves 1. Each frame does the work for subState, opens the
     * pause menu on back or when hidden, runs the level clock in active phases, draws the board
     * and waits out the frame.
     */
    private void runPlayLoop() {
        while(this.state == 1) {
            this.frameStartMs = System.currentTimeMillis();
            switch (this.subState) {
                case 1:
                    this.spawnGems();
                    break;
                case 2:
                    this.handleFalling();
                    break;
                case 4:
                    this.scrollBoard();
                    break;
                case 5:
                    this.resolveMatches();
                    break;
                case 6:
                    this.animateClear();
                    break;
                case 7:
                    this.settleGems();
                    break;
                case 9:
                    this.startLevel();
                    break;
                case 11:
                    this.showEndScreen();
                    break;
                case 12:
                    this.showGetReady();
                    break;
                case 20:
                    this.showEndMessage(1);
                    break;
                case 21:
                    this.showEndMessage(2);
                    break;
                case 22:
                    this.showLevelComplete();
            }

            // The non-short-circuit | reads both flags; clearing backPressed first stops the pause
            // menu from closing at once on the same press.
            if (this.backPressed | this.hidden) {
                this.backPressed = false;
                this.limitFrameRate();
                this.runPauseMenu();
            }

            // Only phases below 9 (spawn, fall, push, match, clear, settle) count time, so the
            // get-ready and end screens do not use up the level clock.
            if (this.subState < 9) {
                this.updateTimer();
            }

            // The end screen draws its own picture, so the board is not drawn over it.
            if (this.subState != 11) {
                this.drawGameScreen();
            }

            this.flushGraphics();
            this.limitFrameRate();
        }

        // Drops all gem, melt and butterfly sprites so none are left for the next game.
        this.resetSprites();
        // Only a game that was lost by overflow or time-out (subState 20 or 21 left standing by
        // showEndMessage) goes on to highscore entry.
        if (this.subState > 19) {
            this.enterHighscore();
        }

    }

    /**
     * Prepares a level, and on a retry restarts the current one. With levelPending set it applies
     * the setup table: levels ending in 0 reset everything, other last digits add to the running
     * values. Example at difficulty 1: level 1 gives 40 s and 30 gems, level 2 gives 50 s and 35,
     * and level 3 gives 65 s and 40. It then refills the board, resets the counters and shows the
     * get-ready message.
     */
    private void startLevel() {
        if (this.levelPending) {
            switch (this.level) {
                case 1:
                    this.levelTimeLimit = 40 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.targetGems = 30;
                    this.fillRows = 3;
                    this.useAltBackground = 0;
                    this.gemTypes = 4;
                    this.specialKinds = 0;
                    this.initialStones = 0;
                    this.spawnsPerTick = 2;
                    break;
                case 2:
                case 12:
                case 22:
                case 32:
                case 42:
                    this.targetGems += 5;
                    this.levelTimeLimit += 10L;
                    break;
                case 3:
                case 13:
                case 23:
                case 33:
                case 43:
                    this.levelTimeLimit += 15L;
                    this.targetGems += 5;
                    break;
                case 4:
                case 14:
                case 24:
                case 34:
                case 44:
                    // At levels 4 and 8 specials are off and specialInterval is at most 1, so the
                    // halving changes nothing; from level 14 it halves the interval.
                    if (this.specialInterval > 2) {
                        this.specialInterval /= 2;
                    }
                    break;
                case 5:
                case 15:
                case 25:
                case 35:
                case 45:
                    this.targetGems += 10;
                    this.levelTimeLimit += 25L;
                    this.useAltBackground = 1;
                    break;
                case 6:
                case 16:
                case 26:
                case 36:
                case 46:
                    this.fillRows = 2;
                    break;
                case 7:
                case 17:
                case 27:
                case 37:
                case 47:
                    this.targetGems += 10;
                    this.levelTimeLimit += 30L;
                    break;
                case 8:
                case 18:
                case 28:
                case 38:
                case 48:
                    if (this.specialInterval > 2) {
                        this.specialInterval /= 2;
                    }

                    this.targetGems += 5;
                    break;
                case 9:
                case 19:
                case 29:
                case 39:
                case 49:
                    this.levelTimeLimit += 30L;
                    this.targetGems += 15;
                    this.fillRows = 4;
                    break;
                case 10:
                    this.levelTimeLimit = 45 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.targetGems = 40;
                    this.fillRows = 1;
                    this.useAltBackground = 0;
                    this.gemTypes = 5;
                    this.specialKinds = 1;
                    this.specialInterval = 40;
                    this.initialStones = 0;
                    this.spawnsPerTick = 3;
                    break;
                case 11:
                case 21:
                case 31:
                case 41:
                    this.targetGems += 5;
                    this.levelTimeLimit += 5L;
                    break;
                case 20:
                    this.levelTimeLimit = 65 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.targetGems = 60;
                    this.fillRows = 2;
                    this.useAltBackground = 0;
                    this.specialKinds = 2;
                    this.specialInterval = 35;
                    this.gemTypes = 6;
                    this.initialStones = 0;
                    this.spawnsPerTick = 3;
                    break;
                case 30:
                    this.levelTimeLimit = 80 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 2;
                    this.fillRows = 2;
                    this.targetGems = 70;
                    this.useAltBackground = 0;
                    this.specialKinds = 3;
                    this.specialInterval = 30;
                    this.gemTypes = 6;
                    this.initialStones = 2;
                    this.spawnsPerTick = 3;
                    break;
                case 40:
                    this.levelTimeLimit = 95 + (this.difficulty * 10 - 10);
                    this.fillRows = 2;
                    this.fallSpeed = 2;
                    this.targetGems = 90;
                    this.useAltBackground = 0;
                    this.specialKinds = 4;
                    this.specialInterval = 20;
                    this.gemTypes = 6;
                    this.initialStones = 5;
                    this.spawnsPerTick = 3;
                    break;
                case 50:
                    this.levelTimeLimit = 150L;
                    this.fallSpeed = 3;
                    this.fillRows = 3;
                    this.targetGems = 150;
                    this.specialKinds = 4;
                    this.specialInterval = 10;
                    this.gemTypes = 6;
                    this.initialStones = 10;
                    this.spawnsPerTick = 4;
            }
        }

        // Only a fresh tenth level grants a life, not a retry, because retries arrive with
        // levelPending false.
        if (this.levelPending & this.level % 10 == 0) {
            ++this.lives;
        }

        // Every start and every retry gets a new random board.
        this.fillBoard(this.fillRows);
        this.syncBoardToLayer();
        // spawnGems always computes spawnCount % specialInterval, so it must be at least 1.
        if (this.specialKinds == 0) {
            this.specialInterval = 1;
        }

        // spawnCount starts at 1, so the first spawn does not land on a multiple of
        // specialInterval and is never special.
        this.clearedGems = 0;
        this.spawnCount = 1;
        this.nextPush = 1;
        this.animFrame = 0;
        this.shownScore = -1;
        this.shownSeconds = -1;
        this.shownCleared = -1;
        this.comboCount = 0;
        this.levelPending = false;
        this.levelStartMs = System.currentTimeMillis();
        this.updateTimer();

        // Drops landing cells left from the last try so the first match search starts clean.
        while(this.pendingCells.count != 0) {
            this.pendingCells.removeAt(0);
        }

        // Hands over to showGetReady, which first shows "level n" and then "get ready!".
        this.subState = 12;
        this.messageText.delete(0, this.messageText.length());
        this.messageText.append("level " + this.level);
        this.targetText.delete(0, this.targetText.length());
        this.targetText.append(this.targetGems);
    }

    /**
     * Two-stage countdown: "level n" up to 1.2 s, "get ready!" until 2.2 s, then play begins and
     * the level clock restarts from that moment.
     */
    private void showGetReady() {
        if (System.currentTimeMillis() - this.levelStartMs > 1200L) {
            // The message starts with 'l' until it is replaced, so this rebuilds the buffer only
            // once rather than on every frame.
            if (this.messageText.charAt(0) != 'g') {
                this.messageText.delete(0, this.messageText.length());
                this.messageText.append("get ready!");
            }

            if (System.currentTimeMillis() - this.levelStartMs > 2200L) {
                this.frameStartMs = System.currentTimeMillis();
                this.levelStartMs = System.currentTimeMillis();
                this.subState = 1;
            }
        }

    }

    /**
     * Start of each drop: ends the try if the top row holds a gem, pushes the board up a row when
     * enough gems have spawned, and otherwise spawns spawnsPerTick gems at the top and moves to
     * falling.
     */
    private void spawnGems() {
        this.comboCount = 0;
        this.tmpIndex = 8;

        // a gem in the top row ends the try
        while(this.tmpIndex != 0) {
            --this.tmpIndex;
            if (this.board[this.tmpIndex][0] != 0) {
                this.subState = 20;
                return;
            }
        }

        // Example at level 1: the divisor is 21, and with spawnCount starting at 1 and rising by 2
        // a spawn, the first push comes when it reaches 21 after 10 spawns and the next at 43.
        if (this.spawnCount / (20 + this.level) >= this.nextPush) {
            ++this.nextPush;
            this.subState = 4;
            // The flame starts at y 144, just under the ninth row, where the new bottom row will
            // come in.
            this.rowBlastLayer.spawn(0, this.boardLeft, 144);
        } else {
            // cursorY serves as the spawn column here, starting at column 3.
            this.cursorY = 3;

            while(this.cursorY < 3 + this.spawnsPerTick) {
                // The & is not short-circuit, so spawnCount % specialInterval is computed even when
                // specialKinds is 0; startLevel sets specialInterval to 1 in that case so it is
                // never zero. With specials on, every specialInterval-th spawned gem is special: at
                // level 10 that is every 40th.
                if ((this.specialKinds != 0) & (this.spawnCount % this.specialInterval == 0)) {
                    // Special gems use sprite indices from 6 up: specialKinds 1 allows only 6,
                    // kind 4 allows 6 to 9. Math.abs of the remainder keeps the offset in 0..n-1.
                    this.tmpIndex = 6 + Math.abs(this.random.nextInt() % this.specialKinds);
                } else {
                    // Math.abs of the remainder keeps the index between 0 and gemTypes - 1.
                    this.tmpIndex = Math.abs(this.random.nextInt() % this.gemTypes);
                }

                ++this.spawnCount;
                // Gems start at y 0 in the top row of their column.
                this.gemLayer.spawn(this.tmpIndex, this.boardLeft + this.cursorY * 16, 0);
                ++this.cursorY;
            }

            this.lastSpawnMs = System.currentTimeMillis();
            this.subState = 2;
        }
    }

    /**
     * One falling frame: left or right moves the group by one column, fire rotates the order of
     * the gems, and a held down key drops fast. Otherwise the gems fall fallSpeed steps once the
     * spawn hang is over, and matching starts when no gem is left in motion.
     */
    private void handleFalling() {
        this.shiftX = 0;
        // Left beats right, right beats down and down beats fire, so only one of them acts in a
        // frame.
        if (this.leftPressed) {
            this.shiftX = -16;
            this.leftPressed = false;
        } else if (this.rightPressed) {
            this.shiftX = 16;
            this.rightPressed = false;
        } else {
            // Down is not cleared here, so the fast drop keeps going each frame for as long as the
            // key is held.
            if (this.downPressed) {
                this.advanceLayer();
                return;
            }

            if (this.firePressed) {
                this.gemLayer.rotate();
                this.firePressed = false;
            }
        }

        if (this.shiftX != 0) {
            // gemLayer.slide gets the shift, the board edges, the board and the cell size to carry
            // out the move.
            this.gemLayer.slide(this.shiftX, this.boardLeft, this.boardRight, this.board, 16);
        }

        // Gems hang at the top for 1.5 s after spawning, then fall fallSpeed steps per frame (1 to
        // 3 by level).
        if (System.currentTimeMillis() - this.lastSpawnMs > 1500L) {
            this.dropGemsBy(this.fallSpeed);
        }

        // An empty gem layer means every gem has landed, so the landing cells are checked next.
        if (this.gemLayer.count == 0) {
            this.subState = 5;
        }

    }

    /**
     * Fast drop for one frame: takes the first gem's y modulo 4 and runs that many settle steps,
     * or 12 when y is a multiple of 4; for example y 6 gives 2 steps. It then moves on to matching
     * if all gems have landed.
     */
    private void advanceLayer() {
        this.tmpIndex = this.gemLayer.sprites[0].getY() % 4;
        if (this.tmpIndex == 0) {
            this.dropGemsBy(12);
        } else {
            this.dropGemsBy(this.tmpIndex);
        }

        if (this.gemLayer.count == 0) {
            this.subState = 5;
        }

    }

    /**
     * Calls gemLayer.settle rows times with the board, the board edge, the cell size, the landing
     * list and the board height, then copies the board to the tile layer once for all of them.
     */
    private void dropGemsBy(int rows) {
        while(rows != 0) {
            this.gemLayer.settle(this.board, this.boardLeft, 16, this.pendingCells, 9);
            --rows;
        }

        this.syncBoardToLayer();
    }

    /**
     * Clears the mark grid, runs markChain from every landing cell, newest first, and removes each
     * cell from the list. Then it empties each board cell flagged for clearing and puts a melt
     * sprite over it. If anything melts the clear animation runs and the combo wave count goes up,
     * otherwise the turn ends.
     */
    private void resolveMatches() {
        this.cursorY = 0;

        while(this.cursorY < 9) {
            for(this.cursorX = 0; this.cursorX < 8; ++this.cursorX) {
                this.markGrid[this.cursorX][this.cursorY] = 0;
            }

            ++this.cursorY;
        }

        // The update clause removes each entry after the body has read it, so the list is empty
        // when the loop ends.
        for(this.tmpIndex = this.pendingCells.count; this.tmpIndex != 0; this.pendingCells.removeAt(this.tmpIndex)) {
            --this.tmpIndex;
            this.markChain(this.pendingCells.points[this.tmpIndex].x, this.pendingCells.points[this.tmpIndex].y);
        }

        this.cursorY = 0;

        while(this.cursorY < 9) {
            for(this.cursorX = 0; this.cursorX < 8; ++this.cursorX) {
                if ((this.markGrid[this.cursorX][this.cursorY] & 2) != 0) {
                    this.board[this.cursorX][this.cursorY] = 0;
                    this.meltLayer.spawn(0, this.boardLeft + this.cursorX * 16, this.cursorY * 16);
                }
            }

            ++this.cursorY;
        }

        this.syncBoardToLayer();
        // Each pass that melts anything is one combo wave; the cascade ends here when a pass melts
        // nothing.
        if (this.meltLayer.count > 0) {
            this.subState = 6;
            ++this.comboCount;
        } else {
            if (this.comboCount > 2) {
                this.addComboBonus();
            }

            this.subState = 1;
        }

    }

    /**
     * Push animation, then the push itself: the tile layer moves up 4 px per frame from 0 to -16
     * over five frames. It then snaps back while the board data moves up one row, dropping row 0,
     * and row 8 is filled with new random ordinary gems.
     */
    private void scrollBoard() {
        if (this.boardLayer.getY() > -16) {
            this.boardLayer.setPosition(this.boardLeft, this.boardLayer.getY() - 4);
        } else {
            this.boardLayer.setPosition(this.boardLeft, 0);

            // move every row up by one
            this.cursorY = 0;
            // cursorY goes up to 1 before the first copy, so rows 1 to 8 are copied into rows 0 to
            // 7.
            while(this.cursorY != 8) {
                this.cursorX = 8;
                ++this.cursorY;
                while(this.cursorX > 0) {
                    --this.cursorX;
                    this.board[this.cursorX][this.cursorY - 1] = this.board[this.cursorX][this.cursorY];
                }
            }

            // fill the bottom row with new gems
            this.cursorX = 8;
            while(this.cursorX > 0) {
                --this.cursorX;
                this.board[this.cursorX][8] = Math.abs(this.random.nextInt()) % this.gemTypes + 1;
            }

            this.syncBoardToLayer();
            this.subState = 1;
        }

    }

    /**
     * Plays the melt animation and, once its first sprite wraps back to frame 0, counts and scores
     * the melted gems, vibrates, removes the melt sprites, and either completes the level or sends
     * a butterfly off and lets the gems above fall.
     */
    private void animateClear() {
        this.meltLayer.advance();
        if (this.meltLayer.sprites[0].getFrame() == 0) {
            this.clearedGems += this.meltLayer.count;
            // Large clears score more: n gems add (n - 2)(n - 3) / 2 plus the 1 below, so 3 gems
            // give 1 point, 4 give 2, 5 give 4 and 6 give 7.
            if (this.meltLayer.count > 3) {
                for(this.tmpIndex = this.meltLayer.count - 2; this.tmpIndex != 0; this.score += this.tmpIndex) {
                    --this.tmpIndex;
                }
            }

            ++this.score;
            this.tmpIndex = this.meltLayer.count;
            if (this.vibrationOn & this.tmpIndex != 0) {
                // The vibration grows with the clear, 125 + 25 * n ms, so 3 gems give 200 ms.
                Display.getDisplay(this.midlet).vibrate(125 + this.tmpIndex * 25);
            }

            while(this.tmpIndex != 0) {
                --this.tmpIndex;
                // The position of sprite 0 is read just before it is removed, and the butterfly
                // starts from there.
                if (this.tmpIndex == 0) {
                    this.cursorX = this.meltLayer.sprites[0].getX();
                    this.cursorY = this.meltLayer.sprites[0].getY();
                }

                this.meltLayer.removeSprite(this.tmpIndex);
            }

            if (this.clearedGems >= this.targetGems) {
                this.subState = 22;
            } else {
                // The butterfly count is kept below sprites.length - 1 before one more is added.
                if (this.butterflyLayer.count < this.butterflyLayer.sprites.length - 1) {
                    this.butterflyLayer.spawn(0, this.cursorX, this.cursorY);
                }

                this.subState = 7;
            }
        }

    }

    /**
     * Lifts every gem that has an empty cell under it out of the board and into the falling layer,
     * then steps the fall. Rows are scanned from 7 up to 0, so emptying a cell lets the gem above
     * it be lifted in the same pass. With gems in rows 5 and 6 over an empty row 7, both fall.
     * When nothing floats, the cascade ends.
     */
    private void settleGems() {
        this.cursorY = 7;

        while(this.cursorY > -1) {
            this.cursorX = 0;

            while(this.cursorX < 8) {
                if (this.board[this.cursorX][this.cursorY + 1] == 0 && this.board[this.cursorX][this.cursorY] != 0) {
                    this.gemLayer.spawn(this.board[this.cursorX][this.cursorY] - 1, this.cursorX * 16 + this.boardLeft, this.cursorY * 16);
                    this.board[this.cursorX][this.cursorY] = 0;
                }

                ++this.cursorX;
            }

            --this.cursorY;
        }

        // No floating gem means the cascade is over, so a combo bonus may be paid before the next
        // spawn.
        if (this.gemLayer.count == 0) {
            if (this.comboCount > 2) {
                this.addComboBonus();
            }

            this.subState = 1;
        } else {
            // advanceLayer moves to matching once everything has landed, and the freshly landed
            // cells are checked again; this is what chains the combo waves.
            this.advanceLayer();
        }

    }

    /**
     * Pays 10 points per wave, so a cascade of 3 waves gives 30. The text only restarts its slide
     * from -9 if it is not already showing.
     */
    private void addComboBonus() {
        this.score += 10 * this.comboCount;
        if (!this.comboVisible) {
            this.comboVisible = true;
            this.comboY = -9;
        }

    }

    /**
     * Takes a life and waits for fire with the reason shown, with the board and "game over" drawn
     * as well when no lives are left. It then clears the sprites and either returns to the menu,
     * with subState left at 20 or 21 so that runPlayLoop moves on to highscore entry, or retries
     * the level with the same settings.
     */
    private void showEndMessage(int reason) {
        --this.lives;

        for(this.firePressed = false; !this.firePressed; this.limitFrameRate()) {
            this.frameStartMs = System.currentTimeMillis();
            if (this.lives == 0) {
                this.drawGameScreen();
                this.drawText(gameOverText, this.centerX, 48, Graphics.HCENTER | Graphics.VCENTER);
            }

            switch (reason) {
                case 1:
                    this.drawText(gemOverflowText, this.centerX, 84, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    this.drawText(outOfTimeText, this.centerX, 84, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.flushGraphics();
        }

        this.firePressed = false;
        this.resetSprites();
        if (this.lives == 0) {
            this.state = 2;
            this.menuIndex = 1;
        } else {
            this.subState = 9;
        }

        System.gc();
    }

    /**
     * Ends a won level: lifts any floating gems, adds remainingSeconds * difficulty to the score
     * (20 s at difficulty 2 gives 40), and moves to the next level or, after level 50, to the end
     * screen. It then lets the gems drop 4 settle steps per frame until none are left and waits
     * for fire.
     */
    private void showLevelComplete() {
        this.settleGems();
        this.score = (int)(this.score + this.remainingSeconds * this.difficulty);
        ++this.level;
        this.levelPending = true;
        if (this.level > 50) {
            this.subState = 11;
        } else {
            this.subState = 9;
        }

        this.messageText.delete(0, this.messageText.length());
        // At difficulty 0 the bonus is always 0, so the second line stays blank.
        if (this.difficulty != 0) {
            this.messageText.append("time bonus:" + this.remainingSeconds * this.difficulty);
        }

        // Only gems still in motion are dropped; the level-complete text is drawn over each frame
        // of the fall.
        while(this.gemLayer.count > 0) {
            this.frameStartMs = System.currentTimeMillis();
            this.dropGemsBy(4);
            this.drawGameScreen();
            this.drawText(levelCompletedText, this.centerX, 48, Graphics.HCENTER | Graphics.VCENTER);
            this.drawText(this.messageText, this.centerX, 72, Graphics.HCENTER | Graphics.VCENTER);
            this.flushGraphics();
            this.limitFrameRate();
        }

        while(!this.firePressed) {
            this.frameStartMs = System.currentTimeMillis();
            this.drawGameScreen();
            this.drawText(levelCompletedText, this.centerX, 48, Graphics.HCENTER | Graphics.VCENTER);
            this.drawText(this.messageText, this.centerX, 72, Graphics.HCENTER | Graphics.VCENTER);
            this.flushGraphics();
            this.limitFrameRate();
        }

        System.gc();
    }

    /**
     * Shown after level 50: adds 100 points per life left and shows the end image until fire. The
     * image is loaded only here and released afterwards.
     */
    private void showEndScreen() {
        this.score += 100 * this.lives;

        try {
            this.endScreenImage = Image.createImage("/208/endscreen.png");
        } catch (IOException ignored) {
        }

        for(this.firePressed = false; !this.firePressed; this.limitFrameRate()) {
            this.frameStartMs = System.currentTimeMillis();
            this.graphics.drawImage(this.endScreenImage, this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append("congratulations!");
            this.drawText(this.messageText, this.centerX, 40, Graphics.HCENTER | Graphics.VCENTER);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append("bonus 100 point/lives");
            this.drawText(this.messageText, this.centerX, 54, Graphics.HCENTER | Graphics.VCENTER);
            this.flushGraphics();
        }

        this.endScreenImage = null;
        this.state = 2;
        this.menuIndex = 1;
        this.firePressed = false;
        System.gc();
    }

    /**
     * Draws one frame of the main menu and acts on one key. Fire runs the entry: 0 load game, 1
     * new game through the difficulty menu, 2 vibration, 3 music, 4 highscores, 5 rules, 6 quit.
     * Up and down move within rows 0 to 6, and a gem and two butterflies are animated around the
     * list.
     */
    private void runMenu() {
        this.frameStartMs = System.currentTimeMillis();
        if (this.firePressed) {
            switch (this.menuIndex) {
                case 0:
                    this.state = 6;
                    break;
                case 1:
                    this.state = 5;
                    // A new game starts with three lives; resetGame, called after the difficulty
                    // choice, sets them again.
                    this.lives = 3;
                    break;
                case 2:
                    this.vibrationOn = !this.vibrationOn;
                    break;
                case 3:
                    this.musicOn = !this.musicOn;
                    if (this.musicOn) {
                        try {
                            this.music.start();
                        } catch (MediaException ignored) {
                        }
                    } else {
                        this.stopMusic();
                    }
                    break;
                case 4:
                    this.state = 3;
                    break;
                case 5:
                    this.state = 4;
                    break;
                case 6:
                    this.running = false;
            }

            this.firePressed = false;
            this.limitFrameRate();
        } else if (this.downPressed) {
            if (this.menuIndex < 6) {
                ++this.menuIndex;
                this.downPressed = false;
                this.limitFrameRate();
            }
        } else if (this.upPressed && this.menuIndex > 0) {
            --this.menuIndex;
            this.upPressed = false;
            this.limitFrameRate();
        }

        // cursorX serves as the menu's animation step, advancing every 125 ms and wrapping at 4;
        // it picks the gem image row and, halved, the butterfly frame.
        if (this.levelStartMs + 125L < this.frameStartMs) {
            this.levelStartMs = this.frameStartMs;
            ++this.cursorX;
        }

        this.cursorX %= 4;
        this.graphics.setColor(85, 104, 95);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
        this.graphics.drawImage(this.menuBabe1Image, this.centerX - this.menuHalfWidth, this.menuImage.getHeight() - this.menuBabe1Image.getHeight(), 0);
        this.graphics.drawImage(this.menuBabe2Image, this.centerX + this.menuHalfWidth - this.menuBabe1Image.getWidth(), this.menuImage.getHeight() - this.menuBabe1Image.getHeight(), 0);
        this.graphics.drawRegion(this.gemsImage, 32, this.cursorX * 16, 16, 16, 0, this.centerX - 68, 140, 0);
        this.graphics.drawRegion(this.gemsImage, 16, this.cursorX * 16, 16, 16, 0, this.centerX + 52, 140, 0);
        this.drawText(loadGameText, this.centerX, 70, Graphics.HCENTER | Graphics.TOP);
        this.drawText(newGameText, this.centerX, 85, Graphics.HCENTER | Graphics.TOP);
        if (this.vibrationOn) {
            this.drawText(vibrationOnText, this.centerX, 100, Graphics.HCENTER | Graphics.TOP);
        } else {
            this.drawText(vibrationOffText, this.centerX, 100, Graphics.HCENTER | Graphics.TOP);
        }

        if (this.musicOn) {
            this.drawText(soundOnText, this.centerX, 115, Graphics.HCENTER | Graphics.TOP);
        } else {
            this.drawText(soundOffText, this.centerX, 115, Graphics.HCENTER | Graphics.TOP);
        }

        this.drawText(highscoreText, this.centerX, 130, Graphics.HCENTER | Graphics.TOP);
        this.drawText(rulesText, this.centerX, 145, Graphics.HCENTER | Graphics.TOP);
        this.drawText(quitText, this.centerX, 160, Graphics.HCENTER | Graphics.TOP);
        // Row 1, the longest text, puts the butterflies at the outer edge; each row further away
        // moves them menuSpacing px inward, so row 6 is 5 * 9 = 45 px in from each side.
        int offset = Math.abs(this.menuIndex - 1) * menuSpacing;
        // Rows are 15 px apart from y 68, 2 px above each entry's text at 70 + index * 15.
        this.graphics.drawRegion(this.butterflyImage, this.cursorX / 2 * 19, 0, 19, 19, 0, this.centerX - this.menuHalfWidth + offset, 68 + this.menuIndex * 15, 0);
        this.graphics.drawRegion(this.butterflyImage, this.cursorX / 2 * 19, 0, 19, 19, Sprite.TRANS_MIRROR, this.centerX + this.menuHalfWidth - 19 - offset, 68 + this.menuIndex * 15, 0);
        this.flushGraphics();
        this.limitFrameRate();
    }

    /**
     * Asks for a three-letter name if the score qualifies for the table. Left and right pick the
     * letter and wrap round, up and down change it between 'a' and 'z' with wrap, and fire saves
     * the entry and opens the table with the new row outlined.
     */
    private void enterHighscore() {
        this.firePressed = false;
        if (!this.highscores.qualifies(this.score)) {
            return;
        }

        int charIndex = 0;

        while(!this.firePressed) {
            this.frameStartMs = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append("highscore!");
            this.drawText(this.messageText, this.centerX, 70, Graphics.HCENTER);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append("enter your name:");
            this.drawText(this.messageText, this.centerX, 85, Graphics.HCENTER);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append(this.score);
            this.drawText(this.messageText, this.centerX, 145, Graphics.HCENTER);
            if (this.leftPressed) {
                --charIndex;
                if (charIndex < 0) {
                    charIndex = 2;
                }

                this.leftPressed = false;
            } else if (this.rightPressed) {
                ++charIndex;
                if (charIndex > 2) {
                    charIndex = 0;
                }

                this.rightPressed = false;
            } else if (this.upPressed) {
                ++this.nameChars[charIndex];
                if (this.nameChars[charIndex] > 'z') {
                    this.nameChars[charIndex] = 'a';
                }

                this.upPressed = false;
            } else if (this.downPressed) {
                --this.nameChars[charIndex];
                if (this.nameChars[charIndex] < 'a') {
                    this.nameChars[charIndex] = 'z';
                }

                this.downPressed = false;
            }

            this.graphics.setColor(255, 255, 255);
            // The box sits behind the chosen letter: the three-letter name, centred, starts at
            // centerX - 12, and letter i lies 8 * i px further on.
            this.graphics.fillRect(this.centerX - 4 + (charIndex - 1) * 8, 114, 8, 11);
            this.messageText.delete(0, this.messageText.length());
            this.messageText.append(this.nameChars);
            this.drawText(this.messageText, this.centerX, 115, Graphics.HCENTER);
            this.flushGraphics();
            this.limitFrameRate();
        }

        // The returned value is halved and made one-based for showHighscores, so a returned 4
        // outlines row 3.
        this.highlightRow = this.highscores.addScore(this.score, String.valueOf(this.nameChars)) / 2 + 1;
        this.firePressed = false;
        this.state = 3;
    }

    private void showHighscores() {
        this.firePressed = false;
        StringBuffer[] buffers = new StringBuffer[5];
        // records hold name and score pairs
        String[] records = this.highscores.loadScores();

        for(this.cursorY = records.length; this.cursorY != 0; buffers[this.cursorY / 2].append(records[this.cursorY] + " - " + records[this.cursorY + 1])) {
            this.cursorY -= 2;
            buffers[this.cursorY / 2] = new StringBuffer();
        }

        this.messageText.delete(0, this.messageText.length());
        this.messageText.append("---highscores---");

        while(!this.firePressed) {
            this.frameStartMs = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.graphics.setColor(255, 255, 255);
            this.drawText(this.messageText, this.centerX, 70, Graphics.HCENTER);
            if (this.highlightRow != 0) {
                this.graphics.setColor(255, 255, 255);
                // Line r (one-based) is drawn at y 85 + 15r, so the 11 px box at 83 + 15r
                // surrounds its 9 px glyphs; row 1 gives the box at 98 and the text at 100.
                this.graphics.drawRect(this.centerX - this.centerX / 2, 83 + this.highlightRow * 15, this.centerX, 11);
            }

            // Flag 1 is Graphics.HCENTER, so each line is centred on centerX.
            for(this.cursorY = buffers.length; this.cursorY != 0; this.drawText(buffers[this.cursorY], this.centerX, 100 + this.cursorY * 15, 1)) {
                --this.cursorY;
            }

            this.flushGraphics();
            this.limitFrameRate();
        }

        this.firePressed = false;
        this.highlightRow = 0;
        this.state = 2;
        System.gc();
    }

    private void showRules() {
        this.firePressed = false;
        this.ruleIndex = 0;

        for(int frame = 0; !this.firePressed; this.limitFrameRate()) {
            this.frameStartMs = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.rulesImage, this.centerX, 10, Graphics.HCENTER | Graphics.TOP);

            // Flag 17 is HCENTER | TOP.
            for(this.cursorY = ruleTexts[this.ruleIndex].length; this.cursorY > 0; this.drawText(ruleTexts[this.ruleIndex][this.cursorY], this.centerX, 40 + this.cursorY * 11, 17)) {
                --this.cursorY;
            }

            // the last page shows the special gems next to their text
            if (this.ruleIndex == 3) {
                // cursorX counts frames, so the icon animation moves to the next image row every
                // fourth frame and cycles through rows 0 to 3.
                ++this.cursorX;
                if (this.cursorX > 3) {
                    this.cursorX = 0;
                    ++frame;
                    frame %= 4;
                }

                this.graphics.drawRegion(this.gemsImage, 144, frame * 16, 16, 16, 0, this.centerX - 80, 73, 0);
                this.graphics.drawRegion(this.gemsImage, 96, frame * 16, 16, 16, 0, this.centerX - 80, 95, 0);
                this.graphics.drawRegion(this.gemsImage, 112, frame * 16, 16, 16, 0, this.centerX - 80, 117, 0);
                this.graphics.drawRegion(this.gemsImage, 128, frame * 16, 16, 16, 0, this.centerX - 80, 139, 0);
            }

            // The two help lines are placed from the bottom of the screen, so they follow its real
            // height.
            this.drawText(pressLeftRightText, this.centerX, this.screenHeight - 18 - 4, Graphics.HCENTER | Graphics.TOP);
            this.drawText(returnKeyText, this.centerX, this.screenHeight - 9 - 2, Graphics.HCENTER | Graphics.TOP);
            if (this.leftPressed) {
                this.leftPressed = false;
                if (this.ruleIndex > 0) {
                    --this.ruleIndex;
                }
            } else if (this.rightPressed) {
                this.rightPressed = false;
                if (this.ruleIndex < ruleTexts.length - 1) {
                    ++this.ruleIndex;
                }
            }

            this.flushGraphics();
        }

        this.firePressed = false;
        this.state = 2;
    }

    /**
     * Pause overlay: stops the music, hides the board layer, and runs its own loop over five rows:
     * resume, sound, vibration, give up, save and quit. Back or resume returns to play. Afterwards
     * the level clock is moved forward by the pause length and a spawn hang is cut short so play
     * goes on at once.
     */
    private void runPauseMenu() {
        this.stopMusic();
        System.gc();
        long pauseStartMs = System.currentTimeMillis();
        boolean looping = true;
        this.menuIndex = 0;
        this.boardLayer.setVisible(false);

        while(looping) {
            this.frameStartMs = System.currentTimeMillis();
            if (this.backPressed) {
                looping = false;
                this.backPressed = false;

                try {
                    Thread.sleep(150L);
                } catch (InterruptedException ignored) {
                }
            } else if (this.downPressed) {
                if (this.menuIndex < 4) {
                    ++this.menuIndex;
                }

                this.downPressed = false;
            } else if (this.upPressed) {
                if (this.menuIndex != 0) {
                    --this.menuIndex;
                }

                this.upPressed = false;
            } else if (this.firePressed) {
                this.firePressed = false;
                switch (this.menuIndex) {
                    case 0:
                        looping = false;
                        break;
                    case 1:
                        this.musicOn = !this.musicOn;
                        if (this.musicOn) {
                            try {
                                this.music.start();
                            } catch (MediaException ignored) {
                            }
                        } else {
                            this.stopMusic();
                        }
                        break;
                    case 2:
                        this.vibrationOn = !this.vibrationOn;
                        break;
                    // Save and quit falls through into give up: the game is saved, then ended the
                    // same way.
                    case 4:
                        this.saveGame();
                    case 3:
                        this.resetSprites();
                        // Setting state 2 ends runPlayLoop after this frame; subState is left as
                        // it was, so no highscore entry follows.
                        this.state = 2;
                        looping = false;
                }
            }

            this.graphics.setColor(152, 184, 205);
            this.graphics.fillRect(this.centerX - 64, 0, 128, 144);
            this.drawText(pausedText, this.centerX, 9, Graphics.HCENTER | Graphics.TOP);
            this.graphics.setColor(202, 214, 235);
            // The highlight bar is 15 px per row and lines up with the texts from y 55: row 0
            // gives 55 (resume) and row 4 gives 115 (save and quit).
            this.graphics.fillRect(this.centerX - 64, 70 + (this.menuIndex - 1) * 15, 128, 9);
            this.drawText(resumeText, this.centerX, 55, Graphics.HCENTER | Graphics.TOP);
            if (this.musicOn) {
                this.drawText(soundOnText, this.centerX, 70, Graphics.HCENTER | Graphics.TOP);
            } else {
                this.drawText(soundOffText, this.centerX, 70, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.vibrationOn) {
                this.drawText(vibrationOnText, this.centerX, 85, Graphics.HCENTER | Graphics.TOP);
            } else {
                this.drawText(vibrationOffText, this.centerX, 85, Graphics.HCENTER | Graphics.TOP);
            }

            this.drawText(giveUpText, this.centerX, 100, Graphics.HCENTER | Graphics.TOP);
            this.drawText(saveAndQuitText, this.centerX, 115, Graphics.HCENTER | Graphics.TOP);
            this.flushGraphics();
            this.limitFrameRate();
        }

        // Makes the last spawn 1.2 s old, so gems still hanging at the top start falling 0.3 s
        // after the pause.
        this.lastSpawnMs = System.currentTimeMillis() - 1200L;
        this.boardLayer.setVisible(true);
        this.menuIndex = 0;
        // the pause does not count against the level time
        this.levelStartMs += System.currentTimeMillis() - pauseStartMs;
        if (this.musicOn) {
            try {
                this.music.start();
            } catch (Exception ignored) {
            }
        }

        System.gc();
    }

    /**
     * Shows the logo while all images load and the splash while initGame builds the game objects.
     * With frameDelayMs at 1500 each picture stays at least 1.5 s, counting the loading done under
     * it; the delay then drops to 42 ms and the main menu comes up.
     */
    private void loadStartImages() {
        this.frameDelayMs = 1500;
        this.frameStartMs = System.currentTimeMillis();

        try {
            this.frameStartMs = System.currentTimeMillis();
            Image logoImage = Image.createImage("/208/gameever.png");
            this.graphics.setColor(1, 2, 3);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(logoImage, this.centerX, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            this.flushGraphics();
            this.loadGameImages();
            this.limitFrameRate();

            this.frameStartMs = System.currentTimeMillis();
            Image splashImage = Image.createImage("/208/Splash.png");
            this.graphics.setColor(1, 2, 3);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(splashImage, this.centerX, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            this.flushGraphics();

            this.initGame();
            this.limitFrameRate();
            System.gc();
            this.frameDelayMs = 42;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(ex.getMessage(), 0, 0, 0);
            this.flushGraphics();
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
        }

        this.state = 2;
    }

    /**
     * Sleeps the rest of the frame: with a 42 ms budget and 30 ms used since frameStartMs it
     * sleeps 12 ms, and when the frame ran long it returns at once. An interrupt stops the game
     * loop.
     */
    private void limitFrameRate() {
        this.frameElapsedMs = System.currentTimeMillis() - this.frameStartMs;
        if (this.frameElapsedMs < this.frameDelayMs) {
            try {
                Thread.sleep(this.frameDelayMs - this.frameElapsedMs);
            } catch (InterruptedException ex) {
                this.stop();
            }
        }

    }

    /**
     * Loads every image the screens draw; any one missing throws an IOException out to
     * loadStartImages.
     */
    private void loadGameImages() throws IOException {
        this.menuImage = Image.createImage("/208/menu.png");
        this.gemsImage = Image.createImage("/208/gems.png");
        this.backgroundImage = Image.createImage("/208/background.png");
        this.background2Image = Image.createImage("/208/background2.png");
        this.menuBabe1Image = Image.createImage("/208/menu_babe1.png");
        this.menuBabe2Image = Image.createImage("/208/menu_babe2.png");
        this.meltImage = Image.createImage("/208/melt.png");
        this.fontImage = Image.createImage("/208/fonts.png");
        this.lineImage = Image.createImage("/208/line.png");
        this.babeHairImage = Image.createImage("/208/babe_hair_frames.png");
        this.babeHair2Image = Image.createImage("/208/babe_hair_frames2.png");
        this.butterflyImage = Image.createImage("/208/butterfly.png");
        this.butterflyFlashImage = Image.createImage("/208/butterfly_flash.png");
        this.fireImage = Image.createImage("/208/fire.png");
        this.rulesImage = Image.createImage("/208/rules.png");
        this.gemFrames = new Image[4];

        // The loop body counts down first, so strips 3 to 0 are cut from y 48, 32, 16 and 0.
        for(this.tmpIndex = 4; this.tmpIndex != 0; this.gemFrames[this.tmpIndex] = Image.createImage(this.gemsImage, 0, this.tmpIndex * 16, this.gemsImage.getWidth(), 16, 0)) {
            --this.tmpIndex;
        }

    }

    /**
     * Creates the highscore store, a looping MIDI player, the name letters, the landing and chain
     * lists, the board arrays, the tile layer with its animated tiles, and the sprite groups. A
     * failure while creating the store or the player is swallowed.
     */
    private void initGame() {
        try {
            this.highscores = new GemRecords();
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream("1.mid"), "audio/midi");
            this.music.realize();
            this.music.prefetch();
            // A loop count of -1 makes the MMAPI player repeat until stopped.
            this.music.setLoopCount(-1);
        } catch (Exception ignored) {
        }

        this.menuHalfWidth = this.menuImage.getWidth() / 2;
        this.nameChars = new char[3];
        this.nameChars[0] = 'a';
        this.nameChars[1] = 'a';
        this.nameChars[2] = 'a';
        this.random.setSeed(System.currentTimeMillis());
        this.pendingCells = new PointList();

        for(this.tmpIndex = 64; this.tmpIndex != 0; this.chainBuffers[this.tmpIndex] = new PointList()) {
            --this.tmpIndex;
        }

        this.board = new int[8][9];
        this.markGrid = new int[8][9];
        this.boardLayer = new TiledLayer(8, 9, this.gemsImage, 16, 16);
        this.boardLayer.setPosition(this.boardLeft, 0);

        // Creates one animated tile per 16 px column of gemsImage: tiles -1 to -N start on static
        // tiles 1 to N. Board value v thus shows as tile -v, the column v - 1 of the first image
        // row.
        for(this.tmpIndex = 0; this.tmpIndex != this.gemsImage.getWidth() / 16; this.boardLayer.createAnimatedTile(this.tmpIndex)) {
            ++this.tmpIndex;
        }

        this.meltLayer = new SpriteGroup(this.meltImage, 64, 16, 16);
        this.gemLayer = new SpriteGroup(this.gemsImage, 64, 16, 16);
        this.butterflyLayer = new SpriteGroup(this.butterflyImage, 3, 19, 19);
        // The flash image holds six frames side by side; the row blast uses the full fire width,
        // with each frame a quarter of its height.
        this.butterflyFlashLayer = new SpriteGroup(this.butterflyFlashImage, 4, this.butterflyFlashImage.getWidth() / 6, this.butterflyFlashImage.getHeight());
        this.rowBlastLayer = new SpriteGroup(this.fireImage, 1, this.fireImage.getWidth(), this.fireImage.getHeight() / 4);
        // TRANS_MIRROR_ROT90 swaps width and height, so the column blast uses the fire frames
        // turned on their side, with each frame's width and height exchanged.
        Image rotated = Image.createImage(this.fireImage, 0, 0, this.fireImage.getWidth(), this.fireImage.getHeight(), Sprite.TRANS_MIRROR_ROT90);
        this.columnBlastLayer = new SpriteGroup(rotated, 1, this.fireImage.getHeight() / 4, this.fireImage.getWidth());
        this.updateAnimations();
    }

    /**
     * Starts a game from level 1 with levelPending set, so the next startLevel applies the level 1
     * table; subState 9 makes runPlayLoop call startLevel.
     */
    private void resetGame() {
        this.levelPending = true;
        this.score = 0;
        this.lives = 3;
        this.level = 1;
        this.subState = 9;
    }

    /**
     * Copies the board into the tile layer as negated values, so 0 stays empty and gem v uses
     * animated tile -v and animates with the others.
     */
    private void syncBoardToLayer() {
        this.cursorY = 0;

        while(this.cursorY < 9) {
            for(this.cursorX = 0; this.cursorX < 8; ++this.cursorX) {
                this.boardLayer.setCell(this.cursorX, this.cursorY, -this.board[this.cursorX][this.cursorY]);
            }

            ++this.cursorY;
        }

    }

    /**
     * Fills the bottom rows + 1 rows with random ordinary gems and empties the rest, then scatters
     * stones and empties three random column tops. Example for rows 3: rows 5 to 8 are filled and
     * 0 to 4 emptied. rows must be at least 1, because with 0 every column pick lands on row 8 or
     * 9, is skipped, and the loop never ends.
     */
    private void fillBoard(int rows) {
        // the bottom rows get random gems
        this.cursorY = 9;
        while(this.cursorY > 9 - rows - 1) {
            this.cursorX = 8;
            --this.cursorY;
            while(this.cursorX != 0) {
                --this.cursorX;
                this.board[this.cursorX][this.cursorY] = Math.abs(this.random.nextInt()) % this.gemTypes + 1;
            }
        }

        // the rows above stay empty
        while(this.cursorY != 0) {
            this.cursorX = 8;
            --this.cursorY;
            while(this.cursorX != 0) {
                --this.cursorX;
                this.board[this.cursorX][this.cursorY] = 0;
            }
        }

        // stones placed among the filled rows
        if (this.initialStones != 0) {
            this.cursorX = this.initialStones;
            while(this.cursorX != 0) {
                --this.cursorX;
                // Stones (value 10) go to a random column in one of rows 8 - rows to 8, the filled
                // area; two may land on one cell, so fewer than initialStones can appear.
                this.board[Math.abs(this.random.nextInt() % 8)][8 - Math.abs(this.random.nextInt() % (rows + 1))] = 10;
            }
        }

        // three random columns are cleared down from the top of the filled area
        this.tmpIndex = 3;
        while(this.tmpIndex != 0) {
            this.cursorX = Math.abs(this.random.nextInt() % 8);
            // The start row is the top filled row or the one below it; for rows 3 that is row 5 or
            // 6, emptied from there up to row 1, and the same column may be picked twice.
            this.cursorY = 9 - rows - 1 + Math.abs(this.random.nextInt() % 2);
            if (this.cursorY >= 8) {
                continue;
            }

            while(this.cursorY != 0) {
                this.board[this.cursorX][this.cursorY] = 0;
                --this.cursorY;
            }

            --this.tmpIndex;
        }

    }

    /**
     * Draws a full play frame from back to front: fill and background, board tiles, falling gems,
     * melting gems, effects, then score, time, gem counter, the get-ready message and the combo
     * text.
     */
    private void drawGameScreen() {
        this.graphics.setColor(54, 72, 73);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.useAltBackground == 0) {
            this.graphics.drawImage(this.backgroundImage, this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            this.graphics.drawImage(this.background2Image, this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }

        this.updateAnimations();
        this.boardLayer.paint(this.graphics);
        this.gemLayer.paint(this.graphics);
        this.meltLayer.paint(this.graphics);
        this.drawBoardEffects();
        if (this.shownScore != this.score) {
            this.scoreText.delete(0, this.scoreText.length());
            this.scoreText.append(this.score);
            this.shownScore = this.score;
        }

        // The score ends at centerX - 28, so it grows to the left as digits are added.
        this.drawText(this.scoreText, this.centerX - 28, 168, Graphics.VCENTER | Graphics.RIGHT);
        if (this.shownSeconds != this.secondsLeft) {
            this.timeText.delete(0, this.timeText.length());
            this.timeText.append(this.secondsLeft);
            this.shownSeconds = this.secondsLeft;
        }

        this.drawText(this.timeText, this.centerX, 154, Graphics.HCENTER | Graphics.TOP);
        if (this.shownCleared != this.clearedGems) {
            this.clearedText.delete(0, this.clearedText.length());
            this.clearedText.append(this.clearedGems);
            this.shownCleared = this.clearedGems;
        }

        // Shown as cleared / target at the bottom.
        this.drawText(this.clearedText, this.centerX - 50, 194, Graphics.TOP | Graphics.RIGHT);
        // The slash fills the 8 px from centerX - 50 to centerX - 42, with the cleared count
        // ending before it and the target starting after it.
        this.drawText(slashText, this.centerX - 42, 194, Graphics.TOP | Graphics.RIGHT);
        this.drawText(this.targetText, this.centerX - 42, 194, Graphics.TOP | Graphics.LEFT);
        if (this.subState == 12) {
            this.drawText(this.messageText, this.centerX, 72, Graphics.HCENTER | Graphics.TOP);
        }

        if (this.comboVisible) {
            // The combo text moves 4 px a frame; from -9 it passes 100 on the 28th frame, at y
            // 103, and then holds for one second.
            if (this.comboY < 100) {
                this.comboY += 4;
                if (this.comboY >= 100) {
                    this.comboEndMs = System.currentTimeMillis() + 1000L;
                }
            } else if (this.frameStartMs > this.comboEndMs) {
                this.comboVisible = false;
            }

            this.drawText(comboBonusText, this.centerX, this.comboY, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the animated hair over the background, the time and gem bars, one butterfly per life,
     * the row and column flames, and the butterflies flying to the gem counter with their flashes.
     * animTick paces the slower animations at one step every six frames.
     */
    private void drawBoardEffects() {
        if (++this.animTick > 5) {
            this.animTick = 0;
            ++this.animFrame;
            if (this.animFrame == 4) {
                this.animFrame = 0;
            }
        }

        if (this.useAltBackground == 0) {
            this.graphics.drawRegion(this.babeHairImage, this.animFrame * 96, 0, 96, 47, 0, this.centerX - 6, this.backgroundImage.getHeight() - this.babeHairImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            this.graphics.drawRegion(this.babeHair2Image, this.animFrame * 96, 0, 96, 47, 0, this.centerX - 6, this.background2Image.getHeight() - this.babeHair2Image.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // time bar
        this.tmpIndex = (int)(this.lineImage.getWidth() * (this.remainingSeconds * 100L) / (this.levelTimeLimit * 100L));
        if (this.tmpIndex > 0) {
            this.graphics.drawRegion(this.lineImage, 0, 0, this.tmpIndex, this.lineImage.getHeight(), 0, this.centerX - 30, 153, Graphics.TOP | Graphics.LEFT);
        }

        // cleared gems bar
        this.tmpIndex = this.lineImage.getWidth() * (this.clearedGems * 100) / (this.targetGems * 100);
        if (this.tmpIndex > this.lineImage.getWidth()) {
            this.tmpIndex = this.lineImage.getWidth();
        }

        if (this.tmpIndex > 0) {
            this.graphics.drawRegion(this.lineImage, 0, 0, this.tmpIndex, this.lineImage.getHeight(), 0, this.centerX - 76, 192, Graphics.TOP | Graphics.LEFT);
        }

        this.tmpIndex = this.lives;
        while(this.tmpIndex != 0) {
            // Lives are stacked downward from y 0, 19 px apart, 27 px left of the board.
            this.graphics.drawRegion(this.butterflyImage, 0, 0, 19, 19, 0, this.boardLeft - 27, (this.tmpIndex - 1) * 19, 0);
            --this.tmpIndex;
        }

        if (this.rowBlastLayer.count != 0) {
            this.rowBlastLayer.advance();
            // Only the first flame is checked; it is removed once its animation wraps back to
            // frame 0.
            if (this.rowBlastLayer.sprites[0].getFrame() == 0) {
                this.rowBlastLayer.removeSprite(0);
            }

            this.rowBlastLayer.paint(this.graphics);
        }

        if (this.columnBlastLayer.count != 0) {
            this.columnBlastLayer.advance();
            if (this.columnBlastLayer.sprites[0].getFrame() == 0) {
                this.columnBlastLayer.removeSprite(0);
            }

            this.columnBlastLayer.paint(this.graphics);
        }

        // butterflies fly towards the gem counter and flash when they reach it
        this.tmpIndex = this.butterflyLayer.count;
        while(this.tmpIndex != 0) {
            --this.tmpIndex;
            // Each frame a butterfly moves 1/16 of the horizontal and 1/8 of the vertical distance
            // to (centerX + 58, 188); from y 40 it moves to 40 + 148 / 8 = 58.
            this.cursorX = this.butterflyLayer.sprites[this.tmpIndex].getX() + (this.centerX + 58 - this.butterflyLayer.sprites[this.tmpIndex].getX()) / 16;
            this.cursorY = this.butterflyLayer.sprites[this.tmpIndex].getY() + (188 - this.butterflyLayer.sprites[this.tmpIndex].getY()) / 8;
            // Within 16 px left of the target x and below y 180 counts as arrived: a flash is
            // spawned there and the butterfly removed, and continue skips moving the removed slot.
            if ((this.cursorX > this.centerX + 58 - 16) & (this.cursorY > 180)) {
                this.butterflyFlashLayer.spawn(0, this.butterflyLayer.sprites[this.tmpIndex].getX(), this.butterflyLayer.sprites[this.tmpIndex].getY());
                this.butterflyLayer.removeSprite(this.tmpIndex);
                continue;
            }

            this.butterflyLayer.sprites[this.tmpIndex].setPosition(this.cursorX, this.cursorY);
        }

        if (this.animTick == 0) {
            this.butterflyLayer.advance();
        }

        this.butterflyLayer.paint(this.graphics);
        this.butterflyFlashLayer.paint(this.graphics);
        if (this.animTick == 0) {
            this.butterflyFlashLayer.advance();

            this.tmpIndex = this.butterflyFlashLayer.count;
            while(this.tmpIndex != 0) {
                --this.tmpIndex;
                if (this.butterflyFlashLayer.sprites[this.tmpIndex].getFrame() == 0) {
                    this.butterflyFlashLayer.removeSprite(this.tmpIndex);
                    continue;
                }

                // Java's remainder keeps nextInt() % 3 between -2 and 2, so each step moves a
                // flash 1 px left and 0 to 4 px up.
                this.butterflyFlashLayer.sprites[this.tmpIndex].setPosition(this.butterflyFlashLayer.sprites[this.tmpIndex].getX() - 1, this.butterflyFlashLayer.sprites[this.tmpIndex].getY() + this.random.nextInt() % 3 - 2);
            }
        }

    }

    /**
     * Advances the shared tile animation every 8 calls, cycling tileFrame from 0 to 3. It repoints
     * each animated tile to the same column in image row tileFrame and steps the falling gem
     * sprites once per gem column.
     */
    private void updateAnimations() {
        ++this.tileTick;
        if (this.tileTick == 8) {
            this.tileTick = 0;
            ++this.tileFrame;
            if (this.tileFrame > 3) {
                this.tileFrame = 0;
            }

            // Every 8 frames each animated tile i moves to static tile N * tileFrame + i, the same
            // column one 16 px row further down gemsImage, cycling through rows 0 to 3.
            this.tmpIndex = this.gemsImage.getWidth() / 16;
            this.cursorY = this.tmpIndex * this.tileFrame;

            while(this.tmpIndex != 0) {
                this.boardLayer.setAnimatedTile(-this.tmpIndex, this.cursorY + this.tmpIndex);
                --this.tmpIndex;
            }

            for(this.tmpIndex = this.gemsImage.getWidth() / 16; this.tmpIndex != 0; --this.tmpIndex) {
                this.gemLayer.advance();
            }
        }

    }

    /**
     * Zeroes the counts of the gem, melt and butterfly groups, which drops their sprites; the
     * flame groups are not reset here.
     */
    private void resetSprites() {
        this.meltLayer.count = 0;
        this.gemLayer.count = 0;
        this.butterflyLayer.count = 0;
        this.butterflyFlashLayer.count = 0;
    }

    /**
     * Lets the player pick easy, normal or hard, or back, with up and down, starting on normal,
     * until fire. Butterflies flank the chosen row at y 115 + 15 * difficulty, flapping every 250
     * ms, and any choice but back starts a new game.
     */
    private void showDifficultyMenu() {
        this.levelStartMs = System.currentTimeMillis();
        this.firePressed = false;
        this.difficulty = 1;

        while(!this.firePressed) {
            this.frameStartMs = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.graphics.setColor(255, 255, 255);
            this.drawText(setDifficultyText, this.centerX, 85, Graphics.HCENTER);
            if (this.downPressed) {
                if (this.difficulty < 3) {
                    ++this.difficulty;
                }

                this.downPressed = false;
            } else if (this.upPressed) {
                if (this.difficulty != 0) {
                    --this.difficulty;
                }

                this.upPressed = false;
            }

            this.graphics.drawRegion(this.butterflyImage, this.cursorX % 2 * 19, 0, 19, 19, 0, this.centerX - 40 - 19, 115 + this.difficulty * 15, 0);
            this.graphics.drawRegion(this.butterflyImage, this.cursorX % 2 * 19, 0, 19, 19, Sprite.TRANS_MIRROR, this.centerX + 40, 115 + this.difficulty * 15, 0);
            if (this.levelStartMs + 250L < this.frameStartMs) {
                ++this.cursorX;
                this.levelStartMs = this.frameStartMs;
            }

            this.drawText(easyText, this.centerX, 115, Graphics.HCENTER);
            this.drawText(normalText, this.centerX, 130, Graphics.HCENTER);
            this.drawText(hardText, this.centerX, 145, Graphics.HCENTER);
            this.drawText(backText, this.centerX, 160, Graphics.HCENTER);
            this.flushGraphics();
            this.limitFrameRate();
        }

        this.firePressed = false;
        // the fourth entry is "back"
        if (this.difficulty == 3) {
            this.state = 2;
        } else {
            this.state = 1;
            this.resetGame();
        }

    }

    /**
     * Bitmap font of 8 by 9 px glyphs taken from fontImage in the order of the character string
     * below. The flags are Graphics anchors: HCENTER centres the text on x, RIGHT ends it at x,
     * VCENTER moves it down 4 px.
     * Spaces are skipped; texts may use only the listed characters, hence all lower case.
     */
    private void drawText(StringBuffer text, int x, int y, int flags) {
        // Example: "score" is 5 glyphs, 40 px wide, so HCENTER starts it at x - 20 and RIGHT at x
        // - 40.
        this.tmpIndex = text.length();
        if ((flags & Graphics.HCENTER) != 0) {
            x -= this.tmpIndex * 8 / 2;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x -= this.tmpIndex * 8;
        }

        if ((flags & Graphics.VCENTER) != 0) {
            y += 4;
        }

        while(this.tmpIndex != 0) {
            --this.tmpIndex;
            if (text.charAt(this.tmpIndex) != ' ') {
                // Each glyph is taken 8 px times its place in the character list across fontImage,
                // and drawn at its position in the text, x + 8 * index.
                this.graphics.drawRegion(this.fontImage, "0123456789abcdefghijklmnopqrstuvwxyz,.:()!?-/".indexOf(text.charAt(this.tmpIndex)) * 8, 0, 8, 9, 0, x + this.tmpIndex * 8, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Marks cells for clearing starting from a landed cell, using markGrid bit 1 as visited and
     * bit 2 as clear. An ordinary gem recurses into each same-type neighbour; if it has at least
     * two such neighbours, it and those neighbours are flagged, so a straight or bent line of
     * three is cleared but a pair is not. Special gems flag their area without recursing, so a
     * special caught in that area is cleared without firing.
     */
    private void markChain(int x, int y) {
        if ((this.markGrid[x][y] & 1) != 0) {
            return;
        }

        int count = 0;
        int gemType = this.board[x][y];
        this.markGrid[x][y] |= 1;
        // stones are not matched
        if (gemType == 10) {
            return;
        }

        // Values 1 to 6 are ordinary gems; every recursion level uses its own buffer in
        // chainBuffers.
        if (gemType < 7) {
            ++this.chainDepth;
            if (x > 0 && this.board[x - 1][y] == gemType) {
                if ((this.markGrid[x - 1][y] & 1) == 0) {
                    this.markChain(x - 1, y);
                }

                ++count;
                // Each same-type neighbour is recorded even if it was visited already, so it still
                // counts toward this cell's two.
                this.chainBuffers[this.chainDepth].add(x - 1, y);
            }

            if (x < 7 && this.board[x + 1][y] == gemType) {
                if ((this.markGrid[x + 1][y] & 1) == 0) {
                    this.markChain(x + 1, y);
                }

                ++count;
                this.chainBuffers[this.chainDepth].add(x + 1, y);
            }

            if (y > 0 && this.board[x][y - 1] == gemType) {
                if ((this.markGrid[x][y - 1] & 1) == 0) {
                    this.markChain(x, y - 1);
                }

                ++count;
                this.chainBuffers[this.chainDepth].add(x, y - 1);
            }

            if (y < 8 && this.board[x][y + 1] == gemType) {
                if ((this.markGrid[x][y + 1] & 1) == 0) {
                    this.markChain(x, y + 1);
                }

                ++count;
                this.chainBuffers[this.chainDepth].add(x, y + 1);
            }

            // In a line of four A B C D, B and C each have two matching neighbours, so all four
            // are flagged.
            if (count > 1) {
                this.markGrid[x][y] |= 2;

                for(int index = 0; index < this.chainBuffers[this.chainDepth].count; ++index) {
                    this.markGrid[this.chainBuffers[this.chainDepth].points[index].x][this.chainBuffers[this.chainDepth].points[index].y] |= 2;
                }
            }

            // The buffer is emptied and the depth restored before returning, so the next cell at
            // this depth starts fresh.
            this.chainBuffers[this.chainDepth].count = 0;
            --this.chainDepth;
            return;
        }

        // The 3 by 3 block around the gem, itself included, is flagged, with board bounds checked
        // on each cell and empty cells skipped.
        if (gemType == 7) {
            // blows the adjacent gems
            this.cursorY = -1;

            while(this.cursorY < 2) {
                this.cursorX = -1;

                while(this.cursorX < 2) {
                    if (((x + this.cursorX > -1) & (x + this.cursorX < 8) & (y + this.cursorY > -1) & (y + this.cursorY < 9)) && this.board[x + this.cursorX][y + this.cursorY] != 0) {
                        this.markGrid[x + this.cursorX][y + this.cursorY] |= 2;
                    }

                    ++this.cursorX;
                }

                ++this.cursorY;
            }
        } else if (gemType == 9) {
            // detonates the row
            this.rowBlastLayer.spawn(0, this.boardLeft, y * 16);
            this.cursorX = 8;
            this.cursorY = y;

            while(this.cursorX > 0) {
                --this.cursorX;
                if (this.board[this.cursorX][this.cursorY] != 0) {
                    this.markGrid[this.cursorX][this.cursorY] |= 2;
                }
            }
        } else if (gemType == 8) {
            // takes down the column
            this.columnBlastLayer.spawn(0, this.boardLeft + x * 16, 0);
            this.cursorX = x;
            this.cursorY = 8;

            while(this.cursorY >= 0) {
                if (this.board[this.cursorX][this.cursorY] != 0) {
                    this.markGrid[this.cursorX][this.cursorY] |= 2;
                }

                --this.cursorY;
            }
        }
    }

    /**
     * Counts whole seconds left from levelStartMs. With a 40 s limit, 12.5 s elapsed gives 28; the
     * display holds 0 until the count goes negative at 41 s, and then the try ends out of time.
     */
    private void updateTimer() {
        this.remainingSeconds = this.levelTimeLimit - (System.currentTimeMillis() - this.levelStartMs) / 1000L;
        this.secondsLeft = (int)this.remainingSeconds;
        if (this.secondsLeft < 0) {
            this.secondsLeft = 0;
            this.subState = 21;
        }

    }

    /**
     * Stops the MIDI player and ignores a MediaException.
     */
    private void stopMusic() {
        try {
            this.music.stop();
        } catch (MediaException ignored) {
        }

    }

    /**
     * Presses and repeats set the matching flag and releases clear it; the play code reads the
     * flags on its own thread.
     */
    public final void keyPressed(int keyCode) {
        this.handleKeyEvent(keyCode, true);
        this.limitFrameRate();
    }

    public final void keyReleased(int keyCode) {
        this.handleKeyEvent(keyCode, false);
    }

    public final void keyRepeated(int keyCode) {
        this.handleKeyEvent(keyCode, true);
    }

    private void handleKeyEvent(int keyCode, boolean pressed) {
        // -6, the * key and GAME_A all act as back; -5 also counts as fire. Releases clear a flag
        // and repeats set it again, so a held key re-arms flags that handlers consumed.
        if (keyCode == -6) {
            this.backPressed = pressed;
        }

        // Game actions map the arrow and fire keys in a device-independent way.
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.upPressed = pressed;
                break;
            case LEFT:
                this.leftPressed = pressed;
                break;
            case RIGHT:
                this.rightPressed = pressed;
                break;
            case DOWN:
                this.downPressed = pressed;
                break;
            case FIRE:
                this.firePressed = pressed;
                break;
            case GAME_A:
                this.backPressed = pressed;
        }

        if (keyCode == KEY_STAR) {
            this.backPressed = pressed;
        }

        if (keyCode == -5) {
            this.firePressed = pressed;
        }

    }

    /**
     * Pauses the music only when it is on; the play loop sees hidden and opens the pause menu.
     */
    public final void hideNotify() {
        this.hidden = true;
        if (this.musicOn) {
            try {
                this.music.stop();
            } catch (MediaException ignored) {
            }
        }

    }

    /**
     * Clears hidden and restarts the music when it is on.
     */
    public final void showNotify() {
        this.hidden = false;
        if (this.musicOn) {
            try {
                this.music.start();
            } catch (MediaException ignored) {
            }
        }

    }

    /**
     * running is set before the thread starts, so run()'s loop is entered.
     */
    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * The loop ends at its next check; run() then closes the store and the player and destroys the
     * MIDlet.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * Restores a game saved by saveGame. It parses level, score, lives and difficulty, then
     * replays startLevel from the last tenth level up to the saved one, so the running settings
     * build up as they did in play. Saved level 27 replays 20 to 27, and level 7 replays 1 to 7.
     * The saved lives then replace any gained on the way. If reading or parsing fails, resetGame's
     * level 1 stands, and play starts either way.
     */
    private void loadSavedGame() {
        try {
            this.resetGame();
            // saved as level/score/lives/difficulty/
            String savedState = this.highscores.loadState();
            this.cursorX = savedState.indexOf("/");
            int levelFromSave = Integer.parseInt(savedState.substring(0, this.cursorX));
            this.tmpIndex = savedState.indexOf("/", this.cursorX + 1);
            this.score = Integer.parseInt(savedState.substring(this.cursorX + 1, this.tmpIndex));
            this.cursorX = savedState.indexOf("/", this.tmpIndex + 1);
            int livesFromSave = Integer.parseInt(savedState.substring(this.tmpIndex + 1, this.cursorX));
            this.tmpIndex = savedState.indexOf("/", this.cursorX + 1);
            // difficulty is parsed before the replay because startLevel's time formulas use it.
            this.difficulty = Integer.parseInt(savedState.substring(this.cursorX + 1, this.tmpIndex));
            this.level = levelFromSave / 10 * 10;
            if (this.level == 0) {
                ++this.level;
            }

            // replay the level setup from the last tenth level up to the saved one
            do {
                this.startLevel();
                if (this.level == levelFromSave) {
                    this.lives = livesFromSave;
                    break;
                }

                ++this.level;
                this.levelPending = true;
            } while(true);
        } catch (Exception ignored) {
        } finally {
            this.state = 1;
        }

    }

    /**
     * Writes "level/score/lives/difficulty/" to the store, taking 20 points off the score first
     * and flooring it at 0, so a score of 15 is saved as 0; the last slash ends the difficulty
     * field that loadSavedGame parses.
     */
    private void saveGame() {
        try {
            this.messageText.delete(0, this.messageText.length());
            this.score -= 20;
            if (this.score < 1) {
                this.score = 0;
            }

            this.messageText.append(this.level);
            this.messageText.append("/");
            this.messageText.append(this.score);
            this.messageText.append("/");
            this.messageText.append(this.lives);
            this.messageText.append("/");
            this.messageText.append(this.difficulty);
            this.messageText.append("/");
            this.highscores.saveState(this.messageText.toString().getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
