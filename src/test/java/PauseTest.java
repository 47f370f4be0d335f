import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The pause menu (SCREEN 10), the pause after a late frame, and the interruptions (SCREEN 13), played with keys. */
public class PauseTest {
    private static final int PAUSE_BAND = 0xFF4A7AB8, INTERRUPTED = 0xFFFF33CC;
    /**
     * JUnit makes a new instance for each test, so each test starts its own MIDlet.
     */
    private final EmulatorDriver game = EmulatorDriver.start(System.getProperty("game.jar"));

    @After
    public void stop() {
        game.stop();
    }

    private int screen() {
        return (Integer) game.field("GameCanvas", "SCREEN");
    }

    private int lastScreen() {
        return (Integer) game.field("GameCanvas", "lastScreen");
    }

    private int pixel(int x, int y) {
        return game.pixels()[y * EmulatorDriver.W + x];
    }

    private void waitFor(int screen) {
        for (int i = 0; i < 150 && screen() != screen; i++) game.waitFrames(1);
        assertEquals(screen, screen());
    }

    // the music channel's player (SoundEngine) is started
    private boolean playing(int channel) throws Exception {
        Object driver = game.field("SoundPlayer", "driver");
        Field players = driver.getClass().getDeclaredField("players");
        players.setAccessible(true);
        // Indexed by channel; a null player at that channel throws rather than returning false.
        return ((Player[]) players.get(driver))[channel].getState() == Player.STARTED;
    }

    // language, sound on, main menu, Play: the new game's intro
    private void toIntro() {
        waitFor(2);
        game.press("FIRE");
        game.press("SOFT1");
        game.press("FIRE");
        game.press("FIRE");
        waitFor(27);
    }

    // the intro's lines, then the level's title
    private void toMap() {
        // At most 80 presses through the intro's lines to reach the map (16).
        for (int i = 0; i < 80 && screen() != 16; i++) {
            game.press("FIRE");
        }
        assertEquals(16, screen());
        game.waitFrames(10);
        // Dismisses the level title's dialog, if one is showing.
        for (int i = 0; i < 20 && (Boolean) game.canvasField("dialogActive"); i++) game.press("FIRE");
    }

    // walk up to the person of level 0 and talk: the stage starts
    private void toStage() {
        // Fifteen frames of UP are meant to reach the person and start their dialog.
        game.hold("UP", 15);
        for (int i = 0; i < 40 && (Boolean) game.canvasField("dialogActive"); i++) game.press("FIRE");
        waitFor(12);
    }

    // continue (entry 55), with Enter
    private void resume(int screen) {
        // The pause menu must still have its cursor on the first entry, continue.
        assertEquals(0, game.field("GameCanvas", "cursor"));
        game.press("FIRE");
        assertEquals(screen, screen());
    }

    private void pause(int from) {
        game.press("SOFT2");
        assertEquals(10, screen());
        assertEquals(from, lastScreen());
        // The colour check shows the pause menu is actually drawn, not only that SCREEN was set.
        assertEquals(PAUSE_BAND, pixel(10, 37));
    }

    @Test
    public void continueReturnsToTheIntroTheMapAndTheStageWithItsMusic() throws Exception {
        toIntro();
        assertTrue(playing(6));
        pause(27);
        assertFalse(playing(6));
        resume(27);
        assertTrue(playing(6));
        toMap();
        pause(16);
        resume(16);
        game.waitFrames(2);
        assertTrue(playing(1));
        assertEquals(0xFF60A040, pixel(10, 60));
        toStage();
        pause(12);
        resume(12);
        assertFalse(playing(2)); // not started yet: no music
        // The first FIRE begins the stage, and with it the music.
        game.press("FIRE");
        assertTrue(playing(2));
        pause(12);
        assertFalse(playing(2));
        resume(12);
        assertTrue(playing(2));
    }

    @Test
    public void helpSoundVibrationAndQuitThenContinueFromTheMainMenu() throws Exception {
        toIntro();
        toMap();
        pause(16);
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(25, screen());
        game.press("SOFT2");
        assertEquals(10, screen());
        game.press("DOWN");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(Boolean.FALSE, game.field("GameCanvas", "soundOn"));
        game.press("DOWN");
        game.press("SOFT1");
        assertEquals(Boolean.FALSE, game.canvasField("vibrationOn"));
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(18, screen());
        game.press("SOFT2");
        assertEquals(10, screen());
        game.press("UP");
        game.press("FIRE");
        assertEquals(18, screen());
        game.press("SOFT1");
        assertEquals(4, screen());
        game.press("FIRE"); // Play: a game under way -> continue / new game
        assertEquals(23, screen());
        game.press("FIRE");
        waitFor(16);
        game.waitFrames(2);
        assertFalse(playing(1)); // the sound stays off
    }

    @Test
    public void aFrameLateByMoreThanFrameLimitPausesTheIntro() {
        toIntro();
        // the display's event thread busy for 3 s: the next frame comes late
        game.display().callSerially(new Runnable() {
            public void run() {
                EmulatorDriver.sleep(3000);
            }
        });
        // The test thread waits out the blocked runnable too, so the waitFrames below sees the
        // late frame.
        EmulatorDriver.sleep(3000);
        game.waitFrames(3);
        assertEquals(10, screen());
        assertEquals(27, lastScreen());
        resume(27);
        game.waitFrames(5);
        assertEquals(27, screen());
    }

    private void hideAndShow() {
        Displayable canvas = game.display().getCurrent();
        game.display().setCurrent(new Form("call"));
        // Gives the change time to reach the canvas before SCREEN is read.
        EmulatorDriver.sleep(300);
        assertEquals(13, screen());
        game.display().setCurrent(canvas);
        EmulatorDriver.sleep(300);
        game.waitFrames(2);
        assertEquals(13, screen());
        // The pixel check shows the interrupted screen is actually drawn.
        assertEquals(INTERRUPTED, pixel(10, 10));
    }

    @Test
    public void interruptionsPauseAndAKeyBringsBackThePauseMenuOrTheScreenLeft() throws Exception {
        toIntro();
        toMap();
        // minimised and restored: paused by pauseApp, the pause menu stays
        game.pauseApp();
        assertEquals(10, screen());
        game.startApp();
        game.waitFrames(5);
        assertEquals(10, screen());
        resume(16);
        // hidden on the map's pause menu: a key brings it back, and continue the map
        pause(16);
        hideAndShow();
        game.press("RIGHT");
        assertEquals(10, screen());
        resume(16);
        // hidden on the map: a key brings back the map
        game.waitFrames(5);
        hideAndShow();
        game.press("RIGHT");
        assertEquals(16, lastScreen());
        assertTrue(screen() == 16 || screen() == 10); // 10 when away longer than frameLimit
        if (screen() == 10) resume(16);
        // hidden in the stage: a key brings the pause menu, continue the stage and its music
        toStage();
        game.press("FIRE");
        hideAndShow();
        // The music stays stopped while interrupted, even after the canvas is shown again.
        assertFalse(playing(2));
        game.press("RIGHT");
        assertEquals(10, screen());
        resume(12);
        assertTrue(playing(2));
    }
}
