import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData {
	public static int SCREEN;
	public static int lastScreen;
	public static int lineHeight;
	public static int charWidth;
	public static int charHeight;

	public static Image hudImage;
	public static Image backImage;

	public static int cursor = 0;
	public static int savedCursor = 0;

	public Sprite[][] sprites;
	private Sprite[] barSprites;
	private Sprite[] backgroundSprites;
	private Sprite[] bonusLayers;
	private Sprite[] iconSprites;

	public static int dialogIndex = 0;
	public static int currentStage = 0;
	public static int stepCount = 0;
	public static int blinkCounter = 0;
	public static int barOffset = -40;
	public static int busyFlag = 0;
	public static boolean dialogPending = false;
	public static boolean eventFinished = false;
	public static boolean eventFlag = false;
	public static int eventCounter = 0;
	public String message = "";
	public static int [] cameraState = new int[7];
	
	private short drawQueue[][];
	public int bufferOffset = 0;
	public static boolean playing = true;
	public static int currentLevel = 0;
	public static int levelIndex = 0;
	public static int[][] eventEntries;
	public static int[][] hitAreas;
	public static int bossIndex = 0;
	public static int[][] enemyTable;
	public static int enemyCount = 0;
	public static int[][] actionList;
	public static int actionCount = 0;
	public static int[][] projTable;
	public static int triggerCount = 0;
	public long frameStartTime;
	public long frameStart;
	public boolean dirty = false;
	public static int[] flags = new int[7];
	public static boolean itemCheckEnabled = false;
	public SoundPlayer soundPlayer;
	private int scrollY = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	
	public static boolean dialogActive = false;
	public static boolean blocked = false;
	public static boolean isEnding = false;
	public static int dialogType = 0;
	public static int messageIndex = 0;
	public static int dialogSprite = 0;
	public static int dialogLength = 0;
	public static String dialogText = "";
	public static int cursorMode = 0;
	public static boolean hitFlag = false;
	public static int actionType = 0;
	public static int cursorIndex = -1;
	public static int dialogStyle = 0;
	
	
	public void drawSpawnPoints(Graphics g) {
		int cnt = 0;
		int frameOffset = 0;
		if (currentLevel == 4)
			cnt = triggerCount;
		
		for (int index = 0; index < cnt; ++index) {
			if (projTable[index][2] == 0 || projTable[index][2] == 2 || projTable[index][2] == 3) {
				if (projTable[index][2] == 0)
					frameOffset = 0;
				else if (projTable[index][2] == 2)
					frameOffset = 1;
				else if (projTable[index][2] == 3)
					frameOffset = 2;

				int sx;
				int sy;
				if (projTable[index][2] == 0) {
					sx = projTable[index][0] - cameraX;
					sy = projTable[index][1] - cameraY + 30;
				} else {
					sx = projTable[index][0] - cameraX;
					sy = projTable[index][1] - cameraY - 32;
				}

				drawSpriteFrame(g, barSprites, 0x2400, 9 + frameOffset, sx, sy, 0);
			}
		}

		for (int i = 0; i < 3; ++i)
			drawSpriteFrame(g, barSprites, 0x2400, 14 + i, (11 + i * 8 << 3) - cameraX, 64 - cameraY, 0);

		drawSpriteFrame(g, barSprites, 0x2400, 12, 338 - cameraX, 35 - cameraY, 0);
		drawSpriteFrame(g, barSprites, 0x2400, 13, 393 - cameraX, 64 - cameraY, 0);
	}

	public void drawNpcSprites(Graphics g) {
		int count;
		int sx, sy;

		if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3)
			count = triggerCount;
		else
			count = bossIndex;

		for (int i = 0; i < count; ++i) {
			if (hitAreas[i][3] == 1 || count == triggerCount) {
				if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3) {
					if (currentLevel == 3) {
						sx = projTable[i][0] - cameraX - 20;
						sy = projTable[i][1] - cameraY + 28;
					} else {
						sx = projTable[i][0] - cameraX;
						sy = projTable[i][1] - cameraY;
					}
				} else {
					sx = hitAreas[i][0] - cameraX;
					sy = hitAreas[i][1] - cameraY;
				}

				updateAnimation(200, scrollY);
				drawAnimation(g, sprites[1], 200, sx, sy, 0);
			}
		}
	}

	// Frame, transform and offset carry over between targets when a case leaves them unchanged.
	public void drawCursorTarget(Graphics g) {
		int index = 0;
		int drawType = 0;
		int targetYSource = 0;
		int totalFrames;
		int k;
		int renderIndex;
		int archIndex;
		int halfSizeY;
		int halfSize;

		if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3)
			totalFrames = triggerCount;
		else
			totalFrames = bossIndex;

		for (k = 0; k < totalFrames; ++k) {
			if (hitAreas[k][3] == 1 || totalFrames == triggerCount) {
				renderIndex = cameraState[1] - cameraX;
				archIndex = cameraState[2] - cameraY;

				if (currentLevel == 1 || currentLevel == 5 || currentLevel == 2 || currentLevel == 3) {
					halfSizeY = projTable[k][0] - cameraX + 20;
					halfSize = projTable[k][1] - cameraY;
				} else {
					halfSizeY = hitAreas[k][0] - cameraX + 20;
					halfSize = hitAreas[k][1] - cameraY;
				}

				switch (cameraState[3]) {
				case 0:
					if (renderIndex < halfSizeY - 20) {
						index = 31;
					} else if (renderIndex > halfSizeY + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (halfSize + 20 < archIndex) {
						drawType = 0;
						targetYSource = 0;
					} else if (halfSize - 20 > archIndex) {
						drawType = 1;
						targetYSource = -20;
					} else {
						targetYSource = 0;
						if (renderIndex > halfSizeY - 20)
							index = 34;
						else
							index = 33;
					}
					break;
				case 1:
					if (renderIndex < halfSizeY - 30) {
						index = 31;
					} else if (renderIndex > halfSizeY + 30) {
						index = 30;
					} else {
						index = 32;
					}
					if (halfSize + 20 < archIndex) {
						drawType = 0;
						targetYSource = 0;
					} else if (halfSize - 20 > archIndex) {
						drawType = 1;
						targetYSource = -20;
					} else {
						targetYSource = 0;
						if (renderIndex > halfSizeY)
							index = 34;
						else
							index = 33;
					}
					break;
				case 2:
					if (renderIndex < halfSizeY - 20) {
						index = 31;
					} else if (renderIndex > halfSizeY + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (halfSize + 20 < archIndex) {
						drawType = 0;
						targetYSource = 0;
					} else if (halfSize - 20 > archIndex) {
						drawType = 1;
						targetYSource = -20;
					} else {
						targetYSource = 0;
						drawType = 0;
						if (renderIndex > halfSizeY)
							index = 34;
						else
							index = 33;
					}
					break;
				case 3:
					if (renderIndex < halfSizeY - 20) {
						index = 31;
					} else if (renderIndex > halfSizeY + 20) {
						index = 30;
					} else {
						index = 32;
					}
					if (halfSize + 20 < archIndex) {
						drawType = 0;
						targetYSource = 0;
					} else if (halfSize - 20 > archIndex) {
						drawType = 1;
						targetYSource = -20;
					} else {
						targetYSource = 0;
						drawType = 0;
						if (renderIndex > halfSizeY)
							index = 34;
						else
							index = 33;
					}
					break;
				default:
					break;
				}

				drawSpriteFrame(g, sprites[1], 1024, index, renderIndex, archIndex + targetYSource, drawType);
			}
		}
	}

	public void drawHotspots(Graphics g) {
		for (int i = 0; i < eventEntries.length; ++i) {
			if (eventEntries[i][0] != -1)
				queueDraw(2, eventEntries[i][0] - cameraX,
						eventEntries[i][1] - cameraY, 1, eventEntries[i][2], 20480);
		}
	}

	public void drawItems(Graphics g) {
		for (int i = 0; i < enemyCount; ++i) {
			if (enemyTable[i][3] == 1)
				queueDraw(2, enemyTable[i][1] - cameraX,
						enemyTable[i][2] - cameraY, 2, enemyTable[i][4], 0);
		}
	}

	public void triggerDialog(Graphics g, int i, boolean pressed) {
		if (pressed) {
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

	public void handleInteraction(Graphics g, int i, boolean pressed) {
		switch (actionList[i][3]) {
		case 0:
			if (pressed) {
				hitFlag = true;
			}
			break;
		case 1:
			if (pressed && !blocked && !dialogActive) {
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
					if (messageIndex < dialogCounts[currentLevel].length) {
						actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
						if (itemCheckEnabled && flags[2] != 0) {
							actionType = cursorIndex = 3;
							if (messageIndex == 1) {
								messageIndex = dialogSprite = 2;
								dialogLength = 2;
								dialogStyle = 1;
							}
						} else {
							actionType = cursorIndex = 0;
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

	public void onTalkNpc(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = hitAreas[i][4];
				if (messageIndex < dialogCounts[currentLevel].length) {
					dialogStyle = 0;
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						hitAreas[i][2] = 3;
						busyFlag = 1;
					}
					++hitAreas[i][4];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
					dialogPending = false;
					if (hitAreas[i][2] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						hitAreas[i][2] = 3;
					}
				}
			}
		}
	}

	public void onInspectNpc(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = hitAreas[i][4];
				if (messageIndex < dialogCounts[currentLevel].length) {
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
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						hitAreas[i][2] = 3;
						busyFlag = 1;
					}
					++hitAreas[i][4];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
					dialogPending = false;
					if (hitAreas[i][2] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						hitAreas[i][2] = 3;
					}
				}
			}
		}
	}

	public void onUseEnemy(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogCounts[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						busyFlag = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
					dialogPending = false;
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 2;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}
		}
	}

	public void onUseItem(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogCounts[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0 || messageIndex == 2) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						busyFlag = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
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
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						actionList[i][5] = 3;
					}

				}
			}
		}
	}

	public void onSearchNpc(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogCounts[currentLevel].length) {
					if (messageIndex == 1 || messageIndex == 0 || messageIndex == 2)
						dialogStyle = 0;
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						busyFlag = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
					dialogPending = false;
					if (actionList[i][5] == 2) {
						dialogStyle = 1;
						messageIndex = 3;
						dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
						dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
						dialogActive = true;
						dialogType = 2;
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}

		}
	}

	public void onGuardNpc(Graphics g, int i, boolean pressed) {
		if (pressed) {
			dialogPending = true;
			dialogStyle = 1;
		}
		if (dialogPending) {
			cursorMode = 1;
			if (!dialogActive && busyFlag == 0) {
				hitFlag = true;
				messageIndex = actionList[i][6];
				if (messageIndex < dialogCounts[currentLevel].length) {
					if (messageIndex == 0) {
						dialogStyle = 1;
					} else if (messageIndex == 1) {
						dialogStyle = 0;
					}
					dialogSprite = dialogTable[currentLevel][2 + 3 * messageIndex];
					dialogLength = dialogTable[currentLevel][1 + 3 * messageIndex];
					dialogActive = true;
					dialogType = 2;
					actionType = cursorIndex = dialogCounts[currentLevel][messageIndex];
					if (actionType != 0) {
						actionList[i][5] = 3;
						busyFlag = 1;
					}
					++actionList[i][6];
				} else if (messageIndex >= dialogCounts[currentLevel].length) {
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
						actionType = cursorIndex = 3;
						eventFinished = true;
						isEnding = false;
						actionList[i][5] = 3;
					}
				}
			}
		}
	}

	public void queueActionSprites(Graphics g) {
		for (int i = 0; i < actionCount; ++i) {
			updateAnimation(100 + i, scrollY);
			if (actionList[i][0] != 0)
				queueDraw(3, actionList[i][1] - cameraX,
						actionList[i][2] - cameraY, 0, 100 + i, 0);
		}
	}

	public void queueDraw(int set, int x, int y, int spriteType, int frame, int flags) {
		drawQueue[bufferOffset][0] = (short) set;
		drawQueue[bufferOffset][1] = (short) x;
		drawQueue[bufferOffset][2] = (short) y;
		drawQueue[bufferOffset][3] = (short) spriteType;
		drawQueue[bufferOffset][4] = (short) frame;
		drawQueue[bufferOffset][5] = (short) flags;
		bufferOffset++;
	}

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
		short[] tmpValue = new short[6];
		for (int i = 0; i < bufferOffset - 1; i++) {
			int topBandId = i;
			for (int j = i + 1; j < bufferOffset; j++) {
				if (drawQueue[j][2] < drawQueue[topBandId][2]) {
					topBandId = j;
				}
			}

			for (int k = 0; k <= 5; k++) {
				tmpValue[k] = drawQueue[i][k];
				drawQueue[i][k] = drawQueue[topBandId][k];
				drawQueue[topBandId][k] = tmpValue[k];
			}
		}
	}

	public void updateGame(Graphics g) {
		frameStartTime = System.currentTimeMillis();
		
		paintBackground(g);
		paintEntities(g);
		paintHud(g);
		updateEvents(g);
		
		if (isCancelKey()) {
			savedCursor = cursor;
			lastScreen = 12;
			SCREEN = 10;
			setCommandKeys(1);
			soundPlayer.pause();
			cursor = 0;
			resetTimer(3434);
		}
	}

	public void updateTitle(Graphics g) {
		drawMenuBackground(g);
		drawMenuItem(g, getText(18), 88, 8, 17, 1, 0);
		drawMenuItem(g, getText(54), 88, 90, 17, 0, 0);

		if (isFireKey()) {
			handleKey(3);
			resetTimer(68);
		} else if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			resetTimer(69);
		}
	}

	public void updateLinkScreen(Graphics g) {
		drawMenuBackground(g);
		drawText(g, getText(216), 156, 100 / lineHeight, 55, 17, 0, 0);
		if (isFireKey()) {
			platformRequest(super.midlet.getAppProperty("URL_ECAP_GMG"));
			handleKey(3);
		}
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			resetTimer(68);
		}

	}

	public void updateMenuA(Graphics g) {
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			resetTimer(555);
			return;
		}
		if (isLeftKey())
			--cursor;
		else if (isRightKey())
			++cursor;

		drawMenuBackground(g);
		drawMenuItem(g, getText(14), 88, 8, 17, 1, 0);
		drawText(g, getText(20), 176, 100 / lineHeight, 25 + lineHeight, 17, 0, 0);
	}

	public void updateMenuB(Graphics g) {
		if (isLeftKey())
			--cursor;
		else if (isRightKey())
			++cursor;

		if (isCancelKey()) {
			SCREEN = 10;
			setCommandKeys(1);
			resetTimer(556);
			cursor = 0;
			return;
		}
		drawMenuBackground(g);
		drawMenuItem(g, getText(56), 88, 8, 17, 1, 0);
		drawText(g, getText(22), 166, 95 / lineHeight, 25 + lineHeight, 17, 0, 0);
	}

	public void updateMenuC(Graphics g) {
		drawMenuBackground(g);
		drawMenuItem(g, getText(16), 88, 8, 17, 1, 0);
		drawText(g, getText(21), 166, 95 / lineHeight, 25 + lineHeight, 17, 0, 0);
		if (isCancelKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			resetTimer(556);
		} else if (isLeftKey())
			--cursor;
		else if (isRightKey())
			++cursor;


	}


}
