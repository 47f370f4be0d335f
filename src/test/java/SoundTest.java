import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Music and sound effects, played with keys and read from the game's own objects: SoundPlayer's driver (SoundEngine),
 * its players[] (one a channel) and each Player's state and loop count. There is no sound line here: MicroEmulator
 * still makes the MIDI players and reports STARTED after start(), but keeps no copy of the MIDI, so the resource of
 * a channel is the one SoundPlayer's constructor configures it with (RESOURCE).
 */
public class SoundTest {
    /**
     * Indexed by channel; used only in the printed line.
     */
    static final int[] RESOURCE = {7171, 24576, 24578, 24579, 24580, 24581, 24582, 24577, 24583};
    /**
     * No index equals -1, so with NONE every player that exists must be stopped.
     */
    static final int NONE = -1;
    private final EmulatorDriver game = EmulatorDriver.start(System.getProperty("game.jar"));

    @After
    public void stop() {
        game.stop();
    }

    private int screen() {
        return (Integer) game.field("GameCanvas", "SCREEN");
    }

    private static Object member(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Asserts that only this channel's player is started (NONE: no player), with this loop count. */
    private void playing(String when, int channel, int loops) {
        Player[] players = (Player[]) member(game.field("SoundPlayer", "driver"), "players");
        for (int i = 0; i < players.length; i++) {
            // The expected channel is read even when its player is null, so a missing player
            // throws instead of passing.
            if (players[i] != null || i == channel) {
                assertEquals(when + ": player " + i + " started", i == channel, players[i].getState() == Player.STARTED);
            }
        }
        if (channel != NONE) {
            // This is the emulator player's private field; -1 is MIDP's loop count for looping
            // indefinitely.
            assertEquals(when + ": loop count", loops, member(players[channel], "iLoopCount"));
        }
        System.out.println("SoundTest " + when + ": " + (channel == NONE ? "no player started"
                : "channel " + channel + " (resource " + RESOURCE[channel] + ") started, loop count " + loops));
    }

    private boolean reach(int screen, int frames) {
        for (int i = 0; i < frames && screen() != screen; i++) {
            game.waitFrames(1);
        }
        return screen() == screen;
    }

    private void press(int screen, String... keys) {
        for (String k : keys) {
            game.press(k);
        }
        // The screen is checked only after all the keys, not after each one.
        assertEquals(screen, screen());
    }

    /** Language (first entry), then "Sound: yes" (left soft key) or "no" (right soft key): the splash. */
    private void chooseSound(boolean yes) {
        assertTrue(reach(2, 100));
        press(1, "FIRE");
        press(3, yes ? "SOFT1" : "SOFT2");
    }

    /** Main menu: Play, the level loading, the intro (channel 6 while its picture shows), its dialog, the map. */
    private void newGameToMap(int introChannel) {
        press(17, "FIRE");
        assertTrue(reach(27, 100));
        playing("intro", introChannel, -1);
        for (int i = 0; i < 80 && screen() != 16; i++) {
            game.press("SOFT1");
        }
        assertEquals(16, screen());
    }

    /** Main menu: stage select (all stages counted as cleared, as a save would hold them), stage k, its loading. */
    private void selectStage(int k) {
        // field returns the game's own array, so filling it changes the running game.
        java.util.Arrays.fill((int[]) game.field("GameCanvas", "completeFlags"), 1);
        // The second main menu entry opens stage select (14). FIRE on a stage there goes to its
        // loading (11).
        press(14, "DOWN", "FIRE");
        for (int i = 0; i < k; i++) {
            game.press("DOWN");
        }
        press(11, "FIRE");
    }

    private void setStage(int stage) {
        try {
            // Written through the MIDlet's class loader, so the game's own GameCanvas is the one
            // changed.
            Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField("currentStage");
            f.setAccessible(true);
            f.set(null, stage);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void soundYesPlaysTheTitleMusicOnce() {
        chooseSound(true);
        playing("after Sound: yes", 0, 1);
        press(4, "FIRE");
        playing("main menu", NONE, 0);
    }

    @Test
    public void soundNoPlaysNothingHereOrLater() {
        chooseSound(false);
        playing("after Sound: no", NONE, 0);
        press(4, "FIRE");
        newGameToMap(NONE);
        game.waitFrames(5);
        playing("map, sound off", NONE, 0);
        press(10, "SOFT2");
        press(18, "UP", "FIRE");    // pause: quit
        press(4, "SOFT1");
        selectStage(0);
        assertTrue(reach(12, 60));
        press(12, "FIRE");
        playing("stage 0, sound off", NONE, 0);
    }

    @Test
    public void theMapTheIntroAndPauseAndContinue() {
        chooseSound(true);
        press(4, "FIRE");
        press(17, "FIRE");
        assertTrue(reach(27, 100));
        playing("intro", 6, -1);
        press(10, "SOFT2");
        playing("intro paused", NONE, 0);
        press(27, "FIRE");          // continue: the intro music again while its picture shows
        playing("intro continued", 6, -1);
        for (int i = 0; i < 80 && screen() != 16; i++) {
            game.press("SOFT1");
        }
        game.waitFrames(3);
        playing("map", 1, -1);
        press(10, "SOFT2");
        playing("map paused", NONE, 0);
        press(16, "FIRE");          // continue: the map music again (reset zeroed playCount)
        game.waitFrames(3);
        playing("map continued", 1, -1);
        press(10, "SOFT2", "DOWN", "DOWN", "FIRE");    // pause: sound off
        assertEquals(false, game.field("GameCanvas", "soundOn"));
        press(16, "UP", "UP", "FIRE");
        game.waitFrames(3);
        playing("map continued with sound off", NONE, 0);
        press(10, "SOFT2", "DOWN", "DOWN", "FIRE");    // pause: sound on again
        press(16, "UP", "UP", "FIRE");
        game.waitFrames(3);
        playing("map continued with sound on", 1, -1);
    }

    @Test
    public void eachStagePlaysItsOwnMusicWhenItBegins() {
        chooseSound(true);
        press(4, "FIRE");
        // The music channel for stages 0 to 6: 2 + k below 4 and 2 + k - 4 from 4, so stage 5
        // plays channel 3.
        int[] channel = {2, 3, 4, 5, 2, 3, 4};
        for (int k = 0; k < 7; k++) {
            selectStage(k);
            assertTrue(reach(12, 60));
            playing("stage " + k + " shown", NONE, 0);
            if (k == 0) {           // paused before it began: continue starts nothing
                press(10, "SOFT2");
                press(12, "FIRE");
                playing("stage 0 continued before it began", NONE, 0);
            }
            press(12, "FIRE");
            playing("stage " + k + " begun", channel[k], -1);
            if (k == 0 || k == 4) {  // continue's two rules: 2 + stage below 4, 2 + stage - 4 from 4
                press(10, "SOFT2");
                playing("stage " + k + " paused", NONE, 0);
                press(12, "FIRE");
                playing("stage " + k + " continued", channel[k], -1);
            }
            press(18, "SOFT2", "UP", "FIRE");          // pause: quit
            press(4, "SOFT1");
        }
    }

    @Test
    public void effectsOfStagesSevenAndEightAndSoundOffInOptions() {
        chooseSound(true);
        press(4, "FIRE");
        selectStage(0);
        setStage(8);                // the stage the map of level 5 leads to, entered through the same loading
        assertTrue(reach(12, 60));
        press(12, "FIRE");
        playing("stage 8 begun", NONE, 0);
        press(12, "FIRE");
        playing("stage 8, first reel stopped", 8, 1);
        press(18, "SOFT2", "UP", "FIRE");
        press(4, "SOFT1");
        selectStage(0);
        setStage(7);                // the stage of level 2
        assertTrue(reach(12, 60));
        press(12, "FIRE");
        playing("stage 7 begun", NONE, 0);
        Player effect = ((Player[]) member(game.field("SoundPlayer", "driver"), "players"))[7];
        // The miss comes without a key press; waits up to 300 frames for its effect to start.
        for (int i = 0; i < 300 && effect.getState() != Player.STARTED; i++) {
            game.waitFrames(1);
        }
        playing("stage 7, a miss", 7, 1);
        press(18, "SOFT2", "UP", "FIRE");
        press(4, "SOFT1");
        press(6, "DOWN", "DOWN", "DOWN", "FIRE");   // options: sound off
        press(6, "FIRE");
        assertEquals(false, game.field("GameCanvas", "soundOn"));
        press(4, "SOFT2");
        selectStage(0);
        assertTrue(reach(12, 60));
        press(12, "FIRE");
        playing("stage 0 after sound off in options", NONE, 0);
    }
}
