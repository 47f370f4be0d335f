/*
 * Drives the game in an emulator through its stages, reading canvas fields by name and sampling
 * screen pixels to check what each stage draws and where it leads afterwards. menu writes a save
 * record and steps from the language menu to the main menu; stageFromMap and talk continue across
 * the map to a stage; fillBar, knot, stopReel and answer each play one kind of stage. Every wait
 * goes through waitFor, which advances one emulator frame per poll, so all timing is counted in
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The ten stages, reached from the map (a new game, or a saved game continued) and from stage select. */
public class StageTest {
    /**
     * Started in the field initializer, so JUnit's one instance per test gives every test its own
     * running game, ended by stop after the test.
     */
    private final EmulatorDriver game = EmulatorDriver.start(System.getProperty("game.jar"));

    @After
    public void stop() {
        game.stop();
    }

    private Object f(String name) {
        return game.canvasField(name);
    }

    private int screen() {
        // The waits in this class name its values: 2 language menu, 4 main menu, 12 stage, 14
        // stage select, 16 map, 20 game over.
        return (Integer) game.field("GameCanvas", "SCREEN");
    }

    private int[] entity(int i) {
        return ((int[][]) f("entities"))[i];
    }

    private int step(int slot) {
        // Third value of a slot row; knot reads slots 100 and up for prompts, and stopReel reads
        // slots 1 to 3 for reel positions.
        return ((int[][]) f("slots"))[slot][2];
    }

    private boolean is(String name) {
        return (Boolean) f(name);
    }

