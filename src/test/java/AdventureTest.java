import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The adventure played with the keys: new game, intro, map, talking, stages on the way, exits, saving, the ending. */
public class AdventureTest {
    /**
     * Each test starts its own emulator on the jar named by the game.jar property.
     */
    private EmulatorDriver game = EmulatorDriver.start(System.getProperty("game.jar"));

    @After
    public void stop() {
        game.stop();
    }

    private Object f(String name) {
        return game.field("GameCanvas", name);
    }

    private int i(String name) {
        return (Integer) f(name);
    }

    private boolean is(String name) {
        return (Boolean) f(name);
    }

    private int[] at(String name) {
        return (int[]) f(name);
    }

    private int pos(int k) {
        return at("playerState")[k];
    }

    private int screen() {
        return i("SCREEN");
    }

    private int pixel(int x, int y) {
        // Pixels are row-major with width W; the mask drops alpha.
        return game.pixels()[y * EmulatorDriver.W + x] & 0xFFFFFF;
    }

    private void waitScreen(int s) {
        // Waits up to 400 frames; the assert then reports the screen it stuck on.
        for (int k = 0; k < 400 && screen() != s; k++) game.waitFrames(1);
        assertEquals(s, screen());
    }

    private void toMainMenu() {
        waitScreen(2);
        game.press("FIRE");
        game.press("SOFT1");
        game.press("FIRE");
        waitScreen(4);
    }

    // play on the main menu, the intro read: the map of level 0, its title closed
    private void newGameToMap() {
        toMainMenu();
        game.press("FIRE");
        waitScreen(27);
        // FIRE through the intro, at most 80 presses.
        for (int k = 0; k < 80 && screen() == 27; k++) game.press("FIRE");
        waitScreen(16);
        talk();
    }

    // fire while a dialog is open on the map
    private void talk() {
        for (int k = 0; k < 90 && screen() == 16 && is("dialogActive"); k++) game.press("FIRE");
    }

    // holds the key a frame at a time until position k (1 x, 2 y) reaches the target or the player stops
    private void go(String key, int k, int target) {
        // The digit keys 4 and 2 move toward smaller values like LEFT and UP; other keys toward
        // larger.
        int sign = key.equals("LEFT") || key.equals("UP") || key.equals("4") || key.equals("2") ? -1 : 1;
        // Stops once the target is reached or passed, the player did not move, the map screen was
        // left, or after 120 rounds.
        for (int n = 0, last = -1; n < 120 && screen() == 16 && (target - pos(k)) * sign > 0 && pos(k) != last; n++) {
            last = pos(k);
            // Holds a quarter of the distance less 3 frames, at least 1, so holds shorten near the
            // target: 100 away holds 22.
            game.hold(key, Math.max(1, Math.abs(target - last) / 4 - 3));
            // One more frame before an unmoved player counts as stopped.
            if (pos(k) == last) game.hold(key, 1);
        }
    }

    // walks into a door: the next level is loaded
    private void enter(String key, int level) {
        // Up to 40 holds of 3 frames; loading leaves screen 16, and waitScreen waits for the new
        // map.
        for (int n = 0; n < 40 && screen() == 16; n++) game.hold(key, 3);
        waitScreen(16);
        assertEquals(level, i("currentLevel"));
    }

    // the stage the dialog started, won with the keys its rules ask for (again if lost); back on the map
    private void winStage(int stage) {
        waitScreen(12);
        assertEquals(stage, i("currentStage"));
        // Up to 3000 rounds, until the map or, after stage 6, screen 24.
        for (int n = 0, start = 0; n < 3000 && screen() != 16 && screen() != 24; n++) {
            // SOFT1 on screen 20 retries; resetting start replays the stage's opening presses.
            if (screen() == 20) {
                game.press("SOFT1");
                start = 0;
            }
            if (screen() != 12) {
                game.waitFrames(1);
            } else if (start++ == 0) {
                game.press("FIRE");
                if (stage == 8) {
                    int r = ((int[]) game.canvasField("reelValues"))[0];
                    // r 5 gives steps 5, 3 and 0; r 1 gives 1, 8 and 5.
                    int[] stop = {r, r >= 2 ? r - 2 : r + 7, r <= 4 ? r + 4 : r - 5}; // wheel steps showing symbol r
                    for (int w = 0; w < 3; w++) {
                        // The wheels are slots 1 to 3: FIRE when each shows its step, then 25
                        // frames before the next.
                        for (int k = 0; k < 200 && slot(w + 1) != stop[w]; k++) game.waitFrames(1);
                        game.press("FIRE");
                        game.waitFrames(25);
                    }
                }
                // Stage 9: three rounds, each waiting up to 300 frames for its answers to show.
                for (int round = 0; stage == 9 && round < 3; round++) {
                    for (int k = 0; k < 300 && !(round == (Integer) game.canvasField("currentRound") && (Boolean) game.canvasField("answersShown")); k++)
                        game.waitFrames(1);
                    // ANSWER_KEY is 1-based: an answer of 3 takes two DOWN presses.
                    for (int k = 1; k < ((int[][]) game.field("LevelData", "ANSWER_KEY"))[round][0]; k++) game.press("DOWN");
                    game.press("FIRE");
                }
            } else if (stage < 7) {
                // Below stage 7, LEFT and RIGHT for one frame each every round.
                game.hold("LEFT", 1);
                game.hold("RIGHT", 1);
            } else if (stage == 7) {
                int key = i("promptKey");
                game.waitFrames(1);
                // Steps 2 and 3 both halve to 1.
                if ((Boolean) game.canvasField("promptActive") && !is("promptAnswered") && slot(100 + key) / 2 == 1)
                    game.press("" + key); // while its icon is at step 3
            } else {
                game.waitFrames(1);
            }
        }
        waitScreen(stage == 6 ? 24 : 16);
    }

