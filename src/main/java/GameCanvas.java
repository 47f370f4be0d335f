/*
 * Runs a MIDP game from one canvas. The static SCREEN value selects what update() advances and
 * what drawCurrentScreen() paints and reads keys for, from startup and menus through a walkable
 * tile map (screen 16) to key-driven mini-game stages (screen 12). loadLevelAssets builds a level
 * from LevelData tables into shared arrays of map objects, exits, NPCs and actions, and
 * updatePlayer tests them against the player's next position each frame. Dialogs, curtains and
 * stage transitions are coordinated through static flags such as dialogActive, blocked and
 * stageComplete. saveOrLoad keeps progress in record 0 in a fixed byte order.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends BaseCanvas implements LevelData {

    /**
     * Current screen id, switched on by both update() and drawCurrentScreen(); leaving a screen
     * means assigning it directly. Ids used here: 0-9 startup and menus, 10 pause menu, 11 stage
     * loading, 12 stage, 13 hidden canvas, 14 stage select, 16 map, 17 level loading, 18 quit
     * confirm, 20 game over, 23-28 further menus, intro and link screen.
     */
    public static int SCREEN = 0;
    /**
     * Screen to return to when the pause menu or the hidden screen is left; set to 12, 16 or 27
     * when play is interrupted, and read by Continue in drawPauseMenu.
     */
    public static int lastScreen = 0;
    // the screen a pause menu (10, its help 25, its quit 18) came from, kept while the canvas is hidden (SCREEN 13)
    public static int pausedScreen = 0;

    public static Image bgImage;
    public static Image hudImage;
    public static Image iconImage;
    public static Image backImage;
    public static Image overlayImage;

    public static int charWidth;
    /**
     * drawWrappedText stores the current font height here each time it runs.
     */
    public static int lastKey;
    /**
     * Height of a text row as last set by drawMenuItem or drawWrappedText: the font height, one
     * less for font style 0. Help, about and credits screens divide a pixel height by it to get
     * their visible row count.
     */
    public static int lineHeight;
    public static boolean soundOn;
    /**
     * Shared position value: the selected row on menu screens and the first visible text line in
     * drawWrappedText. Most screen changes reset it to 0; negative values are clamped to 0 when
     * text is drawn.
     */
    public static int cursor = 0;

    /**
     * Cursor value parked when play is paused, restored by Continue in drawPauseMenu.
     */
    public static int savedCursor = 0;
    /**
     * 1 when the stage was started from the stage select menu, so finishing it returns to that
     * list (screen 14) instead of the map and leaves level progress untouched.
     */
    public static int fromStageSelect;
    /**
     * Width in pixels of the startup loading bar; reaching 135 ends the startup screen. Several
     * menus reset it to 0 on selection.
     */
    public static int fadeProgress = 0;

    /**
     * Sprite banks by role: [1] common map sprites or the current stage's sprites, [2] level tiles
     * and objects, [3] level characters and portraits. Draw-queue entries name a bank by this
     * index.
     */
    public Sprite   sprites [][];
    private Sprite normalFont[], highlightFont[], dialogFont[],
            buttonSprites[], barSprites[], counterSprites[], promptSprites[], monitorSprites[], dialogLayers[],
            backgroundSprites[], iconSprites[], stageLayers[];
    /**
     * stageIndex is the next position in LEVEL_STAGES[currentLevel]; currentStage is the stage
     * played on screen 12 (0-6 bar stages, 7 prompt game, 8 reels, 9 quiz); stepCount is a saved
     * counter that unlocks extra dialogs at 2; barOffset slows stage animations by up to 40 ms.
     */
    public static int
            stageIndex = 0,
            currentStage = 0,
            stepCount = 0, blinkCounter = 0,
            barOffset = -40,
            actionPending = 0;
    /**
     * dialogPending is set when the player touches a talking object and cleared when its dialogs
     * run out; skipToLastStage makes the next transition jump to the level's last stage;
     * gameStarted is saved and decides whether Play offers a continue menu.
     */
    public static boolean dialogPending = false, skipToLastStage=false, gameStarted=false;

    public static int counterJ = 0;
    public static boolean  flagK = false;
    public static int bonusCount = 0, barW = 80;
    public String   message = "";

    /**
     * Player record: [0] animation id, [1] world x, [2] world y, [3] facing (0 left, 1 right, 2
     * up, 3 down), [4] motion mode (0 idle, 1 walking, 2 waiting for an animation, 3 start the
     * event dialog), [5] and [6] the step per update in x and y.
     */
    public static int[] playerState = new int[7];
    /**
     * Working copy of the current stage's entity rows, 16 ints each, rebuilt by buildStageMap.
     * Columns read here: [1] x, [2] y, [3] start animation or -1, [4] text id, [5] timer or
     * curtain height, [6] state, [7] kind, [8] quiz round, [9] answer row flag. The row index
     * doubles as the animation slot.
     */
    public int entities [][];
    /**
     * Every stage's entity rows as read from resource 1031 by loadStageData, indexed by stage id.
     */
    public short stageEntities[][][];
    /**
     * Per-frame sprite draw list of six shorts per entry: bank, x, y, draw kind, frame or slot,
     * and flags or image id. queueDraw fills it and flushDrawQueue draws and empties it.
     */
    private short drawQueue[][];

    /**
     * Capacity of drawQueue; bufferOffset counts the entries queued since the last flush.
     */
    public int bufferSize = 512,
            bufferOffset  = 0;


    /**
     * True only while screen 17 runs loadLevelAssets. The touch area, NPC, action and exit tables
     * are cleared and refilled only then, so returning from a stage keeps their progress and the
     * player's position.
     */
    public static boolean loadingLevel   = false;
    /**
     * When true resetSlots reloads the level's map data and puts the camera at the origin; when
     * false it only moves the camera to x 1200.
     */
    public static boolean flagV    = true;
    /**
     * Map level being played, saved with the progress. levelIndex records the level an exit was
     * taken from and picks the return start position.
     */
    public static int currentLevel = 0;
    public static int                   levelIndex = 0;

    /**
     * Solid map objects as (x, y, frame) rows, 20 of them; x = -1 marks an empty row for
     * drawMapObjects and checkMapObjects.
     */
    public static int [][]eventEntries;
    public static int entryCount = 0;
    /**
     * Touch areas: [0] x, [1] y, [2] state (2 ready, 3 used), [3] kind (-1 off, 0 and 2 talk, 1
     * level end), [4] next message index.
     */
    public static int[][] hitAreas;
    public static int hitAreaCount = 0;
    /**
     * NPC rows: [0] NPC id or 0 once gone, [1] x, [2] y, [3] 1 while drawn, [4] sprite index in
     * bank 2, [5] next message index.
     */
    public static int[][] npcTable;
    public static int npcCount = 0;

    /**
     * Up to two map actions: [0] type picking the talk handler in updateActors (0 inactive), [1]
     * x, [2] y, [3] interaction, [4] start animation, [5] state (2 ready, 3 used), [6] message
     * index.
     */
    public static int[][]actionList;
    public static int  actionCount = 0;
    /**
     * Level exits: [0] x, [1] y, [2] target level; the first triggerCount rows are in use.
     */
    public static int[][] exitTable;
    public static int triggerCount = 0;

    /**
     * Stall watchdog times: frameStartTime is stamped while a play screen updates or draws,
     * frameDelta is the gap measured at the next update, elapsedMillis keeps the largest gap seen.
     */
    public long frameStartTime, frameStart, frameDelta, elapsedMillis;
    /**
     * Gap in milliseconds above which update() treats play as stalled and opens the pause menu.
     */
    public int frameLimit = 2200;
    /**
     * Set once update() has stamped frameStartTime on a play screen, so the following update
     * measures exactly one gap.
     */
    public boolean dirty = false;
    /**
     * True when the link application property exists; it adds one row to the main menu and moves
     * the menu up.
     */
    public static boolean hasMoreGames = false;
    public String statusText;
    /**
     * Saved per-level done flags; isUnlocked reads them, and several map objects change type once
     * their level's flag is 1.
     */
    public static int [] flags       = new int[7];
    /**
     * Saved per-level flag that the level's opening title dialog was already shown.
     */
    public static int [] levelCleared= new int[7];
    /**
     * Saved flags read by the stage select menu, indexed by the row that becomes currentStage, to
     * decide which rows can be started.
     */
    public static int [] completeFlags = new int[7];
    public static boolean level2Won     = false;
    public static boolean gameCompleted      = false;
    public SoundPlayer soundPlayer;

    public boolean     vibrationOn = true;
    /**
     * Frames spent on loading screens 11 and 17; the loading work runs when it reaches 30, so the
     * loading text is drawn first.
     */
    public int loadTicks = 0;
    /**
     * Frame time from getFrameTime(), refreshed at the start of each update and used to advance
     * every animation.
     */
    private int frameMillis = 0;

    /**
     * While set, loading a level opens the intro (screen 27) instead of the map; cleared once the
     * intro starts.
     */
    public static boolean firstRun = true;

    public static int maxJump    = 20;
    public static int playerSpeed    = 10;
    public static int gravity    = 15;
    public static int counterAD  = 0;

    private Random random;
    public Grid grid;

    /**
     * Top-left of the map view in world pixels; screen position = world position minus the camera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int limitX = 0;
    public static int limitY = 0;
    public static int attackTimer = 0;
    public static int resultTicks = 0;
    public static int tickCount = 0;

    public boolean roundOver;
    public boolean roundWon;
    public short rightKeys;
    public short wrongKeys;
    public short promptCount;
    public short lateCount;
    /**
     * Stage 7 counter starting at 5: every throw, good or penalty, takes one; paintBackground
     * draws one icon per remaining unit, and reaching 0 with fewer than nine right keys loses the
     * stage.
     */
    public short lives = 5;
    public int throwCount = 0;
    /**
     * Stage 7 landing positions per throw; index 0 is never drawn and unused entries stay at -100,
     * off screen.
     */
    public int[] markX = new int[12];
    public int[] markY = new int[12];
    /**
     * Stage 8 values: [0] the target (an even value 0-8), [1] to [3] where the three reels
     * stopped.
     */
    public int[] reelValues = new int[4];
    public boolean isBlocked;
    /**
     * Stage 9 selected answer row, wrapping through 0, 1 and 2.
     */
    public int answerCursor;
    public int moveDelay = 30;
    public byte direction;
    public int currentRound = 0;
    public int roundScore = 0;
    public boolean quizOver;
    public boolean answerWrong;
    public boolean showingResult;
    public boolean isStunned;
    private int lastIndex = -1;
    public static boolean drawMenu = true;
    public static boolean finished;
    public static boolean bonusPhase = false;
    public static boolean stageComplete = false;
    public static boolean pauseRequested = false;
    public static int scoreValue = 0;
    public static int bestScore = 0;
    public static boolean scoreShown = false;
    public static boolean flashing = false;
    public static int scoreTicks = 0;
    /**
     * Stage 9 typewriter state per entity: letters shown so far and the visible part of the text.
     */
    public int[] charIndex = new int[14];
    public String[] displayText = new String[14];
    public boolean answersShown;
    public int selectedIndex = -1;
    public String inputText = "";
    public String answerText = "";
    public int selectedRow = -1;
    public int selectedCol = -1;
    public boolean inputDone = false;
    public int pendingRow = -1;
    public int pendingCol = -1;
    public static String logBuffer = "";
    public int textWidth = 240;
    public int textOffset = 0;
    public static int totalScore = 0;
    public static int levelScore = 0;
    public static int bonusScore = 0;
    public static int timeScore = 0;
    public static boolean quizLost = false;
    public int menuIndex = 0;
    public static int menuTop = 0;
    public static int menuCount = 0;
    public static boolean menuOpen = false;
    public static int menuScroll = 0;
    public static boolean menuChanged = false;
    public static boolean levelUnlocked = false;
    public static int nextLevel = 0;
    public static boolean dialogActive = false;
    public static boolean blocked = false;
    public static boolean dialogEnding = false;
    public static boolean isEnding = false;
    public static boolean bossDefeated = false;
    /**
     * Kind of open dialog run by updateDialog: 1 level title, 2 level dialog, 4 fixed text 91, 5
     * object or NPC text, 6 event animation, 7 intro.
     */
    public static int dialogType = 0;
    /**
     * Row of the dialog table in use; the tables hold triples of text id, line count and speaker
     * layout per row, read at 3 × messageIndex.
     */
    public static int messageIndex = 0;
    public static int dialogSprite = 0;
    public static int dialogLength = 0;
    public static String dialogText = "";
    /**
     * How far the dialog panels have slid in, 0 to 40; confirm is only taken at 40. slideDirection
     * is 1 while opening and -1 while closing.
     */
    public static int slideOffset = 0;
    public static int slideDirection = 1;
    /**
     * Nonzero makes drawDialog draw the speaker portrait.
     */
    public static int cursorMode = 0;
    /**
     * Leading edge of the player as two world points (x0, y0, x1, y1), rebuilt by updateHitbox for
     * the wall test.
     */
    public static int[] hitbox = new int[4];
    /**
     * Set when a touched object should hold the player this frame; updatePlayer then skips the
     * wall test and the step, and clears it afterwards.
     */
    public static boolean hitFlag = false;
    /**
     * Player position after the pending step, in world pixels, recomputed by updatePlayer each
     * frame.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    public static int hitTicks = 0;
    /**
     * Action bound to the running dialog, carried out when it closes: 2 plays the event dialog, 3
     * and 4 start a transition. lastAction holds the last value set, so an NPC does not restart it
     * every frame of contact.
     */
    public static int actionType = 0;
    public static int lastAction = -1;
    /**
     * Player collision box size and its screen position at the next step (originX, originY), set
     * each frame by updatePlayer before any collision test.
     */
    public static int playerW;
    public static int playerH;
    public static int originX;
    public static int originY;
    /**
     * While set, the map shows exit markers and direction arrows; set when a stage is won from the
     * map and cleared when an exit or level end is touched.
     */
    public static boolean canTrigger;
    public Sprite targetSprite = null;
    /**
     * Line of the running dialog. advanceHeld is set by drawWrappedText once the last page of that
     * line is visible, so the next confirm moves to the next line instead of scrolling.
     */
    public static int dialogLine = 0;
    public static boolean advanceHeld = false;
    public static int advanceTicks = 0;
    /**
     * Speaker layout for drawDialog and drawPortrait: 0 and 1 alternate between lines, 2 is the
     * speech bubble.
     */
    public static int dialogStyle = 0;
    public int tileCount;
    public int[] tileIds;
    public int[][] tileGrid;
    public int gridX = 0;
    public int gridY = 0;
    /**
     * Animation slot numbers: the player uses slot 0, stage entities their row index, map actions
     * 100 plus their index, and the exit marker slot 200.
     */
    public int slotStart = 100;
    public int slotEnd = 150;
    public int slotCursor = 105;
    public int leftIconSlot = 110;
    public int slotHudMid = 111;
    public int rightIconSlot = 120;
    public int slotDialog = 121;
    public boolean isAnswerChosen;
    /**
     * Set by setCommandKeys; drawCurrentScreen copies the pending icons once the frame is drawn.
     */
    public boolean softKeysPending;
    public int answerIndex;
    public static int gridLeft;
    public static int gridTop;
    /**
     * Map cell size in pixels, used to clamp the camera and to measure how far the player moved
     * from an object.
     */
    public static int cellSize = 8;
    public static int cellSizeY = 8;
    public int gridSize;
    /**
     * Pool of 512 short-lived effect events with 8 ints each: [0] type (0 means free), [1]
     * animation slot, [2] x, [3] y, [4] and [5] extras, [6] counter.
     */
    public static int[][] eventPool;



    /**
     * Only hands the MIDlet to BaseCanvas; resources and tables are created in onStateChange(0).
     */
    public GameCanvas(MIDlet midlet) {
        super(midlet);
    }

    public void log(String text) { System.out.println(text); }

    /**
     * Entry point for command codes: 1 pauses through onStateChange(1), 2 resets the sound player
     * only while the pause menu is up, 3 is passed on through onStateChange(3). logBuffer records
     * codes 1 and 2 as digits.
     */
    public void handleCommand(int command) {


        if (command == 1) {

            onStateChange(1);

            logBuffer += "1";
        }

        if (command == 2 && SCREEN == 10) {
            soundPlayer.reset();
            logBuffer += "2";
        }

        if (command == 3) {
            onStateChange(3);
        }
    }

    /**
     * Handles lifecycle codes, then passes every code on to BaseCanvas: 0 loads startup resources
     * and allocates all tables, 1 pauses play, 4 hides or restores the canvas depending on
     * getStateFlags().
     */
    public void onStateChange(int state) {
        if (state == 0) {
            setFrameDelay(70);
            bgImage = ResourceLoader.getImage(23552);

            selectTextBank(21504);

            // random must exist before resetStageState calls randomInRange, and the event pool
            // before any spawnEntity or updateEvents call.
            random = new Random();
            initEventQueue();

            sprites = new Sprite[4][];

            setFullScreen(true);

            barSprites = ResourceLoader.loadSprites(12291);

            loadImages(12289);

            // These sizes cap what one level may register: 20 map objects, 5 touch areas, 5 NPCs,
            // 2 actions and 6 exits.
            eventEntries = new int[20][3];
            hitAreas = new int[5][5];
            npcTable = new int[5][6];
            actionList = new int[2][7];
            exitTable = new int[6][3];
            drawQueue = new short[bufferSize][6];
            soundPlayer = new SoundPlayer(this);

        } else if (state == 1) {
            // Sound stops and keys clear on every pause request, even on screens that do not
            // switch to the pause menu.
            soundPlayer.reset();
            clearInput(555);

            lastIndex = -1;

            // Only the stage, map and intro screens switch to the pause menu; lastScreen remembers
            // which one, and the cursor is parked in savedCursor for Continue.
            if (SCREEN == 12 || SCREEN == 16 || SCREEN == 27) {
                lastScreen = SCREEN;
                SCREEN     = 10;
                savedCursor = cursor;
                cursor      = 0;
                setCommandKeys(1);
            }

        } else if (state == 4) {

            // Any flag value other than 176 hides the canvas on screen 13. For example, pausing on
            // the map gives SCREEN 10 with lastScreen 16; hiding stores 16 in pausedScreen and 10
            // in lastScreen; showing again returns to 10 and puts 16 back into lastScreen.
            if (getStateFlags() != 176) {
                // A second hide while already on screen 13 changes nothing, so lastScreen is not
                // overwritten with 13.
                if ( SCREEN != 13 ) {
                    if (SCREEN == 10 || SCREEN == 25 || SCREEN == 18) pausedScreen = lastScreen;
                    lastScreen = SCREEN;
                    soundPlayer.reset();
                    SCREEN = 13;
                }
            } else  if (getStateFlags() == 176) {
                // A stage hidden mid-play comes back on the pause menu rather than straight into
                // the stage.
                if (lastScreen == 12) {
                    clearSoftKeys();
                    SCREEN = 10;setCommandKeys(1);
                } else {
                    SCREEN = lastScreen;
                    if (SCREEN == 10 || SCREEN == 25 || SCREEN == 18) lastScreen = pausedScreen;
                }
                cursor = 0;
            }
        }


        // BaseCanvas sees each state code after SCREEN has been updated here.
        super.onStateChange(state);
    }

    /**
     * Vibrates for 600 ms through the inherited overload, only when vibration is switched on in
     * the options.
     */
    public void vibrate() {
        if (vibrationOn) {
            vibrate(600);
        }
    }

    // 0 loads the saved progress, 1 writes it
    public void saveOrLoad(byte isSaving) {
        // The read order must match the write branch exactly: int level, seven flag bytes, three
        // booleans, seven levelCleared bytes, seven completeFlags bytes, stepCount, quizLost. A
        // missing record (null buffer) sets level 0 and leaves every other field as it was.
        if(isSaving == 0) {
            BaseCanvas.readBuffer = readRecord(0);
            BaseCanvas.readPos = 0;
            if(BaseCanvas.readBuffer != null) {
                currentLevel = BaseCanvas.readInt();
                for(int i = 0; i < flags.length; i++) {
                    flags[i] = BaseCanvas.readByte();
                }
                level2Won = BaseCanvas.readBoolean();
                gameCompleted = BaseCanvas.readBoolean();
                gameStarted = BaseCanvas.readBoolean();
                for (int i = 0; i < levelCleared.length; i++) {
                    levelCleared[i] = BaseCanvas.readByte();
                }
                for (int i = 0; i < completeFlags.length; i++) {
                    completeFlags[i] = BaseCanvas.readByte();
                }
                stepCount = BaseCanvas.readByte();
                quizLost = BaseCanvas.readBoolean();
            }else
                currentLevel = 0;
            // The read buffer is dropped after both paths so it can be collected.
            BaseCanvas.readBuffer = null;
            System.gc();
        }
        else if(isSaving == 1) {
            // A fresh 512-byte buffer per save; everything written below must fit into it.
            BaseCanvas.writeBuffer = new byte[512];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(currentLevel);
            for(int i = 0; i < flags.length; i++) {
                // Values are narrowed to byte, keeping their low 8 bits; read back, they come out
                // as the same small ints.
                BaseCanvas.writeByte((byte)flags[i]);
            }
            BaseCanvas.writeBoolean(level2Won);
            BaseCanvas.writeBoolean(gameCompleted);
            BaseCanvas.writeBoolean(gameStarted);
            for(int i = 0; i < levelCleared.length; i++) {
                BaseCanvas.writeByte((byte)levelCleared[i]);
            }
            for(int i = 0; i < completeFlags.length; i++) {
                BaseCanvas.writeByte((byte)completeFlags[i]);
            }
            BaseCanvas.writeByte((byte)stepCount);
            BaseCanvas.writeBoolean(quizLost);
            // Written to record 0, the one the load branch reads.
            writeRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            System.gc();
        }
    }


    /**
     * Frees all sprite banks, the stage layer sprites and the dialog font; loadLevelAssets or
     * prepareStage refill the banks before they are drawn again.
     */
    public void releaseLayers() {
        for(int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        stageLayers = null;
        dialogFont = null;
        System.gc();
    }
    /**
     * Drops the map grid; createGrid builds a new one.
     */
    public void releaseScene() {
        grid = null;
        System.gc();
    }

    /**
     * Copies stage currentStage from stageEntities into a fresh int table of 16 columns per row,
     * leaving columns beyond the stored values at 0. loadStageData must have run first.
     */
    public void buildStageMap() {
        entities = null;
        System.gc();
        int idx = currentStage;
        entities = new int[stageEntities[idx].length][16];
        for(int i = 0; i < stageEntities[idx].length; i++) {
            for(int j = 0; j < stageEntities[idx][i].length; j++) {
                entities[i][j] = stageEntities[idx][i][j];
            }
        }
    }

    /**
     * Parses resource 1031: a short stage count, then per stage a short row count, then per row a
     * short value count followed by that many shorts.
     */
    public void loadStageData() {
        BaseCanvas.readBuffer = ResourceLoader.getResourceBytes(1031);
        BaseCanvas.readPos = 0;
        short count = BaseCanvas.readShort();
        stageEntities = new short[count][][];

        for(short i = 0; i < count; i++){
            short len = BaseCanvas.readShort();
            stageEntities[i] = new short[len][16];
            for(int j = 0; j < len; j++) {
                short v = BaseCanvas.readShort();
                // Only the first v columns of each 16-column row are filled; the rest stay 0.
                for(int k = 0; k < v; k++) {
                    stageEntities[i][j][k] = BaseCanvas.readShort();}
            }
        }
        BaseCanvas.readBuffer = null; System.gc();
    }

    /**
     * Per-frame logic run before drawing: the stall watchdog on play screens, then the loading
     * countdowns, the stage update and map movement by SCREEN.
     */
    public void update()
    {
        // frameMillis must be refreshed before any animation advances this frame.
        frameMillis = getFrameTime(); tick();
        // The empty branch skips the watchdog off the play screens; on them, the gap since the
        // previous stamp is measured once. Example: stamps 2500 ms apart exceed frameLimit 2200
        // and pauseGame runs.
        if ((SCREEN != 12) && (SCREEN != 16) && (SCREEN != 27) && (SCREEN != 3)) {
        } else if (dirty) {
            frameStart = System.currentTimeMillis();
            frameDelta = frameStart - frameStartTime;
            if (elapsedMillis < frameDelta) elapsedMillis = frameDelta;
            if ((frameDelta > frameLimit) && ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 3) || (SCREEN == 27))) {
                pauseGame();
            }
            dirty = false;
        }
        // Restamping here limits the measurement to the gap between two consecutive updates.
        if ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 3) || (SCREEN == 27)) {
            frameStartTime = System.currentTimeMillis();
            dirty = true;
        }
        switch (SCREEN) {
            default: break;
            case 11:
            {
                // After 30 frames the stage is prepared; the wait lets the loading text appear
                // before the heavy work.
                loadTicks++;
                if (loadTicks == 30) {
                    prepareStage();
                    resetClock();
                    SCREEN = 12;
                    cursor = 0;
                    setCommandKeys(0);
                    clearInput(556);
                    // Menu fonts and backgrounds are dropped once loaded into play; drawMenuItem
                    // and drawMenuBackground reload them on first use.
                    backgroundSprites = null;
                    normalFont = null;
                    highlightFont = null;
                    System.gc();
                }
                break;
            }

            case 12:
                {
                // Runs the current stage; it sets stageComplete once the closing curtain is full.
                updateState();
                frameStartTime = System.currentTimeMillis();
                if (stageComplete) {
                    // Stage select play returns to the list without touching level progress.
                    // stageComplete stays set here until resetStageState clears it when the next
                    // stage is prepared.
                    if (fromStageSelect == 1) {
                        blinkCounter = 0;
                        cursor = 0;
                        SCREEN = 14;
                        clearSoftKeys();
                        setCommandKeys(2);
                        releaseLayers();
                        releaseScene();
                        counterSprites = null;
                        monitorSprites = null;
                        promptSprites = null;
                        System.gc();
                    } else {
                        releaseLayers();
                        releaseScene();
                        counterSprites = null;
                        monitorSprites = null;
                        promptSprites = null;
                        System.gc();
                        // Finishing stage 6 from the map completes the game: progress is reset,
                        // gameCompleted saved, and the ending screen (24) loads its picture.
                        if (currentStage == 6) {
                            completeFlags[currentLevel] = 1;
                            resetProgress();
                            gameStarted = false;
                            gameCompleted = true;
                            currentLevel = 0;
                            soundPlayer.reset();
                            saveOrLoad((byte) 1);
                            SCREEN = 24;
                            loadTicks = 0;
                            setCommandKeys(11);
                            iconSprites = ResourceLoader.loadSprites(29697);
                            loadImages(29696);
                        } else {
                            // Rewards when a stage is won from the map: level 4 turns its type 5
                            // and 6 actions off, level 2 sets level2Won, and level 1, or level 5
                            // on stage 5, advances stepCount while that level is not done.
                            if (currentLevel == 4) {
                                resetTypes();
                            } else if (currentLevel == 2) {
                                level2Won = true;
                            }
                            else if (((currentLevel == 1) && (flags[currentLevel] == 0)) || (((currentLevel == 5) && (currentStage==5)) && (flags[currentLevel] == 0))) {
                                stepCount++;
                            }
                            // Stages 7, 8 and 9 do not finish the level; any other stage sets the
                            // level's done flags and shows the exit markers.
                            if ((currentStage != 7) && (currentStage != 8) && (currentStage != 9)) {
                                completeFlags[currentLevel] = 1;
                                flags[currentLevel] = 1;
                                canTrigger = true;
                            }
                            // With the action state cleared the map resumes; loadLevelAssets runs
                            // with loadingLevel false, so the object tables and the player's
                            // position stay as they were.
                            actionPending = 0;
                            hitFlag = false;
                            actionType = 0;
                            stageComplete = false;
                            loadLevelAssets();
                            resetClock();
                            backgroundSprites = null;
                            normalFont = null;
                            highlightFont = null;
                            System.gc();
                            SCREEN = 16;
                            setCommandKeys(0);
                            clearInput(556);
                        }
                        lastScreen = 12;
                    }
                }

                // Once the stage has handed over to another screen, key state is cleared unless a
                // soft key or cancel is held.
                if ( (!isLeftSoftKey() && !isCancelKey()) && (SCREEN != 12)
                ) clearInput(2);

                break;
            }

            case 16:
            {
                // Movement is read only when no dialog and no transition are running; an open
                // dialog instead stops a moving player, the same steps as stopPlayer.
                if(!dialogActive && !blocked) {
                    handleMovement();
                } else if(dialogActive)
                if(playerState[4] != 0) {
                    playerState[0] = playerState[3] + 0;
                    playerState[4] = 0;
                    playerState[5] = 0;
                    playerState[6] = 0;
                    startAnimation(0, 1024, playerState[0]);
                }
                break;
            }

            case 17:
            {
                clearSoftKeys();

                loadTicks++;

                // After 30 frames the level is loaded. levelUnlocked is computed before
                // loadLevelAssets because checkIntroDialog reads it.
                if (loadTicks == 30) {
                    resetStageState();
                    loadHud();

                    frameStartTime = System.currentTimeMillis();
                    dialogPending = false;
                    cursor = 0;
                    dialogLine = 0;
                    advanceHeld = false;
                    blocked = false;
                    isEnding = false;
                    hitFlag = false;
                    canTrigger = false;
                    stageIndex = 0;
                    lastAction = -1;
                    actionPending = 0;

                    levelUnlocked = isUnlocked(currentLevel);

                    // loadingLevel is true only around this call, so tables are rebuilt and a
                    // start position applied only on a real level load.
                    loadingLevel = true;
                    loadLevelAssets();
                    resetClock();
                    loadingLevel = false;
                    nextLevel = 0;

                    // first start opens the introduction dialog
                    if (firstRun) {
                        messageIndex = 0;
                        dialogActive = true;
                        cursorMode = 1;
                        firstRun = false;
                        dialogStyle = 0;
                        dialogType = 7;

                        // Row 7 of dialogTable drives the intro; messageIndex 0 gives its speaker
                        // layout and line count.
                        dialogSprite = LevelData.dialogTable[7][2 + 3 * messageIndex];
                        dialogLength= LevelData.dialogTable[7][1 + 3 * messageIndex];


                        SCREEN = 27;
                        lastScreen = 27;
                        soundPlayer.playSound(6);
                        // Intro graphics load once; updateIntro plays slot 121 from them and frees
                        // them when the intro dialog ends.
                        if (dialogLayers == null) {

                            dialogLayers = ResourceLoader.loadSprites(28673);
                            loadImages(28672);
                            startAnimation(slotDialog, 28672, 0);
                        }

                        setCommandKeys(0);

                    } else {
                        SCREEN = 16;
                        setCommandKeys(0);
                    }

                    clearInput(556);
                    // Progress is saved each time a level finishes loading.
                    saveOrLoad((byte)1);
                    backgroundSprites = null;
                    normalFont = null;
                    highlightFont = null;
                    System.gc();
                }

                break;
            }

        }
    }

    /**
     * Builds the edge the player faces, in world coordinates, as a segment with zero width or
     * height; checkWall tests its two ends. Example: facing right with originX 40, cameraX 100 and
     * playerW 16, both points get x 156, from originY + cameraY down to that plus playerH.
     */
    public void updateHitbox()
    {
        switch(playerState[3])
        {
            case 0: // left edge
                hitbox[0] = originX + cameraX;
                hitbox[1] = originY + cameraY;
                hitbox[2] = originX + cameraX;
                hitbox[3] = originY + cameraY + playerH;
                break;

            case 1: // right edge
                hitbox[0] = originX + cameraX + playerW;
                hitbox[1] = originY + cameraY;
                hitbox[2] = originX + cameraX + playerW;
                hitbox[3] = originY + cameraY + playerH;
                break;

            case 2: // top edge
                hitbox[0] = originX + cameraX;
                hitbox[1] = originY + cameraY;
                hitbox[2] = originX + cameraX + playerW;
                hitbox[3] = originY + cameraY;
                break;

            case 3: // bottom edge
                hitbox[0] = originX + cameraX;
                hitbox[1] = originY + cameraY + playerH;
                hitbox[2] = originX + cameraX + playerW;
                hitbox[3] = originY + cameraY + playerH;
                break;

            default:
                break;
        }
    }


    /**
     * Turns direction input into motion: mode 0 starts walking, mode 1 keeps walking, turns or
     * stops, mode 2 waits for a one-shot animation, mode 3 hands over to the event dialog (type
     * 6).
     */
    public void handleMovement()
    {
        switch(playerState[4]) {

            default:
                break;

            case 0:
                // A touched object waiting for its dialog blocks new movement.
                if(dialogPending) {
                    return;
                }
                // Each direction sets facing, the walking animation (4 up, 5 down, 6 left, 7
                // right) and a 4-pixel step per update; the keypad keys work as alternatives.
                if(isLeftAction() || isKey4()) {
                    playerState[3] = 0;
                    playerState[0] = 6;
                    playerState[4] = 1;
                    playerState[5] = -4;
                    playerState[6] = 0;
                    startAnimation(0, 1024, playerState[0]);
                }
                else if(isRightAction() || isKey6()) {
                    playerState[3] = 1;
                    playerState[0] = 7;
                    playerState[4] = 1;
                    playerState[5] = 4;
                    playerState[6] = 0;
                    startAnimation(0, 1024, playerState[0]);
                }
                else if(isUpAction() || isKey2()) {
                    playerState[3] = 2;
                    playerState[0] = 4;
                    playerState[4] = 1;
                    playerState[5] = 0;
                    playerState[6] = -4;
                    startAnimation(0, 1024, playerState[0]);
                }
                else if(isDownAction() || isKey8()) {
                    playerState[3] = 3;
                    playerState[0] = 5;
                    playerState[4] = 1;
                    playerState[5] = 0;
                    playerState[6] = 4;
                    startAnimation(0, 1024, playerState[0]);
                }
                break;

            case 1:
                // Walking keeps the current facing while a key stays down; releasing every key
                // stops the player, and another direction turns and restarts the walk.
                int dir = playerState[3];
                if(isLeftAction() || isKey4())
                    dir = 0;
                else if(isRightAction() || isKey6())
                    dir = 1;
                else if(isUpAction() || isKey2())
                    dir = 2;
                else if(isDownAction() || isKey8())
                    dir = 3;
                else
                    stopPlayer();
                if(dir != playerState[3]) {
                    playerState[3] = dir;
                    switch(dir) {
                        default:
                            break;

                        case 0:
                            playerState[0] = 6;
                            playerState[4] = 1;
                            playerState[5] = -4;
                            playerState[6] = 0;
                            startAnimation(0, 1024, playerState[0]);
                            break;

                        case 1:
                            playerState[0] = 7;
                            playerState[4] = 1;
                            playerState[5] = 4;
                            playerState[6] = 0;
                            startAnimation(0, 1024, playerState[0]);
                            break;

                        case 2:
                            playerState[0] = 4;
                            playerState[4] = 1;
                            playerState[5] = 0;
                            playerState[6] = -4;
                            startAnimation(0, 1024, playerState[0]);
                            break;

                        case 3:
                            playerState[0] = 5;
                            playerState[4] = 1;
                            playerState[5] = 0;
                            playerState[6] = 4;
                            startAnimation(0, 1024, playerState[0]);
                            break;
                    }
                }
                break;

            case 2:
                // Returns to idle once the animation time plus this frame's time reaches the
                // animation's duration.
                if(getAnimTime(0) + frameMillis >= animDuration(playerState[0])) {
                    actionType = 0;
                    playerState[0] = playerState[3] + 0;
                    playerState[4] = 0;
                    playerState[5] = 0;
                    playerState[6] = 0;
                    startAnimation(0, 1024, playerState[0]);
                }
                break;

            case 3:
                // Opens dialog type 6 and idles the player without restarting its animation.
                dialogStyle = 0;
                dialogActive = true;
                dialogType = 6;
                playerState[0] = playerState[3] + 0;
                playerState[4] = 0;
                playerState[5] = 0;
                playerState[6] = 0;
                break;
        }
    }

    /**
     * Loads a map level in a fixed order: map data and camera, shared sprites, the player, level
     * tiles and sprites, then the actions, which need the level image. Dialog counters and the
     * title check run only on a real level load.
     */
    public void loadLevelAssets()
    {
        resetSlots();
        loadCommonSprites();
        loadCommonImage();
        placePlayer();
        if(loadingLevel) {
            resetAreaDialogs();
            resetNpcDialogs();
            checkIntroDialog();
        }
        loadLevelTiles();
        loadLevelTileImage();
        loadLevelSprites();
        loadLevelImage();
        // placeActions starts animations from LEVEL_IMAGES, so it has to follow loadLevelImage.
        placeActions();
        if(counterSprites == null)
            loadHud();
    }

    /**
     * Starts one animation per action in slot 100 plus its index, the slot that queueActionSprites
     * and updateActors use later.
     */
    public void placeActions()
    {
        for(int i = 0; i < actionCount; i++) {
            startAnimation(100 + i, LevelData.LEVEL_IMAGES[currentLevel], actionList[i][4]);
        }
    }

    public void loadLevelSprites()
    {
        sprites[3] = ResourceLoader.loadSprites(LevelData.LEVEL_SPRITES[currentLevel]);
    }

    public void loadLevelImage()
    {
        loadImages(LevelData.LEVEL_IMAGES[currentLevel]);
    }

    /**
     * Opens the level title dialog (type 1) on the first visit to an accessible level and marks
     * levelCleared so it shows once; level 4 also needs levelUnlocked and an unfinished level.
     */
    public void checkIntroDialog()
    {
        if(currentLevel == 0 || currentLevel == 1 || currentLevel == 5 || isUnlocked(currentLevel))
            if(currentLevel == 4) {
                if(levelUnlocked && flags[currentLevel] == 0 && levelCleared[currentLevel] == 0) {
                    levelCleared[currentLevel] = 1;
                    dialogActive = true;
                    dialogType = 1;
                }
            } else
            if(levelCleared[currentLevel] == 0) {
                levelCleared[currentLevel] = 1;
                dialogActive = true;
                dialogType = 1;
            }
    }

    public void loadLevelTiles()
    {
        sprites[2] = ResourceLoader.loadSprites(LevelData.LEVEL_TILE_SPRITES[currentLevel]);
    }

    public void loadLevelTileImage()
    {
        loadImages(LevelData.LEVEL_TILE_IMAGES[currentLevel]);
    }

    public void loadCommonSprites()
    {
        sprites[1] = ResourceLoader.loadSprites(1025);
    }

    public void loadCommonImage()
    {
        loadImages(1024);
    }

    /**
     * Builds a stage: state reset, entity table, sprites and images, then starting animations.
     * loadStageData has to precede buildStageMap, and the map grid is dropped at the end because
     * stages do not draw it.
     */
    public void prepareStage()  {
        resetStageState();
        loadStageData();
        buildStageMap();
        loadStageSprites();
        loadStageImage();
        placeSprites();
        if (counterSprites == null)
            loadHud();
        loadPromptSprites();
        releaseScene();

        // Stages 7-9 also keep the overlay image that the game over screen draws.
        if (currentStage == 7 || currentStage == 8 || currentStage == 9)
            if (overlayImage == null)
                overlayImage = ResourceLoader.getImage(1030);

    }

    /**
     * Clears per-stage timers and flags, sets start values for stages 7, 8 and 9, and clears
     * stageComplete last.
     */
    public void resetStageState()    {
        resultTicks = 0;
        attackTimer = 0;
        finished = false;

        slideOffset = 0;
        slideDirection = 1;
        cursorMode = 0;
        bonusPhase = false;
        switch (currentStage)  {
            case 7:
                lives = 5;
                rightKeys = 0;
                wrongKeys = 0;
                isAnswerChosen = false;
                promptCount = 0;
                throwCount = 0;
                flashing = false;
                for (int idx = 0; idx <= 11; idx++) {
                    markX[idx] = -100;
                    markY[idx] = -100;
                }
                break;
            case 8:
                isBlocked = false;
                // randomInRange(0, 4) doubled gives 0, 2, 4, 6 or 8, matching the even values the
                // reels are rounded to when they stop.
                reelValues[0] = 2 *randomInRange(0, 4);
                break;
            case 9:
                direction = 0;
                cursor    = 0;
                answerCursor = 0;
                currentRound = 0;
                answersShown    = false;
                quizOver    = false;
                answerWrong = false;
                softKeysPending = false;

                drawMenu  = false;
                showingResult = false;
                isStunned = false;
                roundScore = 0;
                // Clears the same first 12 text slots that updateQuizRound clears between rounds.
                for (int idx = 0; idx < 12; idx++)  {
                    charIndex[idx] = 0;
                    displayText[idx] = " ";
                    answerCursor = 0;
                }
                break;
        }

        stageComplete = false;
    }

    /**
     * Loads the bar sprites and the monitor icons once each; their animations start here and run
     * in slots 110 and 120 for every stage.
     */
    public void loadHud() {
        if (counterSprites == null)  {
            counterSprites = ResourceLoader.loadSprites(9217);
            loadImages(9216);
        }
        if (monitorSprites == null)  {
            monitorSprites = ResourceLoader.loadSprites(26625);
            loadImages(26624);
            startAnimation(leftIconSlot, 26624, 0);
            startAnimation(rightIconSlot, 26624, 1);
        }
    }

    public void loadPromptSprites() {
        promptSprites = ResourceLoader.loadSprites(11266);
        loadImages(11264);
    }

    /**
     * The stage's own sprite bank replaces bank 1; the layer sprites are shared by all stages and
     * loaded once.
     */
    public void loadStageSprites() {
        sprites[1] = ResourceLoader.loadSprites(LevelData.STAGE_SPRITES[currentStage]);
        if (stageLayers == null)  {
            stageLayers = ResourceLoader.loadSprites(27649);
            loadImages(27648);
        }
    }

    public void loadStageImage() {
        loadImages(LevelData.STAGE_IMAGES[currentStage]);
    }



    /**
     * Starts each entity's animation in the slot equal to its row index, skipping rows whose
     * column 3 is -1.
     */
    public void placeSprites() {
        for (int idx = entities.length - 1; idx >= 0; idx--)  {
            if (entities[idx][3] != -1)
                startAnimation(idx, LevelData.STAGE_IMAGES[currentStage], entities[idx][3]);
        }
    }



    /**
     * Clears the map object table, reloads the level's events with loadMap and resets the camera.
     * The counts for touch areas, NPCs, actions and exits are zeroed only on a real level load,
     * since only then are those tables refilled.
     */
    public void resetSlots() {
        if(flagV) {
            if(loadingLevel) {
                hitAreaCount = 0;
                npcCount = 0;
                actionCount = 0;
                triggerCount = 0;
            }
            entryCount = 0;
            // -1 in column 0 marks a free row.
            for (int i = 0; i < eventEntries.length; i++) {
                for (int j = 0; j < 3; j++) {
                    eventEntries[i][j] = -1;
                }
            }
            loadMap(LevelData.LEVEL_EVENTS[currentLevel]);

            setOffsetNear();
        } else {
            setOffsetFar();
        }
    }

    public void setOffsetFar() {
        cameraX = 1200;
        cameraY    = 0;
    }


    public void setOffsetNear() {
        cameraX  = 0;
        cameraY     = 0;
    }




	public static int previousStage = 0;




	/**
	 * Height of a stage's menu panel, grown toward 204 while it opens and shrunk toward 6 while it
	 * closes.
	 */
	public static int panelHeight = 0;


	/**
	 * Panel image built once by drawClippedImage; stages drop it when play starts or the panel
	 * closes.
	 */
	public Sprite cachedImage = null;




	// Places the player where the current level starts (or by the exit it is entered from), then starts its animation
	public void placePlayer()
	{
		// A start record is seven values copied straight into playerState, so facing and motion
		// mode come from LevelData as well. After an exit toward level 4 the return start of
		// levelIndex (the level left) is used; on level 0 with flags[nextLevel] set, return start
		// 4; on any other load, the level's own start.
		if (nextLevel == 4 && loadingLevel)
		{
			playerState[0] = LevelData.returnStarts[levelIndex][0];
			playerState[1] = LevelData.returnStarts[levelIndex][1];
			playerState[2] = LevelData.returnStarts[levelIndex][2];
			playerState[3] = LevelData.returnStarts[levelIndex][3];
			playerState[4] = LevelData.returnStarts[levelIndex][4];
			playerState[5] = LevelData.returnStarts[levelIndex][5];
			playerState[6] = LevelData.returnStarts[levelIndex][6];
		}
		else if (currentLevel == 0 && loadingLevel && flags[nextLevel] == 1)
		{
			playerState[0] = LevelData.returnStarts[4][0];
			playerState[1] = LevelData.returnStarts[4][1];
			playerState[2] = LevelData.returnStarts[4][2];
			playerState[3] = LevelData.returnStarts[4][3];
			playerState[4] = LevelData.returnStarts[4][4];
			playerState[5] = LevelData.returnStarts[4][5];
			playerState[6] = LevelData.returnStarts[4][6];
		}
		else if (loadingLevel)
		{
			playerState[0] = LevelData.levelStarts[currentLevel][0];
			playerState[1] = LevelData.levelStarts[currentLevel][1];
			playerState[2] = LevelData.levelStarts[currentLevel][2];
			playerState[3] = LevelData.levelStarts[currentLevel][3];
			playerState[4] = LevelData.levelStarts[currentLevel][4];
			playerState[5] = LevelData.levelStarts[currentLevel][5];
			playerState[6] = LevelData.levelStarts[currentLevel][6];
		}

		// Outside a real level load the player keeps its position and only the animations restart;
		// slot 200 drives the exit marker drawn by drawExitMarkers.
		startAnimation(0, 1024, (playerState[0]));
		startAnimation(200, 1024, (8));
	}


	/**
	 * Sets where each touch area's dialog begins: kind 0 starts past LevelData.slotContents[2]
	 * once level 2 is done, kind 2 past slotContents[0] once level 0 is done, anything else at 0.
	 */
	public void resetAreaDialogs()
	{
		for (int s = 0; s < hitAreas.length; s++)
		{
			if (hitAreas[s][3] == 0)
			{
				int i = (flags[2] == 1) ? (LevelData.slotContents[2].length) : (0);
				hitAreas[s][4] = i;
			}
			else if (hitAreas[s][3] == 2)
			{
				int i = (flags[0] == 1) ? (LevelData.slotContents[0].length) : (0);
				hitAreas[s][4] = i;
			}
			else
			{
				hitAreas[s][4] = 0;
			}
		}
	}


	/**
	 * Every NPC starts again at its first message.
	 */
	public void resetNpcDialogs()
	{
		for (int i = 0; i < npcCount; i++)
		{
			npcTable[i][5] = 0;
		}
	}


	/**
	 * Centered text (anchor 17, Graphics.TOP | Graphics.HCENTER) is placed at x 88, the middle of
	 * the 176-pixel screen; other anchors start at x 10.
	 */
	public void drawText(Graphics g, String text, int width, int lastRow, int top, int align, int selected, int fontStyle)
	{

		if (align == 17)
			drawWrappedText(g, text, 88, width, lastRow, top, align, selected, fontStyle);
		else
			drawWrappedText(g, text, 10, width, lastRow, top, align, selected, fontStyle);
	}


	private int abs(int value)
	{
		if (value < 0)
			return Math.abs(value);
		else
			return value;
	}


	/**
	 * The remainder of nextInt by the range size lies strictly between minus and plus that size,
	 * so abs folds it into 0..size-1 before min is added. Example: (0, 1) gives size 2, remainder
	 * -1, 0 or 1, result 0 or 1.
	 */
	public short randomInRange(int min, int max)
	{
		return (short) (abs(random.nextInt() % (((max + 1) - min))) + min);
	}


	public final int getCell(int col, int row)
	{
		return grid.cellAt(col, row);
	}


	/**
	 * Draws and animates every stage entity each frame: stages 0-6 share one pattern (animation,
	 * floor, bar, menu panel), 7 animates throws and marks, 8 the reels, 9 the quiz text. This
	 * paint code also changes state: it grows and shrinks panelHeight, sets finished and moves the
	 * cursor.
	 */
	public void paintEntities(Graphics g)
	{
		for (int i = 0; i < entities.length; i++)
		{

			switch (currentStage)
			{
				case 0 :
					// Bar stages advance the animation by frameMillis + barOffset, so a low bar
					// plays slowly. Example: barValue 50 gives barOffset -20, and with frameMillis
					// 70 the animation moves 50 ms.
					if (entities[i][6] != 7 && entities[i][6] != 6)
						advanceAnimation(i, frameMillis + barOffset);

					// The floor is drawn again for each entity, then the entity on top of it.
					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					// While the stage runs (state 2) the two monitor icons animate.
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					// State 6 opens the panel, adding a third of the gap to 204 each frame: from 0
					// it goes 68, 113, 143, 163, 176, 185, 191, 195, 198, 200, and above 198 the
					// text appears.
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(178));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							// finished tells the stage update that confirm may now close the
							// panel; up and down scroll its text.
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}

						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						// State 7 closes the panel by a third each frame: 200, 134, 90, 60, 40,
						// 27, 18, 12, 8, 6; at 6 the panel image is freed and the stage resumes in
						// state 2.
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					// While the stage runs, the soft key label (text 193) is drawn on a black box,
					// except while the panel text is up or a dialog panel is fully in.
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)

							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				// Stages 1 to 6 repeat stage 0 exactly, except that the panel message uses text
				// 178 plus the stage id.
				case 1 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(179));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				case 2 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(180));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				case 3 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(181));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				case 4 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(182));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				case 5 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(183));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				case 6 :
					if (entities[i][6] != 6 && entities[i][6] != 7)
						advanceAnimation(i, frameMillis + barOffset);

					drawStageFloor(g);
					drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						advanceAnimation(leftIconSlot, frameMillis);
						advanceAnimation(rightIconSlot, frameMillis);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight <= 198)
						{
							panelHeight += (204 - panelHeight) / 3;
						}
						else
						{
							drawMessage(g, getText(184));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isUpAction())
							{
								cursor--;
							}
							if (isDownAction())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, panelHeight);
						if (panelHeight > 6)
						{
							panelHeight -= panelHeight / 3;
						}
						else
						{
							if (cachedImage != null)
							{
								cachedImage = null;
								System.gc();
							}
							entities[i][6] = 2;
						}
					}
					if (slideOffset != 40 && !finished)
					{
						if (entities[i][6] != 0)
							if (entities[i][6] == 2)
							{
								g.setColor(0);
								g.fillRect(3, 204, 37, 15);
								drawMenuItem(g, getText(193), 21, 205, 17, 1, 0);
							}
					}
					break;
				// Stage 7: the thrower (kind 101) follows its throw animation in state 2; at frame
				// 12 its position is stored as this throw's landing mark.
				case 7 :
					switch (entities[i][7])
					{
						case 101 :
							switch (entities[i][6])
							{
								case 2 :
									boolean stillPlaying = advanceAnimation(i, frameMillis);
									entities[i][1] += deltaX;
									entities[i][2] += deltaY;
									if (entities[i][6] == 2 || entities[i][6] == 1 || entities[i][6] == 4)
									{
										if (getAnimationFrame(i) == 12)
										{
											markX[throwCount] = entities[i][1];
											markY[throwCount] = entities[i][2];
											
										}
									}
									drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
									// When the throw ends the thrower returns to the origin and
									// picks its next state: 3 after nine right keys (won), 4 when
									// lives hit 0 first (lost), otherwise 1 to go on.
									if (!stillPlaying)
									{
										entities[i][1] = 0;
										entities[i][2] = 0;

										if (rightKeys == 9)
										{
											entities[i][6] = 3;
										}
										else
										{
											entities[i][6] = 1;
										}
										if (lives == 0)
											if (rightKeys < 9)
											{
												entities[i][6] = 4;
											}
									}
									break;
							}
							break;
					}

					// Marks 1 to throwCount are drawn; throwCount was raised before the throw
					// started, so the mark just stored is included.
					if (entities[i][6] == 2 || entities[i][6] == 1 || entities[i][6] == 4 || entities[i][6] == 3)
					{
						for (int j = 1; j <= throwCount; j++)
							drawSpriteFrame(g, sprites[1], 10240, 68, markX[j], markY[j], 0);
					}

					break;
				// Stage 8: a stopped reel (states 6-9) shows the still frame stored in reelValues
				// at its row index; spinning reels and kind 101 simply animate.
				case 8 :
					g.setColor(0x00ff00);
					switch (entities[i][7])
					{
						case 100 :
							if (entities[i][6] == 6 || entities[i][6] == 7 || entities[i][6] == 8 || entities[i][6] == 9)
							{
								drawSpriteFrame(g, sprites[1], 13313, reelValues[i], entities[i][1], entities[i][2], 0);
							}
							else
							{
								advanceAnimation(i, frameMillis);
								drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
							}
							break;
						case 101 :
							advanceAnimation(i, frameMillis);
							drawAnimation(g, sprites[1], i, entities[i][1], entities[i][2], 0);
							break;
					}
					break;
				// Stage 9: entities of the current round show their typed text, wrapped at 136
				// pixels for row indices divisible by 4 and at 176 otherwise.
				case 9 :

					switch (entities[i][6])
					{
						case 1 :
							if (entities[i][8] == currentRound)
							{
								drawWrappedText(g, displayText[i], entities[i][1], i % 4 == 0 ? 136 : 176, 4, entities[i][2], 20, 0, 2);
							}
							// The answer pointer sits on the row flagged in column 9, 20 pixels
							// lower per answer.
							if (answersShown)
								if (entities[i][8] == currentRound)
									if (entities[i][9] == 1)
									{
										drawSpriteFrame(g, sprites[1], 22528, 3, 2, (entities[i][2] + 5 + 20 * answerCursor), 0);
									}
							// Right or wrong text shows during the first 40 ticks of
							// showingResult.
							if (showingResult)
								if (resultTicks < 40)
								{
									int x = 10;
									int y = 41;
									int width = 156;
									if (answerWrong)
									{
										drawWrappedText(g, getText(213), x, width, 4, y, 20, 0, 2);
									}
									else
									{
										drawWrappedText(g, getText(212), x, width, 4, y, 20, 0, 2);
									}
								}
							break;
					}
					break;

			}
		}
	}


	/**
	 * Clears to black for most stages; stage 7 adds its backdrop and one icon per remaining lives
	 * unit, 10 pixels apart; stage 9 draws its own three-part backdrop.
	 */
	public void paintBackground(Graphics g)
	{
		switch (currentStage)
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				g.setColor(0x000);
				g.fillRect(0, 0, 176, 220);
				break;
			case 7 :

				g.setColor(0x000);
				g.fillRect(0, 0, 176, 220);

				drawSpriteFrame(g, sprites[1], 10240, 0, 0, 0, 0);
				for (int i = 0; i < lives; i++)
					drawSpriteFrame(g, sprites[1], 10240, 67, 1 + i * 10, 35, 0);

				break;
			case 8 :
				g.setColor(0x000);
				g.fillRect(0, 0, 176, 220);
				break;
			case 9 :
				drawSpriteFrame(g, sprites[1], 22528, 0, 0, 0, 0);
				drawSpriteFrame(g, sprites[1], 22528, 1, 88, 110, 0);
				drawSpriteFrame(g, sprites[1], 22528, 2, 58, 50, 2);
				break;
		}
	}




    public static int actionBarOffset = -40;


    public static int bingoFlag = 0;


    public static boolean overlayActive = false;

    public static boolean overlayPending = false;


    public static int clueWord = 0;


    public static boolean gameActive = false;


    public static int hitCount = 0;


    public static int barWidth = 80;


    public static int hitAreaIndex = 0;


    public static int pauseTick = 0;


    /**
     * Fill of a bar stage's meter, from 0 to BAR_MAX (100).
     */
    public static int barValue = 0;

    public static int barAlpha = 0;


    // the prompt icon alternates between the left and the right of the screen
    public boolean promptOnLeft;



    public boolean reelsStarted;

    /**
     * Set by stages 7-9 on a loss; updateState turns it into the game over screen (20) on the same
     * frame.
     */
    public static boolean stageLost = false;


    public static boolean promptAnswered = false;

    /**
     * Key the current prompt asks for, 4 or 6; its key code is promptKey + 16 (20 or 22), the
     * codes isKey4 and isKey6 test.
     */
    public static int promptKey = 0;


    /**
     * Animation slot for stage effects; prompt icons use effectSlot + promptKey (104 or 106).
     */
    public int effectSlot = 100;

    public int barSlot = 150;



    /**
     * True from a prompt's spawn until its animation ends in updateEvents; no new prompt appears
     * meanwhile.
     */
    public boolean promptActive;


    /**
     * Draws overlays above the entities from entity 0's state: the instructions panel in state 0,
     * the closing curtain in state 3 or 4. Bar stages also show the bar unless the menu panel is
     * open or closing.
     */
    public void paintStage(Graphics g) {
        switch (currentStage) {
            case 0:
                if (entities[0][6] != 6 && entities[0][6] != 7) {
                    drawBar(g);
                }
                switch (entities[0][6]) {
                    case 0:
                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        drawMessage(g, getText(178));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entities[0][5]);
                        break;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                if (entities[0][6] != 6 && entities[0][6] != 7) {
                    drawBar(g);
                }
                switch (entities[0][6]) {
                    case 0:

                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        // Stages 1, 3, 4, 5 and 6 use text 178 plus the stage; stage 2 has its own
                        // branch with the same result, 180.
                        drawMessage(g, getText(178 + currentStage));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entities[0][5]);
                        break;
                }
                break;
            case 2:
                if (entities[0][6] != 6 && entities[0][6] != 7) {
                    drawBar(g);
                }
                switch (entities[0][6]) {
                    case 0:

                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        drawMessage(g, getText(180));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entities[0][5]);
                        break;
                }
                break;
            case 7:
                switch (entities[0][6]) {
                    case 0:
                        g.setColor(0);
                        drawClippedImage(g, 5, 60, 166, 100);
                        drawMessage(g, getText(187));
                        break;
                    case 3:
                        drawCurtain(g, entities[0][5]);
                        break;
                    case 4:
                        drawCurtain(g, entities[0][5]);
                        break;
                }
                break;
            case 8:
                // Stage 8 reads row 1 for the instructions and row 3 for the curtain height.
                if (entities[1][6] == 0) {
                    g.setColor(0);
                    drawClippedImage(g, 2, 60, 172, 100);
                    drawMessage(g, getText(188));
                    break;
                }
                if (entities[3][6] == 8) {
                    drawCurtain(g, entities[3][5]);
                }
                break;
            case 9:
                switch (entities[0][6]) {
                    case 0:
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMessage(g, getText(190));
                        break;
                    case 4:
                        drawCurtain(g, entities[0][5]);
                        break;
                }
                break;
        }
    }


    // closes two bands from the top and the bottom edge, height pixels high each
    public void drawCurtain(Graphics g, int height) {
        // Height 110 makes the bands meet, since two bands of 110 fill the 220-pixel screen; the
        // edge sprites follow each band's border.
        if (height >= 0) {
            g.setColor(16724940);
            g.fillRect(0, 0, 176, height);
            g.fillRect(0, 220 - height, 176, height);
            drawSpriteFrame(g, barSprites, 12289, 2, 88, height, 0);
            drawSpriteFrame(g, barSprites, 12289, 3, 88, 220 - height, 0);
        }
    }


    /**
     * Places the message and text 185 per stage: stage 8 adds the target reel frame at the left,
     * and stages 7 and 8 use a narrower box lower on screen.
     */
    public void drawMessage(Graphics g, String text) {
        if (currentStage != 8 && currentStage != 7) {
            drawWrappedText(g, text, 88, 156, 7, 25, 17, 0, 0);
            drawMenuItem(g, getText(185), 88, 180, 17, 1, 0);
        } else {
            if (currentStage == 8) {
                drawSpriteFrame(g, sprites[1], 13313, reelValues[0], 4, 63, 0);
                drawMenuItem(g, getText(185), 88, 145, 17, 1, 0);
                drawWrappedText(g, text, 111, 126, 10, 60, 17, 0, 0);
            } else {
                drawMenuItem(g, getText(185), 88, 145, 17, 1, 0);

                drawWrappedText(g, text, 88, 126, 10, 50, 17, 0, 0);

            }

        }
    }


    /**
     * Fill width scales barValue to 72 pixels. Example: barValue 50 gives 36, so the red band
     * covers x 52 to 88, four lines thick.
     */
    public void drawBar(Graphics g) {
        drawSpriteFrame(g, counterSprites, 9216, 6, 88, 193, 0);
        int fillWidth = 72 * barValue / BAR_MAX;

        g.setColor(255, 0, 0);
        g.drawLine(52, 191, 52 + fillWidth, 191);
        g.drawLine(52, 192, 52 + fillWidth, 192);
        g.drawLine(52, 193, 52 + fillWidth, 193);
        g.drawLine(52, 194, 52 + fillWidth, 194);
        // Below a full bar, a marker sits at the band's end and the monitor icons show.
        if (fillWidth < 72) {
            drawSpriteFrame(g, counterSprites, 9216, 7, 127, 193, 0);
            drawSpriteFrame(g, counterSprites, 9216, 7, 52 + fillWidth, 196, 0);

            drawAnimation(g, monitorSprites, leftIconSlot, 5, 203, 0);

            drawAnimation(g, monitorSprites, rightIconSlot, 153, 203, 0);

        } else {
            // the full-bar animation is started once, then played on the following frames
            if (blinkCounter == 0) {
                blinkCounter++;
                startAnimation(barSlot, 9216, 2);
            } else {
                advanceAnimation(barSlot, frameMillis);
                drawAnimation(g, counterSprites, barSlot, 130, 191, 0);
                drawAnimation(g, counterSprites, barSlot, 52 + fillWidth, 196, 0);
            }

        }

    }


    /**
     * Dispatches the current stage's update; for stages 7-9 a loss switches to the game over
     * screen at once with its soft keys.
     */
    public void updateState() {
        switch (this.currentStage) {
            case 0:
                this.updateStage0();
                break;
            case 1:
                this.updateStage1();
                break;
            case 2:
                this.updateStage2();
                break;
            case 3:
                this.updateStage3();
                break;
            case 4:
                this.updateStage4();
                break;
            case 5:
                this.updateStage5();
                break;
            case 6:
                this.updateStage6();
                break;
            case 7:
                this.updatePrompts();
                if (this.stageLost) {
                    this.stageLost = false;
                    this.loadTicks = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
            case 8:
                this.updateReels();
                if (this.stageLost) {
                    this.stageLost = false;
                    this.loadTicks = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
            case 9:
                this.updateQuizRound();
                if (this.stageLost) {
                    this.stageLost = false;
                    this.loadTicks = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
        }
    }


    /**
     * Stage 7 prompt game for kind 101 entities: state 0 waits for confirm, 1 spawns prompts and
     * scores keys, 2 plays a throw, 3 closes the curtain on a win, 4 on a loss.
     */
    public void updatePrompts() {
        for (int i = 0; i < entities.length; i++) {
            switch (entities[i][7]) {
                case 101:
                    switch (entities[i][6]) {
                        case 0:
                            entities[i][5]++;
                            if (!isSelectKey() && !isConfirmKey()) {
                                continue;
                            }
                            entities[i][6] = 1;
                            entities[i][5] = 0;
                            clearInput(105);
                            continue;
                        case 1:
                            // a new prompt appears every 25 ticks, asking for key 4 or key 6
                            if (!promptActive && entities[i][5] % 25 == 0 && entities[i][5] > 8) {
                                // randomInRange(0, 1) picks the key; the icon is spawned as event
                                // type 5 at x 152 or 24, depending on promptOnLeft.
                                promptKey = randomInRange(0, 1);
                                if (promptKey == 0) {
                                    promptKey = 4;
                                } else {
                                    promptKey = 6;
                                }
                                promptActive = true;
                                promptAnswered = false;
                                promptCount++;
                                entities[i][5] = 0;
                                if (!promptOnLeft) {
                                    spawnEntity(5, effectSlot + promptKey, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(5, effectSlot + promptKey, 24, 0, 0, 0, 0);
                                }
                                if (promptKey == 4) {
                                    startAnimation(effectSlot + promptKey, 11264, 0);
                                } else {
                                    startAnimation(effectSlot + promptKey, 11264, 1);
                                }
                            }
                            // A right answer needs the asked key while the prompt animation is on
                            // frame 3; any other key on that frame counts as wrong, and each tick
                            // on frame 4 unanswered counts as late.
                            if (isKeyPressed((byte) (promptKey + 16)) && !promptAnswered && promptActive
                                    && getAnimationFrame(effectSlot + promptKey) == 3) {
                                promptAnswered = true;
                                entities[i][5] = 0;
                                if (!promptOnLeft) {
                                    spawnEntity(2, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(2, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 0);
                                rightKeys++;
                                // Every third right key starts a throw and uses one unit of lives;
                                // rightKeys 3, 6 and 9 pick throw animations 0, 1 and 2.
                                if (rightKeys % 3 == 0 && rightKeys > 0) {
                                    throwCount++;
                                    entities[i][6] = 2;
                                    if (rightKeys == 3) {
                                        lives--;
                                        startAnimation(i, 10240, 0);
                                    } else if (rightKeys == 6) {
                                        lives--;
                                        startAnimation(i, 10240, 1);
                                    } else if (rightKeys == 9) {
                                        lives--;
                                        startAnimation(i, 10240, 2);
                                    }
                                }
                                clearInput(100);
                            } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()
                                    && !promptAnswered && promptActive && getAnimationFrame(effectSlot + promptKey) == 3) {
                                promptAnswered = true;
                                if (!promptOnLeft) {
                                    spawnEntity(3, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(3, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 1);
                                wrongKeys++;
                                clearInput(101);
                            } else if (!promptAnswered && promptActive && getAnimationFrame(effectSlot + promptKey) == 4) {
                                lateCount++;
                                if (!promptOnLeft) {
                                    spawnEntity(3, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(3, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 1);
                            }
                            // After each group of three prompts with any wrong or late key, a
                            // penalty throw follows: rightKeys falls back to its last multiple of
                            // 3 (7 becomes 6) and lives drops by one.
                            if (promptCount % 3 == 0 && promptCount > 0 && !promptActive && (lateCount > 0 || wrongKeys > 0)) {
                                lateCount = 0;
                                wrongKeys = 0;
                                throwCount++;
                                if (rightKeys % 2 == 0) {
                                    startAnimation(i, 10240, 3);
                                } else {
                                    startAnimation(i, 10240, 4);
                                }
                                if (rightKeys < 3) {
                                    rightKeys = 0;
                                } else if (rightKeys < 6) {
                                    rightKeys = 3;
                                } else if (rightKeys < 9) {
                                    rightKeys = 6;
                                }
                                lives--;
                                entities[i][6] = 2;
                                entities[i][5] = 0;
                            }
                            entities[i][5]++;
                            // The prompt side flips every 25 ticks of the counter.
                            if (entities[i][5] % 25 == 0) {
                                promptOnLeft = !promptOnLeft;
                            }
                            continue;
                        case 2:
                            // Frame 7 of the throw plays sound 7.
                            if (getAnimationFrame(i) == 7) {
                                soundPlayer.playSound(7);
                            }
                            continue;
                        case 3:
                            // State 3 raises the curtain by 110 in one step; on the next tick it
                            // is at least 110, the stage completes and the bar resets.
                            if (entities[i][5] < 110) {
                                entities[i][5] += 110;
                                clearSoftKeys();
                                continue;
                            }
                            if (entities[i][5] >= 110) {
                                entities[i][5] = 110;
                                stageComplete = true;
                                barValue = 0;
                                barAlpha = 0;
                            }
                            continue;
                        case 4:
                            // State 4 eases the curtain, adding a quarter of the gap plus 1 each
                            // tick (0, 28, 49, 65 and on to 110); then the stage is lost, and
                            // state -100 matches no case, so updates stop.
                            if (entities[i][5] < 110) {
                                entities[i][5] += (110 - entities[i][5]) / 4 + 1;
                                continue;
                            }
                            if (entities[i][5] >= 110) {
                                entities[i][5] = 110;
                                stageLost = true;
                                entities[i][6] = -100;
                                barValue = 0;
                                barAlpha = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                default:
                    break;
            }
        }
    }


    /**
     * Stage 8 reels: a kind 100 row and the next two rows form three reels. Confirm starts all
     * three; each later press stops one reel in turn; the stage is won when all three stop on the
     * target in reelValues[0].
     */
    public void updateReels() {
        for (int i = 0; i < entities.length; i++) {
            switch (entities[i][7]) {
                case 100:
                    switch (entities[i][6]) {
                        case 0:
                            entities[i][5]++;
                            if (!isSelectKey() && !isConfirmKey()) {
                                continue;
                            }
                            entities[i][6] = 3;
                            entities[i][5] = 0;
                            startAnimation(i, 13313, 2);
                            // State 200 matches no case, so the second and third reels only spin
                            // until the previous reel hands them a stop state.
                            entities[i + 1][6] = 200;
                            startAnimation(i + 1, 13313, 3);
                            entities[i + 2][6] = 200;
                            startAnimation(i + 2, 13313, 4);
                            reelsStarted = true;
                            clearInput(101);
                            continue;
                        case 3:
                            // first reel stops
                            if (!isConfirmKey() && !isSelectKey()) {
                                continue;
                            }
                            // Odd frames 1, 3, 5 and 7 round up to the next even value, so frame 3
                            // gives 4 and the stop value is never odd.
                            if (getAnimationFrame(i) != 1 && getAnimationFrame(i) != 3 && getAnimationFrame(i) != 5
                                    && getAnimationFrame(i) != 7) {
                                entities[i][6] = 6;
                                reelValues[1] = getAnimationFrame(i);
                            } else {
                                entities[i][6] = 6;
                                reelValues[1] = getAnimationFrame(i) + 1;
                            }
                            soundPlayer.playSound(8);
                            // Event 6 shows a match above the reel, event 7 a miss.
                            if (reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entities[i][1] + 11 + 8, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entities[i][1] + 11 + 8, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            clearInput(21);
                            continue;
                        case 4:
                            // second reel stops
                            if (!isConfirmKey() && !isSelectKey()) {
                                continue;
                            }
                            // The second reel's frames are offset: frame 7 or more maps to frame -
                            // 7, lower frames to frame + 2; odd results round up and 9 wraps to 0.
                            // Example: frame 3 gives 5, rounded to 6.
                            if (getAnimationFrame(i) >= 7) {
                                reelValues[2] = getAnimationFrame(i) - 7;
                            } else {
                                reelValues[2] = 2 + getAnimationFrame(i);
                            }
                            entities[i][6] = 7;
                            if (reelValues[2] == 3 || reelValues[2] == 5 || reelValues[2] == 7 || reelValues[2] == 1) {
                                reelValues[2] = reelValues[2] + 1;
                                if (reelValues[2] > 8) {
                                    reelValues[2] = 0;
                                }
                            }
                            soundPlayer.playSound(8);
                            if (reelValues[2] == reelValues[1] && reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entities[i][1] + 11 + 4, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entities[i][1] + 11 + 4, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            clearInput(22);
                            continue;
                        case 5:
                            // third reel stops
                            if (!isConfirmKey() && !isSelectKey()) {
                                continue;
                            }
                            // Third reel offset: frame 4 or more maps to frame - 4, lower frames
                            // to frame + 5, then the same rounding. Example: frame 2 gives 7,
                            // rounded to 8.
                            if (getAnimationFrame(i) >= 4) {
                                reelValues[3] = getAnimationFrame(i) - 4;
                            } else {
                                reelValues[3] = 5 + getAnimationFrame(i);
                            }
                            if (reelValues[3] == 5 || reelValues[3] == 7 || reelValues[3] == 1 || reelValues[3] == 3) {
                                reelValues[3] = reelValues[3] + 1;
                                if (reelValues[3] > 8) {
                                    reelValues[3] = 0;
                                }
                            }
                            soundPlayer.playSound(8);
                            if (reelValues[3] == reelValues[2] && reelValues[2] == reelValues[0] && reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entities[i][1] + 11, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entities[i][1] + 11, entities[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            // -25 makes state 8 wait 25 ticks before the curtain starts.
                            entities[i][5] = -25;
                            entities[i][6] = 8;
                            clearInput(23);
                            continue;
                        case 6:
                            // Once the counter passes 20 the stopped reel rests in state 9 and the
                            // next reel receives its stop state (4, then 5).
                            if (entities[i][5]++ > 20) {
                                entities[i][5] = 0;
                                entities[i][6] = 9;
                                entities[i + 1][6] = 4;
                            }
                            continue;
                        case 7:
                            if (entities[i][5]++ > 20) {
                                entities[i][5] = 0;
                                entities[i][6] = 9;
                                entities[i + 1][6] = 5;
                            }
                            continue;
                        case 8:
                            if (entities[i][5] < 0) {
                                entities[i][5]++;
                                continue;
                            }
                            // The curtain grows only after the result effect in effectSlot has
                            // finished, easing by a quarter of the gap plus 1.
                            if (entities[i][5] < 110 && !advanceAnimation(effectSlot, frameMillis)) {
                                entities[i][5] += (110 - entities[i][5]) / 4 + 1;
                                continue;
                            }
                            if (entities[i][5] >= 110) {
                                entities[i][5] = 110;
                                // All three stop values must equal the target.
                                if (reelValues[3] == reelValues[0] && reelValues[2] == reelValues[0] && reelValues[1] == reelValues[0]) {
                                    stageComplete = true;
                                } else {
                                    stageLost = true;
                                }
                                barValue = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                // Kind 101 consumes reelsStarted and starts its own animation on the same tick or
                // the next, depending on its row order.
                case 101:
                    switch (entities[i][6]) {
                        case 0:
                            entities[i][5]++;
                            if (reelsStarted) {
                                reelsStarted = false;
                                entities[i][6] = 1;
                                entities[i][5] = 0;
                                startAnimation(i, 13313, 1);
                            }
                            continue;
                        default:
                            continue;
                    }
                default:
                    break;
            }
        }
    }



    public static int screenState = 0;

    public static Image screenImage;

    public static int stageStep = 0;

    public static boolean waiting = false;

    public static boolean highlight = false;

    public static int scrollOffset = 0;

    public static int panelY = 80;

    public String label = "";

    private short[][] tileLayer;

    public int mapSize = 512;

    public int mapOffset = 0;

    public static boolean loaded = false;

    public static int posX = 0;

    public static int posY = 0;

    public static int[][] pathTable;

    public static int pathCount = 0;

    public static int[][] itemTable;

    public static int itemCount = 0;

    public static int[][] effectTable;

    public static int stageTimer = 0;


    // thanh progress
    private final int BAR_MAX = 100;
   // exp hiện tại
    private final int MAX_SLOWDOWN = 40;

    /**
     * Ticks since the last right key in a bar stage.
     */
    public static int idleTicks = 0;

    /**
     * True while a bar stage is being played; Continue restarts stage music only when it is set.
     */
    public static boolean stageRunning = false;

    public static int stageAnim = 0;

    public static int nextKey = 0;

    public static int bossCleared = 0;


    /**
     * Set when the quiz feedback animation ends; the round may advance only afterwards.
     */
    public boolean flashDone;


    /**
     * Stage 9 quiz of three rounds. Rows of a round type their text one letter per tick in a
     * chain; after the last one, up and down pick among three answers and confirm checks
     * LevelData.ANSWER_KEY. A wrong answer ends through state 100; after round 2 the curtain
     * closes through state 4.
     */
    public void updateQuizRound() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    if (entities[i][7] == 10) {
                        entities[i][5]++;
                        if (isUpAction())
                            cursor--;
                        if (isDownAction())
                            cursor++;

                        if (isConfirmKey() || isSelectKey()) {
                            entities[i][6] = 1;
                            entities[i][5] = 0;
                            displayText[0] = " ";
                            clearInput(44);

                            if (cachedImage != null) {
                                cachedImage = null;
                                System.gc();
                            }
                        }
                    }
                    break;
                case 1:
                    if (entities[i][8] == currentRound && !quizOver) {
                        // One more letter per tick, paused while the result text shows.
                        if (charIndex[i] < getText(entities[i][4]).length() && !showingResult) {
                            displayText[i] = getText(entities[i][4]).substring(0, charIndex[i]);
                            charIndex[i]++;
                            displayText[i] = getText(entities[i][4]).substring(0, charIndex[i]); // the last letter too
                        }

                        if (charIndex[i] >= getText(entities[i][4]).length()) {
                            // A finished row with index above round × 4 + 2 opens the answers; any
                            // earlier row hands over by setting the next row to state 1. Example:
                            // in round 1 the threshold is 6, so row 7 opens the choice.
                            if (i > ((currentRound * 4) + 2)) {
                                answersShown = true;
                                if (i < 11)
                                    entities[i + 1][6] = 1;
                                break;
                            }
                            entities[i + 1][6] = 1;
                        }

                        if (showingResult) {
                            resultTicks++;
                            if (resultTicks > 40) {
                                resultTicks = 0;
                                showingResult = false;
                            }
                        }
                    }
                    if (answersShown) {
                        if (isSelectKey() || isConfirmKey()) {
                            answersShown = false;
                            isAnswerChosen = true;

                            // Answers are numbered from 1 in ANSWER_KEY, hence answerCursor + 1.
                            // The feedback effect (8 right, 9 wrong) is spawned unless flashDone
                            // is still set; its end sets flashDone in updateEvents.
                            if ((answerCursor + 1) == LevelData.ANSWER_KEY[currentRound][0]) {
                                if (i < 11) {
                                    answerWrong = false;
                                    if (!flashDone) {
                                        spawnEntity(8, effectSlot, 2, entities[i + 1][2] + 5 + 20 * answerCursor, 0, 0, 0);
                                        startAnimation(effectSlot, 22528, 1);
                                    }
                                }
                            } else if (entities[i][6] != 4) {
                                answerWrong = true;
                                if (i < 11) {
                                    if (!flashDone) {
                                        spawnEntity(9, effectSlot, 2, entities[i + 1][2] + 5 + 20 * answerCursor, 0, 0, 0);
                                        startAnimation(effectSlot, 22528, 0);
                                    }
                                }
                            }
                            clearInput(11);
                        }
                        // The round moves on only after the feedback animation ended; a wrong
                        // answer sends this row to state 100, a 30-tick wait before state 4.
                        if (isAnswerChosen && flashDone) {
                            flashDone = false;
                            isAnswerChosen = false;
                            answersShown = false;
                            if (answerWrong)
                                entities[i][6] = 100;
                            else {
                                if (i < 11)
                                    entities[i + 1][6] = 1;
                            }
                            showingResult = true;

                            // currentRound runs 0 to 2; finishing round 2 ends the quiz with a
                            // 30-tick delay before the curtain.
                            if (currentRound < 2) {
                                currentRound++;
                            } else {
                                flashDone = true;
                                quizOver = true;
                                entities[i][5] = -30;
                                entities[i][6] = 4;
                            }

                            for (int j = 0; j < 12; j++) {
                                charIndex[j] = 0;
                                displayText[j] = " ";
                                answerCursor = 0;
                            }
                        }
                        // The answer cursor wraps through 0, 1 and 2.
                        if ((isUpAction() || isKey2()) && !isAnswerChosen && !quizOver) {
                            answerCursor--;
                            if (answerCursor < 0)
                                answerCursor = 2;
                            clearInput(12);
                        }
                        if ((isDownAction() || isKey8()) && !isAnswerChosen && !quizOver) {
                            answerCursor++;
                            if (answerCursor > 2)
                                answerCursor = 0;
                            clearInput(13);
                        }
                    }

                    break;

                case 4:
                    isAnswerChosen = false;
                    // After the negative delay counts up, the curtain jumps to 110, and the next
                    // tick decides the result.
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        entities[i][5] = 110;

                        // A wrong answer loses the stage; quizLost is saved with the progress.
                        if (currentRound <= 2 && answerWrong) {
                            answerWrong = false;
                            quizLost = true;
                            stageLost = true;
                        } else {
                            stageComplete = true;
                        }

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;
                case 100:
                    entities[i][5]++;
                    if (entities[i][5] > 30) {
                        entities[i][5] = 0;
                        entities[i][6] = 4;
                    }
                    break;
            }
    }


    /**
     * Stage 0 bar game; updateStage1 to updateStage6 use the same states: 0 waits on the
     * instructions, 2 fills the bar by alternating keys 4 and 6, 3 closes the curtain, 6 shows the
     * menu panel until confirm moves it to 7.
     */
    public void updateStage0() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    // Starting play resets dialog scroll state, starts the stage animation in this
                    // row's slot and plays music 2 + stage.
                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        lastIndex = -1;
                        slideDirection = 1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        stageRunning = true;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        startAnimation(i, 6144, stageAnim);
                        nextKey = 4;
                        cursor = 0;

                        soundPlayer.playSound(2 + currentStage);
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;
                    // Only the expected key counts, and only while the other is not held; the
                    // expected key then swaps. From empty, 100 right presses fill the bar.
                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }

                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;
                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;

                        clearInput(101);
                    }
                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        // Four ticks without a right press drain one step, so the bar empties when
                        // play stops.
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    // A full bar vibrates and waits 50 ticks (counter -50) before the curtain;
                    // blinkCounter 0 makes drawBar restart its full-bar animation.
                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    // barOffset runs from -40 at an empty bar to 0 at a full one; example:
                    // barValue 25 gives 10 - 40 = -30.
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        // The panel opens from height 0; paintEntities grows it.
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    // State 3 waits 50 ticks, then the curtain closes in one step and the stage
                    // completes on the following tick.
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    // Confirm closes the panel only once it is fully open and its text drawn
                    // (finished).
                    if ((isConfirmKey() || isSelectKey()) && (panelHeight >= 198) && (isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }


    /**
     * Same flow as updateStage0 with its own animation; music is 2 + stage - 4, so stage 6 plays
     * sound 4.
     */
    public void updateStage6() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        startAnimation(i, 7168, stageAnim);
                        stageRunning = true;
                        nextKey = 4;
                        cursor = 0;

                        soundPlayer.playSound(2 + (currentStage - 4));
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }
                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;

                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;

                        clearInput(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }


    /**
     * Same flow as updateStage0; music 2 + stage - 4 gives sound 3, and winning also sets
     * bossCleared.
     */
    public void updateStage5() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;
                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        stageRunning = true;
                        startAnimation(i, 8192, stageAnim);
                        nextKey = 4;
                        cursor = 0;

                        soundPlayer.playSound(2 + (currentStage - 4));
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }

                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;

                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        clearInput(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();

                        stageRunning = false;
                        bossCleared = 1;
                        entities[i][5] = 110;
                        stageComplete = true;
                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }


    /**
     * Same flow as updateStage0; music 2 + stage - 4 gives sound 2.
     */
    public void updateStage4() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        stageRunning = true;
                        startAnimation(i, 11265, stageAnim);
                        nextKey = 4;
                        cursor = 0;

                        soundPlayer.playSound(2 + (currentStage - 4));
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }

                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;

                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        clearInput(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }


    /**
     * Same flow as updateStage0; music 2 + stage gives sound 4.
     */
    public void updateStage2() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        stageRunning = true;
                        startAnimation(i, 12288, stageAnim);
                        nextKey = 4;
                        cursor = 0;
                        soundPlayer.playSound(2 + currentStage);
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }

                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;

                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        clearInput(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }


    /**
     * Same flow as updateStage0; music 2 + stage gives sound 5.
     */
    public void updateStage3() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        stageRunning = true;
                        startAnimation(i, 13312, stageAnim);
                        nextKey = 4;
                        cursor = 0;
                        soundPlayer.playSound(2 + currentStage);
                        clearInput(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((nextKey == 4 && (isLeftAction() || isKey4()) && !isRightAction() && !isKey6())
                            || (nextKey == 6 && (isRightAction() || isKey6()) && !isLeftAction() && !isKey4())) {

                        barValue = barValue + 1;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }

                        idleTicks = 0;
                        if (nextKey == 4)
                            nextKey = 6;
                        else nextKey = 4;

                        clearInput(100);
                    } else if (isAnyKeyDown() && !isLeftSoftKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        clearInput(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_SLOWDOWN * barValue / BAR_MAX - MAX_SLOWDOWN;
                    // chọn mục
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
    }



    public Sprite[][] spriteBanks;

    public static int effectTimer = 0;

    public static boolean effectActive = false;

    public static int eventTimer = 0;

    public static int eventIndex = 0;

    public static int timeLimit = 80;

    public String messageText = "";

    public static int[] stageScores = new int[7];

    public short[][][] layerData;

    private short[][] tileData;

    public int worldWidth = 512;

    public int worldOffset = 0;

    public static boolean scrolling = false;

    public static boolean redrawNeeded = true;

    public static int[][] enemyData;

    public static int[][] itemData;

    public static int[][] triggerData;

    public static int[][] pathData;

    public long pauseTime;

    public boolean paused = false;

    public static int textAnchor = 20;

    public static int textX = 10;

    public static int lineSpacing = 15;

    /**
     * Last key set chosen by setCommandKeys, -1 before the first.
     */
    public int softKeySet = -1;

    /**
     * Icons waiting for applySoftKeys; softKeyLeft and softKeyRight are the ones drawn, as indices
     * into barSprites.
     */
    public int pendingLeft = -1;

    public int pendingRight = -1;

    public int softKeyLeft = -1;

    public int softKeyRight = -1;

    public static boolean newGame = false;

    /**
     * Frames spent on the intro screen, counting up to 51.
     */
    public int introTicks;


    /**
     * Same flow as updateStage0; music 2 + stage gives sound 3.
     */
    public void updateStage1() {
        for (int i = 0; i < entities.length; i++) {
            switch (entities[i][6]) {
                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.reset();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;
                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;
                case 0:
                    entities[i][5]++;
                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        slideDirection = 1;
                        lastIndex = -1;
                        dialogLine = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        stageAnim = 0;
                        startAnimation(i, 5120, stageAnim);
                        stageRunning = true;

                        cursor = 0;
                        nextKey = 4;
                        soundPlayer.playSound(2 + currentStage);  // Music per stage
                        clearInput(102);

                        // Release the cached sprite
                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc();
                        }
                    }

                    if (isUpAction()) {
                        cursor--;
                    }
                    if (isDownAction()) {
                        cursor++;
                    }
                    break;
                case 2:
                    idleTicks++;
                    // Alternating between the two directions fills the meter
                    if (((nextKey == 4) && (isLeftAction() || isKey4())
                            && (!isRightAction() && !isKey6()))
                            || ((nextKey == 6) && ((isRightAction() || isKey6())
                            && (!isLeftAction() && !isKey4())))) {
                        barValue++;
                        if (barValue >= BAR_MAX) {
                            barValue = BAR_MAX;
                        }
                        idleTicks = 0;
                        nextKey = (nextKey == 4) ? 6 : 4;
                        clearInput(100);
                    } else if (isAnyKeyDown() && (!(isLeftSoftKey())
                            && !(isCancelKey()))) {
                        if (barValue > 0) {
                            --barValue;
                        }
                        clearInput(101);
                    }

                    if (idleTicks > 3) {
                        if (barValue > 0) {
                            barValue--;
                        }
                        idleTicks = 0;
                    }

                    // Advance the game
                    if (barValue >= BAR_MAX) {
                        blinkCounter = 0;
                        vibrate();
                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }

                    barOffset = -MAX_SLOWDOWN + ((barValue * MAX_SLOWDOWN) / BAR_MAX);
                    if (isLeftSoftKey()) {
                        drawMenu = false;
                        panelHeight = 0;
                        entities[i][6] = 6;
                        clearInput(22);
                    }

                    break;
                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;
                        finished = false;
                        entities[i][6] = 7;
                        clearInput(22);
                    }
                    break;
            }
        }
    }


    /**
     * Returns 100 for results 0 to 3, 840 for 4 to 7, and 0 for any other value.
     */
    public int getItemCost(int result) {
        int cost = 0;

        switch (result) {
            case 0:
                cost = 100;
                break;
            case 1:
                cost = 100;
                break;
            case 2:
                cost = 100;
                break;
            case 3:
                cost = 100;
                break;
            case 4:
                cost = 840;
                break;
            case 5:
                cost = 840;
                break;
            case 6:
                cost = 840;
                break;
            case 7:
                cost = 840;
                break;
        }
        return cost;
    }


    /**
     * Draws text wrapped to the given width, starting at the current scroll line.
     * '^' forces a line break, a leading '~' highlights a line.
     */
    public void drawWrappedText(Graphics g, String text,
            int x, int width, int lastRow,
            int top, int anchor, int selected, int fontStyle) {
        // Font style 2 switches to the dialog font, loaded on first use; other styles keep the
        // font already set.
        if (fontStyle == 2) {
            if (dialogFont == null) {
                dialogFont = ResourceLoader.loadSprites(2048);
            }
            setFont(dialogFont);
        }
        lastKey = getFontHeight();
        // Style 0 rows are one pixel shorter than the font height.
        lineHeight = (fontStyle == 0) ? (getFontHeight() - 1) : getFontHeight();

        // Count lines
        int lastLine = -1;
        char[] chars = text.toCharArray();
        int length = text.length();

        // Line start indices and line widths
        int[] lineStarts = new int[length * 7 / width + 50];
        int[] lineWidths = new int[lineStarts.length - 1];
        lineStarts[0] = -1;

        // Words are never split, so a word longer than width gets a line of its own.
        int wordWidth = 0;
        // Word widths accumulate until a space, '^' or the last character; the word then opens a
        // new line when the line, the word and 8 pixels would pass width, otherwise the
        // separator's width is added as spacing first.
        for (int i = 0; i < length; i++) {
            charWidth = getCharWidth(chars[i]);

            if ((chars[i] != ' ') && (chars[i] != '^')) wordWidth += charWidth;

            // End of a word: put it on the current line if it fits, else on a new one
            if ((i == length - 1) || (chars[i] == ' ') || (chars[i] == '^')) {
                if (lastLine == -1 || ((lineWidths[lastLine] + wordWidth + 8) > width)) {
                    lastLine++;
                } else {
                    lineWidths[lastLine] += charWidth;
                }

                lineWidths[lastLine] += wordWidth;

                // The last character is kept by storing i + 1; elsewhere the separator's own index
                // is stored and skipped by the +1 when the line is cut out.
                lineStarts[lastLine + 1] = ((i == length - 1) ? (i + 1) : i);

                wordWidth = 0;

                // '^' closes the line after its word; the next word starts a fresh line whose
                // start is this separator.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    lastLine++;
                }
            }
        }

        StringBuffer line = new StringBuffer(0);

        if (cursor < 0) {
            cursor = 0;
        }

        if ((dialogActive)
                && ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 27))) {
            if (((lastLine >= lastRow) || (lastLine < lastRow))
                    && (cursor >= lastLine - lastRow)) {
                advanceHeld = true;
            }
        } else {
            if (lastLine >= lastRow) {
                if (cursor >= lastLine - lastRow) {
                    cursor = lastLine - lastRow;
                }
            } else {
                cursor = 0;
            }
        }

        textAnchor = 20;
        textX = x;

        // Rows cursor through cursor + lastRow are drawn, so lastRow + 1 lines fit.
        for (int i = cursor; i <= cursor + lastRow; i++) {
            if (anchor == -1) {
                selected = 1;
                textAnchor = 20;
            }
            if (anchor == 17) {
                textAnchor = 17;
            }
            if (anchor == 20) {
                textAnchor = 20;
            }

            if ((i < lastLine + 1) && (i > -1)) {

                line.setLength(0);
                line.insert(0, text.substring(lineStarts[i] + 1, lineStarts[i + 1]));
                if (line.length() > 0) {
                    // A leading '~' is removed and the line drawn highlighted and centered, unless
                    // the anchor argument forces 17 or 20.
                    if (line.charAt(0) == '~') {
                        line = line.deleteCharAt(0);
                        selected = 1;
                        textAnchor = 17;
                    } else {
                        selected = 0;
                    }

                    if (anchor == 17) textAnchor = 17;
                    if (anchor == 20) textAnchor = 20;
                    // Replace '#' with the MIDlet version
                    if (SCREEN == 8) {
                        int hashPos = line.toString().indexOf('#');
                        if (hashPos > -1) {
                            line = line.deleteCharAt(hashPos);
                            line.append(midlet.getAppProperty("MIDlet-Version"));
                        }
                    }
                }

                // Rows are lineSpacing (15) pixels apart, starting 10 pixels below top.
                drawMenuItem(g, line.toString(), textX,
                        top + ((i - cursor) * lineSpacing) + 10, textAnchor, selected,
                        fontStyle);
            }
        }

        // Scroll arrows
        if (lastLine > lastRow) {
            // Screens other than 12, 16 and 27 draw the arrows at y 205; screens 12 and 16 draw
            // them at y 200 only while drawMenu is false; screen 27 draws none. Icon 3 marks more
            // text below, icon 2 more above.
            if ((SCREEN != 12) && (SCREEN != 16)) {
                if (SCREEN != 27) {
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0xFFFFFF);
                    if (cursor < (lastLine - lastRow)) {
                        int iconX = 75;
                        int iconY = 205;
                        if (SCREEN == 12) {
                            iconY = 172;
                        }
                        drawIcon(g, 3, iconX, iconY);
                    }
                    if (cursor > 0) {
                        int iconX = 88;
                        int iconY = 205;
                        if (SCREEN == 12) {
                            iconY = 172;
                        }
                        drawIcon(g, 2, iconX, iconY);
                    }
                }
            } else if (!(drawMenu)) {
                g.setClip(0, 0, 176, 220);
                g.setColor(0xFFFFFF);
                if (cursor < (lastLine - lastRow)) {
                    drawIcon(g, 3, 75, 200);
                }
                if (cursor > 0) {
                    drawIcon(g, 2, 88, 200);
                }
            }
        }
    }
 // drawWrappedText(..)

    public final void drawMenuItem(Graphics g, String text, int x,
            int y, int anchor, int selected,
            int fontStyle) {
        // Style 0 picks the normal or highlight font by selected, loading either on first use;
        // style 2 the dialog font; style 1 keeps the current font.
        if (fontStyle == 0) {
            if (selected == 0) {
                if (normalFont == null) {
                    normalFont = ResourceLoader.loadSprites(2050);
                }
                setFont(normalFont);
            } else {
                if (highlightFont == null) {
                    highlightFont = ResourceLoader.loadSprites(2049);
                }
                setFont(highlightFont);
            }
        } else if (fontStyle == 2) {
            if (dialogFont == null) {
                dialogFont = ResourceLoader.loadSprites(2048);
            }
            setFont(dialogFont);
        }
        lineHeight = (fontStyle == 0) ? getFontHeight() - 1 : getFontHeight();
        drawFontString(g, text, x, y, anchor);
    }


    public void applySoftKeys() {
        softKeyLeft = pendingLeft;
        softKeyRight = pendingRight;
    }


    // Definition of the softkeys
    public void setCommandKeys(int pNewState) {
        // Chooses soft key icon indices into barSprites for a numbered key set, -1 hiding a side;
        // they apply at the end of the next drawCurrentScreen. If a set was chosen before, the
        // visible icons are cleared at once. Example: set 3 gives left icon 0 and right icon 2.
        softKeysPending = true;
        if (softKeySet > -1) {
            clearSoftKeys();
        }
        switch (pNewState) {
            case 0:
                pendingLeft = -1;
                pendingRight = 3;
                break;
            case 1:
                pendingLeft = 0;
                pendingRight = -1;
                break;
            case 2:
                pendingLeft = 0;
                pendingRight = 1;
                break;
            case 3:
                pendingLeft = 0;
                pendingRight = 2;
                break;
            case 4:
                pendingLeft = 0;
                pendingRight = -1;
                break;
            case 5:
                pendingLeft = 0;
                pendingRight = 1;
                break;
            case 6:
                pendingLeft = -1;
                pendingRight = 1;
                break;
            case 7:
                pendingLeft = 0;
                pendingRight = 1;
                break;
            case 8:
                pendingLeft = -1;
                pendingRight = 2;
                break;
            case 9:
                pendingLeft = 0;
                pendingRight = 1;
                break;
            case 10:
                pendingLeft = 0;
                pendingRight = 2;
                break;
            case 11:
                pendingLeft = 0;
                pendingRight = -1;
                break;
            case 12:
                pendingLeft = 0;
                pendingRight = 3;
                break;
            case 13:
                pendingLeft = 4;
                pendingRight = -1;
                break;
            case 14:
                pendingRight = 0;
                pendingLeft = -1;
                break;
        }
        softKeySet = pNewState;
    }


    public void clearSoftKeys() {
        softKeyLeft = -1;
        softKeyRight = -1;
    }


    /**
     * The argument is ignored; every call clears all key state.
     */
    public void clearInput(int _time) {
        clearKeys();
    }


    /**
     * isKey2, isKey4, isKey6 and isKey8 test codes 18, 20, 22 and 24; updatePrompts builds the
     * same codes as promptKey + 16.
     */
    public boolean isKey2() {
        return isKeyPressed((byte) 18);
    }


    public boolean isKey4() {
        return isKeyPressed((byte) 20);
    }


    public boolean isKey6() {
        return isKeyPressed((byte) 22);
    }


    public boolean isSelectKey() {
        return isKeyPressed((byte) 21);
    }


    public boolean isKey8() {
        return isKeyPressed((byte) 24);
    }


    /**
     * Code 1 counts as up only while code 18 is not down; isDownAction does the same with codes 6
     * and 24.
     */
    public boolean isUpAction() {
        return !isKey2() && isKeyPressed((byte) 1);
    }


    public boolean isDownAction() {
        return !isKey8() && isKeyPressed((byte) 6);
    }


    public boolean isLeftAction() {
        return (isKeyPressed((byte) 2));
    }


    public boolean isRightAction() {
        return isKeyPressed((byte) 5);
    }


    public boolean isLeftSoftKey() {
        return (isKeyPressed((byte) 27));
    }


    public boolean isCancelKey() {
        return isKeyPressed((byte) 29);
    }


    /**
     * Code 8 counts as confirm only while the select code 21 is not down.
     */
    public boolean isConfirmKey() {
        return !isSelectKey() && isKeyPressed((byte) 8);
    }


    // 0 = intro page
    public void drawStartupScreen(Graphics g) {
        // Startup loading bar: grows 2 pixels per frame, prefetches fonts, the HUD image and
        // buttons once past 30, and at 135 frees the logo and goes to the language menu (2). From
        // 0 that takes 68 frames, the last step clamped from 136 to 135.
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);

        // Loading bar
        fadeProgress += 2;
        if (fadeProgress >= 136) {
            fadeProgress = 135;
        }

        if (fadeProgress <= 136) {
            if (bgImage != null) {
                g.drawImage(bgImage, 88, 110 - (bgImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            g.drawRect(20, 200, 136, 8);
            g.setColor(0xFF0000);
            g.fillRect(21, 201, fadeProgress, 7);
        }

        // Prefetch fonts and sprites
        if (fadeProgress > 30) {
            if (normalFont == null) {
                normalFont = ResourceLoader.loadSprites(2050);
                hudImage = ResourceLoader.getImage(23554);
            }
            if (buttonSprites == null) {
                buttonSprites = ResourceLoader.loadSprites(17409);
                loadImages(17408);
                // Resource 17408 is marked to stay cached, since the scroll arrows drawn by
                // drawIcon use it on many screens.
                cacheResource(17408, true);
            }
        }

        if (fadeProgress >= 135) {
            bgImage = null;
            System.gc(); // Clear old image and call GC
            if (backImage == null) {
                backImage = ResourceLoader.getImage(1029);
            }

            SCREEN = 2;
            fadeProgress = 0;
            // The link property is read once here; it decides the main menu layout.
            readUrlProperty();
        }
    }


    public void readUrlProperty() {
        if (midlet.getAppProperty("URL_ECAP_GMG") != null) {
            statusText = midlet.getAppProperty("URL_ECAP_GMG");
            hasMoreGames = true;
        } else {
            hasMoreGames = false;
        }
    }


    // 1 = sound yes/no page
    public void drawSoundChoice(Graphics g) {
        // Left soft key turns sound on and starts music 0; cancel turns it off; both free the
        // picture and go to the splash screen (3).
        g.setColor(0x080000);
        g.fillRect(0, 0, 176, 220);
        if (bgImage == null) {
            bgImage = ResourceLoader.getImage(23553);
        }
        g.drawImage(bgImage, 88, 110,
                Graphics.TOP | Graphics.HCENTER);

        barSprites[0].draw(g, 2, 198, 0);
        barSprites[2].draw(g, 153, 198, 0);

        if (isLeftSoftKey()) {
            bgImage = null;
            System.gc();
            soundOn = true;
            SCREEN = 3;
            soundPlayer.playSound(0);
            setCommandKeys(11);
            clearInput(1);
        } else if (isCancelKey()) {
            soundOn = false;
            bgImage = null;
            System.gc();
            SCREEN = 3;
            setCommandKeys(11);
            clearInput(2);
        }
    }


    // 3: splash screen
    public void drawSplashScreen(Graphics g) {
        // Saved progress is loaded on leaving the splash, so the main menu knows gameStarted.
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        frameStartTime = System.currentTimeMillis();

        g.drawImage(hudImage, 0, 0, 0);

        if (isLeftSoftKey() || isConfirmKey()) {
            soundPlayer.reset();
            hudImage = null;
            iconImage = null;
            System.gc(); // Clear old image and call GC

            saveOrLoad((byte) 0);
            SCREEN = 4;
            setCommandKeys(11);
            clearInput(4564);
        }
    }


    /**
     * Wraps upward: from 0 it returns max. nextIndex wraps the other way, from max to 0.
     */
    public final int prevIndex(int max) {
        return (cursor > 0) ? (cursor - 1) : max;
    }


    public final int nextIndex(int max) {
        return (cursor < max) ? (cursor + 1) : 0;
    }


    /**
     * Draws text ids first to last as rows lineHeight + 10 pixels apart; the row whose offset
     * equals selected is highlighted.
     */
    private void drawMenuEntries(Graphics g, int first, int last,
            int anchor, int selected) {
        int top;
        // Top row: 80 on the options (6) and play (23) menus, 13 on the main menu with the link
        // entry, 30 otherwise.
        if ((SCREEN != 6) && (SCREEN != 23)) {
            if (SCREEN == 4) {
                if (hasMoreGames) {
                    top = 13;
                } else {
                    top = 30;
                }
            } else {
                top = 30;
            }
        } else {
            top = 80;
        }

        // On the language menu each row previews its language by selecting that text bank before
        // the rows are drawn.
        if (SCREEN == 2) {
            switch (cursor) {
                case 0:
                    selectTextBank(21504);
                    break;
                case 1:
                    selectTextBank(21506);
                    break;
                case 2:
                    selectTextBank(21508);
                    break;
                case 3:
                    selectTextBank(21507);
                    break;
                case 4:
                    selectTextBank(21505);
                    break;
            }
        }

        for (int i = first; i <= last; i++) {
            // Skip entry 13 when no URL property is set
            if ((!hasMoreGames) && (SCREEN == 4)) {
                // Text 13 is skipped by jumping to 14 and lowering first to 12, so 14 draws in row
                // 2 where 13 would have been and the rows stay contiguous.
                if (i == 13) {
                    i = 14;
                    first = 12;
                }
            }
            String opt = getText(i);
            // Append the current on/off state
            if ((i == 39) || (i == 57)) {
                // Sound rows (39, 57) append text 35 or 36 by soundOn; vibration rows (40, 58)
                // append 37 or 38 by vibrationOn.
                opt = new StringBuffer(String.valueOf(opt)).append(" ")
                        .append(getText(35 + ((soundOn) ? 1 : 0))).toString();
            }

            if ((i == 40) || (i == 58)) {
                opt = new StringBuffer(String.valueOf(opt)).append(" ")
                        .append(getText(37 + ((vibrationOn) ? 1 : 0))).toString();
            }
            drawMenuItem(g, opt, 88, top + ((i - first) * (lineHeight + 10)),
                    anchor, (selected == (i - first)) ? 1 : 0, 0);
        }
    }


    /**
     * Pause menu of five rows (texts 55-59): continue, help (25), sound, vibration, quit confirm
     * (18).
     */
    public void drawPauseMenu(Graphics g) {
        drawMenuBackground(g);
        drawHighlightBand(g, 28 + (cursor * 23));
        drawMenuEntries(g, 55, 59, 17, cursor);

        if (isUpAction()) {
            cursor = prevIndex(4);
            clearInput(450);
        } else if (isDownAction()) {
            cursor = nextIndex(4);
            clearInput(460);
        }
        if (isConfirmKey() || isLeftSoftKey()) {
            frameStartTime = System.currentTimeMillis();
            switch (cursor) {
                case 0: // continue
                    // Continue restores the cursor and the interrupted screen; stage music resumes
                    // only if the stage was running, with the ids the stages start with (2 +
                    // stage, or 2 + stage - 4 for stages 4-6).
                    cursor = savedCursor;
                    if (lastScreen == 16) {
                        SCREEN = 16;
                    } else if (lastScreen == 27) {
                        frameStartTime = System.currentTimeMillis();
                        SCREEN = 27;
                        setCommandKeys(0);
                        // The intro sound replays only if the intro animation had not finished.
                        if (introTicks < 50) {
                            soundPlayer.playSound(6);
                            firstRun = false;
                        }
                    } else {
                        if ((currentStage < 4) && stageRunning) {
                            soundPlayer.playSound(2 + currentStage);
                        } else
                        {
                            if ((currentStage < 7) && stageRunning) {
                                soundPlayer.playSound(2 + (currentStage - 4));
                            }
                        }
                        SCREEN = 12;
                    }
                    setCommandKeys(0);
                    clearInput(556);
                    backgroundSprites = null;
                    normalFont = null;
                    highlightFont = null;
                    System.gc();
                    break;
                case 1:
                    cursor = 0;
                    SCREEN = 25;
                    setCommandKeys(6);
                    clearInput(556);
                    break;
                case 2: // Sound
                    soundOn = !soundOn;
                    clearInput(56);
                    break;
                case 3:
                    vibrationOn = !vibrationOn;
                    clearInput(57);
                    break;
                case 4:
                    SCREEN = 18;
                    cursor = 0;
                    setCommandKeys(3);
                    clearInput(57);
                    break;
            }
        }
    }


    public void pauseGame() {
        handleCommand(1);
    }


    /**
     * Paints the current screen and handles its input, then draws the soft key icons and applies
     * any key set chosen this frame, so new icons appear from the next frame on.
     */
    public void drawCurrentScreen(Graphics g) {
        switch (SCREEN) {
            case 0:
                drawStartupScreen(g);
                break;
            case 1:
                drawSoundChoice(g);
                break;
            case 2:
                updateLanguageMenu(g);
                break;
            case 3:
                drawSplashScreen(g);
                break;
            case 4:
                updateMainMenu(g);
                break;
            case 5:
                updateHelpScreen(g);
                break;
            case 6:
                updateOptionsMenu(g);
                break;
            case 7:
                updateCreditsScreen(g);
                break;
            case 8:
                updateAboutScreen(g);
                break;
            case 9:
                updateExitConfirm(g);
                break;
            case 10:
                drawPauseMenu(g); // Pause-dialog
                break;
            case 11:
                drawLoading(g);
                break;
            case 12:
                updateGame(g);
                break;
            case 13:
                // Screen 13 shows text 62 on a plain background while the canvas is hidden.
                g.setColor(0xFF33CC);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                drawWrappedText(g, getText(62), screenWidth() >> 1,
                        screenWidth(), 3, (screenHeight() / 2) - 20, 17, 0, 0);
                break;
            case 14:
                updateStageSelect(g);
                break;
            case 16:
                // Map music starts once, counted by SoundPlayer.playCount, unless a transition is
                // running.
                if ((SoundPlayer.playCount == 0) && !(blocked)) {
                    soundPlayer.playSound(1);
                    SoundPlayer.playCount++;
                }

                // Draw Map
                frameStartTime = System.currentTimeMillis();

                // Map first, then player and objects, then effect events, then a black strip under
                // the map for the soft keys.
                drawMap(g);
                render(g);
                updateEvents(g);

                g.setColor(0);
                g.fillRect(0, 205, 176, 15);

                if ((dialogActive) && (slideOffset == 40)) {
                    barSprites[4].draw(g, 4, 210, 0);
                }

                if (this.isCancelKey()) {
                    lastScreen = 16;
                    SCREEN = 10;
                    setCommandKeys(1);
                    soundPlayer.reset();
                    cursor = 0;
                    clearInput(3434);
                    return;
                }
                break;
            case 17:
                drawLoading(g);
                break;
            case 18:
                drawQuitConfirm(g);
                break;
            case 20:
                updateGameOverMenu(g);
                break;
            case 23:
                updatePlayMenu(g);
                break;
            case 24:
                updateEndingScreen(g);
                break;
            case 25:
                updatePauseHelp(g);
                break;
            case 26:
                drawNewGameConfirm(g);
                break;
            case 27:
                updateIntro(g);
                break;
            case 28:
                updateLinkScreen(g);
                break;
        } // Scr end

        // Soft key icons
        if ((softKeyLeft != -1) && (SCREEN != 11) && (SCREEN != 17)) {
            // The loading screens 11 and 17 show no soft keys.
            barSprites[softKeyLeft].draw(g, 2, 198, 0);
        }
        if ((softKeyRight != -1) && (SCREEN != 11) && (SCREEN != 17)) {
            barSprites[softKeyRight].draw(g, 153, 198, 0);
        }

        // Apply pending command keys
        if (softKeysPending) {
            softKeysPending = false;
            applySoftKeys();
        }
    }


    /**
     * Resets the game progress for a new game.
     */
    public void resetProgress() {
        // Reset game progress
        stepCount = 0;
        // Clears stepCount, done flags and title flags; completeFlags and gameCompleted stay,
        // keeping the stage select rows open.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
            levelCleared[i] = 0;
        }
        level2Won = false;
        flagK = false;
    }


    /**
     * Left soft key wipes progress, saves, and loads level 0 with the intro (firstRun); cancel
     * returns to the play menu (23).
     */
    public void drawNewGameConfirm(Graphics g) {
        drawMenuBackground(g);
        drawText(g, getText(34),
                156, 3, 90, 17, 0, 0);
        // Start a new game
        if (isLeftSoftKey()) {
            newGame = true;
            // Lets the first level 4 type 5 action take its first message again.
            resetLevel4Talk = true;
            resetProgress();
            gameStarted = false;
            currentLevel = 0;
            saveOrLoad((byte) 1);
            firstRun = true;
            fromStageSelect = 0;
            loadTicks = 0;
            cursor = 0;
            SCREEN = 17;
            clearSoftKeys();
            clearInput(81);
        }
        if (this.isCancelKey()) {
            SCREEN = 23;
            setCommandKeys(9);
            clearInput(82);
        }
    }


    /**
     * Left soft key saves and returns to the main menu, clearing effects, the dialog and the map;
     * cancel returns to the pause menu.
     */
    public void drawQuitConfirm(Graphics g) {
        drawMenuBackground(g);
        drawText(g, getText(42),
                156, 3, 90, 17, 0, 0);

        if (isLeftSoftKey()) {
            if (blocked) {
                // If a transition was under way, levelIndex takes the pending target and nextLevel
                // the current level; on level 6 both become 6.
                levelIndex = nextLevel;
                nextLevel = currentLevel;
            }
            if (currentLevel == 6)
            {
                levelIndex = 6;
                nextLevel = 6;
            }

            skipToLastStage = false;
            drawMenu = true;
            saveOrLoad((byte) 1);
            clearEventQueue();
            dialogActive = false;
            SCREEN = 4;
            cursor = 0;
            fadeProgress = 0;
            setCommandKeys(1);
            clearInput(81);
            releaseLayers();
            releaseScene();
        } else
        // Cancel - return
        {
            if (isCancelKey()) {
                SCREEN = 10;
                cursor = 0;
                setCommandKeys(1);
                clearInput(82);
            }
        }
    }



  private Sprite[] dropSprites;

  private Sprite[] buttonLayers;

  private Sprite[] bonusLayers;

  public int dotCount = 0;


  // Board size in cells
  public static int boardWidth;

  public static int boardHeight;


  /**
   * Draws the loading screen with an animated row of dots.
   * @param graphics the graphics context
   */
  public void drawLoading(Graphics graphics) {
    // Draws text 61 with 0 to 3 dots after it, one more per frame, cycling back to none.
    drawMenuBackground(graphics);
    if (normalFont == null) {
      normalFont = ResourceLoader.loadSprites(2050);
    }
    setFont(normalFont);

    drawMenuItem(graphics, getText(61), 88, 110, 17, 0, 0);

    // The dots start just right of the centered label: half its width past x 88, plus 1.
    drawMenuItem(graphics, "...".substring(0, dotCount), 88 + (stringWidth(getText(61)) >> 1) + 1, 110, 20, 0, 0);

    if (dotCount <= 2) {
      dotCount++;
    } else {
      dotCount = 0;
    }
  }


  /**
   * Moves the camera so that the player stays at (88, 165) on screen.
   * @param camX  current camera x
   * @param camY  current camera y
   */
  public void updateCamera(int camX, int camY) {
    // Moves the camera so the player appears at (88, 165), then clamps. Called with the camera
    // itself, it leaves cameraX = player x - 88 and cameraY = player y - 165: player x 300 gives
    // 212 before clamping.
    if ((playerState[1] - camX) > 88) {
      cameraX += (playerState[1] - camX) - 88;
    }
    if ((playerState[1] - camX) < 88) {
      cameraX -= 88 - (playerState[1] - camX);
    }
    if ((playerState[2] - camY) > 165) {
      cameraY -= 165 - (playerState[2] - camY);
    }
    if ((playerState[2] - camY) < 165) {
      cameraY -= 165 - (playerState[2] - camY);
    }
    clampCamera(cameraX, cameraY);
  }


  /**
   * Draws the map at the current camera position.
   * @param graphics the graphics context
   */
  public void drawMap(Graphics graphics) {
    // The camera must be settled before the grid is told its view and painted.
    updateCamera(cameraX, cameraY);
    grid.setView(cameraX, cameraY);
    grid.paint(graphics);
  }


  /**
   * Keeps the camera inside the board.
   * @param camX  cameraX
   * @param camY  cameraY
   */
  public void clampCamera(int camX, int camY) {
    // Limits the camera to the board: a board 60 cells wide at 8 pixels allows cameraX 0 to 480 -
    // 176 = 304.
    cameraX = Math.max(0, Math.min(camX, cellSize * boardWidth - 176));
    cameraY = Math.max(0, Math.min(camY, cellSizeY * boardHeight - 220));
  }


  /**
   * Types 0 to 4 draw the same-numbered frame of the button sprites; other types draw nothing.
   */
  public void drawIcon(Graphics g, int type, int x, int y) {
    if (type == 2) {
      drawSpriteFrame(g, buttonSprites, 17408, 2, x, y, 0);
    } else if (type == 3) {
      drawSpriteFrame(g, buttonSprites, 17408, 3, x, y, 0);
    } else if (type == 0) {
      drawSpriteFrame(g, buttonSprites, 17408, 0, x, y, 0);
    } else if (type == 1) {
      drawSpriteFrame(g, buttonSprites, 17408, 1, x, y, 0);
    } else if (type == 4) {
      drawSpriteFrame(g, buttonSprites, 17408, 4, x, y, 0);
    }
  }


  /**
   * Resets actions of type 5 and 6 to the idle state.
   */
  public static void resetTypes() {
    // Type 5 and 6 actions become type 0, which updateActors skips and queueActionSprites does not
    // draw.
    for (int j0 = 0; j0 < actionCount; j0++) {
      if ((actionList[j0][0] == 5) || (actionList[j0][0] == 6)) {
        actionList[j0][0] = 0;
      }
    }
  }


  /**
   * getFlag
   * @param index int
   * @return int
   */
  public static int getFlag(int index) {
    return flags[index];
  }


  /**
   * Checks whether a level is unlocked.
   * @param level int
   * @return boolean
   */
  public static boolean isUnlocked(int level) {
    // Levels 0, 1, 5 and 6 are always open; level 3 needs levels 1 and 5 done; levels 2 and 4 also
    // need level 3.
    boolean flag = false;
    switch (level) {
    case 0:
    case 1:
    case 5:
      flag = true;
      break;
    case 2:
      if ((getFlag(1) == 1)
          && (getFlag(5) == 1)
          && (getFlag(3) == 1)) {
        flag = true;
      }
      break;
    case 3:
      if ((getFlag(1) == 1)
          && (getFlag(5) == 1)) {
        flag = true;
      }
      break;
    case 4:
      if ((getFlag(1) == 1)
          && (getFlag(5) == 1)
          && (getFlag(3) == 1)) {
        flag = true;
      }
      break;
    case 6:
      flag = true;
      break;
    default:
      break;
    }
    return flag;
  }


  /**
   * Updates and draws one frame of the level and handles the level transition.
   * @param g  the graphics context
   */
  public void render(Graphics g) {
    // One map frame: exit markers under everything, then the player's move and collisions, a
    // y-sorted sprite pass, level 4 signs, exit arrows and the dialog. A set blocked flag runs a
    // transition at the end.
    if (canTrigger) {
      drawExitMarkers(g);
    }

    frameStartTime = System.currentTimeMillis();
    updatePlayer(g);
    drawMapObjects(g);
    drawItems(g);
    queueActionSprites(g);
    flushDrawQueue(g);
    if (currentLevel == 4) {
      drawLevel4Signs(g);
    }

    if (canTrigger) {
      drawExitArrows(g);
    }

    updateDialog(g);

    if (blocked) {
      // blocked is normally set together with blinkCounter = 0, so adding 110 closes the curtain
      // fully in one frame and the transition runs at once.
      blinkCounter += 110;
      drawCurtain(g, blinkCounter);
      if (isEnding) {
        stopPlayer();
      }
      if (blinkCounter >= 110) {
        // Leaving the level loads the exit's target (level 0 always leads to 4) through screen 17;
        // otherwise the next stage, or the last one when skipToLastStage is set, loads through
        // screen 11.
        if (isEnding) {
          blocked = false;

          if (currentLevel == 0) {
            currentLevel = 4;
          } else {
            currentLevel = nextLevel;
          }
          SCREEN = 17;
          loadTicks = 0;
          clearSoftKeys();
        } else {
          blocked = false;
          blinkCounter = 0;
          if (skipToLastStage) {
            stageIndex = LEVEL_STAGES[currentLevel].length - 1;
            currentStage = LEVEL_STAGES[currentLevel][stageIndex];
            skipToLastStage = false;
          } else {
            currentStage = nextStage();
          }
          // Set when nextStage just returned the level's last stage.
          if (stageIndex >= LEVEL_STAGES[currentLevel].length) {
            isEnding = true;
          }
          SCREEN = 11;
          dotCount = 0;
          loadTicks = 0;
          clearSoftKeys();
        }

        // Sound and all map resources are released before either loading screen.
        soundPlayer.reset();
        releaseLayers();
        releaseScene();
        normalFont = null;
        highlightFont = null;
        System.gc();
      }
    }
  }


  /**
   * @return the next stage of the current level
   */
  public int nextStage() {
    // Returns the stage at stageIndex and then advances it: index 0 returns LEVEL_STAGES[level][0]
    // and leaves 1.
    return LEVEL_STAGES[currentLevel][stageIndex++];
  }


  /**
   * @param g the graphics context
   */
  public void updateDialog(Graphics g) {
    // Runs the open dialog: draws it, advances it on confirm once the panel is fully in, and after
    // the panel slides out carries out the action bound to it. Cancel opens the pause menu
    // whatever the dialog state.
    if (dialogActive) {

      drawMenu = true;

      if (dialogType == 1) {
        // The title waits 10 frames before it shows.
        blinkCounter++;
        if (blinkCounter > 10) {
          drawTitle(g);
          if ((isLeftSoftKey() || isConfirmKey()) && (slideOffset == 40)) {
            // Before the last page, confirm scrolls two lines; on the last page it moves to the
            // next line and swaps the speaker side; after the final line the panel slides out.
            if (!advanceHeld) {
              cursor += 2;
            } else {
              advanceHeld = false;
              dialogLine++;
              dialogStyle = dialogStyle ^ 1;
              if (dialogLine >= 1) {
                dialogEnding = true;
                slideDirection = -1;
              }
              cursor = 0;
            }
            clearInput(1);
          }
        }
      } else if (dialogType == 6) {
        // Type 6 spawns one event of type 4; blinkCounter then stays at 1 until that event sets it
        // to 50 after 50 ticks, which closes the dialog.
        if (blinkCounter == 0) {
          spawnEntity(4, 0, 88, 110, 0, 0, 0);
        }
        if (blinkCounter <= 0) {
          blinkCounter++;
        }
        if (blinkCounter == 50) {
          actionType = 0;
          actionPending = 0;
          dialogActive = false;
          dialogType = 0;
        }
      } else if (dialogType == 5) {
        dialogStyle = 0;
        drawDialog(g, dialogSprite, dialogText);
        if ((isLeftSoftKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            dialogLine++;
            dialogStyle = dialogStyle ^ 1;
            if (dialogLine >= dialogLength) {
              dialogEnding = true;
              slideDirection = -1;
            }
            cursor = 0;
          }
          clearInput(1);
        }
      } else if (dialogType == 4) {
        drawDialog(g, 0, getText(91));

        if ((isLeftSoftKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            dialogLine++;
            dialogStyle = dialogStyle ^ 1;
            if (dialogLine >= 1) {
              dialogEnding = true;
              slideDirection = -1;
            }
            cursor = 0;
          }
          clearInput(1);
        }

      } else if (dialogType == 2) {
        if (currentLevel == 0) {
          if (dialogLine == 1) {
            if (messageIndex == 0) {
              dialogStyle = 2;
            }
          }
        }
        if (currentLevel == 4) {
          // the alternative ending skips two lines of the dialog
          int textShift = 0;
          if (gameCompleted && dialogLine >= 6) {
            textShift = 2;
          }
          drawDialog(g, dialogSprite, getText(dialogTable[currentLevel][0 + 3 * messageIndex] + (dialogLine + textShift)));
        } else {
          drawDialog(g, dialogSprite, getText(dialogTable[currentLevel][0 + 3 * messageIndex] + dialogLine));
        }

        if ((isLeftSoftKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            dialogLine++;

            // The bubble layout becomes 1 before the swap, so the line after a bubble uses layout
            // 0.
            if (dialogStyle == 2) {
              dialogStyle = 1;
            }
            dialogStyle = dialogStyle ^ 1;

            if (dialogLine >= dialogLength) {
              dialogEnding = true;
              slideDirection = -1;
            }
            cursor = 0;
          }
          clearInput(1);
        }
      } else if (dialogType == 7) {
        drawDialog(g, dialogSprite, getText(dialogTable[7][0 + 3 * messageIndex] + dialogLine));
        if ((isLeftSoftKey() || isConfirmKey()) && (slideOffset == 40)) {

          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            if (dialogLine == 0) {
              dialogSprite = 1;
              dialogLength = 1;
            }
            if (dialogLine == 1) {
              dialogSprite = 3;
              dialogLength = 14;
            }
            if (dialogLine == 12) {
              dialogSprite = 1;
              dialogLength = 14;
            }

            dialogLine++;
            if (dialogStyle == 2) {
              dialogStyle = 1;
            }
            dialogStyle = dialogStyle ^ 1;

            if ((dialogLine >= dialogLength) && (dialogLine > 1)) {
              slideDirection = -1;
            }
            cursor = 0;
          }
          clearInput(1);
        }
      }
      // Once slid out, type 2 runs its action (2 starts the event dialog through player mode 3, 3
      // and 4 start a transition) and type 5 with action 0 releases the pending object. Intro
      // dialogs end in updateIntro instead.
      if (dialogEnding) {
        if ((slideOffset <= 0) && (dialogType != 7)) {
          blinkCounter = 0;
          if (dialogType == 2) { // actions after the dialog
            switch (actionType) {
            case 2:
              playerState[4] = 3;
              playerState[5] = 0;
              playerState[6] = 0;
              break;
            case 3:
            case 4: blocked = true; break;
            default: break;
            }
          } else if (dialogType == 5) { // actions after the dialog
            switch (actionType) {
            case 0: dialogPending = false; lastAction = -1; break;
            case 3:
            case 4: blocked = true; break;
            default: break;
            }
          } else if (dialogType == 4) {
            hitFlag = false;
          }
          cursorMode = 0;
          dialogEnding = false;
          dialogActive = false;
          dialogType = 0;
          slideOffset = 0;
          dialogLine = 0;
          slideDirection = 1;
        }
      }
    }

    // In the intro lastScreen keeps 27, so Continue returns there.
    if (isCancelKey()) {
      savedCursor = cursor;
      if (SCREEN != 27) {
        lastScreen = 16;
      }
      SCREEN = 10;
      setCommandKeys(1);

      soundPlayer.reset();
      cursor = 0;

      clearInput(3434);
      return;
    }
  }


  /**
   * @param g  the graphics context
   */
  public void drawTitle(Graphics g) {
    // The title uses layout 0 and the level's title text from LEVEL_TITLES.
    dialogStyle = 0;
    drawDialog(g, 0, getText(LEVEL_TITLES[currentLevel]));
  }


  /**
   * Draws the portrait next to the dialog text.
   * @param g  the graphics context
   * @param n  dialog style
   */
  public void drawPortrait(Graphics g, int n) {
    // Picks the portrait frame and corner from layout and dialog type; outside the intro the
    // level's own speaker is frame 1 + level at the right.
    if (((n == 1) || (n == 2)) && (dialogType != 7)) {
      drawSpriteFrame(g, sprites[3], 0x4800, 0, 5, 39, 0);
    } else if ((n == 0) && (dialogType == 7)) {
      drawSpriteFrame(g, sprites[3], 0x4800, 0, 171, 39, 2);
    } else if ((n == 1) && (dialogType == 7)) {
      drawSpriteFrame(g, sprites[3], 0x4800, 8, 5, 208, 0);
    } else if (dialogType != 7) {
      drawSpriteFrame(g, sprites[3], 0x4800, 1 + currentLevel, 171, 39, 0);
    }
  }


  /**
   * Slides the dialog panels in or out and draws the text once they are shown.
   * @param g  the graphics context
   * @param n  panel layout
   * @param text String
   */
  public void drawDialog(Graphics g, int n, String text) {
    // Slides the panel in by half the gap plus 1 (0, 21, 31, 36, then 39 snapped to 40) and out by
    // half the offset plus 1 (40, 19, 9, 4, 1, 0); text and portrait show only at 40.
    if (n == 0) {
      dialogStyle = 0;
    }
    int dialogX = 15;
    int dialogY = 5;

    // Layout 1 shifts the text right; n 1, and layout 1 with n 3, move it to the bottom panel;
    // layout 2 centers it in the bubble.
    if (dialogStyle == 1) {
      dialogX = 40;
    }

    if ((dialogStyle == 1) && (n == 3)) {
      dialogX = 30;
      dialogY = 188;
    } else if (dialogStyle == 2) {
      dialogX = 88;
      dialogY = 65;
    }
    if (n == 1) {
      dialogX = 30;
      dialogY = 188;
    }
    if ((slideDirection > 0) && (slideOffset <= 40)) {
      slideOffset += (40 - slideOffset) / 2 * slideDirection + 1;
    }
    if (slideDirection < 0) {
      if (slideOffset <= 40) {
        slideOffset += slideOffset / 2 * slideDirection - 1;
      }
      // An intro panel that has slid out sets dialogEnding here, where updateIntro sees it.
      if ((slideOffset <= 0) && (dialogType == 7)) {
        dialogEnding = true;
      }
    }
    if (slideOffset > 38) {
      slideOffset = 40;
    }

    // n 0 and 2 use the top panel, n 1 the bottom one, n 3 both.
    if (n == 0) {
      drawSpriteFrame(g, barSprites, 0x3001, 1, 88, -40 + slideOffset, 0);
    } else if (n == 1) {
      drawSpriteFrame(g, barSprites, 0x3001, 0, 88, 220 - slideOffset, 0);
    } else if (n == 2) {
      drawSpriteFrame(g, barSprites, 0x3001, 1, 88, -40 + slideOffset, 0);
    } else if (n == 3) {
      drawSpriteFrame(g, barSprites, 0x3001, 0, 88, 220 - slideOffset, 0);
      drawSpriteFrame(g, barSprites, 0x3001, 1, 88, -40 + slideOffset, 0);
    }
    if (slideOffset == 40) {
      if (cursorMode != 0) {
        drawPortrait(g, dialogStyle);
      }
      if (dialogStyle == 2) {
        // speech bubble
        g.setColor(0xff52b5);
        g.fillArc(10, 50, 20, 5, 0, 360);
        g.fillArc(10, 55, 30, 10, 0, 360);
        g.fillArc(10, 55, 156, 70, 0, 360);
        drawWrappedText(g, text, dialogX, 156, 4, dialogY, Graphics.TOP | Graphics.HCENTER, 0, 2);
      } else if ((dialogType == 1) || (dialogType == 5)) {
        drawWrappedText(g, text, 88, 176, 1, dialogY - 10, Graphics.TOP | Graphics.HCENTER, 0, 2);
      } else {
        drawWrappedText(g, text, dialogX, 136, 1, dialogY - 10, Graphics.TOP | Graphics.LEFT, 0, 2);
      }
    }
  }


  /**
   * Stops the player and restores its base frame.
   */
  public void stopPlayer() {
    // The idle animation id equals the facing value, so playerState[3] + 0 selects it.
    playerState[0] = playerState[3] + 0;
    playerState[4] = 0;
    playerState[5] = 0;
    playerState[6] = 0;
    startAnimation(0, 1024, playerState[0]);
  }


  /**
   * @param g  the graphics context
   * @return true if the player walks into a map object
   */
  public boolean checkMapObjects(Graphics g) {
    // Tests the player's box at its next step against each map object's sprite box in screen
    // coordinates; the first hit stops the player and ends the search.
    boolean hit = false;
    for (int i = 0; i < eventEntries.length; i++) {
      if (eventEntries[i][0] != -1) {
        short[] bounds = new short[5];
        getSpriteBounds(bounds, 20480, eventEntries[i][2], 0, 0);
        short width = bounds[2];
        short height = bounds[3];
        int objX = (eventEntries[i][0] - cameraX) + bounds[0];
        int objY = (eventEntries[i][1] - cameraY) + bounds[1];

        hit = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if (hit) {
          stopPlayer();
          break;
        }
      }
    }
    return hit;
  }


  /**
   * Starts the transition when the player walks into a level exit.
   * @param g the graphics context
   */
  public void checkTriggers(Graphics g) {
    // Exits are 40 × 8 strips, or 8 × 40 on level 3 and for exits to level 0. Touching one starts
    // the transition once, recording the level left and the target.
    for (int i = 0; i < triggerCount; i++) {
      int width = 40;
      int height = 8;
      if ((currentLevel == 3) || (exitTable[i][2] == 0)) {
        width = 8;
        height = 40;
      }
      int objX = exitTable[i][0] - cameraX;
      int objY = exitTable[i][1] - cameraY;
      if (BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height)) {
        canTrigger = false;
        if (!blocked) {
          blinkCounter = 0;
          isEnding = true;
          blocked = true;
          levelIndex = currentLevel;
          nextLevel = exitTable[i][2];
        }
      }
    }
  }


  /**
   * @param g  the graphics context
   */
  public void updateActors(Graphics g) {
    // Tests each active action against the player's next position, stops the player on contact and
    // runs the talk handler for its type; the handlers treat state 2 as ready for their closing
    // dialog.
    for (int i = 0; i < actionCount; i++) {
      if (actionList[i][0] != 0) {
        short[] bounds = new short[5];
        getActorBounds(bounds, 100 + i, 0, 0);
        short width = bounds[2];
        short height = bounds[3];
        int objX = actionList[i][1] - cameraX + bounds[0];
        int objY = actionList[i][2] - cameraY + bounds[1];

        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if (collided) {
          stopPlayer();
        }
        // entities far from the player are marked with state 2
        switch (actionList[i][0]) {
        case 1: talkLevel1(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 4: talkLevel3(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 5: talkLevel4(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 6: triggerDialog(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 7: talkLevel6(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 8: talkLevel5(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        default: break;
        }
      }
    }
  }


  /**
   * Opens the dialog of an NPC the player touches.
   * @param g  the graphics context
   */
  public void updateNpcs(Graphics g) {
    // The first NPC touched opens its text as a type 5 dialog while lastAction differs from
    // actionType. Its message index advances only for nonzero actions; an NPC whose action is 0 is
    // removed and no longer drawn.
    for (int i = 0; i < npcCount; i++) {
      if (npcTable[i][0] != 0) {
        int width = sprites[2][npcTable[i][4]].getBoxWidth(0);
        int height = sprites[2][npcTable[i][4]].getBoxHeight(0);
        int objX = npcTable[i][1] - cameraX + sprites[2][npcTable[i][4]].getBoxX(0);
        int objY = npcTable[i][2] - cameraY + sprites[2][npcTable[i][4]].getBoxY(0);

        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if ((collided) && (lastAction != actionType)) {

          dialogActive = true;
          dialogType = 5;
          messageIndex = npcTable[i][5];
          if (messageIndex < NPC_ACTIONS[npcTable[i][0]].length) {
            actionType = NPC_ACTIONS[npcTable[i][0]][messageIndex];
            lastAction = actionType;
            if (actionType != 0) {
              npcTable[i][5]++;
            }
          }
          dialogText = getText(NPC_DIALOGS[npcTable[i][0]][0 + 3 * messageIndex]);
          dialogSprite = NPC_DIALOGS[npcTable[i][0]][2 + 3 * messageIndex];
          dialogLength = NPC_DIALOGS[npcTable[i][0]][1 + 3 * messageIndex];

          if (actionType == 0) {
            npcTable[i][0] = 0;
            npcTable[i][3] = 0;
          }

          return;
        }
      }
    }
  }


  /**
   * Checks whether the player stands against a wall cell.
   * @param g  the graphics context
   * @return boolean
   */
  public boolean checkWall(Graphics g) {
    // Samples both ends of the leading edge on the 8-pixel cell grid (>> 3).
    boolean hit = false;
    updateHitbox();
    for (int i = 0; i < 2; i++) {
      int cell = getCell(hitbox[0 + i * 2] >> 3, hitbox[1 + i * 2] >> 3);
      // the low 12 bits hold the tile index
      if (cell - 4096 * (cell >> 12) <= WALL_LIMITS[currentLevel]) {
        // Tile indices up to the level's WALL_LIMITS value block: cell 8195 gives index 8195 - 2 ×
        // 4096 = 3.
        hit = true;
        stopPlayer();
        break;
      }
    }

    return hit;
  }


  /**
   * @param g  the graphics context
   */
  public void updateObjects(Graphics g) {
    // Checks touch areas: kinds 2 and 0 run the level 0 and level 2 talk handlers; kind 1 ends the
    // level once its done flag is set, and otherwise shows text 91 once per approach. Moving more
    // than 48 pixels away re-arms an area (state 2).
    for (int i = 0; i < hitAreaCount; i++) {
      if (hitAreas[i][3] != -1) {
        byte width = OBJECT_SIZES[hitAreas[i][3]][0];
        byte height = OBJECT_SIZES[hitAreas[i][3]][1];
        int objX = hitAreas[i][0] - cameraX;
        int objY = hitAreas[i][1] - cameraY;
        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if (collided) {
          stopPlayer();
        }
        if (hitAreas[i][3] == 2) {

          talkLevel0(g, i, collided);

          if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
            hitAreas[i][2] = 2;
          }

        } else if (hitAreas[i][3] == 0) {
          talkLevel2(g, i, collided);

          if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
            hitAreas[i][2] = 2;
          }

        } else if (hitAreas[i][3] == 1) {

          if (collided) {
            stopPlayer();
            // On a finished level, touching the end area turns the next check into a transition.
            if (flags[currentLevel] == 1) {
              isEnding = true;
              canTrigger = false;
            }
            if (hitAreas[i][2] != 3) {
              hitAreas[i][2] = 3;
              hitFlag = true;
              if (isEnding) {
                blocked = true;
              } else {
                dialogStyle = 0;
                dialogActive = true;
                dialogType = 4;
              }
            } else if (hitAreas[i][2] == 3) {
              hitFlag = true;
              if (isEnding) {
                blocked = true;
              }
            }
            // Starting the transition freezes the player with blinkCounter at 0 for render.
            if ((isEnding) && (blocked)) {
              blinkCounter = 0;
              stopPlayer();
            }
          } else {
            hitFlag = false;

            if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
              hitAreas[i][2] = 2;
            }
          }
        }
      }
    }
  }


  /**
   * @param a  first value
   * @param b  second value
   * @return the absolute difference
   */
  public int distance(int a, int b) {
    // Absolute difference of the two values.
    int result = a - b;
    if (result < 0) {
      result = result * (-1);
    }
    return result;
  }


  /**
   * Moves the player unless something blocks the way.
   * @param g  the graphics context
   */
  public void updatePlayer(Graphics g) {
    // Computes the player's box at the next step, runs every touch and collision check against it,
    // and applies the step only if nothing stopped it. The player is then queued for drawing at
    // its final position.
    advanceAnimation(0, frameMillis);

    playerX = playerState[1];
    playerY = playerState[2];

    // position after the pending step
    playerX += playerState[5];
    playerY += playerState[6];

    short[] bounds = new short[5];
    // Bounds of slot 0's current frame: [0] and [1] offset, [2] and [3] size.
    getActorBounds(bounds, 0, 0, 0);
    playerW = bounds[2];
    playerH = bounds[3];

    originX = playerX - cameraX + bounds[0];
    originY = playerY - cameraY + bounds[1];

    updateObjects(g);

    updateNpcs(g);

    updateActors(g);

    checkTriggers(g);

    boolean collided = checkMapObjects(g);

    // The step applies only if no map object was hit, no touch set hitFlag and no wall lies ahead;
    // the wall test is skipped in the first two cases.
    if (!collided) {
      if (!hitFlag) {
        collided = checkWall(g);
        if (!collided) {
          playerState[1] += playerState[5];
          playerState[2] += playerState[6];
        }
      }
    }

    if (hitFlag) {
      hitFlag = false;
    }

    queueDraw(1, playerState[1] - cameraX, playerState[2] - cameraY, 0, 0, 0);
  }



	public static int charHeight;

	public static boolean eventFlag = false;

	public static int eventCounter = 0;

	public static boolean playing = true;

	
	
	/**
	 * On level 4 draws a sign by each exit to level 0, 2 or 3 (frames 9-11), 30 pixels below for
	 * level 0 and 32 above otherwise, plus fixed decorations at world x 88, 152 and 216 and two
	 * more.
	 */
	public void drawLevel4Signs(Graphics g) {
		int cnt = 0;
		int frameOffset = 0;
		if (currentLevel == 4)
			cnt = triggerCount;
		
		for (int index = 0; index < cnt; ++index) {
			if (exitTable[index][2] == 0 || exitTable[index][2] == 2 || exitTable[index][2] == 3) {
				if (exitTable[index][2] == 0)
					frameOffset = 0;
				else if (exitTable[index][2] == 2)
					frameOffset = 1;
				else if (exitTable[index][2] == 3)
					frameOffset = 2;

				int sx;
				int sy;
				if (exitTable[index][2] == 0) {
					sx = exitTable[index][0] - cameraX;
					sy = exitTable[index][1] - cameraY + 30;
				} else {
					sx = exitTable[index][0] - cameraX;
					sy = exitTable[index][1] - cameraY - 32;
				}

				drawSpriteFrame(g, counterSprites, 0x2400, 9 + frameOffset, sx, sy, 0);
			}
		}

		for (int i = 0; i < 3; ++i)
			drawSpriteFrame(g, counterSprites, 0x2400, 14 + i, (11 + i * 8 << 3) - cameraX, 64 - cameraY, 0);

		drawSpriteFrame(g, counterSprites, 0x2400, 12, 338 - cameraX, 35 - cameraY, 0);
		drawSpriteFrame(g, counterSprites, 0x2400, 13, 393 - cameraX, 64 - cameraY, 0);
	}


	/**
	 * Levels 1, 2, 3 and 5 mark each exit from exitTable (level 3 shifted -20, +28); other levels
	 * mark touch areas of kind 1. All markers share slot 200, which advances once per marker
	 * drawn.
	 */
	public void drawExitMarkers(Graphics g) {
		int count;
		int sx, sy;

		if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3)
			count = triggerCount;
		else
			count = hitAreaCount;

		for (int i = 0; i < count; ++i) {
			if (hitAreas[i][3] == 1 || count == triggerCount) {
				if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3) {
					if (currentLevel == 3) {
						sx = exitTable[i][0] - cameraX - 20;
						sy = exitTable[i][1] - cameraY + 28;
					} else {
						sx = exitTable[i][0] - cameraX;
						sy = exitTable[i][1] - cameraY;
					}
				} else {
					sx = hitAreas[i][0] - cameraX;
					sy = hitAreas[i][1] - cameraY;
				}

				advanceAnimation(200, frameMillis);
				drawAnimation(g, sprites[1], 200, sx, sy, 0);
			}
		}
	}


	// Frame, transform and offset carry over between targets when a case leaves them unchanged.
	public void drawExitArrows(Graphics g) {
		int index = 0;
		int drawType = 0;
		int offsetY = 0;
		int count;
		int k;
		int px;
		int py;
		int tx;
		int ty;

		if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3)
			count = triggerCount;
		else
			count = hitAreaCount;

		for (k = 0; k < count; ++k) {
			if (hitAreas[k][3] == 1 || count == triggerCount) {
				// Frame from the player's position relative to the target: 31 when more than 20 to
				// its left (30 when facing right), 30 when as far to its right, 32 in between; a
				// target far above or below picks transform 0 or 1 (drawn 20 higher), and a level
				// target switches to 33 or 34.
				px = playerState[1] - cameraX;
				py = playerState[2] - cameraY;

				if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3) {
					tx = exitTable[k][0] - cameraX + 20;
					ty = exitTable[k][1] - cameraY;
				} else {
					tx = hitAreas[k][0] - cameraX + 20;
					ty = hitAreas[k][1] - cameraY;
				}

				switch (playerState[3]) {
				case 0:
					if (px < tx - 20) {
						index = 31;
					} else if (px > tx + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (ty + 20 < py) {
						drawType = 0;
						offsetY = 0;
					} else if (ty - 20 > py) {
						drawType = 1;
						offsetY = -20;
					} else {
						offsetY = 0;
						if (px > tx - 20)
							index = 34;
						else
							index = 33;
					}
					break;
				case 1:
					if (px < tx - 30) {
						index = 31;
					} else if (px > tx + 30) {
						index = 30;
					} else {
						index = 32;
					}
					if (ty + 20 < py) {
						drawType = 0;
						offsetY = 0;
					} else if (ty - 20 > py) {
						drawType = 1;
						offsetY = -20;
					} else {
						offsetY = 0;
						if (px > tx)
							index = 34;
						else
							index = 33;
					}
					break;
				case 2:
					if (px < tx - 20) {
						index = 31;
					} else if (px > tx + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (ty + 20 < py) {
						drawType = 0;
						offsetY = 0;
					} else if (ty - 20 > py) {
						drawType = 1;
						offsetY = -20;
					} else {
						offsetY = 0;
						drawType = 0;
						if (px > tx)
							index = 34;
						else
							index = 33;
					}
					break;
				case 3:
					if (px < tx - 20) {
						index = 31;
					} else if (px > tx + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (ty + 20 < py) {
						drawType = 0;
						offsetY = 0;
					} else if (ty - 20 > py) {
						drawType = 1;
						offsetY = -20;
					} else {
						offsetY = 0;
						drawType = 0;
						if (px > tx)
							index = 34;
						else
							index = 33;
					}
					break;
				default:
					break;
				}

				drawSpriteFrame(g, sprites[1], 1024, index, px, py + offsetY, drawType);
			}
		}
	}


	/**
	 * Queues each map object as a frame of image 20480 from bank 2.
	 */
	public void drawMapObjects(Graphics g) {
		for (int i = 0; i < eventEntries.length; ++i) {
			if (eventEntries[i][0] != -1)
				queueDraw(2, eventEntries[i][0] - cameraX,
						eventEntries[i][1] - cameraY, 1, eventEntries[i][2], 20480);
		}
	}


	/**
	 * Queues each visible NPC as a plain sprite from bank 2.
	 */
	public void drawItems(Graphics g) {
		for (int i = 0; i < npcCount; ++i) {
			if (npcTable[i][3] == 1)
				queueDraw(2, npcTable[i][1] - cameraX,
						npcTable[i][2] - cameraY, 2, npcTable[i][4], 0);
		}
	}


	/**
	 * Type 6 action: touching arms the pending flag; while armed and ready (state 2) it shows text
	 * 211 once and becomes used (3); once used, the pending flag is cleared.
	 */
	public void triggerDialog(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
			hitFlag = true;
		}
		if (dialogPending && actionList[i][5] == 2) {
			dialogActive = true;
			hitFlag = true;
			dialogType = 5;
			actionList[i][5] = 3;
			dialogText = getText(211);
			dialogSprite = 0;
			dialogLength = 1;
			actionType = 0;
		} else if (actionList[i][5] == 3) {
			dialogPending = false;
		}
	}


	/**
	 * Type 5 action on level 4 with interaction 1: on touch it shows message actionList[i][6]. If
	 * level 2 was won and its flag is set, the action becomes a transition (3) and message 1
	 * becomes the two-line message 2; otherwise the action is 0 and later touches start at message
	 * 1.
	 */
	public void talkLevel4(Graphics g, int i, boolean touched) {
		switch (actionList[i][3]) {
		case 0:
			if (touched) {
				hitFlag = true;
			}
			break;
		case 1:
			if (touched && !blocked && !dialogActive) {
				dialogStyle = 1;
				cursorMode = 1;
				hitFlag = true;
				if (!dialogActive && actionList[i][5] == 2) {
					messageIndex = actionList[i][6];
					log("Here msg index ==>" + messageIndex);
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					if (messageIndex < dialogActions[currentLevel].length) {
						actionType = lastAction = dialogActions[currentLevel][messageIndex];
						if (level2Won && flags[2] != 0) {
							actionType = lastAction = 3;
							if (messageIndex == 1) {
								messageIndex = dialogSprite = 2;
								dialogLength = 2;
								dialogStyle = 1;
							}
						} else {
							actionType = lastAction = 0;
							actionList[i][6] = 1;
						}
						if (actionType == 0)
							actionList[i][5] = 3;
					}
				}
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Touch area kind 2: messages play in order from hitAreas[i][4]; a nonzero action marks the
	 * area used and blocks further dialogs until actionPending is cleared. Past the last message,
	 * a re-armed area plays message 3 and jumps to the level's last stage.
	 */
	public void talkLevel0(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = hitAreas[i][4];
				if (messageIndex < dialogActions[currentLevel].length) {
					dialogStyle = 0;
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						hitAreas[i][2] = 3;
						actionPending = 1;
					}
					++hitAreas[i][4];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (hitAreas[i][2] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						hitAreas[i][2] = 3;
					}
				}
			}
		}
	}


	/**
	 * Same sequence as talkLevel0 for kind 0 areas, with layouts by message index: 0 gives 1, 1
	 * gives 0, 2 gives 1.
	 */
	public void talkLevel2(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = hitAreas[i][4];
				if (messageIndex < dialogActions[currentLevel].length) {
					if (messageIndex == 2) {
						dialogStyle = 1;
					} else if (messageIndex == 1) {
						dialogStyle = 0;
					} else if (messageIndex == 0) {
						dialogStyle = 1;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						hitAreas[i][2] = 3;
						actionPending = 1;
					}
					++hitAreas[i][4];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (hitAreas[i][2] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						hitAreas[i][2] = 3;
					}
				}
			}
		}
	}


	/**
	 * Type 4 action: the same sequence with the index kept in actionList[i][6]; its closing
	 * message is 2.
	 */
	public void talkLevel3(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogActions[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						actionPending = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 2;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}
		}
	}


	/**
	 * Type 8 action: the same sequence; when stepCount is 2 an extra message 3 plays once and
	 * stepCount becomes 3, and a re-armed object plays message 4 and jumps to the last stage.
	 */
	public void talkLevel5(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogActions[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0 || messageIndex == 2) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						actionPending = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (stepCount == 2) {
						dialogStyle = 1;
						++stepCount;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
					}
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 4;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						actionList[i][5] = 3;
					}

				}
			}
		}
	}


	/**
	 * Type 7 action: the same sequence, closing with message 3.
	 */
	public void talkLevel6(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogActions[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0 || messageIndex == 2)
						dialogStyle = 0;
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						actionPending = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}

		}
	}


	/**
	 * Type 1 action: the same sequence; stepCount 2 adds message 2 once, and a re-armed object
	 * plays message 3 and jumps to the last stage.
	 */
	public void talkLevel1(Graphics g, int i, boolean touched) {
		if (touched) {
			dialogPending = true;
			dialogStyle = 1;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && actionPending == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogActions[currentLevel].length) {
					if (messageIndex == 0) {
						dialogStyle = 1;
					} else if (messageIndex == 1) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = lastAction = dialogActions[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						actionPending = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogActions[currentLevel].length) {
					dialogPending = false;
					if (stepCount == 2) {
						dialogStyle = 1;
						++stepCount;
						messageIndex = 2;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
					}
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = lastAction = 3;
						skipToLastStage = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}
		}
	}


	/**
	 * Every action's animation advances, but only active ones are queued.
	 */
	public void queueActionSprites(Graphics g) {
		for (int i = 0; i < actionCount; ++i) {
			advanceAnimation(100 + i, frameMillis);
			if (actionList[i][0] != 0)
				queueDraw(3, actionList[i][1] - cameraX,
						actionList[i][2] - cameraY, 0, 100 + i, 0);
		}
	}


	/**
	 * Appends one entry; flushDrawQueue empties the buffer each frame, so at most bufferSize
	 * entries fit between flushes. Values are narrowed to short.
	 */
	public void queueDraw(int set, int x, int y, int spriteType, int frame, int flags) {
		drawQueue[bufferOffset][0] = (short) set;
		drawQueue[bufferOffset][1] = (short) x;
		drawQueue[bufferOffset][2] = (short) y;
		drawQueue[bufferOffset][3] = (short) spriteType;
		drawQueue[bufferOffset][4] = (short) frame;
		drawQueue[bufferOffset][5] = (short) flags;
		bufferOffset++;
	}


	/**
	 * Draws the queue in y order: kind 0 plays animation slot [4], kind 1 draws frame [4] of image
	 * [5], kind 2 draws sprite [4] of the bank directly with flags [5].
	 */
	public void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < bufferOffset; ++i) {
			if (drawQueue[i][3] == 0)
				drawAnimation(g, sprites[drawQueue[i][0]],
						drawQueue[i][4], drawQueue[i][1],
						drawQueue[i][2], drawQueue[i][5]);
			else if (drawQueue[i][3] == 1)
				drawSpriteFrame(g, sprites[drawQueue[i][0]],
						drawQueue[i][5], drawQueue[i][4],
						drawQueue[i][1], drawQueue[i][2], 0);
			else if (drawQueue[i][3] == 2)
				sprites[drawQueue[i][0]][drawQueue[i][4]].draw(
						g, drawQueue[i][1],
						drawQueue[i][2],
						drawQueue[i][5]);
		}
		bufferOffset = 0;
	}


	// Selection sort on the y coordinate, so entries lower on screen are drawn later.
	public void sortDrawQueue() {
		// Example: y values 50, 20, 35 become 20, 50, 35 after the first pass and 20, 35, 50 after
		// the second.
		short[] tmpValue = new short[6];
		for (int i = 0; i < bufferOffset - 1; i++) {
			int minIndex = i;
			for (int j = i + 1; j < bufferOffset; j++) {
				if (drawQueue[j][2] < drawQueue[minIndex][2]) {
					minIndex = j;
				}
			}

			for (int k = 0; k <= 5; k++) {
				tmpValue[k] = drawQueue[i][k];
				drawQueue[i][k] = drawQueue[minIndex][k];
				drawQueue[minIndex][k] = tmpValue[k];
			}
		}
	}


	/**
	 * Stage screen: background, entities, overlays, then effect events; cancel opens the pause
	 * menu with lastScreen 12.
	 */
	public void updateGame(Graphics g) {
		frameStartTime = System.currentTimeMillis();
		
		paintBackground(g);
		paintEntities(g);
		paintStage(g);
		updateEvents(g);
		
		if (isCancelKey()) {
			savedCursor = cursor;
			lastScreen = 12;
			SCREEN = 10;
			setCommandKeys(1);
			soundPlayer.reset();
			cursor = 0;
			clearInput(3434);
		}
	}


	public void updateExitConfirm(Graphics g) {
		drawMenuBackground(g);
		drawMenuItem(g, getText(18), 88, 8, 17, 1, 0);
		drawMenuItem(g, getText(54), 88, 90, 17, 0, 0);

		if (isLeftSoftKey()) {
			handleCommand(3);
			clearInput(68);
		} else if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			clearInput(69);
		}
	}


	public void updateLinkScreen(Graphics g) {
		drawMenuBackground(g);
		// Visible rows are 100 / lineHeight, e.g. 8 when lineHeight is 12, which draws 9 lines.
		// Left soft key opens the link property's URL through the platform and then sends command
		// 3.
		drawText(g, getText(216), 156, 100 / lineHeight, 55, 17, 0, 0);
		if (isLeftSoftKey()) {
			platformRequest(super.midlet.getAppProperty("URL_ECAP_GMG"));
			handleCommand(3);
		}
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			clearInput(68);
		}

	}


	/**
	 * Help text (20) scrolls with up and down; cancel returns to the main menu.
	 */
	public void updateHelpScreen(Graphics g) {
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			clearInput(555);
			return;
		}
		if (isUpAction())
			--cursor;
		else if (isDownAction())
			++cursor;

		drawMenuBackground(g);
		drawMenuItem(g, getText(14), 88, 8, 17, 1, 0);
		drawText(g, getText(20), 176, 100 / lineHeight, 25 + lineHeight, 17, 0, 0);
	}


	/**
	 * In-game help text (22), reached from the pause menu and returning to it.
	 */
	public void updatePauseHelp(Graphics g) {
		if (isUpAction())
			--cursor;
		else if (isDownAction())
			++cursor;

		if (isCancelKey()) {
			SCREEN = 10;
			setCommandKeys(1);
			clearInput(556);
			cursor = 0;
			return;
		}
		drawMenuBackground(g);
		drawMenuItem(g, getText(56), 88, 8, 17, 1, 0);
		drawText(g, getText(22), 166, 95 / lineHeight, 25 + lineHeight, 17, 0, 0);
	}


	/**
	 * About text (21); its '#' is replaced by the version in drawWrappedText.
	 */
	public void updateAboutScreen(Graphics g) {
		drawMenuBackground(g);
		drawMenuItem(g, getText(16), 88, 8, 17, 1, 0);
		drawText(g, getText(21), 166, 95 / lineHeight, 25 + lineHeight, 17, 0, 0);
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			clearInput(556);
		} else if (isUpAction())
			--cursor;
		else if (isDownAction())
			++cursor;


	}




	public boolean isAttacking;

	public static boolean resetLevel4Talk = false;


	/**
	 * Credits text (19) scrolls with up and down.
	 */
	public void updateCreditsScreen(Graphics g) {
		if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			setCommandKeys(1);
			clearInput(556);
			return;
		}

		if (isUpAction()) {
			cursor--;
		} else if (isDownAction()) {
			cursor++;
		}

		drawMenuBackground(g);
		drawMenuItem(g, getText(17), 88, 8, 17, 1, 0);
		drawText(g, getText(19), 176, (110 / lineHeight) - 2, 35 + lineHeight, 17, 0, 0);
	}


	/**
	 * Two rows (texts 39 and 40) toggle sound and vibration; cancel returns to the main menu.
	 */
	public void updateOptionsMenu(Graphics g)
	{
		drawMenuBackground(g);
		drawMenuItem(g, getText(15), 88, 8, 17, 1, 0);
		drawHighlightBand(g, 78 + cursor * 23);
		drawMenuEntries(g, 39, 40, 17, cursor);
		
		if (isUpAction()) {
            cursor = prevIndex(1);
			clearInput(584);
		} else if (isDownAction()) {
            cursor = nextIndex(1);
			clearInput(585);
		} else if (isConfirmKey() || isLeftSoftKey()) {
			switch (cursor) {
				case 0: soundOn = !soundOn; break;
				case 1: vibrationOn = !vibrationOn; break;
				case 2: setCommandKeys(3); break;
			}
			fadeProgress = 0;
			clearInput(620);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			setCommandKeys(1);
			clearInput(631);
		}
	}


	/**
	 * Cancel leaves to the map by reloading the level (17); left soft key retries the stage (11),
	 * nulling bank 1 so loadStageSprites loads it again.
	 */
	public void updateGameOverMenu(Graphics g) {
		drawMenuBackground(g);
		drawText(g, getText(162), 156, (110 / lineHeight) - 2, 35 + lineHeight, 17, 0, 0);
		if (isCancelKey()) {
			fromStageSelect = 0;
			loadTicks = 0;
			cursor = 0;
			firstRun = false;
			SCREEN = 17;
			clearSoftKeys();
			overlayImage = null;
			System.gc();
		} else if (isLeftSoftKey()) {
			cursor = 0;
			sprites[1] = null;
			SCREEN = 11;
			dotCount = 0;
			loadTicks = 0;
			clearSoftKeys();
			clearInput(557);
			overlayImage = null;
			System.gc();
		}
	}


	/**
	 * Draws the menu frame and background sprite, loading the sprite on first use; the game over
	 * screen adds the overlay image.
	 */
	public void drawMenuBackground(Graphics g)
	{
		g.setColor(0x52A5CE);
		g.fillRect(0, 40, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 40);
		g.drawLine(0, 41, 176, 41);
		g.drawLine(0, 178, 176, 178);
		g.fillRect(0, 180, 176, 40);
        if (backgroundSprites == null) {
            this.backgroundSprites = ResourceLoader.loadSprites(1026);
    	    System.gc();
        }
        backgroundSprites[0].draw(g, 0, 0, 0);

        if (SCREEN == 20) {
            if(overlayImage == null)
                overlayImage = ResourceLoader.getImage(1030);
            g.drawImage(overlayImage, 80, 110, 0);
        }		
	}


	public void drawStageFloor(Graphics g) {
		drawSpriteFrame(g, stageLayers, 0x6C00, 0, 88, 110, 0);
	}


	/**
	 * Draws backImage twice side by side to span the screen width.
	 */
	public void drawHighlightBand(Graphics g, int y) {
		g.drawImage(backImage, 0, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backImage, backImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Builds the panel image once from background sprite 0 by withAlpha(200) and frees the source
	 * sprites; each call draws it clipped to the rectangle, so a growing clip height reveals more
	 * of it.
	 */
	private void drawClippedImage(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (cachedImage == null) {
			if (backgroundSprites == null)
			    backgroundSprites = ResourceLoader.loadSprites(1026);

		    cachedImage = backgroundSprites[0].withAlpha(200);

			if (backgroundSprites != null)
			{
				backgroundSprites = null;
            	System.gc();
			}
		}

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        cachedImage.draw( g, 0, 0, 0 );

        g.setClip(0, 0, 176, 220);
    }

	/**
	 * Ring of free eventPool indices; eventsAdded and eventsReleased are running counts of takes
	 * and returns.
	 */
	public int[] freeSlots;


	public int eventsAdded = 0;

	public int eventsReleased = 0;


    public int introSlot = 121;


	/**
	 * Intro screen: 50 ticks of animation with vibration at ticks 3 and 25, then the intro dialog.
	 * When the dialog ends, the map starts (16), the level's title counts as shown and progress is
	 * saved.
	 */
	public void updateIntro(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (introTicks <= 50) {
			introTicks++;
		}
		if (introTicks < 50) {
			advanceAnimation(introSlot, frameMillis);
            drawAnimation( g, dialogLayers, introSlot, 88, 110, 0 );

			if (isCancelKey()) {
                soundPlayer.reset();

				cursor = 0;
				SCREEN = 10;
				setCommandKeys(1);
				clearInput(11);
			}
		}
		if (introTicks == 25 || introTicks == 3) {
			vibrate();
		}
        if (introTicks == 50) {
            setCommandKeys(0);
        }
		if (introTicks >= 50) {
            soundPlayer.reset();
            updateDialog(g);
            barSprites[4].draw( g, 4, 210, 0 );
		}
		// Set by drawDialog once the intro panel has slid out.
		if(dialogEnding) {
			dialogLayers = null;
			System.gc();
			gameStarted = true;
			dialogEnding = false;
			introTicks = 0;
			cursorMode = 0;
			SCREEN = 16;
			unlockLevel();
			slideDirection = 1;
			slideOffset = 0;
			firstRun = false;
			dialogType = 1;
			setCommandKeys(0);
			saveOrLoad((byte) 1);
		}
	}


	// the level the intro leads to counts as entered
	public void unlockLevel() {
		// Marks the level's title as shown, so checkIntroDialog skips it.
		levelCleared[currentLevel] = 1;
	}

	/**
	 * Ending picture and text 191; confirm returns to the main menu and frees the picture.
	 */
	public void updateEndingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		drawSpriteFrame(g, iconSprites, 0x7400, 0, 0, -10, 0);
		drawWrappedText(g, getText(191),88, 176, 2, 142, 17, 0, 2);
		if (isUpAction()) {
			cursor--;
			clearInput(101);
		}
		if(isDownAction()) {
			cursor++;
			clearInput(102);
		}
		if (isConfirmKey() || isLeftSoftKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			clearInput(555);
			iconSprites = null;
			System.gc();
		}
	}

	
	/**
	 * Row 0 continues the saved level through screen 17; row 1 asks to confirm a new game (26).
	 */
	public void updatePlayMenu(Graphics g) {
		drawMenuBackground(g);
		drawHighlightBand(g, 78 + cursor * 23);
		drawMenuEntries(g, 9, 10, 17, cursor);
	
		if (isUpAction()) {
            cursor = prevIndex(1);
			clearInput(450);
		} else if (isDownAction()) {
            cursor = nextIndex(1);
			clearInput(460);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			clearSoftKeys();
			setCommandKeys(1);
		} else if (isConfirmKey() || isLeftSoftKey()) {
			if (cursor == 1) {
				SCREEN = 26;
				setCommandKeys(3);
				cursor = 0;
			} else {
				fromStageSelect = 0;
				loadTicks = 0;
				cursor = 0;
				firstRun = false;
				SCREEN = 17;
				clearSoftKeys();
			}
			clearInput(111);
		}
	}

	
	/**
	 * Seven rows for stages 0-6; rows whose completeFlags entry is 0 blink text 88 and cannot be
	 * started, the others load that stage through screen 11.
	 */
	public void updateStageSelect(Graphics g) {
		final int lastStage = 6;
		drawMenuBackground(g);
		int baseY = 28;
		frameStartTime = System.currentTimeMillis();
		drawHighlightBand(g, baseY + cursor * 23);
		drawMenuEntries(g, 63, 69, 17, cursor);
		if (completeFlags[cursor] == 0) {
			blinkCounter++;
			// Shows the text for 5 frames out of every 10.
			if (blinkCounter % 10 < 5) {
				drawMenuItem(g, getText(88), 88, 5, 17, 1, 0);
			}
		}
		if (isUpAction()) {
			cursor = prevIndex(lastStage);
			clearInput(450);
		} else if (isDownAction()) {
			cursor = nextIndex(lastStage);
			clearInput(460);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			clearSoftKeys();
			setCommandKeys(1);
		} else if (isConfirmKey() || isLeftSoftKey()) {
			if(completeFlags[cursor] == 1) {
				currentStage = cursor;
				SCREEN = 11;
				dotCount = 0;
				loadTicks = 0;
				clearSoftKeys();
			}
		}
	}

	/**
	 * Main menu of texts 11-18, one row fewer without the link entry; the highlight moves up 17
	 * pixels when the link row is present.
	 */
	public void updateMainMenu(Graphics g) {
		drawMenuBackground(g);
		int baseY = 28;
        int offset = 0;
		if (hasMoreGames) {
			offset = -17;
		}
		
		drawHighlightBand(g, baseY + (cursor * 23) + offset);
		drawMenuEntries(g, 11, 18, 17, cursor);

		if (isUpAction()) {
			if(hasMoreGames)
				cursor = prevIndex(7);
			else
				cursor = prevIndex(6);
			clearInput(450);
		} else if (isDownAction()) {
			if(hasMoreGames)
				cursor = nextIndex(7);
			else
				cursor = nextIndex(6);
			clearInput(460);
		} else if (isConfirmKey() || isLeftSoftKey()) {
			// Without the extra entry, items from the third on map one index further
			if(!hasMoreGames && cursor >= 2) {
				// Example: without the link row, row 2 becomes case 3 and opens help (5).
				cursor++;
			}

			switch (cursor) {
				case 0:
					// With a game in progress, Play opens the continue or new game menu; otherwise
					// a new game starts with the intro.
					if (gameStarted) {
						cursor = 0;
						SCREEN = 23;
						setCommandKeys(9);
						break;
					}
					fromStageSelect = 0;
					loadTicks = 0;
					cursor = 0;
					resetLevel4Talk = true;
					firstRun = true;
					introTicks = 0;
					SCREEN = 17;
					clearSoftKeys();
					clearInput(111);
					break;
				case 1:
					fromStageSelect = 1;
					cursor = 0;
					SCREEN = 14;
					clearSoftKeys();
					setCommandKeys(2);
					break;
				case 2:
					cursor = 0;
					SCREEN = 28;
					setCommandKeys(3);
					break;
				case 3:
					cursor = 0;
					SCREEN = 5;
					setCommandKeys(6);
					break;
				case 4:
					cursor = 0;
					SCREEN = 6;
					setCommandKeys(2);
					break;
				case 5:
					cursor = 0;
					SCREEN = 8;
					setCommandKeys(6);
					break;
				case 6:
					cursor = 0;
					SCREEN = 7;
					setCommandKeys(6);
					break;
				case 7:
					SCREEN = 9;
					setCommandKeys(3);
					break;
			}

			fadeProgress = 0;
			clearInput(471);
		}
	}
	

	public void onCursorMoved(int cursor) {
	}


	/**
	 * Five language rows; confirm keeps the previewed bank and goes to the sound choice (1).
	 */
	public void updateLanguageMenu(Graphics g) {
		g.setColor(0xFF33CC);
		g.fillRect(0, 0, 176, 220);
		drawHighlightBand(g, 28 + cursor * 23);
		drawMenuEntries(g, 49, 53, 17, cursor);

		barSprites[0].draw( g, 2, 198, 0 );

		if (isUpAction()) {
            cursor = prevIndex(4);
			clearInput(45);
		} else if(isDownAction()) {
            cursor = nextIndex(4);
			clearInput(46);
		}

		if (isLeftSoftKey() || isConfirmKey()) {
			onCursorMoved(cursor);
			SCREEN = 1;
			cursor = 0;
			clearInput(47);
		}
	}


	/**
	 * Every pool slot starts free, listed in order in the ring.
	 */
	public void initEventQueue() {
		eventPool = new int[512][8];
		freeSlots = new int[512];
		eventsAdded = 0;
		eventsReleased = 0;

		for (int i = 0; i < 512; ++i) {
			this.freeSlots[i] = i;
		}

	}


	/**
	 * Takes the next free slot while fewer than 512 events are live and fills type, animation
	 * slot, position, extras and counter, clearing column 7; when the pool is full the spawn is
	 * dropped. Free indices are read at eventsAdded % 511.
	 */
	public void spawnEntity(int type, int animId, int x, int y, int extraA, int extraB, int counter) {
		if(eventsAdded < eventsReleased + 512) {
			int[] event = eventPool[freeSlots[eventsAdded++ % 511]];
			event[0] = type;
			event[1] = animId;
			event[2] = x; 
			event[3] = y;  
			event[4] = extraA;
			event[5] = extraB;
			event[6] = counter;
			event[7] = 0;
		}
	}


	/**
	 * Type 0 frees the slot for updateEvents; its index goes back into the ring at eventsReleased
	 * % 511.
	 */
	public void releaseEvent(int i)
	{
		eventPool[i][0] = 0;
		freeSlots[eventsReleased++ % 511] = i;
	}


	public void clearEventQueue() {
		eventsAdded = 0;
		eventsReleased = 0;

		for (int i = 0; i < 512; ++i) {
			this.freeSlots[i] = i;
			this.eventPool[i][0] = 0;
		}

	}


	/**
	 * Runs each live event once per frame: most advance their animation, move by the inherited
	 * deltaX and deltaY, draw, and release themselves when the animation ends, setting the flag
	 * their stage waits on.
	 */
	public void updateEvents(Graphics g) {
		for (int i = 0; i < 512; i++) {
			final int[] event = eventPool[i];
			if(event[0] != 0) {
				boolean stillPlaying;
				switch(event[0]) {
				case 2: 
					stillPlaying = advanceAnimation(event[1], frameMillis);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, counterSprites, event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						isAttacking = true;
						releaseEvent(i);
					}
					break;

				case 3: 
					stillPlaying = advanceAnimation(event[1], frameMillis);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					// Wrong-key feedback is drawn only once it has moved below y 110.
					if(event[3] > 110)
						drawAnimation(g, counterSprites, event[1], event[2], event[3], 0);

					if(!stillPlaying) {
						isAttacking = true;
						releaseEvent(i);
					}
					break;

				case 4:
					// Type 4 shows sprite 37 of bank 2 for 50 ticks, then sets blinkCounter to 50,
					// which closes the type 6 dialog.
					sprites[2][37].draw(g, event[2], event[3], 0);
					event[6]++;
					if(event[6] > 50) {
						blinkCounter = 50;
						bossDefeated = true;
						releaseEvent(i);
					}
					break;

				case 5:
					stillPlaying = advanceAnimation(event[1], frameMillis);
					event[3] += super.deltaY;
					drawAnimation(g, promptSprites, event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						promptActive = false;
						releaseEvent(i);
					}
					break;

				case 6:
					stillPlaying = advanceAnimation(event[1], frameMillis);
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						releaseEvent(i);
					}
					break;

				case 7:
					stillPlaying = advanceAnimation(event[1], frameMillis);
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						releaseEvent(i);
						flashing = false;
					}
					break;

				case 8:
					stillPlaying = advanceAnimation(event[1], frameMillis);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						flashDone = true;
						flashing = false;
						releaseEvent(i);
					}
					break;

				case 9:
					stillPlaying = advanceAnimation(event[1], frameMillis);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!stillPlaying) {
						flashDone = true;
						flashing = false;
						releaseEvent(i);
					}
					break;

				default:
					break;
				}
			}
		}
	}


	/**
	 * Appends a map object; resetSlots resets entryCount, and the table has 20 rows.
	 */
	public void addEntry(int x, int y, int kind) {
		eventEntries[entryCount][0] = x;
		eventEntries[entryCount][1] = y;
		eventEntries[entryCount][2] = kind;
		++entryCount;
	}


	/**
	 * Stores an action only during a real level load, so reloading after a stage keeps the
	 * existing rows.
	 */
	public void addActionEvent(int type, int x, int y, int interaction, int anim, int state, int firstMessage) {
		if(loadingLevel) {
			actionList[actionCount][0] = type;
			actionList[actionCount][1] = x;
			actionList[actionCount][2] = y;
			actionList[actionCount][3] = interaction;
			actionList[actionCount][4] = anim;
			actionList[actionCount][5] = state;

            // Other levels always set the first message; on level 4 a row keeps the index it
            // already had, so talk progress survives reloads, except for the first type 5 action
            // after resetLevel4Talk.
            if(currentLevel != 4)
				actionList[actionCount][6] = firstMessage;
            else if(currentLevel == 4 && resetLevel4Talk && type == 5) {
				// Only the first matching event on this level gets the value
				resetLevel4Talk = false;
				actionList[actionCount][6] = firstMessage;
            }
			++actionCount;
		}
	}


	/**
	 * Stores an exit only during a real level load.
	 */
	public void addTrigger(int x, int y, int level) {
		if(loadingLevel) {
			exitTable[triggerCount][0] = x;
			exitTable[triggerCount][1] = y;
			exitTable[triggerCount][2] = level;
			++triggerCount;
		}
	}


	public void onLevelChanged(int i) {
	}


	public int imageId;

	public static int tileWidth = 8;

	public static int tileHeight = 8;


	/**
	 * Stores the board size in cells, the tile image id and the tile size for clampCamera and
	 * createGrid.
	 */
	public void setTileInfo(int width, int height,
			int imgId, int tileWidth, int tileHeight,
			int slopeLow, int slopeHigh) {

			imageId = imgId;
			boardWidth = width;
			boardHeight = height;
			GameCanvas.tileWidth = tileWidth;
			GameCanvas.tileHeight = tileHeight;
	}


	public void onHandle(int a, int b){}


	public static int levelBegin;

	public static int levelCount;


	/**
	 * Creates a 176 × 220 view grid over image imageId with the stored tile size, so setTileInfo
	 * must run first.
	 */
	public void createGrid(int begin, int count) {
		levelBegin = begin;
		levelCount = count;
		grid = Grid.create(176, 220);
		grid.init(176, 220, ResourceLoader.getImage(imageId),
			tileWidth, tileHeight);
	}


	public void setMapCell(int dstX, int dstY, int tileIdx) {
		grid.setTile(dstX, dstY, tileIdx);
	}


	public int trackIdx;

    public static int[][] trackMap;


    /**
     * Only type 4 allocates, sizing trackMap for count points.
     */
    public void allocatePoints(int type, int count) {
		switch(type) {			
		case 4:
			trackMap = new int[count][2];
			break;
		default:
			break;
		}
	}


	/**
	 * Maps an object code to a table: some codes add actions or touch areas (only during a real
	 * level load), some add exits with a target level, 4 adds a path point, 5 an NPC, and the rest
	 * add solid map objects with a sprite frame.
	 */
	public void registerObject(int type, int x, int y) {
		switch(type) {
		case 0:
			// Type 7 action (talkLevel6), ready in state 2.
			if (loadingLevel)
				addActionEvent(7, x, y, 1, 0, 2, 0);
			break;
		case 1:
			addTrigger(x, y, 6);
			break;
		case 2:
			if (loadingLevel) {
				// Kind 1 touch area, the level end.
				hitAreas[hitAreaCount][0] = x;
				hitAreas[hitAreaCount][1] = y;
				hitAreas[hitAreaCount][2] = 2;
				hitAreas[hitAreaCount][3] = 1;
				hitAreaCount++;
			}
			break;
		case 4:
			trackMap[trackIdx][0] = x;
			trackMap[trackIdx][1] = y;
			trackIdx++;
			break;
		case 5:
			if (loadingLevel) {
				// NPC id 1, drawn, using sprite 7 of bank 2.
				npcTable[npcCount][0] = 1;
				npcTable[npcCount][1] = x;
				npcTable[npcCount][2] = y;
				npcTable[npcCount][3] = 1;
				npcTable[npcCount][4] = 7;
				npcCount++;
			}
			break;
		case 6:
			addEntry(x, y, 23);
			break;
		case 7:
			addTrigger(x, y, 2);
			break;
		case 8:
			addEntry(x, y, 21);
			break;
		case 9:
			addEntry(x, y, 19);
			break;
		case 10:
			if (loadingLevel)
				addActionEvent(!levelUnlocked ? 0 : 3, x, y, 1, 4, 2, 0);
			break;
		case 11:
			addEntry(x, y, 22);
			break;
		case 12:
			if (loadingLevel) {
				// Kind 0 (talkLevel2) when unlocked, else -1, which updateObjects skips.
				int value = !levelUnlocked ? -1 : 0;
				hitAreas[hitAreaCount][0] = x;
				hitAreas[hitAreaCount][1] = y;
				hitAreas[hitAreaCount][2] = 2;
				hitAreas[hitAreaCount][3] = value;
				hitAreaCount++;
			}
			break;
		case 13:
			addEntry(x, y, 34);
			break;
		case 14:
			addEntry(x, y, 35);
			break;
		case 15:
			addEntry(x, y, 36);
			break;
		case 16:
			addEntry(x, y, 30);
			break;
		case 17:
			addEntry(x, y, 29);
			break;
		case 18:
			addEntry(x, y, 28);
			break;
		case 19:
			addEntry(x, y, 31);
			break;
		case 20:
			addEntry(x, y, 32);
			break;
		case 21:
			addEntry(x, y, 33);
			break;
		case 22:
			if (loadingLevel) {
				hitAreas[hitAreaCount][0] = x;
				hitAreas[hitAreaCount][1] = y;
				hitAreas[hitAreaCount][2] = 2;
				hitAreas[hitAreaCount][3] = 1;
				hitAreaCount++;
			}
			break;
		case 23:
			addEntry(x, y, 12);
			break;
		case 24:
			addEntry(x, y, 13);
			break;
		case 25:
			addTrigger(x, y, 1);
			break;
		case 26:
			addEntry(x, y, 14);
			break;
		case 27:
			addEntry(x, y, 15);
			break;
		case 28:
			if (loadingLevel)
				addActionEvent(1, x, y, 2, 3, 2, flags[currentLevel] == 1 ? LevelData.levelTable[currentLevel].length : 0);
			break;
		case 29:
			if (loadingLevel)
				addActionEvent(flags[currentLevel] == 1 ? 0 : 6, x, y, 0, 7, 2, 0);
			break;
		case 30:
			addTrigger(x, y, 4);
			break;
		case 31:
			if (loadingLevel) {
				int value = 0;
				// Type 5 (talkLevel4) only on an unlocked, unfinished level.
				if (levelUnlocked && flags[currentLevel] == 0) {
					value = 5;
				}
				addActionEvent(value, x, y, 1, 5, 2, 0);
			}
			break;
		case 32:
			addTrigger(x, y, 4);
			break;
		case 33:
			if (loadingLevel) {
				hitAreas[hitAreaCount][0] = x;
				hitAreas[hitAreaCount][1] = y;
				hitAreas[hitAreaCount][2] = 2;
				// Kind 2 touch area (talkLevel0).
				hitAreas[hitAreaCount][3] = 2;
				hitAreaCount++;
			}
			break;
		case 34:
			addEntry(x, y, 10);
			break;
		case 35:
			addTrigger(x, y, 0);
			break;
		case 36:
			if (loadingLevel)
				addActionEvent(2, x, y, 1, 2, 2, 0);
			break;
		case 37:
			addEntry(x, y, 0);
			break;
		case 38:
			addEntry(x, y, 1);
			break;
		case 39:
			addEntry(x, y, 2);
			break;
		case 40:
			addEntry(x, y, 3);
			break;
		case 41:
			addEntry(x, y, 4);
			break;
		case 42:
			addEntry(x, y, 5);
			break;
		case 43:
			addEntry(x, y, 6);
			break;
		case 44:
			addEntry(x, y, 8);
			break;
		case 45:
			addEntry(x, y, 9);
			break;
		case 46:
			addTrigger(x, y, 0);
			break;
		case 47:
			addEntry(x, y, 41);
			break;
		case 48:
			addEntry(x, y, 40);
			break;
		case 49:
			addTrigger(x, y, 5);
			break;
		case 50:
			if (loadingLevel)
				addActionEvent(8, x, y, 1, 1, 2, flags[currentLevel] == 1 ? LevelData.levelTable[currentLevel].length : 0);
			break;
		case 51:
			addEntry(x, y, 43);
			break;
		case 52:
			addEntry(x, y, 44);
			break;
		case 53:
			addEntry(x, y, 37);
			break;
		case 54:
			addEntry(x, y, 38);
			break;
		case 55:
			addEntry(x, y, 39);
			break;
		case 56:
			addEntry(x, y, 42);
			break;
		case 57:
			addTrigger(x, y, 3);
			break;
		case 58:
			if (loadingLevel)
				addActionEvent(!levelUnlocked ? 0 : 4, x, y, 1, 6, 2, flags[currentLevel] == 1 ? LevelData.levelTable[currentLevel].length : 0);
			break;
		case 59:
			addEntry(x, y, 24);
			break;
		case 60:
			addEntry(x, y, 25);
			break;
		case 61:
			addEntry(x, y, 26);
			break;
		case 62:
			addEntry(x, y, 27);
			break;
		default:
			break;
		}
	}
}