    private void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls once before each frame, for up to 1500 frames; the call after the loop decides the
        // assertion, so a condition with side effects, such as tapping FIRE, runs once more than
        // the number of frames waited.
        for (int i = 0; i < 1500 && !done.call(); i++) game.waitFrames(1);
        assertTrue(what, done.call());
    }

    /** A saved game (the record the game writes): level, flags and completeFlags per level, intro seen. */
    private void menu(int level, String done, String complete) throws Exception {
        // A negative level writes no record, so the game starts without a save, which the
        // stage-zero test uses to begin a new game.
        if (level >= 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            // Each digit becomes one byte of its value, so "0101010" gives seven flags
            // 0,1,0,1,0,1,0; ten fixed bytes follow, then the completeFlags digits and two zero
            // bytes, in the layout the game writes.
            for (char c : done.toCharArray()) out.writeByte(c - '0');
            out.write(new byte[] {0, 0, 1, 1, 1, 1, 1, 1, 1, 1});
            for (char c : complete.toCharArray()) out.writeByte(c - '0');
            out.write(new byte[2]);
            RecordStore rs = RecordStore.openRecordStore("save", true);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
        }
        // FIRE, SOFT1, FIRE is the same sequence StartTest follows through screens 1 and 3 to
        // reach the main menu.
        waitFor("language menu", () -> screen() == 2);
        game.press("FIRE");
        game.press("SOFT1");
        game.press("FIRE");
        assertEquals(4, screen());
    }

    /** Main menu, Play, Continue: the saved level's map; walk up to its person and talk until the stage is shown. */
    private void stageFromMap(int level, String done, String complete, int stage) throws Exception {
        menu(level, done, complete);
        game.press("FIRE");
        game.press("FIRE");
        waitFor("map", () -> screen() == 16);
        // Twelve frames of UP reach the person on a continued level; the new-game test needs
        // fifteen.
        game.hold("UP", 12);
        talk(stage);
    }

    private void talk(int stage) throws Exception {
        waitFor("stage " + stage, () -> {
            // FIRE is tapped only while the map shows, which advances the talk; the check on
            // currentStage keeps a different stage from passing.
            if (screen() == 16) game.tap("FIRE");
            return screen() == 12 && (Integer) f("currentStage") == stage;
        });
        game.waitFrames(5);
    }

    private void fillBar() throws Exception {
        // Up to 60 left-right pairs, stopping as soon as the bar reads 100.
        for (int i = 0; i < 60 && (Integer) f("barValue") < 100; i++) {
            game.tap("4");
            game.tap("6");
        }
        assertEquals(100, f("barValue"));
    }

    private int yellowIn(int y0, int y1) {
        int[] px = game.pixels();
        int n = 0;
        // Rows are 176 pixels wide, so yellowIn(15, 30) scans indexes 2640 to 5279 and counts only
        // exact matches of that color.
        for (int i = y0 * 176; i < y1 * 176; i++) if (px[i] == 0xFFFFE040) n++;
        return n;
    }

    @Test
    public void stageZeroFromTheMapFilledWithLeftAndRightInTurn() throws Exception {
        menu(-1, null, null);
        game.press("FIRE"); // new game: the intro
        waitFor("map", () -> {
            game.tap("FIRE");
            return screen() == 16;
        });
        game.waitFrames(20);
        game.press("FIRE"); // the level title
        game.hold("UP", 15); // to Mayor Bram
        talk(0);
        assertEquals(0, entity(0)[6]);
        // More than 30 yellow pixels in rows 15 to 29 shows the title text is drawn.
        assertTrue("title", yellowIn(15, 30) > 30);
        game.press("5");
        assertEquals(2, entity(0)[6]);
        for (int i = 0; i < 5; i++) {
            game.tap("LEFT");
            game.tap("RIGHT");
        }
        int bar = (Integer) f("barValue");
        // Five LEFT-RIGHT pairs must raise the bar by at least 8.
        assertTrue(bar >= 8);
        game.tap("4"); // in turn
        game.tap("4"); // not in turn
        game.tap("4");
        // Repeating 4 must not raise the bar above its value before these taps.
        assertTrue((Integer) f("barValue") <= bar);
        bar = (Integer) f("barValue");
        game.waitFrames(20);
        // Twenty idle frames must lower the bar by more than 3.
        assertTrue("idling empties the bar", (Integer) f("barValue") < bar - 3);
        game.press("SOFT1");
        waitFor("help", () -> is("finished"));
        assertEquals(6, entity(0)[6]);
        assertTrue("help text", yellowIn(15, 30) > 30);
        game.press("FIRE");
        waitFor("help closed", () -> entity(0)[6] == 2);
        fillBar();
        boolean bands = false;
        while (screen() == 12) {
            game.waitFrames(1);
            // Samples the centre column, 88 of 176, of row 50 each frame until the stage screen
            // closes, noting whether the band color ever appears.
            bands |= game.pixels()[50 * 176 + 88] == 0xFFFF33CC;
        }
        assertTrue("closing bands", bands);
        assertEquals(16, screen());
        assertEquals(1, ((int[]) f("completeFlags"))[0]);
        assertEquals(1, ((int[]) f("flags"))[0]);
    }

    @Test
    public void stageSelectPlaysOnlyClearedStagesAndComesBack() throws Exception {
        // Only the seventh completeFlags entry is set, so stage 6 is the one stage that plays.
        menu(4, "0000000", "0000001");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(14, screen());
        int blinks = 0;
        for (int i = 0; i < 12; i++) {
            game.waitFrames(1);
            if (yellowIn(0, 25) > 0) blinks++;
        }
        // Some but not all of 12 frames show yellow in the top 25 rows, so the notice is drawn and
        // hidden in turn.
        assertTrue("the notice blinks", blinks > 0 && blinks < 12);
        game.press("FIRE");
        assertEquals("stage 0 not cleared", 14, screen());
        game.press("UP"); // wraps to the last: stage 6, cleared
        assertEquals(6, f("cursor"));
        game.press("FIRE");
        waitFor("stage 6", () -> screen() == 12);
        game.press("FIRE");
        fillBar();
        waitFor("back", () -> screen() != 12);
        assertEquals("stage select, not the ending", 14, screen());
    }

    private void knot(char how) throws Exception {
        for (int i = 0; i < 300; i++) {
            game.waitFrames(1);
            // Skips frames with no open prompt or an answered one, so each call handles a fresh
            // prompt.
            if (!is("promptActive") || is("promptAnswered")) continue;
            int key = (Integer) f("promptKey");
            if (step(100 + key) != 3) continue;
            // 'r' taps the prompted digit, 'w' taps ten minus it (key 3 gives "7"), 'l' taps
            // nothing and lets the prompt end unanswered.
            if (how != 'l') game.tap("" + (how == 'r' ? key : 10 - key));
            waitFor("prompt over", () -> !is("promptActive"));
            return;
        }
        fail("no prompt");
    }

    @Test
    public void knotsLostWithoutBallsThenWonWithNineRightKeys() throws Exception {
        stageFromMap(2, "0101010", "0101010", 7);
        game.press("5");
        knot('r');
        knot('w');
        knot('l');
        // After a right, a wrong and an unanswered prompt, lives fall from 5 to 4 and rightKeys
        // reads 0.
        waitFor("a ball lost", () -> ((Short) f("lives")) == 4);
        assertEquals((short) 0, f("rightKeys"));
        waitFor("game over", () -> screen() == 20);
        assertEquals((short) 0, f("lives"));
        game.press("FIRE");
        assertEquals("fire is not the left soft key", 20, screen());
        game.press("SOFT1");
        waitFor("again", () -> screen() == 12);
        assertEquals((short) 5, f("lives"));
        game.press("FIRE");
        // Nine right answers in a row end the stage on the map with level2Won set.
        for (int i = 0; i < 9; i++) knot('r');
        waitFor("won", () -> screen() != 12);
        assertEquals(16, screen());
        assertTrue(is("level2Won"));
    }

    private void stopReel(int reel, boolean onTarget) throws Exception {
        // Reel r, from 1 to 3, is waited for until entity r's seventh value equals r + 2.
        waitFor("reel " + reel, () -> entity(reel)[6] == reel + 2);
        int target = ((int[]) f("reelValues"))[0];
        int x = entity(reel)[1] + 16;
        for (int i = 0; i < 100; i++) {
            game.waitFrames(1);
            // Reels 2 and 3 are shifted by 2 and 5; reel 2 at step 8 shows (8 + 2) % 9 = 1, odd,
            // so that frame is skipped.
            int shown = (step(reel) + new int[] {0, 0, 2, 5}[reel]) % 9;
            int color = game.pixels()[166 * 176 + x];
            // With onTarget false the loop waits for an even value other than reelValues[0]; with
            // true, for that value itself.
            if (shown % 2 == 1 || (shown == target) != onTarget) continue;
            game.tap("5");
            game.waitFrames(3);
            assertEquals(shown, ((int[]) f("reelValues"))[reel]);
            // The pixel at row 166 under the reel, read before the tap, must be unchanged three
            // frames after it.
            assertEquals("drawn as it stopped", color, game.pixels()[166 * 176 + x]);
            return;
        }
        fail("reel " + reel);
    }

    @Test
    public void reelsLostThenPlayedAgainAndWonOnTheTarget() throws Exception {
        stageFromMap(5, "1111000", "1111000", 8);
        game.press("FIRE");
        for (int r = 1; r <= 3; r++) stopReel(r, false);
        waitFor("game over", () -> screen() == 20);
        game.press("SOFT1");
        waitFor("again", () -> screen() == 12);
        game.press("5");
        for (int r = 1; r <= 3; r++) stopReel(r, true);
        waitFor("won", () -> screen() != 12);
        assertEquals(16, screen());
    }

    private void answer(Object... keys) throws Exception {
        // Keys go in only once the answers are shown; the wait then ends on the result or on
        // leaving the stage.
        waitFor("answers typed", () -> is("answersShown"));
        for (Object k : keys) game.press(k);
        game.press("FIRE");
        waitFor("answered", () -> is("showingResult") || screen() != 12);
    }

    @Test
    public void wrongQuizAnswerIsLostAndTheRightSoftKeyLeavesForTheLevel() throws Exception {
        stageFromMap(6, "1111110", "1111110", 9);
        game.press("5");
        answer("DOWN", "DOWN", "8"); // the cursor wraps back to the first answer
        assertEquals("marked wrong", true, f("answerWrong"));
        waitFor("game over", () -> screen() == 20);
        game.press("SOFT2");
        waitFor("the level", () -> screen() == 16);
        // SOFT2 from game over leads to the map of level 6, the saved level.
        assertEquals(6, f("currentLevel"));
    }

    @Test
    public void quizOfThreeRightAnswersIsWon() throws Exception {
        stageFromMap(6, "1111110", "1111110", 9);
        game.press("5");
        answer("DOWN");
        assertEquals(false, f("answerWrong"));
        assertEquals(1, f("currentRound"));
        answer("8");
        answer("UP"); // wraps from the first to the third answer
        waitFor("won", () -> screen() != 12);
        assertEquals(16, screen());
    }
}
