import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData {

  public static int SCREEN = 0;

  /** screen to return to when the pause menu is left */
  public static int lastScreen = 0;

  public static Image hudImage;
  public static Image backImage;
  public static int charWidth;
  public static int lastKey;
  public static int cursor = 0;
  public static int savedCursor = 0;
  public static int fadeProgress = 0;

  public Sprite[][] sprites;
  private Sprite[] hudSprites;
  private Sprite[] hudLayers;
  private Sprite[] bgLayers;
  private Sprite[] buttonSprites;
  private Sprite[] buttonSprites2;
  private Sprite[] barSprites;
  private Sprite[] dropSprites;
  private Sprite[] buttonLayers;
  private Sprite[] dialogLayers;
  private Sprite[] backgroundSprites;
  private Sprite[] bonusLayers;
  private Sprite[] iconSprites;

  public static int dialogIndex = 0;
  public static int currentStage = 0;
  public static int stepCount = 0;
  public static int blinkCounter = 0;
  public static int busyFlag = 0;
  public static boolean dialogPending = false;
  public static boolean skipToLastStage = false;
  public String message = "";
  /** player state: [0] frame, [1] x, [2] y, [3] base frame, [4] action, [5] dx, [6] dy */
  public static int[] cameraState = new int[7];
  public short[][][] levelMap;
  public static int currentLevel = 0;
  public static int levelIndex = 0;

  public static int[][] eventEntries;
  public static int[][] hitAreas;
  /** number of used entries in hitAreas */
  public static int bossIndex = 0;

  public static int[][] enemyTable;
  public static int enemyCount = 0;

  public static int[][] actionList;
  public static int actionCount = 0;

  /** level exits: x, y, linked level */
  public static int[][] projTable;
  public static int triggerCount = 0;

  public long frameStartTime;
  public boolean dirty = false;

  public static int[] flags = new int[7];
  public static boolean altEndingDialog = false;

  public SoundPlayer soundPlayer;

  public int screenTicks = 0;
  private int scrollY = 0;

  public Grid grid;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static boolean drawMenu = true;
  public int dotCount = 0;
  public static int nextLevel = 0;
  public static boolean dialogActive = false;
  public static boolean blocked = false;
  public static boolean dialogEnding = false;
  public static boolean isEnding = false;
  public static int dialogType = 0;
  public static int dialogIndex2 = 0;
  public static int dialogSprite = 0;
  public static int dialogLength = 0;
  public static String dialogText = "";
  /** slide-in offset of the dialog panels, 40 when fully shown */
  public static int slideOffset = 0;
  /** dialog animation: 1 = opening (expanding), -1 = closing (shrinking) */
  public static int animDirection = 1;
  public static int cursorMode = 0;
  public static int[] hitbox = new int[4];
  public static boolean hitFlag = false;
  public static int playerX = 0;
  public static int playerY = 0;
  public static int actionType = 0;
  public static int cursorIndex = -1;
  public static int playerW;
  public static int playerH;
  public static int originX;
  public static int originY;
  public static boolean canTrigger;
  public static int animTick = 0;
  public static boolean advanceHeld = false;
  public static int dialogStyle = 0;

  // Board size in cells
  public static int boardWidth;
  public static int boardHeight;
  // Cell size
  public static int cellSize = 8;
  public static int cellSizeY = 8;

  /**
   * Draws the loading screen with an animated row of dots.
   * @param graphics the graphics context
   */
  public void drawLoading(Graphics graphics) {
    drawMenuBackground(graphics);
    if (hudSprites == null) {
      hudSprites = ResourceLoader.loadSprites(2050);
    }
    ((BaseCanvas) this).useSprites(hudSprites);

    drawMenuItem(graphics, ((BaseCanvas) this).getText(61), 88, 110, 17, 0, 0);

    int width1 = ((BaseCanvas) this).stringWidth(((BaseCanvas) this).getText(61));

    drawMenuItem(graphics, "...".substring(0, dotCount), 88 + (width1 >> 1) + 1, 110, 20, 0, 0);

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
    if ((cameraState[1] - camX) > 88) {
      int temp = (cameraState[1] - camX) - 88;
      cameraX += temp;
    }
    if ((cameraState[1] - camX) < 88) {
      int temp = 88 - (cameraState[1] - camX);
      cameraX -= temp;
    }
    if ((cameraState[2] - camY) > 165) {
      cameraY -= 165 - (cameraState[2] - camY);
    }
    if ((cameraState[2] - camY) < 165) {
      cameraY -= 165 - (cameraState[2] - camY);
    }
    clampCamera(cameraX, cameraY);
  }

  /**
   * Draws the map at the current camera position.
   * @param graphics the graphics context
   */
  public void drawMap(Graphics graphics) {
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
    cameraX = Math.max(0, Math.min(camX, cellSize * boardWidth - 176));
    cameraY = Math.max(0, Math.min(camY, cellSizeY * boardHeight - 220));
  }

  public void drawIcon(Graphics g, int type, int x, int y) {
    if (type == 2) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites, 17408, 2, x, y, 0);
    } else if (type == 3) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites, 17408, 3, x, y, 0);
    } else if (type == 0) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites, 17408, 0, x, y, 0);
    } else if (type == 1) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites, 17408, 1, x, y, 0);
    } else if (type == 4) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites, 17408, 4, x, y, 0);
    }
  }

  /**
   * Resets actions of type 5 and 6 to the idle state.
   */
  public static void resetTypes() {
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
    if (canTrigger) {
      drawNpcSprites(g);
    }

    frameStartTime = System.currentTimeMillis();
    updatePlayer(g);
    drawHotspots(g);
    drawItems(g);
    drawEnemies(g);
    flushDrawQueue(g);
    if (currentLevel == 4) {
      drawSpawnPoints(g);
    }

    if (canTrigger) {
      drawCursorTarget(g);
    }

    updateDialog(g);

    if (blocked) {
      blinkCounter += 110;
      drawCurtain(g, blinkCounter);
      if (isEnding) {
        resetPosition();
      }
      if (blinkCounter >= 110) {
        if (isEnding) {
          blocked = false;

          if (currentLevel == 0) {
            currentLevel = 4;
          } else {
            currentLevel = nextLevel;
          }
          SCREEN = 17;
          screenTicks = 0;
          clearSoftKeys();
        } else {
          blocked = false;
          blinkCounter = 0;
          if (skipToLastStage) {
            dialogIndex = LEVEL_STAGES[currentLevel].length - 1;
            currentStage = LEVEL_STAGES[currentLevel][dialogIndex];
            skipToLastStage = false;
          } else {
            currentStage = nextTarget();
          }
          if (dialogIndex >= LEVEL_STAGES[currentLevel].length) {
            isEnding = true;
          }
          SCREEN = 11;
          dotCount = 0;
          screenTicks = 0;
          clearSoftKeys();
        }

        soundPlayer.stop();
        releaseLayers();
        releaseMap();
        hudSprites = null;
        hudLayers = null;
        System.gc();
      }
    }
  }

  /**
   * @return the next stage of the current level
   */
  public int nextTarget() {
    return LEVEL_STAGES[currentLevel][dialogIndex++];
  }

  /**
   * @param g the graphics context
   */
  public void updateDialog(Graphics g) {
    if (dialogActive) {

      drawMenu = true;

      if (dialogType == 1) {
        blinkCounter++;
        if (blinkCounter > 10) {
          drawTitle(g);
          if ((isFireKey() || isConfirmKey()) && (slideOffset == 40)) {
            if (!advanceHeld) {
              cursor += 2;
            } else {
              advanceHeld = false;
              animTick++;
              dialogStyle = dialogStyle ^ 1;
              if (animTick >= 1) {
                dialogEnding = true;
                animDirection = -1;
              }
              cursor = 0;
            }
            resetTimer(1);
          }
        }
      } else if (dialogType == 6) {
        if (blinkCounter == 0) {
          addEffect(4, 0, 88, 110, 0, 0, 0);
        }
        if (blinkCounter <= 0) {
          blinkCounter++;
        }
        if (blinkCounter == 50) {
          actionType = 0;
          busyFlag = 0;
          dialogActive = false;
          dialogType = 0;
        }
      } else if (dialogType == 5) {
        dialogStyle = 0;
        drawDialog(g, dialogSprite, dialogText);
        if ((isFireKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            animTick++;
            dialogStyle = dialogStyle ^ 1;
            if (animTick >= dialogLength) {
              dialogEnding = true;
              animDirection = -1;
            }
            cursor = 0;
          }
          resetTimer(1);
        }
      } else if (dialogType == 4) {
        drawDialog(g, 0, ((BaseCanvas) this).getText(91));

        if ((isFireKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            animTick++;
            dialogStyle = dialogStyle ^ 1;
            if (animTick >= 1) {
              dialogEnding = true;
              animDirection = -1;
            }
            cursor = 0;
          }
          resetTimer(1);
        }

      } else if (dialogType == 2) {
        if (currentLevel == 0) {
          if (animTick == 1) {
            if (dialogIndex2 == 0) {
              dialogStyle = 2;
            }
          }
        }
        int dialogValue = LEVEL_DIALOGS[currentLevel][2 + 3 * dialogIndex2];
        if (currentLevel == 4) {
          // the alternative ending skips two lines of the dialog
          int textShift = 0;
          if (altEndingDialog && animTick >= 6) {
            textShift = 2;
          }
          drawDialog(g, dialogSprite, ((BaseCanvas) this).getText(LEVEL_DIALOGS[currentLevel][0 + 3 * dialogIndex2] + (animTick + textShift)));
        } else {
          drawDialog(g, dialogSprite, ((BaseCanvas) this).getText(LEVEL_DIALOGS[currentLevel][0 + 3 * dialogIndex2] + animTick));
        }

        if ((isFireKey() || isConfirmKey()) && (slideOffset == 40)) {
          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            animTick++;

            if (dialogStyle == 2) {
              dialogStyle = 1;
            }
            dialogStyle = dialogStyle ^ 1;

            if (animTick >= dialogLength) {
              dialogEnding = true;
              animDirection = -1;
            }
            cursor = 0;
          }
          resetTimer(1);
        }
      } else if (dialogType == 7) {
        int dialogValue = LEVEL_DIALOGS[7][2 + 3 * dialogIndex2];
        drawDialog(g, dialogSprite, ((BaseCanvas) this).getText(LEVEL_DIALOGS[7][0 + 3 * dialogIndex2] + animTick));
        if ((isFireKey() || isConfirmKey()) && (slideOffset == 40)) {

          if (!advanceHeld) {
            cursor += 2;
          } else {
            advanceHeld = false;
            if (animTick == 0) {
              dialogSprite = 1;
              dialogLength = 1;
            }
            if (animTick == 1) {
              dialogSprite = 3;
              dialogLength = 14;
            }
            if (animTick == 12) {
              dialogSprite = 1;
              dialogLength = 14;
            }

            animTick++;
            if (dialogStyle == 2) {
              dialogStyle = 1;
            }
            dialogStyle = dialogStyle ^ 1;

            if ((animTick >= dialogLength) && (animTick > 1)) {
              animDirection = -1;
            }
            cursor = 0;
          }
          resetTimer(1);
        }
      }
      if (dialogEnding) {
        if ((slideOffset <= 0) && (dialogType != 7)) {
          blinkCounter = 0;
          if (dialogType == 2) { // actions after the dialog
            switch (actionType) {
            case 2:
              cameraState[4] = 3;
              cameraState[5] = 0;
              cameraState[6] = 0;
              break;
            case 3:
            case 4: blocked = true; break;
            default: break;
            }
          } else if (dialogType == 5) { // actions after the dialog
            switch (actionType) {
            case 0: dialogPending = false; cursorIndex = -1; break;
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
          animTick = 0;
          animDirection = 1;
        }
      }
    }

    if (isCancelKey()) {
      savedCursor = cursor;
      if (SCREEN != 27) {
        lastScreen = 16;
      }
      SCREEN = 10;
      setCommandKeys(1);

      soundPlayer.stop();
      cursor = 0;

      resetTimer(3434);
      return;
    }
  }

  /**
   * @param g  the graphics context
   */
  public void drawTitle(Graphics g) {
    dialogStyle = 0;
    drawDialog(g, 0, ((BaseCanvas) this).getText(LEVEL_TITLES[currentLevel]));
  }

  /**
   * Draws the portrait next to the dialog text.
   * @param g  the graphics context
   * @param n  dialog style
   */
  public void drawPanel(Graphics g, int n) {
    if (((n == 1) || (n == 2)) && (dialogType != 7)) {
      ((BaseCanvas) this).drawSprite(g, sprites[3], 0x4800, 0, 5, 39, 0);
    } else if ((n == 0) && (dialogType == 7)) {
      ((BaseCanvas) this).drawSprite(g, sprites[3], 0x4800, 0, 171, 39, 2);
    } else if ((n == 1) && (dialogType == 7)) {
      ((BaseCanvas) this).drawSprite(g, sprites[3], 0x4800, 8, 5, 208, 0);
    } else if (dialogType != 7) {
      ((BaseCanvas) this).drawSprite(g, sprites[3], 0x4800, 1 + currentLevel, 171, 39, 0);
    }
  }

  /**
   * Slides the dialog panels in or out and draws the text once they are shown.
   * @param g  the graphics context
   * @param n  panel layout
   * @param text String
   */
  public void drawDialog(Graphics g, int n, String text) {
    if (n == 0) {
      dialogStyle = 0;
    }
    int dialogX = 15;
    int dialogY = 5;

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
    if ((animDirection > 0) && (slideOffset <= 40)) {
      slideOffset += (40 - slideOffset) / 2 * animDirection + 1;
    }
    if (animDirection < 0) {
      if (slideOffset <= 40) {
        slideOffset += slideOffset / 2 * animDirection - 1;
      }
      if ((slideOffset <= 0) && (dialogType == 7)) {
        dialogEnding = true;
      }
    }
    if (slideOffset > 38) {
      slideOffset = 40;
    }

    if (n == 0) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites2, 0x3001, 1, 88, -40 + slideOffset, 0);
    } else if (n == 1) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites2, 0x3001, 0, 88, 220 - slideOffset, 0);
    } else if (n == 2) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites2, 0x3001, 1, 88, -40 + slideOffset, 0);
    } else if (n == 3) {
      ((BaseCanvas) this).drawSprite(g, buttonSprites2, 0x3001, 0, 88, 220 - slideOffset, 0);
      ((BaseCanvas) this).drawSprite(g, buttonSprites2, 0x3001, 1, 88, -40 + slideOffset, 0);
    }
    if (slideOffset == 40) {
      if (cursorMode != 0) {
        drawPanel(g, dialogStyle);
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
  public void resetPosition() {
    cameraState[0] = cameraState[3] + 0;
    cameraState[4] = 0;
    cameraState[5] = 0;
    cameraState[6] = 0;
    ((BaseCanvas) this).setActorFrame(0, 1024, cameraState[0]);
  }

  /**
   * @param g  the graphics context
   * @return true if the player hits a level icon
   */
  public boolean collideLevel(Graphics g) {
    boolean flag1 = false;
    for (int i = 0; i < eventEntries.length; i++) {
      if (eventEntries[i][0] != -1) {
        short[] bounds = new short[5];
        ((BaseCanvas) this).getSpriteBounds(bounds, 20480, eventEntries[i][2], 0, 0);
        short width = bounds[2];
        short height = bounds[3];
        int objX = (eventEntries[i][0] - cameraX) + bounds[0];
        int objY = (eventEntries[i][1] - cameraY) + bounds[1];

        flag1 = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if (flag1) {
          resetPosition();
          break;
        }
      }
    }
    return flag1;
  }

  /**
   * Starts the transition when the player walks into a level exit.
   * @param g the graphics context
   */
  public void checkTriggers(Graphics g) {
    for (int i = 0; i < triggerCount; i++) {
      int width2 = 40;
      int height2 = 8;
      if ((currentLevel == 3) || (projTable[i][2] == 0)) {
        width2 = 8;
        height2 = 40;
      }
      int objX = projTable[i][0] - cameraX;
      int objY = projTable[i][1] - cameraY;
      if (BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width2, height2)) {
        canTrigger = false;
        if (!blocked) {
          blinkCounter = 0;
          isEnding = true;
          blocked = true;
          levelIndex = currentLevel;
          nextLevel = projTable[i][2];
        }
      }
    }
  }

  /**
   * @param g  the graphics context
   */
  public void updateEntities(Graphics g) {
    for (int i = 0; i < actionCount; i++) {
      if (actionList[i][0] != 0) {
        short[] bounds = new short[5];
        ((BaseCanvas) this).getActorBounds(bounds, 100 + i, 0, 0);
        short width = bounds[2];
        short height = bounds[3];
        int objX = actionList[i][1] - cameraX + bounds[0];
        int objY = actionList[i][2] - cameraY + bounds[1];

        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if (collided) {
          resetPosition();
        }
        // entities far from the player are marked with state 2
        switch (actionList[i][0]) {
        case 1: onGuardNpc(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 4: onUseEnemy(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 5: handleInteraction(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 6: triggerDialog(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 7: onSearchNpc(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
          actionList[i][5] = 2;
        } break;
        case 8: onUseItem(g, i, collided); if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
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
    for (int i = 0; i < enemyCount; i++) {
      if (enemyTable[i][0] != 0) {
        int width = sprites[2][enemyTable[i][4]].getWidth(0);
        int height = sprites[2][enemyTable[i][4]].getHeight(0);
        int objX = enemyTable[i][1] - cameraX + sprites[2][enemyTable[i][4]].getOffsetX(0);
        int objY = enemyTable[i][2] - cameraY + sprites[2][enemyTable[i][4]].getOffsetY(0);

        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width, height);
        if ((collided) && (cursorIndex != actionType)) {

          dialogActive = true;
          dialogType = 5;
          dialogIndex2 = enemyTable[i][5];
          if (dialogIndex2 < NPC_ACTIONS[enemyTable[i][0]].length) {
            actionType = NPC_ACTIONS[enemyTable[i][0]][dialogIndex2];
            cursorIndex = actionType;
            if (actionType != 0) {
              enemyTable[i][5]++;
            }
          }
          dialogText = ((BaseCanvas) this).getText(NPC_DIALOGS[enemyTable[i][0]][0 + 3 * dialogIndex2]);
          dialogSprite = NPC_DIALOGS[enemyTable[i][0]][2 + 3 * dialogIndex2];
          dialogLength = NPC_DIALOGS[enemyTable[i][0]][1 + 3 * dialogIndex2];

          if (actionType == 0) {
            enemyTable[i][0] = 0;
            enemyTable[i][3] = 0;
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
    boolean flag1 = false;
    updateCursorBox();
    for (int i = 0; i < 2; i++) {
      int cell = getCell(hitbox[0 + i * 2] >> 3, hitbox[1 + i * 2] >> 3);
      // the low 12 bits hold the tile index
      if (cell - 4096 * (cell >> 12) <= WALL_LIMITS[currentLevel]) {
        flag1 = true;
        resetPosition();
        break;
      }
    }

    return flag1;
  }

  /**
   * @param g  the graphics context
   */
  public void updateObjects(Graphics g) {
    for (int i = 0; i < bossIndex; i++) {
      if (hitAreas[i][3] != -1) {
        byte width2 = OBJECT_SIZES[hitAreas[i][3]][0];
        byte height2 = OBJECT_SIZES[hitAreas[i][3]][1];
        int objX = hitAreas[i][0] - cameraX;
        int objY = hitAreas[i][1] - cameraY;
        boolean collided = BaseCanvas.intersects(originX, originY, playerW, playerH, objX, objY, width2, height2);
        if (collided) {
          resetPosition();
        }
        if (hitAreas[i][3] == 2) {

          onTalkNpc(g, i, collided);

          if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
            hitAreas[i][2] = 2;
          }

        } else if (hitAreas[i][3] == 0) {
          onInspectNpc(g, i, collided);

          if ((distance(originX, objX) > (cellSize * 6)) || (distance(originY, objY) > (cellSize * 6))) {
            hitAreas[i][2] = 2;
          }

        } else if (hitAreas[i][3] == 1) {

          if (collided) {
            resetPosition();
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
            if ((isEnding) && (blocked)) {
              blinkCounter = 0;
              resetPosition();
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
    int result = 0;
    result = a - b;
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
    ((BaseCanvas) this).advanceActor(0, scrollY);

    playerX = cameraState[1];
    playerY = cameraState[2];

    // position after the pending step
    playerX += cameraState[5];
    playerY += cameraState[6];

    short[] bounds = new short[5];
    ((BaseCanvas) this).getActorBounds(bounds, 0, 0, 0);
    playerW = bounds[2];
    playerH = bounds[3];

    originX = playerX - cameraX + bounds[0];
    originY = playerY - cameraY + bounds[1];

    updateObjects(g);

    updateNpcs(g);

    updateEntities(g);

    checkTriggers(g);

    boolean collided = collideLevel(g);

    if (!collided) {
      if (!hitFlag) {
        collided = checkWall(g);
        if (!collided) {
          cameraState[1] += cameraState[5];
          cameraState[2] += cameraState[6];
        }
      }
    }

    if (hitFlag) {
      hitFlag = false;
    }

    queueDraw(1, cameraState[1] - cameraX, cameraState[2] - cameraY, 0, 0, 0);
  }
}
