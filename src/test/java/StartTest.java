import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The game started as the MIDlet starts it, driven from the loading bar to the main menu. */
public class StartTest {
    private final EmulatorDriver game = EmulatorDriver.start(System.getProperty("game.jar"));

    @After
    public void stop() {
        game.stop();
    }

    private int screen() {
        return (Integer) game.field("GameCanvas", "SCREEN");
    }

    @Test
    public void fromTheLoadingBarToTheMainMenu() {
        game.waitFrames(5);
        assertEquals(0, screen());
        // the loading bar fills (red) inside its frame at y 201
        assertEquals(0xFFFF0000, game.pixels()[202 * EmulatorDriver.W + 22]);
        // Loading must end within 80 frames.
        for (int i = 0; i < 80 && screen() == 0; i++) {
            game.waitFrames(1);
        }
        assertEquals(2, screen());
        game.press("DOWN");
        assertEquals(1, game.field("GameCanvas", "cursor"));
        game.press("FIRE");
        assertEquals(1, screen());
        game.press("SOFT1");
        assertEquals(3, screen());
        // SOFT1 on screen 1 leads to screen 3 with sound on.
        assertEquals(Boolean.TRUE, game.field("GameCanvas", "soundOn"));
        game.press("FIRE");
        assertEquals(4, screen());
        game.press("DOWN");
        game.press("DOWN");
        // Two DOWN presses from cursor 0 give 2, so the menu has not wrapped.
        assertEquals(2, game.field("GameCanvas", "cursor"));
        // the texts come from the bank the language menu chose: French
        assertEquals(21506, game.canvasField("textBank"));
    }
}
