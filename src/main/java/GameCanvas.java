import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends BaseCanvas implements LevelData {

    public static int SCREEN = 0;
    public static int lastScreen = 0;

    public static Image bgImage;
    public static Image hudImage;
    public static Image iconImage;
    public static Image backImage;
    public static Image overlayImage;

    public static int charWidth;
    public static int lastKey;
    public static int lineHeight;
    public static boolean soundOn;
    public static int cursor = 0;

    public static int savedCursor = 0;
    public static int mode;
    public static int fadeProgress = 0;

    public Sprite   sprites [][];
    private Sprite hudSprites[], hudLayers[], bgLayers[],
            buttonSprites[], barSprites[], counterSprites[], wheelSprites[], monitorSprites[], dialogLayers[],
            backgroundSprites[], iconSprites[], stageLayers[];
    public static int
            dialogIndex = 0,
            currentStage = 0,
            stepCount = 0, blinkCounter = 0,
            barOffset = -40,
            busyFlag = 0;
    public static boolean dialogPending = false, flagH=false, flagI=false;

    public static int counterJ = 0;
    public static boolean  flagK = false;
    public static int bonusCount = 0, barW = 80;
    public String   message = "";

    public static int[] cameraState = new int[7];
    public int entities [][];
    public short levelMap[][][];
    private short tileRows[][];

    public int bufferSize = 512,
            bufferOffset  = 0;


    public static boolean active   = false;
    public static boolean flagV    = true;
    public static int currentLevel = 0;
    public static int                   levelIndex = 0;

    public static int [][]eventEntries;
    public static int comboCount = 0;
    public static int[][] bossEntries;
    public static int bossIndex = 0;
    public static int[][] enemyEntries;
    public static int enemyCount = 0;

    public static int[][]actionList;
    public static int  actionCount = 0;
    public static int[][] triggerEntries;
    public static int triggerCount = 0;

    public long frameStartTime, frameStart, frameDelta, elapsedMillis;
    public int frameLimit = 2200;
    public boolean dirty = false;
    public static boolean altSelection = false;
    public String statusText;
    public static int [] flags       = new int[7];
    public static int [] levelCleared= new int[7];
    public static int [] completeFlags = new int[7];
    public static boolean flagAt     = false;
    public static boolean hasBonus      = false;
    public SoundPlayer soundPlayer;

    public boolean     flagAw = true;
    public int counterAx = 0;
    private int scrollY = 0;

    public static boolean firstRun = true;

    public static int maxJump    = 20;
    public static int playerSpeed    = 10;
    public static int gravity    = 15;
    public static int counterAD  = 0;

    private Random random;
    public StageScene scene;

    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int limitX = 0;
    public static int limitY = 0;
    public static int attackTimer = 0;
    public static int attackCooldown = 0;
    public static int tickCount = 0;

    public boolean roundOver;
    public boolean roundWon;
    public short hitsA;
    public short hitsB;
    public short playerVx;
    public short playerVy;
    public short lives = 5;
    public int missCount = 0;
    public int[] enemyX = new int[12];
    public int[] enemyY = new int[12];
    public int[] doorX = new int[4];
    public boolean isBlocked;
    public int moveTicks;
    public int moveDelay = 30;
    public byte direction;
    public int currentRound = 0;
    public int roundScore = 0;
    public boolean isDead;
    public boolean confirmed;
    public boolean isFalling;
    public boolean isStunned;
    private int lastIndex = -1;
    public static boolean drawMenu = true;
    public static boolean finished;
    public static boolean bonusPhase = false;
    public static boolean stageDone = false;
    public static boolean pauseRequested = false;
    public static int scoreValue = 0;
    public static int bestScore = 0;
    public static boolean scoreShown = false;
    public static boolean flashing = false;
    public static int scoreTicks = 0;
    public int[] charIndex = new int[14];
    public String[] displayText = new String[14];
    public boolean hasKey;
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
    public static boolean isBonusEarned = false;
    public int menuIndex = 0;
    public static int menuTop = 0;
    public static int menuCount = 0;
    public static boolean menuOpen = false;
    public static int menuScroll = 0;
    public static boolean menuChanged = false;
    public static boolean hardMode = false;
    public static int nextLevel = 0;
    public static boolean dialogActive = false;
    public static boolean blocked = false;
    public static boolean dialogClosing = false;
    public static boolean isEnding = false;
    public static boolean dialogWaiting = false;
    public static int dialogType = 0;
    public static int cellIndex = 0;
    public static int dialogSprite = 0;
    public static int dialogLength = 0;
    public static String dialogText = "";
    public static int animStep = 0;
    public static int animDirection = 1;
    public static int cursorMode = 0;
    public static int[] hitbox = new int[4];
    public static boolean hitFlag = false;
    public static int hitX = 0;
    public static int hitY = 0;
    public static int hitTicks = 0;
    public static int moveCounter = 0;
    public static int cursorIndex = -1;
    public static int playerW;
    public static int playerH;
    public static int originX;
    public static int originY;
    public static boolean canTrigger;
    public Sprite targetSprite = null;
    public static int animTick = 0;
    public static boolean advanceHeld = false;
    public static int advanceTicks = 0;
    public static int dialogStyle = 0;
    public int tileCount;
    public int[] tileIds;
    public int[][] tileGrid;
    public int gridX = 0;
    public int gridY = 0;
    public int slotStart = 100;
    public int slotEnd = 150;
    public int slotCursor = 105;
    public int slotHudLeft = 110;
    public int slotHudMid = 111;
    public int slotHudRight = 120;
    public int slotDialog = 121;
    public boolean isAnswerChosen;
    public boolean isTargeting;
    public int answerIndex;
    public static int gridLeft;
    public static int gridTop;
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public int gridSize;
    public static int[][] cellMap;



    public GameCanvas(MIDlet midlet) {
        super(midlet);
    }

    public void log(String text) { System.out.println(text); }

    public void handleKey(int keyCode) {


        if (keyCode == 1) {

            onStateChange(1);

            logBuffer += "1";
        }

        if (keyCode == 2 && SCREEN == 10) {
            soundPlayer.stopAll();
            logBuffer += "2";
        }

        if (keyCode == 3) {
            onStateChange(3);
        }
    }

    public void onStateChange(int state) {
        if (state == 0) {
            setFrameDelay(70);
            bgImage = ResourceLoader.getImage(23552);

            loadFont(21504);

            random = new Random();
            initTables();

            sprites = new Sprite[4][];

            setFullScreen(true);

            barSprites = ResourceLoader.loadSprites(12291);

            loadImages(12289);

            eventEntries = new int[20][3];
            bossEntries = new int[5][5];
            enemyEntries = new int[5][6];
            actionList = new int[2][7];
            triggerEntries = new int[6][3];
            tileRows = new short[bufferSize][6];
            soundPlayer = new SoundPlayer(this);

        } else if (state == 1) {
            soundPlayer.stopAll();
            resetTimer(555);

            lastIndex = -1;

            if (SCREEN == 12 || SCREEN == 16 || SCREEN == 27) {
                lastScreen = SCREEN;
                SCREEN     = 10;
                savedCursor = cursor;
                cursor      = 0;
                setCommandKeys(1);
            }

        } else if (state != 2 && state != 5 && state != 3 && state == 4) {

            if (getStateFlags() != 176) {
                if ( SCREEN != 13 ) {
                    lastScreen = SCREEN;
                    soundPlayer.stopAll();
                    SCREEN = 13;
                }
            } else  if (getStateFlags() == 176) {
                if (lastScreen == 12) {
                    clearSoftKeys();
                    SCREEN = 10;setCommandKeys(1);
                } else {
                    SCREEN = lastScreen;
                }
                cursor = 0;
            }
        }


        super.onStateChange(state);
    }

    public void showBackdrop() {
        if (flagAw) {
            drawLogo(600);
        }
    }

    // 0 loads the saved progress, 1 writes it
    public void saveOrLoad(byte isSaving) {
        if(isSaving == 0) {
            BaseCanvas.readBuffer = readRecord(0);
            BaseCanvas.readPos = 0;
            if(BaseCanvas.readBuffer != null) {
                currentLevel = BaseCanvas.readInt();
                for(int i = 0; i < flags.length; i++) {
                    flags[i] = BaseCanvas.readByte();
                }
                flagAt = BaseCanvas.readBoolean();
                hasBonus = BaseCanvas.readBoolean();
                flagI = BaseCanvas.readBoolean();
                for (int i = 0; i < levelCleared.length; i++) {
                    levelCleared[i] = BaseCanvas.readByte();
                }
                for (int i = 0; i < completeFlags.length; i++) {
                    completeFlags[i] = BaseCanvas.readByte();
                }
                stepCount = BaseCanvas.readByte();
                isBonusEarned = BaseCanvas.readBoolean();
            }else
                currentLevel = 0;
            BaseCanvas.readBuffer = null;
            System.gc();
        }
        else if(isSaving == 1) {
            BaseCanvas.writeBuffer = new byte[512];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(currentLevel);
            for(int i = 0; i < flags.length; i++) {
                BaseCanvas.writeByte((byte)flags[i]);
            }
            BaseCanvas.writeBoolean(flagAt);
            BaseCanvas.writeBoolean(hasBonus);
            BaseCanvas.writeBoolean(flagI);
            for(int i = 0; i < levelCleared.length; i++) {
                BaseCanvas.writeByte((byte)levelCleared[i]);
            }
            for(int i = 0; i < completeFlags.length; i++) {
                BaseCanvas.writeByte((byte)completeFlags[i]);
            }
            BaseCanvas.writeByte((byte)stepCount);
            BaseCanvas.writeBoolean(isBonusEarned);
            writeRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            System.gc();
        }
    }


    public void releaseLayers() {
        for(int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        stageLayers = null;
        bgLayers = null;
        System.gc();
    }
    public void releaseScene() {
        scene = null;
        System.gc();
    }

    public void buildStageMap() {
        entities = null;
        System.gc();
        int idx = currentStage;
        entities = new int[levelMap[idx].length][16];
        for(int i = 0; i < levelMap[idx].length; i++) {
            for(int j = 0; j < levelMap[idx][i].length; j++) {
                entities[i][j] = levelMap[idx][i][j];
            }
        }
    }

    public void loadStageData() {
        BaseCanvas.readBuffer = ResourceLoader.loadData(1031);
        BaseCanvas.readPos = 0;
        short count = BaseCanvas.readShort();
        levelMap = new short[count][][];

        for(short i = 0; i < count; i++){
            short len = BaseCanvas.readShort();
            levelMap[i] = new short[len][16];
            for(int j = 0; j < len; j++) {
                short v = BaseCanvas.readShort();
                for(int k = 0; k < v; k++) {
                    levelMap[i][j][k] = BaseCanvas.readShort();}
            }
        }
        BaseCanvas.readBuffer = null; System.gc();
    }

    public void update()
    {
        scrollY = getFrameTime(); tick();
        if ((SCREEN != 12) && (SCREEN != 16) && (SCREEN != 27) && (SCREEN != 3)) {
        } else if (dirty) {
            frameStart = System.currentTimeMillis();
            frameDelta = frameStart - frameStartTime;
            if (elapsedMillis < frameDelta) elapsedMillis = frameDelta;
            if ((frameDelta > frameLimit) && ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 3) || (SCREEN == 27))) {
                switchToMenuOne();
            }
            dirty = false;
        }
        if ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 3) || (SCREEN == 27)) {
            frameStartTime = System.currentTimeMillis();
            dirty = true;
        }
        switch (SCREEN) {
            default: break;
            case 11:
            {
                counterAx++;
                if (counterAx == 30) {
                    prepareStage();
                    resetClock();
                    SCREEN = 12;
                    cursor = 0;
                    setCommandKeys(0);
                    resetTimer(556);
                    backgroundSprites = null;
                    hudSprites = null;
                    hudLayers = null;
                    System.gc();
                }
                break;
            }

            case 12:
                {
                updateState();
                frameStartTime = System.currentTimeMillis();
                if (stageDone) {
                    if (mode == 1) {
                        blinkCounter = 0;
                        cursor = 0;
                        SCREEN = 14;
                        clearSoftKeys();
                        setCommandKeys(2);
                        releaseLayers();
                        releaseScene();
                        counterSprites = null;
                        monitorSprites = null;
                        wheelSprites = null;
                        System.gc();
                    } else {
                        releaseLayers();
                        releaseScene();
                        counterSprites = null;
                        monitorSprites = null;
                        wheelSprites = null;
                        System.gc();
                        if (currentStage == 6) {
                            completeFlags[currentLevel] = 1;
                            resetSelections();
                            flagI = false;
                            hasBonus = true;
                            currentLevel = 0;
                            soundPlayer.stopAll();
                            saveOrLoad((byte) 1);
                            SCREEN = 24;
                            counterAx = 0;
                            setCommandKeys(11);
                            iconSprites = ResourceLoader.loadSprites(29697);
                            loadImages(29696);
                        } else {
                            if (currentLevel == 4) {
                                resetTypes();
                            } else if (currentLevel == 2) {
                                flagAt = true;
                            }
                            else if (((currentLevel == 1) && (flags[currentLevel] == 0)) || (((currentLevel == 5) && (currentStage==5)) && (flags[currentLevel] == 0))) {
                                stepCount++;
                            }
                            if ((currentStage != 7) && (currentStage != 8) && (currentStage != 9)) {
                                completeFlags[currentLevel] = 1;
                                flags[currentLevel] = 1;
                                canTrigger = true;
                            }
                            busyFlag = 0;
                            hitFlag = false;
                            moveCounter = 0;
                            stageDone = false;
                            loadLevelAssets();
                            resetClock();
                            backgroundSprites = null;
                            hudSprites = null;
                            hudLayers = null;
                            System.gc();
                            SCREEN = 16;
                            setCommandKeys(0);
                            resetTimer(556);
                        }
                        lastScreen = 12;
                    }
                }

                if ( (!isFireKey() && !isCancelKey()) && (SCREEN != 12)
                ) resetTimer(2);

                break;
            }

            case 16:
            {
                if(!dialogActive && !blocked) {
                    handleMovement();
                } else if(dialogActive)
                if(cameraState[4] != 0) {
                    cameraState[0] = cameraState[3] + 0;
                    cameraState[4] = 0;
                    cameraState[5] = 0;
                    cameraState[6] = 0;
                    setAnimation(0, 1024, cameraState[0]);
                }
                break;
            }

            case 17:
            {
                clearSoftKeys();

                counterAx++;

                if (counterAx == 30) {
                    resetStageState();
                    loadHud();

                    frameStartTime = System.currentTimeMillis();
                    dialogPending = false;
                    cursor = 0;
                    animTick = 0;
                    advanceHeld = false;
                    blocked = false;
                    isEnding = false;
                    hitFlag = false;
                    canTrigger = false;
                    dialogIndex = 0;
                    cursorIndex = -1;
                    busyFlag = 0;

                    hardMode = isUnlocked(currentLevel);

                    active = true;
                    loadLevelAssets();
                    resetClock();
                    active = false;
                    nextLevel = 0;

                    // first start opens the introduction dialog
                    if (firstRun) {
                        cellIndex = 0;
                        dialogActive = true;
                        cursorMode = 1;
                        firstRun = false;
                        dialogStyle = 0;
                        dialogType = 7;

                        dialogSprite = LevelData.DIALOGS[7][2 + 3 * cellIndex];
                        dialogLength= LevelData.DIALOGS[7][1 + 3 * cellIndex];


                        SCREEN = 27;
                        lastScreen = 27;
                        soundPlayer.play(6);
                        if (dialogLayers == null) {

                            dialogLayers = ResourceLoader.loadSprites(28673);
                            loadImages(28672);
                            setAnimation(slotDialog, 28672, 0);
                        }

                        setCommandKeys(0);

                    } else {
                        SCREEN = 16;
                        setCommandKeys(0);
                    }

                    resetTimer(556);
                    saveOrLoad((byte)1);
                    backgroundSprites = null;
                    hudSprites = null;
                    hudLayers = null;
                    System.gc();
                }

                break;
            }

        }
    }

    public void updateHitbox()
    {
        switch(cameraState[3])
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


    public void handleMovement()
    {
        switch(cameraState[4]) {

            default:
                break;

            case 0:
                if(dialogPending) {
                    return;
                }
                if(isLeftKey() || isLeftAltKey()) {
                    cameraState[3] = 0;
                    cameraState[0] = 6;
                    cameraState[4] = 1;
                    cameraState[5] = -4;
                    cameraState[6] = 0;
                    setAnimation(0, 1024, cameraState[0]);
                }
                else if(isRightKey() || isRightAltKey()) {
                    cameraState[3] = 1;
                    cameraState[0] = 7;
                    cameraState[4] = 1;
                    cameraState[5] = 4;
                    cameraState[6] = 0;
                    setAnimation(0, 1024, cameraState[0]);
                }
                else if(isUpKey() || isUpAltKey()) {
                    cameraState[3] = 2;
                    cameraState[0] = 4;
                    cameraState[4] = 1;
                    cameraState[5] = 0;
                    cameraState[6] = -4;
                    setAnimation(0, 1024, cameraState[0]);
                }
                else if(isDownKey() || isDownAltKey()) {
                    cameraState[3] = 3;
                    cameraState[0] = 5;
                    cameraState[4] = 1;
                    cameraState[5] = 0;
                    cameraState[6] = 4;
                    setAnimation(0, 1024, cameraState[0]);
                }
                break;

            case 1:
                int dir = cameraState[3];
                if(isLeftKey() || isLeftAltKey())
                    dir = 0;
                else if(isRightKey() || isRightAltKey())
                    dir = 1;
                else if(isUpKey() || isUpAltKey())
                    dir = 2;
                else if(isDownKey() || isDownAltKey())
                    dir = 3;
                else
                    resetPosition();
                if(dir != cameraState[3]) {
                    cameraState[3] = dir;
                    switch(dir) {
                        default:
                            break;

                        case 0:
                            cameraState[0] = 6;
                            cameraState[4] = 1;
                            cameraState[5] = -4;
                            cameraState[6] = 0;
                            setAnimation(0, 1024, cameraState[0]);
                            break;

                        case 1:
                            cameraState[0] = 7;
                            cameraState[4] = 1;
                            cameraState[5] = 4;
                            cameraState[6] = 0;
                            setAnimation(0, 1024, cameraState[0]);
                            break;

                        case 2:
                            cameraState[0] = 4;
                            cameraState[4] = 1;
                            cameraState[5] = 0;
                            cameraState[6] = -4;
                            setAnimation(0, 1024, cameraState[0]);
                            break;

                        case 3:
                            cameraState[0] = 5;
                            cameraState[4] = 1;
                            cameraState[5] = 0;
                            cameraState[6] = 4;
                            setAnimation(0, 1024, cameraState[0]);
                            break;
                    }
                }
                break;

            case 2:
                if(getAnimTime(0) + scrollY >= animDuration(cameraState[0])) {
                    moveCounter = 0;
                    cameraState[0] = cameraState[3] + 0;
                    cameraState[4] = 0;
                    cameraState[5] = 0;
                    cameraState[6] = 0;
                    setAnimation(0, 1024, cameraState[0]);
                }
                break;

            case 3:
                dialogStyle = 0;
                dialogActive = true;
                dialogType = 6;
                cameraState[0] = cameraState[3] + 0;
                cameraState[4] = 0;
                cameraState[5] = 0;
                cameraState[6] = 0;
                break;
        }
    }

    public void loadLevelAssets()
    {
        resetSlots();
        loadCommonSprites();
        loadCommonImage();
        loadFrame();
        if(active) {
            updateSlotCounts();
            clearEntryFlags();
            checkIntroDialog();
        }
        loadLevelTiles();
        loadLevelTileImage();
        loadLevelSprites();
        loadLevelImage();
        placeActions();
        if(counterSprites == null)
            loadHud();
    }

    public void placeActions()
    {
        for(int i = 0; i < actionCount; i++) {
            setAnimation(100 + i, LevelData.LEVEL_IMAGES[currentLevel], actionList[i][4]);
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

    public void checkIntroDialog()
    {
        if(currentLevel == 0 || currentLevel == 1 || currentLevel == 5 || isUnlocked(currentLevel))
            if(currentLevel == 4) {
                if(hardMode && flags[currentLevel] == 0 && levelCleared[currentLevel] == 0) {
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

    public void prepareStage()  {
        resetStageState();
        loadStageData();
        buildStageMap();
        loadLayers();
        setBackground();
        placeSprites();
        if (counterSprites == null)
            loadHud();
        loadTiles();
        releaseScene();

        if (currentStage == 7 || currentStage == 8 || currentStage == 9)
            if (overlayImage == null)
                overlayImage = ResourceLoader.getImage(1030);

    }

    public void resetStageState()    {
        attackCooldown = 0;
        attackTimer = 0;
        finished = false;

        animStep = 0;
        animDirection = 1;
        cursorMode = 0;
        bonusPhase = false;
        switch (currentStage)  {
            case 7:
                lives = 5;
                hitsA = 0;
                hitsB = 0;
                isAnswerChosen = false;
                playerVx = 0;
                missCount = 0;
                flashing = false;
                for (int idx = 0; idx <= 11; idx++) {
                    enemyX[idx] = -100;
                    enemyY[idx] = -100;
                }
                break;
            case 8:
                isBlocked = false;
                doorX[0] = 2 *random(0, 4);
                break;
            case 9:
                direction = 0;
                cursor    = 0;
                moveTicks = 0;
                currentRound = 0;
                hasKey    = false;
                isDead    = false;
                confirmed = false;
                isTargeting = false;

                drawMenu  = false;
                isFalling = false;
                isStunned = false;
                roundScore = 0;
                for (int idx = 0; idx < 12; idx++)  {
                    charIndex[idx] = 0;
                    displayText[idx] = " ";
                    moveTicks = 0;
                }
                break;
        }

        stageDone = false;
    }

    public void loadHud() {
        if (counterSprites == null)  {
            counterSprites = ResourceLoader.loadSprites(9217);
            loadImages(9216);
        }
        if (monitorSprites == null)  {
            monitorSprites = ResourceLoader.loadSprites(26625);
            loadImages(26624);
            setAnimation(slotHudLeft, 26624, 0);
            setAnimation(slotHudRight, 26624, 1);
        }
    }

    public void loadTiles() {
        wheelSprites = ResourceLoader.loadSprites(11266);
        loadImages(11264);
    }

    public void loadLayers() {
        sprites[1] = ResourceLoader.loadSprites(LevelData.STAGE_SPRITES[currentStage]);
        if (stageLayers == null)  {
            stageLayers = ResourceLoader.loadSprites(27649);
            loadImages(27648);
        }
    }

    public void setBackground() {
        loadImages(LevelData.STAGE_IMAGES[currentStage]);
    }



    public void placeSprites() {
        for (int idx = entities.length - 1; idx >= 0; idx--)  {
            if (entities[idx][3] != -1)
                setAnimation(idx, LevelData.STAGE_IMAGES[currentStage], entities[idx][3]);
        }
    }



    public void resetSlots() {
        if(flagV) {
            if(active) {
                bossIndex = 0;
                enemyCount = 0;
                actionCount = 0;
                triggerCount = 0;
            }
            comboCount = 0;
            for (int i = 0; i < eventEntries.length; i++) {
                for (int j = 0; j < 3; j++) {
                    eventEntries[i][j] = -1;
                }
            }
            loadEvents(LevelData.LEVEL_EVENTS[currentLevel]);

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
}
