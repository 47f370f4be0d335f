import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Creates the game's canvas, shows it and sets it going. */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause; the canvas and its frame thread are made only on
        // the first call.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.onStateChange(0);
        }
        // MicroEmulator (window restored) calls startApp with the canvas still shown: setting it again would send it a hideNotify after its showNotify
        if (Display.getDisplay(this).getCurrent() != canvas)
            Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.handleCommand(1);
    }

    protected void destroyApp(boolean unconditional) {
    }
}
