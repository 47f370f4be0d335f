import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements LevelData {
    public static int SCREEN = 0;
    public static int lastScreen = 0;
    public static Image bgImage;
    public static Image splashImage;
    public static Image iconImage;
    public static Image hudImage;
    public static int charWidth;
    public static int fontHeight;
    public static int fontLen;
    public static boolean soundOn;
    public static int cursor = 0;
    public static int savedCursor = 0;
    public static int mode;
    public static int loadProgress = 0;
    public Sprite[][] spriteBanks;
    private Sprite[] normalFont;
    private Sprite[] highlightFont;
    private Sprite[] dialogFont;
    private Sprite[] hudSprites;
    private Sprite[] softKeySprites;
    private Sprite[] menuSprites;
    public static int currentStage = 0;
    public static int stageProgress = 0;
    public static int sparkToHitEnemy = 0;
    public static int polzunok = -40;
    public static int effectTimer = 0;
    public static boolean effectActive = false;
    public static boolean levelRunning = false;
    public static boolean introShown = false;
    public static int eventTimer = 0;
    public static boolean bonusCollected = false;
    public static int eventIndex = 0;
    public static int timeLimit = 80;
    public String messageText = "";
    public static int[] stageScores = new int[7];
    public int[][] entities;
    public short[][][] layerData;
    private short[][] tileData;
    public int worldWidth = 512;
    public int worldOffset = 0;
    public static boolean scrolling = false;
    public static boolean redrawNeeded = true;
    public static int currentLevel = 0;
    public static int levelIndex = 0;
    public static int[][] enemyData;
    public static int enemyCount = 0;
    public static int[][] itemData;
    public static int itemCount = 0;
    public static int[][] triggerData;
    public static int triggerCount = 0;
    public static int[][] pathData;
    public static int pathCount = 0;
    public long startTime;
    public long pauseTime;
    public boolean paused = false;
    public static boolean altSelection = false;
    public String statusText;
    public static int[] mil = new int[7];
    public static int[] mUnlock = new int[7];
    public static boolean bonusActive = false;
    public SoundPlayer soundPlayer;
    public boolean musicOn = true;
    public int introCounter = 0;
    public static boolean firstRun = true;
    public static int textAnchor = 20;
    public static int textX = 10;
    public static int lineSpacing = 15;
    public static int textOffset = 0;
    public static int overspent = 0;
    public static int decayTimer = 0;
    public static int fadeCounter = 0;
    private int pendingChoice = -1;
    public static boolean drawMenu = true;
    public static boolean finished;
    public static boolean musicPlaying = false;
    public static boolean sequenceDone = false;
    public static int lastSceneId = 0;
    public static int choice = 0;
    public int keyCode = -1;
    public int pendingLeft = -1;
    public int pendingRight = -1;
    public boolean isTargeting = false;
    public int softKeyLeft = -1;
    public int softKeyRight = -1;
    public static boolean newGame = false;
    public static int nextLevel = 0;
    public static boolean dialogActive = false;
    public static boolean blocked = false;
    public static int textTimer = 0;
    public static int dialogPage = 1;
    public Sprite cachedImage = null;
    public static int dialogScroll = 0;
    public static boolean advanceHeld = false;
    public int visitCount;

    public void updateSequences() {
        for (int iObject = 0; iObject < entities.length; iObject++) {
            switch (entities[iObject][6]) {
                case 3:
                    if (entities[iObject][5] < 0) {
                        entities[iObject][5]++;
                    } else if (entities[iObject][5] < 110) {
                        entities[iObject][5] += 110;
                        clearSoftKeys();
                    } else if (entities[iObject][5] >= 110) {
                        soundPlayer.stop();
                        musicPlaying = false;
                        entities[iObject][5] = 110;
                        sequenceDone = true;
                        overspent = 0;
                        decayTimer = 0;
                    }
                    break;
                case 0:
                    entities[iObject][5]++;
                    if (isConfirmKey() || isSelectKey()) {
                        dialogActive = false;
                        dialogPage = 1;
                        pendingChoice = -1;
                        dialogScroll = 0;
                        entities[iObject][6] = 2;
                        entities[iObject][5] = 0;
                        lastSceneId = 0;
                        setEntityState(iObject, 5120, lastSceneId);
                        musicPlaying = true;

                        choice = 0;
                        cursor = 0;
                        choice = 4;
                        soundPlayer.play(2 + currentStage);  // Music per stage
                        resetTimer(102);

                        // Release the cached sprite
                        if (cachedImage != null) {
                            cachedImage = null;
                            System.gc();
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
                    decayTimer++;
                    // Alternating between the two directions fills the meter
                    if (((choice == 4) && (isUpKey() || isKeyS())
                            && (!isDownKey() && !isKeyT()))
                            || ((choice == 6) && ((isDownKey() || isKeyT())
                            && (!isUpKey() && !isKeyS())))) {
                        overspent++;
                        if (overspent >= 100) {
                            overspent = 100;
                        }
                        decayTimer = 0;
                        choice = (choice == 4) ? 6 : 4;
                        resetTimer(100);
                    } else if (anyKeyPressed() && (!(isFireKey())
                            && !(isCancelKey()))) {
                        if (overspent > 0) {
                            --overspent;
                        }
                        resetTimer(101);
                    }

                    if (decayTimer > 3) {
                        if (overspent > 0) {
                            overspent--;
                        }
                        decayTimer = 0;
                    }

                    // Advance the game
                    if (overspent >= 100) {
                        sparkToHitEnemy = 0;
                        showBackdrop();
                        entities[iObject][6] = 3;
                        entities[iObject][5] = -50;
                    }

                    polzunok = -40 + ((overspent * 40) / 100);
                    if (isFireKey()) {
                        drawMenu = false;
                        fadeCounter = 0;
                        entities[iObject][6] = 6;
                        resetTimer(22);
                    }

                    break;
                case 6:
                    if ((isConfirmKey() || isSelectKey()) && finished) {
                        cursor = 0;
                        finished = false;
                        entities[iObject][6] = 7;
                        resetTimer(22);
                    }
                    break;
            }
        }
    }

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
    public void drawWrappedText(Graphics g, String pText,
            int _y, int _lx, int _ly,
            int _tx, int _iSpriteIdx, int _iSelIdx, int _iOutLineColor) {
        if (_iOutLineColor == 2) {
            if (dialogFont == null) {
                dialogFont = ResourceLoader.loadSprites(2048);
            }
            setFont(dialogFont);
        }
        fontHeight = getFontHeight();
        fontLen = (_iOutLineColor == 0) ? (getFontHeight() - 1) : getFontHeight();

        // Count lines
        int fintLen = -1;
        char[] text = pText.toCharArray();
        int pTextLen = pText.length();

        // Line start indices and line widths
        int[] piTextLineStart = new int[pTextLen * 7 / _lx + 50];
        int[] piTextLineWidth = new int[piTextLineStart.length - 1];
        piTextLineStart[0] = -1;

        // Words are never split, so a word longer than _lx gets a line of its own.
        int m_iVspace = 0;
        for (int i = 0; i < pTextLen; i++) {
            charWidth = getCharWidth(text[i]);

            if ((text[i] != ' ') && (text[i] != '^')) m_iVspace += charWidth;

            // End of a word: put it on the current line if it fits, else on a new one
            if ((i == pTextLen - 1) || (text[i] == ' ') || (text[i] == '^')) {
                if (fintLen == -1 || ((piTextLineWidth[fintLen] + m_iVspace + 8) > _lx)) {
                    fintLen++;
                } else {
                    piTextLineWidth[fintLen] += charWidth;
                }

                piTextLineWidth[fintLen] += m_iVspace;

                piTextLineStart[fintLen + 1] = ((i == pTextLen - 1) ? (i + 1) : i);

                m_iVspace = 0;

                if (text[i] == '^') {
                    text[i] = ' ';
                    fintLen++;
                }
            }
        }

        StringBuffer sMenuItem = new StringBuffer(0);

        if (cursor < 0) {
            cursor = 0;
        }

        if ((dialogActive)
                && ((SCREEN == 12) || (SCREEN == 16) || (SCREEN == 27))) {
            if (((fintLen >= _ly) || (fintLen < _ly))
                    && (cursor >= fintLen - _ly)) {
                advanceHeld = true;
            }
        } else {
            if (fintLen >= _ly) {
                if (cursor >= fintLen - _ly) {
                    cursor = fintLen - _ly;
                }
            } else {
                cursor = 0;
            }
        }

        textAnchor = 20;
        textX = _y;

        for (int i = cursor; i <= cursor + _ly; i++) {
            if (_iSpriteIdx == -1) {
                _iSelIdx = 1;
                textAnchor = 20;
            }
            if (_iSpriteIdx == 17) {
                textAnchor = 17;
            }
            if (_iSpriteIdx == 20) {
                textAnchor = 20;
            }

            if ((i < fintLen + 1) && (i > -1)) {

                sMenuItem.setLength(0);
                sMenuItem.insert(0, pText.substring(piTextLineStart[i] + 1, piTextLineStart[i + 1]));
                if (sMenuItem.length() > 0) {
                    if (sMenuItem.charAt(0) == '~') {
                        sMenuItem = sMenuItem.deleteCharAt(0);
                        _iSelIdx = 1;
                        textAnchor = 17;
                    } else {
                        _iSelIdx = 0;
                    }

                    if (_iSpriteIdx == 17) textAnchor = 17;
                    if (_iSpriteIdx == 20) textAnchor = 20;
                    // Replace '#' with the MIDlet version
                    if (SCREEN == 8) {
                        int _ver = sMenuItem.toString().indexOf('#');
                        if (_ver > -1) {
                            sMenuItem = sMenuItem.deleteCharAt(_ver);
                            sMenuItem.append(midlet.getAppProperty("MIDlet-Version"));
                        }
                    }
                }

                drawMenuItem(g, sMenuItem.toString(), textX,
                        _tx + ((i - cursor) * lineSpacing) + 10, textAnchor, _iSelIdx,
                        _iOutLineColor);
            }
        }

        // Scroll arrows
        if (fintLen > _ly) {
            if ((SCREEN != 12) && (SCREEN != 16)) {
                if (SCREEN != 27) {
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0xFFFFFF);
                    if (cursor < (fintLen - _ly)) {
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
                if (cursor < (fintLen - _ly)) {
                    drawIcon(g, 3, 75, 200);
                }
                if (cursor > 0) {
                    drawIcon(g, 2, 88, 200);
                }
            }
        }
    } // drawWrappedText(..)

    public final void drawMenuItem(Graphics g, String _sText, int _iLX,
            int _iPosY, int _iPosY2, int _iSel,
            int _iOutLineColor) {
        if (_iOutLineColor == 0) {
            if (_iSel == 0) {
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
        } else if (_iOutLineColor == 2) {
            if (dialogFont == null) {
                dialogFont = ResourceLoader.loadSprites(2048);
            }
            setFont(dialogFont);
        }
        fontLen = (_iOutLineColor == 0) ? getFontHeight() - 1 : getFontHeight();
        drawFontString(g, _sText, _iLX, _iPosY, _iPosY2);
    }

    public void saveSoftKeys() {
        softKeyLeft = pendingLeft;
        softKeyRight = pendingRight;
    }

    // Definition of the softkeys
    public void setCommandKeys(int pNewState) {
        isTargeting = true;
        if (keyCode > -1) {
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
        keyCode = (byte) pNewState;
    }

    public void clearSoftKeys() {
        softKeyLeft = -1;
        softKeyRight = -1;
    }

    public void resetTimer(int _time) {
        clearKeys();
    }

    public boolean isKeyR() {
        return isKeyPressed((byte) 18);
    }

    public boolean isKeyS() {
        return isKeyPressed((byte) 20);
    }

    public boolean isKeyT() {
        return isKeyPressed((byte) 22);
    }

    public boolean isSelectKey() {
        return isKeyPressed((byte) 21);
    }

    public boolean isKeyV() {
        return isKeyPressed((byte) 24);
    }

    public boolean isLeftKey() {
        return !isKeyR() && isKeyPressed((byte) 1);
    }

    public boolean isRightKey() {
        return !isKeyV() && isKeyPressed((byte) 6);
    }

    public boolean isUpKey() {
        return (isKeyPressed((byte) 2));
    }

    public boolean isDownKey() {
        return isKeyPressed((byte) 5);
    }

    public boolean isFireKey() {
        return (isKeyPressed((byte) 27));
    }

    public boolean isCancelKey() {
        return isKeyPressed((byte) 29);
    }

    public boolean isConfirmKey() {
        return !isSelectKey() && isKeyPressed((byte) 8);
    }

    // 0 = intro page
    public void drawIntroFade(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);

        // Loading bar
        loadProgress += 2;
        if (loadProgress >= 136) {
            loadProgress = 135;
        }

        if (loadProgress <= 136) {
            if (bgImage != null) {
                g.drawImage(bgImage, 88, 110 - (bgImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            g.drawRect(20, 200, 136, 8);
            g.setColor(0xFF0000);
            g.fillRect(21, 201, loadProgress, 7);
        }

        // Prefetch fonts and sprites
        if (loadProgress > 30) {
            if (normalFont == null) {
                normalFont = ResourceLoader.loadSprites(2050);
                splashImage = ResourceLoader.getImage(23554);
            }
            if (hudSprites == null) {
                hudSprites = ResourceLoader.loadSprites(17409);
                loadResource(17408);
                cacheResource(17408, true);
            }
        }

        if (loadProgress >= 135) {
            bgImage = null;
            System.gc(); // Clear old image and call GC
            if (hudImage == null) {
                hudImage = ResourceLoader.getImage(1029);
            }

            SCREEN = 2;
            loadProgress = 0;
            readUrlProperty();
        }
    }

    public void readUrlProperty() {
        if (midlet.getAppProperty("URL_ECAP_GMG") != null) {
            statusText = midlet.getAppProperty("URL_ECAP_GMG");
            altSelection = true;
        } else {
            altSelection = false;
        }
    }

    // 1 = title page
    public void drawTitleScreen(Graphics g) {
        g.setColor(0x080000);
        g.fillRect(0, 0, 176, 220);
        if (bgImage == null) {
            bgImage = ResourceLoader.getImage(23553);
        }
        g.drawImage(bgImage, 88, 110,
                Graphics.TOP | Graphics.HCENTER);

        softKeySprites[0].draw(g, 2, 198, 0);
        softKeySprites[2].draw(g, 153, 198, 0);

        if (isFireKey()) {
            bgImage = null;
            System.gc();
            soundOn = true;
            SCREEN = 3;
            soundPlayer.play(0);
            setCommandKeys(11);
            resetTimer(1);
        } else if (isCancelKey()) {
            soundOn = false;
            bgImage = null;
            System.gc();
            SCREEN = 3;
            setCommandKeys(11);
            resetTimer(2);
        }
    }

    // 3: splash screen
    public void drawLoadingScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        startTime = System.currentTimeMillis();

        g.drawImage(splashImage, 0, 0, 0);

        if (isFireKey() || isConfirmKey()) {
            soundPlayer.stop();
            splashImage = null;
            iconImage = null;
            System.gc(); // Clear old image and call GC

            saveOrLoad((byte) 0);
            SCREEN = 4;
            setCommandKeys(11);
            resetTimer(4564);
        }
    }

    public final int prevIndex(int max) {
        return (cursor > 0) ? (cursor - 1) : max;
    }

    public final int nextIndex(int max) {
        return (cursor < max) ? (cursor + 1) : 0;
    }

    private void drawMenuEntries(Graphics g, int first, int last,
            int FONT_STYLE, int sel_first) {
        int top;
        if ((SCREEN != 6) && (SCREEN != 23)) {
            if (SCREEN == 4) {
                if (altSelection) {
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

        if (SCREEN == 2) {
            switch (cursor) {
                case 0:
                    selectBanner(21504);
                    break;
                case 1:
                    selectBanner(21506);
                    break;
                case 2:
                    selectBanner(21508);
                    break;
                case 3:
                    selectBanner(21507);
                    break;
                case 4:
                    selectBanner(21505);
                    break;
            }
        }

        for (int i = first; i <= last; i++) {
            // Skip entry 13 when no URL property is set
            if ((!altSelection) && (SCREEN == 4)) {
                if (i == 13) {
                    i = 14;
                    first = 12;
                }
            }
            String opt = getText(i);
            // Append the current on/off state
            if ((i == 39) || (i == 57)) {
                opt = new StringBuffer(String.valueOf(opt)).append(" ")
                        .append(getText(35 + ((soundOn) ? 1 : 0))).toString();
            }

            if ((i == 40) || (i == 58)) {
                opt = new StringBuffer(String.valueOf(opt)).append(" ")
                        .append(getText(37 + ((musicOn) ? 1 : 0))).toString();
            }
            drawMenuItem(g, opt, 88, top + ((i - first) * (fontLen + 10)),
                    FONT_STYLE, (sel_first == (i - first)) ? 1 : 0, 0);
        }
    }

    public void drawMainMenu(Graphics g) {
        drawMenuBackground(g);
        drawScrollingBand(g, 28 + (cursor * 23));
        drawMenuEntries(g, 55, 59, 17, cursor);

        if (isLeftKey()) {
            cursor = prevIndex(4);
            resetTimer(450);
        } else if (isRightKey()) {
            cursor = nextIndex(4);
            resetTimer(460);
        }
        if (isConfirmKey() || isFireKey()) {
            startTime = System.currentTimeMillis();
            switch (cursor) {
                case 0: // continue
                    cursor = savedCursor;
                    if (lastScreen == 16) {
                        SCREEN = 16;
                    } else if (lastScreen == 27) {
                        startTime = System.currentTimeMillis();
                        SCREEN = 27;
                        setCommandKeys(0);
                        if (visitCount < 50) {
                            soundPlayer.play(6);
                            firstRun = false;
                        }
                    } else {
                        if ((currentStage < 4) && musicPlaying) {
                            soundPlayer.play(2 + currentStage);
                        } else
                        {
                            if ((currentStage < 7) && musicPlaying) {
                                soundPlayer.play(2 + (currentStage - 4));
                            }
                        }
                        SCREEN = 12;
                    }
                    setCommandKeys(0);
                    resetTimer(556);
                    menuSprites = null;
                    normalFont = null;
                    highlightFont = null;
                    System.gc();
                    break;
                case 1:
                    cursor = 0;
                    SCREEN = 25;
                    setCommandKeys(6);
                    resetTimer(556);
                    break;
                case 2: // Sound
                    soundOn = !soundOn;
                    resetTimer(56);
                    break;
                case 3:
                    musicOn = !musicOn;
                    resetTimer(57);
                    break;
                case 4:
                    SCREEN = 18;
                    cursor = 0;
                    setCommandKeys(3);
                    resetTimer(57);
                    break;
            }
        }
    }

    public void switchToMenuOne() {
        switchMenu(1);
    }

    public void drawCurrentScreen(Graphics g) {
        switch (SCREEN) {
            case 0:
                drawIntroFade(g);
                break;
            case 1:
                drawTitleScreen(g);
                break;
            case 2:
                updateCreditsMenu(g);
                break;
            case 3:
                drawLoadingScreen(g);
                break;
            case 4:
                updateMainMenu(g);
                break;
            case 5:
                updateMenuA(g);
                break;
            case 6:
                updateOptionsMenu(g);
                break;
            case 7:
                updateStartMenu(g);
                break;
            case 8:
                updateMenuC(g);
                break;
            case 9:
                updateTitle(g);
                break;
            case 10:
                drawMainMenu(g); // Pause-dialog
                break;
            case 11:
                drawLoading(g);
                break;
            case 12:
                updateGame(g);
                break;
            case 13:
                g.setColor(0xFF33CC);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                drawWrappedText(g, getText(62), screenWidth() >> 1,
                        screenWidth(), 3, (screenHeight() / 2) - 20, 17, 0, 0);
                break;
            case 14:
                updateStageSelect(g);
                break;
            case 16:
                if ((SoundPlayer.playCount == 0) && !(blocked)) {
                    soundPlayer.play(1);
                    SoundPlayer.playCount++;
                }

                // Draw Map
                startTime = System.currentTimeMillis();

                drawMap(g);
                render(g);
                updateEvents(g);

                g.setColor(0);
                g.fillRect(0, 205, 176, 15);

                if ((dialogActive) && (textTimer == 40)) {
                    softKeySprites[4].draw(g, 4, 210, 0);
                }

                if (this.isCancelKey()) {
                    lastScreen = 16;
                    SCREEN = 10;
                    setCommandKeys(1);
                    soundPlayer.stop();
                    cursor = 0;
                    resetTimer(3434);
                    return;
                }
                break;
            case 17:
                drawLoading(g);
                break;
            case 18:
                drawSettingsScreen(g);
                break;
            case 20:
                updateGameOverMenu(g);
                break;
            case 23:
                updateResultScreen(g);
                break;
            case 24:
                updateLoadingScreen(g);
                break;
            case 25:
                updateMenuB(g);
                break;
            case 26:
                drawOptionsScreen(g);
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
            softKeySprites[softKeyLeft].draw(g, 2, 198, 0);
        }
        if ((softKeyRight != -1) && (SCREEN != 11) && (SCREEN != 17)) {
            softKeySprites[softKeyRight].draw(g, 153, 198, 0);
        }

        // Apply pending command keys
        if (isTargeting) {
            isTargeting = false;
            saveSoftKeys();
        }
    }

    /**
     * Resets the game progress for a new game.
     */
    public void resetSelections() {
        // Reset game progress
        stageProgress = 0;
        for (int i = 0; i < mil.length; i++) {
            mil[i] = 0;
            mUnlock[i] = 0;
        }
        bonusActive = false;
        bonusCollected = false;
    }

    public void drawOptionsScreen(Graphics g) {
        drawMenuBackground(g);
        drawMenuText(g, getText(34),
                156, 3, 90, 17, 0, 0);
        // Start a new game
        if (isFireKey()) {
            newGame = true;
            resetSelections();
            introShown = false;
            currentLevel = 0;
            saveOrLoad((byte) 1);
            firstRun = true;
            mode = 0;
            introCounter = 0;
            cursor = 0;
            SCREEN = 17;
            clearSoftKeys();
            resetTimer(81);
        }
        if (this.isCancelKey()) {
            SCREEN = 23;
            setCommandKeys(9);
            resetTimer(82);
        }
    }

    public void drawSettingsScreen(Graphics g) {
        drawMenuBackground(g);
        drawMenuText(g, getText(42),
                156, 3, 90, 17, 0, 0);

        if (isFireKey()) {
            if (blocked) {
                levelIndex = nextLevel;
                nextLevel = currentLevel;
            }
            if (currentLevel == 6)
            {
                levelIndex = 6;
                nextLevel = 6;
            }

            levelRunning = false;
            drawMenu = true;
            saveOrLoad((byte) 1);
            clearEventQueue();
            dialogActive = false;
            SCREEN = 4;
            cursor = 0;
            loadProgress = 0;
            setCommandKeys(1);
            resetTimer(81);
            releaseLayers();
            releaseMap();
        } else
        // Cancel - return
        {
            if (isCancelKey()) {
                SCREEN = 10;
                cursor = 0;
                setCommandKeys(1);
                resetTimer(82);
            }
        }
    }
}
