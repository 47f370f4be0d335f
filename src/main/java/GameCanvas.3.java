import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData {

    public static int SCREEN = 0;

    public static int lastScreen = 0;
    public static Image hudImage;
    public static Image backImage;

    public static int stateTick = 0;

    public Sprite[][] sprites;

    private Sprite[] buttonSprites2;
    private Sprite[] barSprites;
    private Sprite[] iconSprites;

    public static int currentStage = 0;
    public static int stepCount = 0;
    public static int blinkCounter = 0;

    public static int actionBarOffset = -40;

    public static int bingoFlag = 0;

    public static boolean dialogPending = false;

    public static boolean overlayActive = false;
    public static boolean overlayPending = false;

    public static int clueWord = 0;

    public static boolean gameActive = false;

    public static int hitCount = 0;

    public static int barWidth = 80;

    public String message = "";

    public static int[] cameraState = new int[7];

    public int[][] entityGrid;

    public short[][][] levelMap;

    public static boolean active = false;

    public static int[][] hitAreas;
    public static int hitAreaIndex = 0;
    public static int[][] enemyTable;

    public AudioManager audio;

    private int scrollY = 0;

    public static int pauseTick = 0;

    public static int barValue = 0;
    public static int barAlpha = 0;

    // the prompt icon alternates between the top and the bottom of the screen
    public boolean spawnOnTop;

    public short successCount;
    public short missCount;
    public short promptCount;
    public short lateCount;

    public short lives = 5;
    public int bonus = 0;

    public int[] reelValues = new int[4];

    public boolean reelsStarted;

    public static boolean drawMenu = true;
    public static boolean stageWon = false;
    public static boolean stageOver = false;

    public static boolean promptAnswered = false;
    public static int promptKey = 0;

    public int effectSlot = 100;
    public int barSlot = 150;
    public int leftIconSlot = 110;
    public int rightIconSlot = 120;

    public boolean promptActive;

    public void paintStage(Graphics g) {
        switch (currentStage) {
            case 0:
                if (entityGrid[0][6] != 6 && entityGrid[0][6] != 7) {
                    drawBar(g);
                }
                switch (entityGrid[0][6]) {
                    case 0:
                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        drawMessage(g, getText(178));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                if (entityGrid[0][6] != 6 && entityGrid[0][6] != 7) {
                    drawBar(g);
                }
                switch (entityGrid[0][6]) {
                    case 0:

                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        drawMessage(g, getText(178 + currentStage));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                }
                break;
            case 2:
                if (entityGrid[0][6] != 6 && entityGrid[0][6] != 7) {
                    drawBar(g);
                }
                switch (entityGrid[0][6]) {
                    case 0:

                        g.setColor(0);
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMenu = false;
                        drawMessage(g, getText(180));
                        drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
                        break;

                    case 3:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                }
                break;
            case 7:
                switch (entityGrid[0][6]) {
                    case 0:
                        g.setColor(0);
                        drawClippedImage(g, 5, 60, 166, 100);
                        drawMessage(g, getText(187));
                        break;
                    case 3:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                    case 4:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                }
                break;
            case 8:
                if (entityGrid[1][6] == 0) {
                    g.setColor(0);
                    drawClippedImage(g, 2, 60, 172, 100);
                    drawMessage(g, getText(188));
                    break;
                }
                if (entityGrid[3][6] == 8) {
                    drawCurtain(g, entityGrid[3][5]);
                }
                break;
            case 9:
                switch (entityGrid[0][6]) {
                    case 0:
                        drawClippedImage(g, 10, 10, 156, 200);
                        drawMessage(g, getText(190));
                        break;
                    case 4:
                        drawCurtain(g, entityGrid[0][5]);
                        break;
                }
                break;
        }
    }

    // closes two bands from the top and the bottom edge, op pixels high each
    public void drawCurtain(Graphics g, int op) {
        if (op >= 0) {
            g.setColor(16724940);
            g.fillRect(0, 0, 176, op);
            g.fillRect(0, 220 - op, 176, op);
            drawSpriteFrame(g, buttonSprites2, 12289, 2, 88, op, 0);
            drawSpriteFrame(g, buttonSprites2, 12289, 3, 88, 220 - op, 0);
        }
    }

    public void drawMessage(Graphics g, String stg) {
        if (currentStage != 8 && currentStage != 7) {
            drawWrappedText(g, stg, 88, 156, 7, 25, 17, 0, 0);
            drawMenuItem(g, getText(185), 88, 180, 17, 1, 0);
        } else {
            if (currentStage == 8) {
                drawSpriteFrame(g, sprites[1], 13313, reelValues[0], 4, 63, 0);
                drawMenuItem(g, getText(185), 88, 145, 17, 1, 0);
                drawWrappedText(g, stg, 111, 126, 10, 60, 17, 0, 0);
            } else {
                drawMenuItem(g, getText(185), 88, 145, 17, 1, 0);

                drawWrappedText(g, stg, 88, 126, 10, 50, 17, 0, 0);

            }

        }
    }

    public void drawBar(Graphics g) {
        drawSpriteFrame(g, barSprites, 9216, 6, 88, 193, 0);
        int ancho = 72 * barValue / 100;

        g.setColor(255, 0, 0);
        g.drawLine(52, 191, 52 + ancho, 191);
        g.drawLine(52, 192, 52 + ancho, 192);
        g.drawLine(52, 193, 52 + ancho, 193);
        g.drawLine(52, 194, 52 + ancho, 194);
        if (ancho < 72) {
            drawSpriteFrame(g, barSprites, 9216, 7, 127, 193, 0);
            drawSpriteFrame(g, barSprites, 9216, 7, 52 + ancho, 196, 0);

            drawAnimation(g, iconSprites, leftIconSlot, 5, 203, 0);

            drawAnimation(g, iconSprites, rightIconSlot, 153, 203, 0);

        } else {
            // the full-bar animation is started once, then played on the following frames
            if (blinkCounter == 0) {
                blinkCounter++;
                startAnimation(barSlot, 9216, 2);
            } else {
                updateAnimation(barSlot, scrollY);
                drawAnimation(g, barSprites, barSlot, 130, 191, 0);
                drawAnimation(g, barSprites, barSlot, 52 + ancho, 196, 0);
            }

        }

    }

    public void updateState() {
        switch (this.currentStage) {
            case 0:
                this.updateIntro();
                break;
            case 1:
                this.updateStageOne();
                break;
            case 2:
                this.updateStageTwo();
                break;
            case 3:
                this.updateStageThree();
                break;
            case 4:
                this.updateStageFour();
                break;
            case 5:
                this.updateStageFive();
                break;
            case 6:
                this.updateStageSix();
                break;
            case 7:
                this.updateEntities();
                if (this.stageOver) {
                    this.stageOver = false;
                    this.stateTick = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
            case 8:
                this.updateReels();
                if (this.stageOver) {
                    this.stageOver = false;
                    this.stateTick = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
            case 9:
                this.updateQuizRound();
                if (this.stageOver) {
                    this.stageOver = false;
                    this.stateTick = 0;
                    this.SCREEN = 20;
                    this.clearSoftKeys();
                    this.setCommandKeys(3);
                }
                break;
        }
    }

    public void updateEntities() {
        for (int i = 0; i < entityGrid.length; i++) {
            switch (entityGrid[i][7]) {
                case 101:
                    switch (entityGrid[i][6]) {
                        case 0:
                            entityGrid[i][5]++;
                            if (!isSelectPressed() && !isFirePressed()) {
                                continue;
                            }
                            entityGrid[i][6] = 1;
                            entityGrid[i][5] = 0;
                            triggerFeedback(105);
                            continue;
                        case 1:
                            // a new prompt appears every 25 ticks, asking for key 4 or key 6
                            if (!promptActive && entityGrid[i][5] % 25 == 0 && entityGrid[i][5] > 8) {
                                promptKey = randomRange(0, 1);
                                if (promptKey == 0) {
                                    promptKey = 4;
                                } else {
                                    promptKey = 6;
                                }
                                promptActive = true;
                                promptAnswered = false;
                                promptCount++;
                                entityGrid[i][5] = 0;
                                if (!spawnOnTop) {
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
                            if (isKeyDown((byte) (promptKey + 16)) && !promptAnswered && promptActive
                                    && getAnimationFrame(effectSlot + promptKey) == 3) {
                                promptAnswered = true;
                                entityGrid[i][5] = 0;
                                if (!spawnOnTop) {
                                    spawnEntity(2, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(2, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 0);
                                successCount++;
                                if (successCount % 3 == 0 && successCount > 0) {
                                    bonus++;
                                    entityGrid[i][6] = 2;
                                    if (successCount == 3) {
                                        lives--;
                                        startAnimation(i, 10240, 0);
                                    } else if (successCount == 6) {
                                        lives--;
                                        startAnimation(i, 10240, 1);
                                    } else if (successCount == 9) {
                                        lives--;
                                        startAnimation(i, 10240, 2);
                                    }
                                }
                                triggerFeedback(100);
                            } else if (isAnyKeyDown() && !isLeftSoftKeyPressed() && !isRightSoftKeyPressed()
                                    && !promptAnswered && promptActive && getAnimationFrame(effectSlot + promptKey) == 3) {
                                promptAnswered = true;
                                if (!spawnOnTop) {
                                    spawnEntity(3, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(3, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 1);
                                missCount++;
                                triggerFeedback(101);
                            } else if (!promptAnswered && promptActive && getAnimationFrame(effectSlot + promptKey) == 4) {
                                lateCount++;
                                if (!spawnOnTop) {
                                    spawnEntity(3, effectSlot, 152, 0, 0, 0, 0);
                                } else {
                                    spawnEntity(3, effectSlot, 24, 0, 0, 0, 0);
                                }
                                startAnimation(effectSlot, 9216, 1);
                            }
                            if (promptCount % 3 == 0 && promptCount > 0 && !promptActive && (lateCount > 0 || missCount > 0)) {
                                lateCount = 0;
                                missCount = 0;
                                bonus++;
                                if (successCount % 2 == 0) {
                                    startAnimation(i, 10240, 3);
                                } else {
                                    startAnimation(i, 10240, 4);
                                }
                                if (successCount < 3) {
                                    successCount = 0;
                                } else if (successCount < 6) {
                                    successCount = 3;
                                } else if (successCount < 9) {
                                    successCount = 6;
                                }
                                lives--;
                                entityGrid[i][6] = 2;
                                entityGrid[i][5] = 0;
                            }
                            entityGrid[i][5]++;
                            if (entityGrid[i][5] % 25 == 0) {
                                spawnOnTop = !spawnOnTop;
                            }
                            continue;
                        case 2:
                            if (getAnimationFrame(i) == 7) {
                                audio.playSound(7);
                            }
                            continue;
                        case 3:
                            if (entityGrid[i][5] < 110) {
                                entityGrid[i][5] += 110;
                                clearSoftKeys();
                                continue;
                            }
                            if (entityGrid[i][5] >= 110) {
                                entityGrid[i][5] = 110;
                                stageWon = true;
                                barValue = 0;
                                barAlpha = 0;
                            }
                            continue;
                        case 4:
                            if (entityGrid[i][5] < 110) {
                                entityGrid[i][5] += (110 - entityGrid[i][5]) / 4 + 1;
                                continue;
                            }
                            if (entityGrid[i][5] >= 110) {
                                entityGrid[i][5] = 110;
                                stageOver = true;
                                entityGrid[i][6] = -100;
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

    public void updateReels() {
        for (int i = 0; i < entityGrid.length; i++) {
            switch (entityGrid[i][7]) {
                case 100:
                    switch (entityGrid[i][6]) {
                        case 0:
                            entityGrid[i][5]++;
                            if (!isSelectPressed() && !isFirePressed()) {
                                continue;
                            }
                            entityGrid[i][6] = 3;
                            entityGrid[i][5] = 0;
                            startAnimation(i, 13313, 2);
                            entityGrid[i + 1][6] = 200;
                            startAnimation(i + 1, 13313, 3);
                            entityGrid[i + 2][6] = 200;
                            startAnimation(i + 2, 13313, 4);
                            reelsStarted = true;
                            triggerFeedback(101);
                            continue;
                        case 3:
                            // first reel stops
                            if (!isFirePressed() && !isSelectPressed()) {
                                continue;
                            }
                            if (getAnimationFrame(i) != 1 && getAnimationFrame(i) != 3 && getAnimationFrame(i) != 5
                                    && getAnimationFrame(i) != 7) {
                                entityGrid[i][6] = 6;
                                reelValues[1] = getAnimationFrame(i);
                            } else {
                                entityGrid[i][6] = 6;
                                reelValues[1] = getAnimationFrame(i) + 1;
                            }
                            audio.playSound(8);
                            if (reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entityGrid[i][1] + 11 + 8, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entityGrid[i][1] + 11 + 8, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            triggerFeedback(21);
                            continue;
                        case 4:
                            // second reel stops
                            if (!isFirePressed() && !isSelectPressed()) {
                                continue;
                            }
                            if (getAnimationFrame(i) >= 7) {
                                reelValues[2] = getAnimationFrame(i) - 7;
                            } else {
                                reelValues[2] = 2 + getAnimationFrame(i);
                            }
                            entityGrid[i][6] = 7;
                            if (reelValues[2] == 3 || reelValues[2] == 5 || reelValues[2] == 7 || reelValues[2] == 1) {
                                reelValues[2] = reelValues[2] + 1;
                                if (reelValues[2] > 8) {
                                    reelValues[2] = 0;
                                }
                            }
                            audio.playSound(8);
                            if (reelValues[2] == reelValues[1] && reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entityGrid[i][1] + 11 + 4, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entityGrid[i][1] + 11 + 4, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            triggerFeedback(22);
                            continue;
                        case 5:
                            // third reel stops
                            if (!isFirePressed() && !isSelectPressed()) {
                                continue;
                            }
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
                            audio.playSound(8);
                            if (reelValues[3] == reelValues[2] && reelValues[2] == reelValues[0] && reelValues[1] == reelValues[0]) {
                                spawnEntity(6, effectSlot, entityGrid[i][1] + 11, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 8);
                            } else {
                                spawnEntity(7, effectSlot, entityGrid[i][1] + 11, entityGrid[i][2] - 82, 0, 0, 0);
                                startAnimation(effectSlot, 13313, 9);
                            }
                            entityGrid[i][5] = -25;
                            entityGrid[i][6] = 8;
                            triggerFeedback(23);
                            continue;
                        case 6:
                            if (entityGrid[i][5]++ > 20) {
                                entityGrid[i][5] = 0;
                                entityGrid[i][6] = 9;
                                entityGrid[i + 1][6] = 4;
                            }
                            continue;
                        case 7:
                            if (entityGrid[i][5]++ > 20) {
                                entityGrid[i][5] = 0;
                                entityGrid[i][6] = 9;
                                entityGrid[i + 1][6] = 5;
                            }
                            continue;
                        case 8:
                            if (entityGrid[i][5] < 0) {
                                entityGrid[i][5]++;
                                continue;
                            }
                            if (entityGrid[i][5] < 110 && !updateAnimation(effectSlot, scrollY)) {
                                entityGrid[i][5] += (110 - entityGrid[i][5]) / 4 + 1;
                                continue;
                            }
                            if (entityGrid[i][5] >= 110) {
                                entityGrid[i][5] = 110;
                                if (reelValues[3] == reelValues[0] && reelValues[2] == reelValues[0] && reelValues[1] == reelValues[0]) {
                                    stageWon = true;
                                } else {
                                    stageOver = true;
                                }
                                barValue = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                case 101:
                    switch (entityGrid[i][6]) {
                        case 0:
                            entityGrid[i][5]++;
                            if (reelsStarted) {
                                reelsStarted = false;
                                entityGrid[i][6] = 1;
                                entityGrid[i][5] = 0;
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

}
