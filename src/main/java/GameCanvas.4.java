import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData {
    public static int screenState = 0;
    public static Image screenImage;
    public static int cursor = 0;
    private Sprite[] sprites;
    public static int currentStage = 0;
    public static int stageStep = 0;
    public static int blinkCounter = 0;
    public static int barOffset = -40;
    public static boolean active = false;
    public static boolean waiting = false;
    public static int selectedIndex = 0;
    public static boolean highlight = false;
    public static int scrollOffset = 0;
    public static int panelY = 80;
    public String label = "";
    public int[][] entities;
    public short[][][] levelMap;
    private short[][] tileLayer;
    public int mapSize = 512;
    public int mapOffset = 0;
    public static boolean loaded = false;
    public static boolean firstRun = true;
    public static int posX = 0;
    public static int posY = 0;
    public static int[][] pathTable;
    public static int pathCount = 0;
    public static int[][] itemTable;
    public static int itemCount = 0;
    public static int[][] effectTable;
    public boolean dirty = false;
    public SoundPlayer soundPlayer;
    public static int stageTimer = 0;

    // thanh progress
    private final int EXP_MAX = 100;
    public static int barValue = 0;   // exp hiện tại
    private final int MAX_BAR_WIDTH = 40;
    public static int idleTicks = 0;
    public static int fadeLevel = 0;

    public int moveY;
    public int currentRound = 0;
    public int attackCooldown = 0;
    public boolean isAnswerChosen;
    public boolean confirmed;
    public boolean isDead;
    public boolean isFalling;
    private int lastIndex = -1;

    // menu game
    public static boolean drawMenu = true;
    public static boolean finished;
    public static boolean stageRunning = false;
    public static boolean stageComplete = false;
    public static boolean isBonusEarned = false;
    public static int lastSceneId = 0;
    public static int choice = 0;
    public int[] charIndex = new int[14];
    public String[] displayText = new String[14];
    public boolean hasKey;
    public static boolean dialogActive = false;
    public static int animDirection = 1;
    public Sprite cachedImage = null;
    public static int animTick = 0;
    public static int bossCleared = 0;
    public int fadeLevel3 = 100;
    public boolean explosionActive;

    public void updateQuizRound() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    if (entities[i][7] == 10) {
                        entities[i][5]++;
                        if (isLeftKey())
                            cursor--;
                        if (isRightKey())
                            cursor++;

                        if (isConfirmKey() || isSelectKey()) {
                            entities[i][6] = 1;
                            entities[i][5] = 0;
                            displayText[0] = " ";
                            resetTimer(44);

                            if (cachedImage != null) {
                                cachedImage = null;
                                System.gc();
                            }
                        }
                    }
                    break;
                case 1:
                    if (entities[i][8] == currentRound && !isDead) {
                        if (charIndex[i] < getString(entities[i][4]).length() && !isFalling) {
                            displayText[i] = getString(entities[i][4]).substring(0, charIndex[i]);
                            charIndex[i]++;
                        }

                        if (charIndex[i] >= getString(entities[i][4]).length()) {
                            if (i > ((currentRound * 4) + 2)) {
                                hasKey = true;
                                if (i < 11)
                                    entities[i + 1][6] = 1;
                                break;
                            }
                            entities[i + 1][6] = 1;
                        }

                        if (isFalling) {
                            attackCooldown++;
                            if (attackCooldown > 40) {
                                attackCooldown = 0;
                                isFalling = false;
                            }
                        }
                    }
                    if (hasKey) {
                        if (isSelectKey() || isConfirmKey()) {
                            hasKey = false;
                            isAnswerChosen = true;

                            if ((moveY + 1) == LevelData.ANSWER_KEY[currentRound][0]) {
                                if (i < 11) {
                                    confirmed = false;
                                    if (!explosionActive) {
                                        queueEvent(8, fadeLevel3, 2, entities[i + 1][2] + 5 + 20 * moveY, 0, 0, 0);
                                        applyEffect(fadeLevel3, 22528, 1);
                                    }
                                }
                            } else if (entities[i][6] != 4) {
                                confirmed = true;
                                if (i < 11) {
                                    if (!explosionActive) {
                                        queueEvent(9, fadeLevel3, 2, entities[i + 1][2] + 5 + 20 * moveY, 0, 0, 0);
                                        applyEffect(fadeLevel3, 22528, 0);
                                    }
                                }
                            }
                            resetTimer(11);
                        }
                        if (isAnswerChosen && explosionActive) {
                            explosionActive = false;
                            isAnswerChosen = false;
                            hasKey = false;
                            if (confirmed)
                                entities[i][6] = 100;
                            else {
                                if (i < 11)
                                    entities[i + 1][6] = 1;
                            }
                            isFalling = true;

                            if (currentRound < 2) {
                                currentRound++;
                            } else {
                                explosionActive = true;
                                isDead = true;
                                entities[i][5] = -30;
                                entities[i][6] = 4;
                            }

                            for (int j = 0; j < 12; j++) {
                                charIndex[j] = 0;
                                displayText[j] = " ";
                                moveY = 0;
                            }
                        }
                        if ((isLeftKey() || isAltLeftKey()) && !isAnswerChosen && !isDead) {
                            moveY--;
                            if (moveY < 0)
                                moveY = 2;
                            resetTimer(12);
                        }
                        if ((isRightKey() || isAltRightKey()) && !isAnswerChosen && !isDead) {
                            moveY++;
                            if (moveY > 2)
                                moveY = 0;
                            resetTimer(13);
                        }
                    }

                    break;

                case 4:
                    isAnswerChosen = false;
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        entities[i][5] = 110;

                        if (currentRound <= 2 && confirmed) {
                            confirmed = false;
                            isBonusEarned = true;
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

    public void updateStageOne() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        lastIndex = -1;
                        animDirection = 1;
                        animTick = 0;
                        entities[i][6] = 2;
                        stageRunning = true;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        applyEffect(i, 6144, lastSceneId);
                        choice = 4;
                        cursor = 0;

                        soundPlayer.playTrack(2 + currentStage);
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;
                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }

                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;
                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;

                        resetTimer(101);
                    }
                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();
                        stageRunning = false;
                        entities[i][5] = 110;
                        stageComplete = true;

                        barValue = 0;
                        idleTicks = 0;
                    }
                    break;

                case 6:
                    if ((isConfirmKey() || isSelectKey()) && (fadeLevel >= 198) && (isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;

                        finished = false;
                        entities[i][6] = 7;
                        resetTimer(22);
                    }
                    break;
            }
    }

    public void updateStageTwo() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        animDirection = 1;
                        lastIndex = -1;
                        animTick = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        applyEffect(i, 7168, lastSceneId);
                        stageRunning = true;
                        choice = 4;
                        cursor = 0;

                        soundPlayer.playTrack(2 + (currentStage - 4));
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }
                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;

                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;

                        resetTimer(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();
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
                        resetTimer(22);
                    }
                    break;
            }
    }

    public void updateStageThree() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;
                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        animDirection = 1;
                        lastIndex = -1;
                        animTick = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        stageRunning = true;
                        applyEffect(i, 8192, lastSceneId);
                        choice = 4;
                        cursor = 0;

                        soundPlayer.playTrack(2 + (currentStage - 4));
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }

                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;

                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        resetTimer(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();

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
                        resetTimer(22);
                    }
                    break;
            }
    }

    public void updateStageFour() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        animDirection = 1;
                        lastIndex = -1;
                        animTick = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        stageRunning = true;
                        applyEffect(i, 11265, lastSceneId);
                        choice = 4;
                        cursor = 0;

                        soundPlayer.playTrack(2 + (currentStage - 4));
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }

                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;

                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        resetTimer(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();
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
                        resetTimer(22);
                    }
                    break;
            }
    }

    public void updateStageFive() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        animDirection = 1;
                        lastIndex = -1;
                        animTick = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        stageRunning = true;
                        applyEffect(i, 12288, lastSceneId);
                        choice = 4;
                        cursor = 0;
                        soundPlayer.playTrack(2 + currentStage);
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }

                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;

                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        resetTimer(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();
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
                        resetTimer(22);
                    }
                    break;
            }
    }

    public void updateStageSix() {
        for (int i = 0; i < entities.length; i++)
            switch (entities[i][6]) {
                case 0:
                    entities[i][5]++;

                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        animDirection = 1;
                        lastIndex = -1;
                        animTick = 0;
                        entities[i][6] = 2;
                        entities[i][5] = 0;
                        lastSceneId = 0;
                        stageRunning = true;
                        applyEffect(i, 13312, lastSceneId);
                        choice = 4;
                        cursor = 0;
                        soundPlayer.playTrack(2 + currentStage);
                        resetTimer(102);

                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc(); // tuy chọn
                        }
                    }
                    if (isLeftKey()) {
                        cursor--;
                    }
                    if (isRightKey()) {
                        cursor++;
                    }
                    break;

                case 2:
                    idleTicks++;

                    if ((choice == 4 && (isUpKey() || isAltUpKey()) && !isDownKey() && !isAltDownKey())
                            || (choice == 6 && (isDownKey() || isAltDownKey()) && !isUpKey() && !isAltUpKey())) {

                        barValue = barValue + 1;
                        if (barValue >= EXP_MAX) {
                            barValue = EXP_MAX;
                        }

                        idleTicks = 0;
                        if (choice == 4)
                            choice = 6;
                        else choice = 4;

                        resetTimer(100);
                    } else if (isAnyKeyDown() && !isFireKey() && !isCancelKey()) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        resetTimer(101);
                    }

                    // Giảm nhẹ theo thời gian nếu không nhấn lâu
                    if (idleTicks > 3) {
                        if (barValue > 0)
                            barValue = barValue - 1;
                        idleTicks = 0;
                    }

                    if (barValue >= EXP_MAX) {
                        blinkCounter = 0;
                        onBarFull();

                        entities[i][6] = 3;
                        entities[i][5] = -50;
                    }
                    barOffset = MAX_BAR_WIDTH * barValue / EXP_MAX - MAX_BAR_WIDTH;
                    // chọn mục
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeLevel = 0;
                        entities[i][6] = 6;
                        resetTimer(22);
                    }
                    break;

                case 3:
                    if (entities[i][5] < 0) {
                        entities[i][5]++;
                    } else if (entities[i][5] < 110) {
                        entities[i][5] += 110;
                        clearSoftKeys();
                    } else if (entities[i][5] >= 110) {
                        soundPlayer.stopTrack();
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
                        resetTimer(22);
                    }
                    break;
            }
    }


}
