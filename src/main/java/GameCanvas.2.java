import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends BaseCanvas implements LevelData
{
	public static int hitsB = 0;

	public static int cursor = 0;

	public Sprite[][] sprites;

	public static int currentStage = 0;

	public static int previousStage = 0;

	public static int stepCount = 0;

	public static int barOffset = -40;

	public static int counterJ = 0;

	public static int[] cameraState = new int[7];

	public int[ ][ ] entities;

	public static boolean active = false;

	public static int currentLevel = 0;

	public static int levelIndex = 0;

	public static int[ ][ ] hitAreas;

	public static int[ ][ ] enemyTable;

	public static int enemyCount = 0;

	public static int[ ] flags = new int[7];

	private int scrollY = 0;

	private Random random;

	public Grid grid;

	public static int fadeLevel = 0;

	public short hitsA;

	public short lives = 5;

	public int bonus = 0;

	public int[ ] enemyX = new int[12];

	public int[ ] enemyY = new int[12];

	public int[ ] doorX = new int[4];

	public int moveTicks;

	public int currentRound = 0;

	public int attackCooldown = 0;

	public boolean confirmed;

	public boolean isFalling;

	public static boolean finished;

	public String[ ] displayText = new String[14];

	public boolean hasKey;

	public static int nextLevel = 0;

	public static int cgCounter = 0;

	public Sprite cachedImage = null;

	public int leftX = 110;

	public int rightX = 120;

	// Picks the camera settings for the current level, then sets up the frame
	public void loadFrame()
	{
		if (nextLevel == 4 && active)
		{
			cameraState[0] = LevelData.specialCameraTable[levelIndex][0];
			cameraState[1] = LevelData.specialCameraTable[levelIndex][1];
			cameraState[2] = LevelData.specialCameraTable[levelIndex][2];
			cameraState[3] = LevelData.specialCameraTable[levelIndex][3];
			cameraState[4] = LevelData.specialCameraTable[levelIndex][4];
			cameraState[5] = LevelData.specialCameraTable[levelIndex][5];
			cameraState[6] = LevelData.specialCameraTable[levelIndex][6];
		}
		else if (currentLevel == 0 && active && flags[nextLevel] == 1)
		{
			cameraState[0] = LevelData.specialCameraTable[4][0];
			cameraState[1] = LevelData.specialCameraTable[4][1];
			cameraState[2] = LevelData.specialCameraTable[4][2];
			cameraState[3] = LevelData.specialCameraTable[4][3];
			cameraState[4] = LevelData.specialCameraTable[4][4];
			cameraState[5] = LevelData.specialCameraTable[4][5];
			cameraState[6] = LevelData.specialCameraTable[4][6];
		}
		else if (active)
		{
			cameraState[0] = LevelData.levelCameraTable[currentLevel][0];
			cameraState[1] = LevelData.levelCameraTable[currentLevel][1];
			cameraState[2] = LevelData.levelCameraTable[currentLevel][2];
			cameraState[3] = LevelData.levelCameraTable[currentLevel][3];
			cameraState[4] = LevelData.levelCameraTable[currentLevel][4];
			cameraState[5] = LevelData.levelCameraTable[currentLevel][5];
			cameraState[6] = LevelData.levelCameraTable[currentLevel][6];
		}

		prepareFrame(0, 1024, (cameraState[0]));
		prepareFrame(200, 1024, (8));
	}

	public void updateSlotCounts()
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

	public void clearEntryFlags()
	{
		for (int i = 0; i < enemyCount; i++)
		{
			enemyTable[i][5] = 0;
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor1, int align, int anchor2, int flag)
	{

		if (align == 17)
			drawWrappedText(g, text, 88, x, y, anchor1, align, anchor2, flag);
		else
			drawWrappedText(g, text, 10, x, y, anchor1, align, anchor2, flag);
	}

	private int abs(int value)
	{
		if (value < 0)
			return Math.abs(value);
		else
			return value;
	}

	public short randomInRange(int min, int max)
	{
		return (short) (abs(random.nextInt() % (((max + 1) - min))) + min);
	}

	public final int getCell(int col, int row)
	{
		return grid.cellAt(col, row);
	}

	public void paintEntities(Graphics g)
	{
		for (int i = 0; i < entities.length; i++)
		{

			switch (currentStage)
			{
				case 0 :
					if (entities[i][6] != 7 || entities[i][6] != 6)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(178));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}

						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
				case 1 :
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(179));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(180));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(181));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(182));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(183));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
					if (entities[i][6] != 6 || entities[i][6] != 7)
						updateEntity(i, scrollY + barOffset);

					drawLogo(g);
					drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
					if (entities[i][6] == 2)
					{
						updateEntity(leftX, scrollY);
						updateEntity(rightX, scrollY);
					}
					if (entities[i][6] == 6)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel <= 198)
						{
							fadeLevel = fadeLevel += (204 - fadeLevel) / 3;
						}
						else
						{
							drawMessage(g, getText(184));
							drawMenuItem(g, getText(63 + currentStage), 88, 15, 17, 1, 0);
							finished = true;
							if (isLeftKey())
							{
								cursor--;
							}
							if (isRightKey())
							{
								cursor++;
							}
						}
					}
					else if (entities[i][6] == 7)
					{
						drawBar(g);
						drawClippedImage(g, 10, 10, 156, fadeLevel);
						if (fadeLevel > 6)
						{
							fadeLevel = fadeLevel -= fadeLevel / 3;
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
					if (cgCounter != 40 && !finished)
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
				case 7 :
					switch (entities[i][7])
					{
						case 101 :
							switch (entities[i][6])
							{
								case 2 :
									boolean isOnScreen = updateEntity(i, scrollY);
									entities[i][1] += moveDx;
									entities[i][2] += moveDy;
									if (entities[i][6] == 2 || entities[i][6] == 1 || entities[i][6] == 4)
									{
										if (getAnimFrame(i) == 12)
										{
											enemyX[bonus] = entities[i][1];
											enemyY[bonus] = entities[i][2];
											
										}
									}
									drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
									if (!isOnScreen)
									{
										entities[i][1] = 0;
										entities[i][2] = 0;

										if (hitsA == 9)
										{
											entities[i][6] = 3;
										}
										else
										{
											entities[i][6] = 1;
										}
										if (lives == 0)
											if (hitsA < 9)
											{
												entities[i][6] = 4;
											}
									}
									break;
							}
							break;
					}

					if (entities[i][6] == 2 || entities[i][6] == 1 || entities[i][6] == 4 || entities[i][6] == 3)
					{
						for (int g2 = 1; g2 <= bonus; g2++)
							drawSpriteFrame(g, sprites[1], 10240, 68, enemyX[g2], enemyY[g2], 0);
					}

					break;
				case 8 :
					g.setColor(0x00ff00);
					switch (entities[i][7])
					{
						case 100 :
							if (entities[i][6] == 6 || entities[i][6] == 7 || entities[i][6] == 8 || entities[i][6] == 9)
							{
								getAnimFrame(i);
								int frame = doorX[i];
								drawSpriteFrame(g, sprites[1], 13313, frame, entities[i][1], entities[i][2], 0);
							}
							else
							{
								updateEntity(i, scrollY);
								drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
							}
							break;
						case 101 :
							updateEntity(i, scrollY);
							drawEntity(g, sprites[1], i, entities[i][1], entities[i][2], 0);
							break;
					}
					break;
				case 9 :

					switch (entities[i][6])
					{
						case 1 :
							if (entities[i][8] == currentRound)
							{
								int dx1 = (i % 4 == 0 ? 136 : 176);
								drawWrappedText(g, displayText[i], entities[i][1], dx1, 4, entities[i][2], 20, 0, 2);
							}
							if (hasKey)
								if (entities[i][8] == currentRound)
									if (entities[i][9] == 1)
									{
										drawSpriteFrame(g, sprites[1], 22528, 3, 2, (entities[i][2] + 5 + 20 * moveTicks), 0);
									}
							if (isFalling)
								if (attackCooldown < 40)
								{
									int dx2 = 10;
									int dy = 41;
									int ae = 156;
									if (confirmed)
									{
										drawWrappedText(g, getText(213), dx2, ae, 4, dy, 20, 0, 2);
									}
									else
									{
										drawWrappedText(g, getText(212), dx2, ae, 4, dy, 20, 0, 2);
									}
								}
							break;
					}
					break;

			}
		}
	}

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

}