    private int slot(int n) {
        // The step, entry 2, of canvas slot n.
        return ((int[][]) game.canvasField("slots"))[n][2];
    }

    @Test
    public void newGameLoadsLevelZeroPlaysTheIntroAndShowsTheMap() {
        toMainMenu();
        game.press("FIRE");
        assertEquals(17, screen());
        waitScreen(27);
        game.press("SOFT2"); // cancel pauses the intro's animation
        assertEquals(10, screen());
        game.press("FIRE");
        assertEquals(27, screen());
        // Waits up to 100 frames for slideOffset to reach 40, then 2 more.
        for (int k = 0; k < 100 && i("slideOffset") != 40; k++) game.waitFrames(1);
        game.waitFrames(2);
        assertEquals(7, i("dialogType"));
        assertEquals(0xf0e8d0, pixel(100, 37)); // the first line in the top panel
        game.press("FIRE");
        game.waitFrames(8);
        assertEquals(1, i("dialogSprite"));
        assertEquals(0, pixel(100, 37)); // the second in the bottom one
        assertEquals(0xf0e8d0, pixel(100, 217));
        game.press("FIRE");
        game.press("FIRE");
        assertEquals(3, i("dialogSprite"));
        for (int k = 0; k < 80 && screen() == 27; k++) game.press("FIRE");
        waitScreen(16);
        assertTrue(is("gameStarted"));
        assertEquals(1, at("levelCleared")[0]);
        assertEquals(1, i("dialogType")); // the level's title
        game.waitFrames(20);
        assertEquals(0xf0e8d0, pixel(100, 37));
        talk();
        assertArrayEquals(new int[] {2, 208, 320, 3, 0, 0, 0}, at("playerState"));
        // 208 - 88 = 120 and 320 - 165 = 155: the camera is the player's position less its screen
        // position.
        assertEquals(120, i("cameraX")); // the player at (88, 165) on the screen
        assertEquals(155, i("cameraY"));
        assertEquals(0x404040, pixel(100, 20)); // the map's block of walls
        assertEquals(0x60a040, pixel(20, 100));
    }

    @Test
    public void walkingStopsAtWallsAndTheLockedExitWhileTheCameraFollows() {
        newGameToMap();
        game.hold("RIGHT", 6);
        go("UP", 2, 200);
        // 216 - 192: the player's top is 24 above its y.
        assertEquals(216, pos(2)); // the player's top against the wall's bottom (y 192)
        assertEquals(pos(1) - 88, i("cameraX"));
        assertEquals(216 - 165, i("cameraY"));
        go("6", 1, 310);
        go("2", 2, 120); // around the wall, up to the exit: locked until the level's stage is won
        assertEquals(136, pos(2));
        assertEquals(4, i("dialogType"));
        assertEquals(0, i("currentLevel"));
        talk();
        go("4", 1, 0);
        go("8", 2, 400);
        assertEquals(16, pos(1)); // against the map's left and bottom walls
        assertEquals(388, pos(2));
        assertEquals(0, i("cameraX")); // the camera stays inside the map
        assertEquals(400 - 220, i("cameraY"));
    }

    @Test
    public void aSavedGameContinuesAndANewGameStartsAfresh() {
        newGameToMap();
        game.hold("RIGHT", 4);
        game.press("SOFT2");
        game.press("UP"); // quit, saving
        game.press("FIRE");
        assertEquals(18, screen());
        game.press("SOFT1");
        assertEquals(4, screen());
        // restart gives a new driver; reassigning it lets @After stop the running one.
        game = game.restart();
        toMainMenu(); // the splash read the save
        assertTrue(is("gameStarted"));
        game.press("FIRE");
        assertEquals(23, screen());
        game.press("FIRE");
        waitScreen(16); // no intro, no title again
        assertEquals(0, i("currentLevel"));
        assertEquals(false, is("dialogActive"));
        game.press("SOFT2");
        game.press("UP");
        game.press("FIRE");
        game.press("SOFT1");
        game.press("FIRE");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(26, screen());
        game.press("SOFT2");
        assertEquals(23, screen());
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(26, screen());
        game.press("SOFT1");
        assertEquals(17, screen());
        assertEquals(0, at("levelCleared")[0]);
        assertTrue(is("resetLevel4Talk"));
        waitScreen(27);
    }

