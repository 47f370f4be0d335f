import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData
{
	public static int SCREEN = 0;
	public static int lastScreen = 0;

	public static Image hudImage;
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

	public Sprite[][] sprites;

	private Sprite[] hudSprites;
	private Sprite[] buttonSprites2;
	private Sprite[] barSprites;
	private Sprite[] dropSprites;
	private Sprite[] dialogLayers;
	private Sprite[] backgroundSprites;
	private Sprite[] bonusLayers;

	private Sprite[] iconSprites;
	public static int currentStage = 0;

	public static int stepCount = 0;
	public static int blinkCounter = 0;
	public static boolean flagI = false;
	public static boolean flagK = false;
	public static int bonusCount = 0;

	public static int barWidth = 80;
	public String message = "";

	public static int[] cameraState = new int[7];

	public int[][] entities;
	public short[][][] levelMap;
	private short[][] tileRows;

	public int bufferSize = 512;
	public int bufferOffset = 0;
	public static boolean active = false;
	public static boolean flagV = true;

	public static int currentLevel = 0;

	public static int levelIndex = 0;

	public static int[][] eventEntries;
	public static int comboCount = 0;

	public static int[][] hitAreas;
	public static int bossIndex = 0;

	public static int[][] enemyTable;
	public static int enemyCount = 0;

	public static int[][] actionList;
	public static int actionCount = 0;

	public static int[][] projTable;
	public static int triggerCount = 0;

	public long frameStartTime;
	public long frameDelta;
	public long elapsedMillis;
	public boolean dirty = false;
	public static boolean altSelection = false;
	public static int[] flags = new int[7];
	public static int[] completeFlags = new int[7];

	public SoundPlayer soundPlayer;
	public boolean flagAw = true;
	public int counterAx = 0;
	private int scrollY = 0;
	public static boolean firstRun = true;
	public Grid grid;

	public boolean isAttacking;

	public static boolean flashing = false;
	public static boolean flagBN = false;
	public int dotCount = 0;
	public static boolean hardMode = false;
	public static boolean dialogEnding = false;
	public static boolean bossDefeated = false;
	public static int dialogType = 0;

	public void updateStartMenu(Graphics g) {
		if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			setCommandKeys(1);
			resetTimer(556);
			return;
		}

		if (isLeftKey()) {
			cursor--;
		} else if (isRightKey()) {
			cursor++;
		}

		drawMenuBackground(g);
		drawMenuItem(g, getText(17), 88, 8, 17, 1, 0);
		drawText(g, getText(19), 176, (110 / lineHeight) - 2, 35 + lineHeight, 17, 0, 0);
	}

	public void updateOptionsMenu(Graphics g)
	{
		drawMenuBackground(g);
		drawMenuItem(g, getText(15), 88, 8, 17, 1, 0);
		drawScrollingBand(g, 78 + cursor * 23);
		drawMenuEntries(g, 39, 40, 17, cursor);
		
		if (isLeftKey()) {
            cursor = prevIndex(1);
			resetTimer(584);
		} else if (isRightKey()) {
            cursor = nextIndex(1);
			resetTimer(585);
		} else if (isConfirmKey() || isFireKey()) {
			switch (cursor) {
				case 0: soundOn = !soundOn; break;
				case 1: flagAw = !flagAw; break;
				case 2: setCommandKeys(3); break;
			}
			fadeProgress = 0;
			resetTimer(620);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			setCommandKeys(1);
			resetTimer(631);
		}
	}

	public void updateGameOverMenu(Graphics g) {
		drawMenuBackground(g);
		drawText(g, getText(162), 156, (110 / lineHeight) - 2, 35 + lineHeight, 17, 0, 0);
		if (isCancelKey()) {
			mode = 0;
			counterAx = 0;
			cursor = 0;
			firstRun = false;
			SCREEN = 17;
			clearSoftKeys();
			overlayImage = null;
			System.gc();
		} else if (isFireKey()) {
			cursor = 0;
			sprites[1] = null;
			SCREEN = 11;
			dotCount = 0;
			counterAx = 0;
			clearSoftKeys();
			resetTimer(557);
			overlayImage = null;
			System.gc();
		}
	}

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

	public void drawLogo(Graphics g) {
		drawAnimationFrame(g, iconSprites, 0x6C00, 0, 88, 110, 0);
	}

	public void drawScrollingBand(Graphics g, int y) {
		g.drawImage(backImage, 0, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backImage, backImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
	}

	public Sprite cachedImage = null;
	private void drawClippedImage(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (cachedImage == null) {
			if (backgroundSprites == null)
			    backgroundSprites = ResourceLoader.loadSprites(1026);

		    cachedImage = backgroundSprites[0].derive(200);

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

	public int mapWidth;
	public int[] cellCounts;
	public int[][] cellMap;

	public int allocCount = 0;
	public int clearCount = 0;

    public int iconE = 121;

	public void updateIntro(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (mapWidth <= 50) {
			mapWidth++;
		}
		if (mapWidth < 50) {
			advanceAnimation(iconE, scrollY);
            drawAnimation( g, dialogLayers, iconE, 88, 110, 0 );

			if (isCancelKey()) {
                soundPlayer.stop();

				cursor = 0;
				SCREEN = 10;
				setCommandKeys(1);
				resetTimer(11);
			}
		}
		if (mapWidth == 25 || mapWidth == 3) {
			showBackdrop();
		}
        if (mapWidth == 50) {
            setCommandKeys(0);
        }
		if (mapWidth >= 50) {
            soundPlayer.stop();
            drawTitleScreen(g);
            buttonSprites2[4].draw( g, 4, 210, 0 );
		}
		if(dialogEnding) {
			dialogLayers = null;
			System.gc();
			flagI = true;
			dialogEnding = false;
			mapWidth = 0;
			cursorMode = 0;
			SCREEN = 16;
			unlockLevel();
			animDirection = 1;
			cgCounter = 0;
			firstRun = false;
			dialogType = 1;
			setCommandKeys(0);
			saveOrLoad((byte) 1);
		}
	}

	public void updateLoadingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		drawAnimationFrame(g, bonusLayers, 0x7400, 0, 0, -10, 0);
		drawWrappedText(g, getText(191),88, 176, 2, 142, 17, 0, 2);
		if (isLeftKey()) {
			cursor--;
			resetTimer(101);
		}
		if(isRightKey()) {
			cursor++;
			resetTimer(102);
		}
		if (isConfirmKey() || isFireKey()) {
			SCREEN = 4;
			cursor = 0;
			setCommandKeys(1);
			resetTimer(555);
			bonusLayers = null;
			System.gc();
		}
	}
	
	public void updatePlayMenu(Graphics g) {
		drawMenuBackground(g);
		drawScrollingBand(g, 78 + cursor * 23);
		drawMenuEntries(g, 9, 10, 17, cursor);
	
		if (isLeftKey()) {
            cursor = prevIndex(1);
			resetTimer(450);
		} else if (isRightKey()) {
            cursor = nextIndex(1);
			resetTimer(460);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			clearSoftKeys();
			setCommandKeys(1);
		} else if (isConfirmKey() || isFireKey()) {
			if (cursor == 1) {
				SCREEN = 26;
				setCommandKeys(3);
				cursor = 0;
			} else {
				mode = 0;
				counterAx = 0;
				cursor = 0;
				firstRun = false;
				SCREEN = 17;
				clearSoftKeys();
			}
			resetTimer(111);
		}
	}
	
	public void updateStageSelect(Graphics g) {
		final int STAGE_SELECT_STATE = 6;
		drawMenuBackground(g);
		int baseY = 28;
		frameStartTime = System.currentTimeMillis();
		drawScrollingBand(g, baseY + cursor * 23);
		drawMenuEntries(g, 63, 69, 17, cursor);
		if (completeFlags[cursor] == 0) {
			blinkCounter++;
			if (blinkCounter % 10 < 5) {
				drawMenuItem(g, getText(88), 88, 5, 17, 1, 0);
			}
		}
		if (isLeftKey()) {
			cursor = prevIndex(STAGE_SELECT_STATE);
			resetTimer(450);
		} else if (isRightKey()) {
			cursor = nextIndex(STAGE_SELECT_STATE);
			resetTimer(460);
		} else if (isCancelKey()) {
			cursor = 0;
			SCREEN = 4;
			clearSoftKeys();
			setCommandKeys(1);
		} else if (isConfirmKey() || isFireKey()) {
			if(completeFlags[cursor] == 1) {
				currentStage = cursor;
				SCREEN = 11;
				dotCount = 0;
				counterAx = 0;
				clearSoftKeys();
			}
		}
	}

	public static int animDirection = 1;
	public static int cursorMode = 0;
	public static int cgCounter = 0;
	public void updateMainMenu(Graphics g) {
		drawMenuBackground(g);
		int baseY = 28;
        int offset = 0;
		if (altSelection) {
			offset = -17;
		}
		
		drawScrollingBand(g, baseY + (cursor * 23) + offset);
		drawMenuEntries(g, 11, 18, 17, cursor);

		if (isLeftKey()) {
			if(altSelection)
				cursor = prevIndex(7);
			else
				cursor = prevIndex(6);
			resetTimer(450);
		} else if (isRightKey()) {
			if(altSelection)
				cursor = nextIndex(7);
			else
				cursor = nextIndex(6);
			resetTimer(460);
		} else if (isConfirmKey() || isFireKey()) {
			// Without the extra entry, items from the third on map one index further
			if(!altSelection && cursor >= 2) {
				cursor++;
			}

			switch (cursor) {
				case 0:
					if (flagI) {
						cursor = 0;
						SCREEN = 23;
						setCommandKeys(9);
						break;
					}
					mode = 0;
					counterAx = 0;
					cursor = 0;
					flagBN = true;
					firstRun = true;
					mapWidth = 0;
					SCREEN = 17;
					clearSoftKeys();
					resetTimer(111);
					break;
				case 1:
					mode = 1;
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
			resetTimer(471);
		}
	}	

	public void onCursorMoved(int cursor) {
	}

	public void updateCreditsMenu(Graphics g) {
		g.setColor(0xFF33CC);
		g.fillRect(0, 0, 176, 220);
		drawScrollingBand(g, 28 + cursor * 23);
		drawMenuEntries(g, 49, 53, 17, cursor);

		buttonSprites2[0].draw( g, 2, 198, 0 );

		if (isLeftKey()) {
            cursor = prevIndex(4);
			resetTimer(45);
		} else if(isRightKey()) {
            cursor = nextIndex(4);
			resetTimer(46);
		}

		if (isFireKey() || isConfirmKey()) {
			onCursorMoved(cursor);
			SCREEN = 1;
			cursor = 0;
			resetTimer(47);
		}
	}

	public void initEventQueue() {
		cellMap = new int[512][8];
		cellCounts = new int[512];
		allocCount = 0;
		clearCount = 0;

		for (int i = 0; i < 512; ++i) {
			this.cellCounts[i] = i;
		}

	}

	public void queueEvent(int type, int animId, int x, int y, int extraA, int extraB, int counter) {
		if(allocCount < clearCount + 512) {
			int slot = cellCounts[allocCount++ % 511];
			int[] event = cellMap[slot];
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

	public void releaseEvent(int i)
	{
		cellMap[i][0] = 0;
		cellCounts[clearCount++ % 511] = i;
	}

	public void clearEventQueue() {
		allocCount = 0;
		clearCount = 0;

		for (int i = 0; i < 512; ++i) {
			this.cellCounts[i] = i;
			this.cellMap[i][0] = 0;
		}

	}

	public void updateEvents(Graphics g) {
		for (int i = 0; i < 512; i++) {
			final int[] event = cellMap[i];
			if(event[0] != 0) {
				boolean inView;
				switch(event[0]) {
				case 2: 
					inView = advanceAnimation(event[1], scrollY);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, barSprites, event[1], event[2], event[3], 0);
					if(!inView) {
						isAttacking = true;
						releaseEvent(i);
					}
					break;

				case 3: 
					inView = advanceAnimation(event[1], scrollY);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					if(event[3] > 110)
						drawAnimation(g, barSprites, event[1], event[2], event[3], 0);

					if(!inView) {
						isAttacking = true;
						releaseEvent(i);
					}
					break;

				case 4:
					sprites[2][37].draw(g, event[2], event[3], 0);
					event[6]++;
					if(event[6] > 50) {
						blinkCounter = 50;
						bossDefeated = true;
						releaseEvent(i);
					}
					break;

				case 5:
					inView = advanceAnimation(event[1], scrollY);
					event[3] += super.deltaY;
					drawAnimation(g, dropSprites, event[1], event[2], event[3], 0);
					if(!inView) {
						isSelected = false;
						releaseEvent(i);
					}
					break;

				case 6:
					inView = advanceAnimation(event[1], scrollY);
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!inView) {
						releaseEvent(i);
					}
					break;

				case 7:
					inView = advanceAnimation(event[1], scrollY);
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!inView) {
						releaseEvent(i);
						flashing = false;
					}
					break;

				case 8:
					inView = advanceAnimation(event[1], scrollY);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!inView) {
						explosionActive = true;
						flashing = false;
						releaseEvent(i);
					}
					break;

				case 9:
					inView = advanceAnimation(event[1], scrollY);
					event[2] += super.deltaX;
					event[3] += super.deltaY;
					drawAnimation(g, sprites[1], event[1], event[2], event[3], 0);
					if(!inView) {
						explosionActive = true;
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

	public void addEntry(int x, int y, int kind) {
		eventEntries[comboCount][0] = x;
		eventEntries[comboCount][1] = y;
		eventEntries[comboCount][2] = kind;
		++comboCount;
	}

	public void addActionEvent(int type, int x, int y, int width, int height, int param, int param2) {
		if(active) {
			actionList[actionCount][0] = type;
			actionList[actionCount][1] = x;
			actionList[actionCount][2] = y;
			actionList[actionCount][3] = width;
			actionList[actionCount][4] = height;
			actionList[actionCount][5] = param;

            if(currentLevel != 4)
				actionList[actionCount][6] = param2;
            else if(currentLevel == 4 && flagBN && type == 5) {
				// Only the first matching event on this level gets the value
				flagBN = false;
				actionList[actionCount][6] = param2;
            }
			++actionCount;
		}
	}

	public void addTrigger(int triggerId, int x, int y) {
		if(active) {
			projTable[triggerCount][0] = triggerId;
			projTable[triggerCount][1] = x;
			projTable[triggerCount][2] = y;
			++triggerCount;
		}
	}

	public void onLevelChanged(int i) {
	}

	public int imageId;
	public static int type1 = 8;
	public static int type2 = 8;

	public void setTileInfo(int width, int height,
			int imgId, int type1, int type2,
			int slopeLow, int slopeHigh) {

			imageId = imgId;
			GameCanvas.type1 = type1;
			GameCanvas.type2 = type2;
	}

	public void onHandle(int a, int b){}

	public static int levelBegin;
	public static int levelCount;

	public void loadLevel(int begin, int count) {
		levelBegin = begin;
		levelCount = count;
		grid = Grid.create(176, 220);
		grid.init(176, 220, ResourceLoader.getImage(imageId),
			type1, type2);
	}

	public void drawTile(int dstX, int dstY, int tileIdx) {
		grid.setTile(dstX, dstY, tileIdx);
	}

	public int trackIdx;
    public static int[][] trackMap;

    public void allocatePoints(int type, int count) {
		switch(type) {			
		case 4:
			trackMap = new int[count][2];
			break;
		default:
			break;
		}
	}

	public void registerObject(int id, int x, int y) {
		switch(id) {
		case 0:
			if (active)
				addActionEvent(7, x, y, 1, 0, 2, 0);
			break;
		case 1:
			addTrigger(x, y, 6);
			break;
		case 2:
			if (active) {
				hitAreas[bossIndex][0] = x;
				hitAreas[bossIndex][1] = y;
				hitAreas[bossIndex][2] = 2;
				hitAreas[bossIndex][3] = 1;
				bossIndex++;
			}
			break;
		case 4:
			trackMap[trackIdx][0] = x;
			trackMap[trackIdx][1] = y;
			trackIdx++;
			break;
		case 5:
			if (active) {
				enemyTable[enemyCount][0] = 1;
				enemyTable[enemyCount][1] = x;
				enemyTable[enemyCount][2] = y;
				enemyTable[enemyCount][3] = 1;
				enemyTable[enemyCount][4] = 7;
				enemyCount++;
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
			if (active)
				addActionEvent(!hardMode ? 0 : 3, x, y, 1, 4, 2, 0);
			break;
		case 11:
			addEntry(x, y, 22);
			break;
		case 12:
			if (active) {
				int value = !hardMode ? -1 : 0;
				hitAreas[bossIndex][0] = x;
				hitAreas[bossIndex][1] = y;
				hitAreas[bossIndex][2] = 2;
				hitAreas[bossIndex][3] = value;
				bossIndex++;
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
			if (active) {
				hitAreas[bossIndex][0] = x;
				hitAreas[bossIndex][1] = y;
				hitAreas[bossIndex][2] = 2;
				hitAreas[bossIndex][3] = 1;
				bossIndex++;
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
			if (active)
				addActionEvent(1, x, y, 2, 3, 2, flags[currentLevel] == 1 ? LevelData.levelTable[currentLevel].length : 0);
			break;
		case 29:
			if (active)
				addActionEvent(flags[currentLevel] == 1 ? 0 : 6, x, y, 0, 7, 2, 0);
			break;
		case 30:
			addTrigger(x, y, 4);
			break;
		case 31:
			if (active) {
				int value = 0;
				if (hardMode && flags[currentLevel] == 0) {
					value = 5;
				}
				addActionEvent(value, x, y, 1, 5, 2, 0);
			}
			break;
		case 32:
			addTrigger(x, y, 4);
			break;
		case 33:
			if (active) {
				hitAreas[bossIndex][0] = x;
				hitAreas[bossIndex][1] = y;
				hitAreas[bossIndex][2] = 2;
				hitAreas[bossIndex][3] = 2;
				bossIndex++;
			}
			break;
		case 34:
			addEntry(x, y, 10);
			break;
		case 35:
			addTrigger(x, y, 0);
			break;
		case 36:
			if (active)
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
			if (active)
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
			if (active)
				addActionEvent(!hardMode ? 0 : 4, x, y, 1, 6, 2, flags[currentLevel] == 1 ? LevelData.levelTable[currentLevel].length : 0);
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

	public boolean isSelected;
	public boolean explosionActive;

}