    @Test
    public void talkingShowsTheNextMessageAndItsActionEachVisit() {
        newGameToMap();
        go("UP", 2, 260);
        assertEquals(272, pos(2)); // stopped by the person
        assertEquals(2, i("dialogType"));
        assertEquals(0, i("messageIndex"));
        assertEquals(2, i("actionType"));
        for (int k = 0; k < 40 && i("dialogType") == 2; k++) game.press("FIRE");
        game.waitFrames(3);
        assertEquals(6, i("dialogType")); // action 2: the effect, then control comes back
        assertEquals(0xffffff, pixel(88, 110));
        for (int k = 0; k < 100 && i("dialogType") != 2; k++) game.waitFrames(1);
        assertEquals(1, i("messageIndex")); // the talk goes on: its action 3 starts the stage
        assertEquals(3, i("actionType"));
        talk();
        winStage(0);
        assertEquals(1, at("flags")[0]);
        assertEquals(2, i("messageIndex"));
        talk();
        assertEquals(false, is("dialogActive"));
        assertEquals(3, ((int[][]) f("hitAreas"))[0][4]);
        game.hold("DOWN", 16);
        go("UP", 2, 260); // a later visit: the stage again
        assertEquals(3, i("messageIndex"));
        talk();
        waitScreen(12);
        assertEquals(0, i("currentStage"));
    }

    @Test
    public void theAdventureGoesThroughEveryLevelToTheEnding() {
        newGameToMap();
        go("UP", 2, 260);
        talk();
        winStage(0);
        talk();
        go("RIGHT", 1, 320);
        enter("UP", 4);
        assertArrayEquals(new int[] {1, 56, 264, 1, 0, 0, 0}, at("playerState"));
        go("RIGHT", 1, 158);
        go("UP", 2, 200);
        assertEquals(5, i("dialogType")); // the villager
        assertEquals(1, ((int[][]) f("npcTable"))[0][5]);
        talk();
        go("RIGHT", 1, 420);
        enter("DOWN", 3); // too early: nobody there, no title
        assertEquals(0, ((int[][]) f("actionList"))[0][0]);
        assertEquals(false, is("dialogActive"));
        enter("RIGHT", 4);
        assertArrayEquals(new int[] {416, 280}, new int[] {pos(1), pos(2)}); // back at the level's door
        go("UP", 2, 144);
        go("LEFT", 1, 92);
        enter("UP", 1);
        talk(); // the title
        go("UP", 2, 96);
        talk();
        winStage(1);
        talk();
        enter("DOWN", 4);
        go("RIGHT", 1, 360);
        enter("UP", 5);
        talk();
        go("UP", 2, 110);
        talk();
        winStage(8);
        talk();
        winStage(5);
        talk();
        go("DOWN", 2, 300);
        go("RIGHT", 1, 268);
        enter("DOWN", 4);
        go("RIGHT", 1, 420);
        enter("DOWN", 3);
        assertTrue(is("levelUnlocked"));
        talk();
        go("UP", 2, 176);
        talk();
        winStage(3);
        talk();
        enter("RIGHT", 4);
        assertEquals(1, i("dialogType")); // the hub's title, now that it holds more
        talk();
        game.press("SOFT2"); // quit, start again, continue
        game.press("UP");
        game.press("FIRE");
        game.press("SOFT1");
        game = game.restart();
        toMainMenu();
        game.press("FIRE");
        game.press("FIRE");
        waitScreen(16);
        assertEquals(4, i("currentLevel"));
        assertArrayEquals(new int[] {1, 1, 0, 1, 0, 1, 0}, at("flags"));
        go("RIGHT", 1, 132);
        enter("DOWN", 2);
        talk();
        go("UP", 2, 120);
        talk();
        winStage(7);
        talk();
        winStage(2);
        talk();
        enter("DOWN", 4);
        go("RIGHT", 1, 240);
        go("UP", 2, 216);
        talk();
        winStage(4);
        go("RIGHT", 1, 420);
        enter("UP", 6);
        talk();
        go("UP", 2, 90);
        talk();
        winStage(9);
        talk();
        winStage(6);
        assertEquals(0xf0e0a0, pixel(88, 60)); // the ending
        game.press("SOFT1");
        assertEquals(4, screen());
        assertEquals(false, is("gameStarted"));
        assertArrayEquals(new int[7], at("flags"));
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, at("completeFlags"));
    }
}
