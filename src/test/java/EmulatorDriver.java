import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet jar in MicroEmulator 2.0.4 headless inside this JVM (one at a time), like org.microemu.app.Headless.
 * Keys go through the emulator's keyboard path (J2SEInputMethod), so Canvas.keyPressed gets the same codes as in the window.
 */
public class EmulatorDriver {
    /**
     * Size of the copied frame; pixels() indexes it as y * W + x, so pixel (10, 37) is at 37 * 176
     * + 10 = 6522.
     */
    public static final int W = 176, H = 220;

    private final String jar;
    private final MemoryRecordStoreManager store;
    private MIDlet midlet;
    private MIDletAccess access;
    private volatile boolean destroyed;
    /** URLs the MIDlet passed to platformRequest (which returns false). */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Its monitor also guards frames and the destroyed flag, so waitFrames can sleep on it and be
     * woken by a repaint or by notifyDestroyed.
     */
    private final int[] frame = new int[W * H];
    private int frames;

    private EmulatorDriver(String jar, MemoryRecordStoreManager store) {
        this.jar = jar;
        this.store = store;
    }

    /** Starts the first MIDlet of the jar with empty RecordStores. */
    public static EmulatorDriver start(String jarPath) {
        // The absolute path is kept so restart() loads the same file whatever the working
        // directory is by then.
        return new EmulatorDriver(new File(jarPath).getAbsolutePath(), new MemoryRecordStoreManager()).launch();
    }

    /** Stops and starts the same jar again, keeping the RecordStores (a relaunch of the game). */
    public EmulatorDriver restart() {
        // The old emulator is disposed before the next launch starts.
        stop();
        // The same store instance carries the RecordStores over. The new driver starts with a zero
        // frame count and destroyed false.
        return new EmulatorDriver(jar, store).launch();
    }

    private EmulatorDriver launch() {
        // Set before the emulator creates any AWT objects, so the headless mode applies to them.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        // Runs on the emulator's painting thread. Every repaint is copied into frame and counted,
        // so waitFrames counts paints, not time. getRGB needs the image to be at least W by H.
        display.addDisplayRepaintListener(image -> {
            BufferedImage img = (BufferedImage) ((J2SEMutableImage) image).getImage();
            synchronized (frame) {
                img.getRGB(0, 0, W, H, frame, 0, W);
                frames++;
                frame.notifyAll();
            }
        });
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are resolved through the MIDlet's own class, so its class loader finds
                // them in the jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // The request is only recorded; nothing is opened.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context) {
            public void notifyDestroyed(MIDletContext c) {
                // Only this driver's MIDlet marks it destroyed. A null context or any other MIDlet
                // passes through to the emulator untouched.
                boolean ours = c != null && c.getMIDlet() == midlet;
                super.notifyDestroyed(c);
                if (ours) synchronized (frame) {
                    destroyed = true;
                    // Wakes a waitFrames in progress so it returns false at once instead of
                    // running out its timeout.
                    frame.notifyAll();
                }
            }
        };
        emulator.setRecordStoreManager(store);
        List<String> params = new ArrayList<String>();
        params.add("--device"); // a new device each start, else the old one (and its display) stays in DeviceFactory
        params.add(DeviceImpl.DEFAULT_LOCATION);
        params.add(jar);
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true); // loads the jar and calls startApp on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // If the current MIDlet is still one of the emulator's own classes, the jar's MIDlet never
        // became current.
        if (midlet == null || midlet.getClass().getName().startsWith("org.microemu")) throw new IllegalStateException("MIDlet did not start: " + jar);
        access = MIDletBridge.getMIDletAccess(midlet);
        return this;
    }

    /** Press, hold for 2 frames, release, then let 2 more frames run. key: Integer keyCode or a name (see keyCode). */
    public void press(Object key) {
        hold(key, 2);
    }

    /** Press, hold for n frames, release, then let 2 more frames run. */
    public void hold(Object key, int n) {
        int code = keyCode(key);
        J2SEButton button = button(code);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // With no device button for the code, the code is sent as a character instead: 53 goes as
        // '5'.
        im.buttonPressed(button, button != null ? '\0' : (char) code);
        waitFrames(n);
        im.buttonReleased(button, button != null ? '\0' : (char) code); // delivered ~50 ms later (device has repeat events)
        // Covers the delayed release, so the release reaches the MIDlet before the two frames
        // below are counted.
        sleep(80);
        waitFrames(2);
    }

    /** MIDP key codes of the default device: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE/SELECT -5, SOFT1 -6, SOFT2 -7, "0".."9" 48..57, "*" 42, "#" 35. */
    public static int keyCode(Object key) {
        // An Integer is used as is. A one-character string gives its char code ("#" gives 35).
        // Longer names match in any case.
        if (key instanceof Integer) return (Integer) key;
        String k = (String) key;
        if (k.length() == 1) return k.charAt(0);
        k = k.toUpperCase();
        String[] names = {"UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2"};
        // The position in names gives the code: UP -1 through SOFT2 -7. Reordering the array
        // changes every code.
        for (int i = 0; i < names.length; i++) if (names[i].equals(k)) return -1 - i;
        if (k.equals("SELECT")) return -5;
        throw new IllegalArgumentException("unknown key " + key);
    }

    private static J2SEButton button(int code) {
        for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
            J2SEButton b = (J2SEButton) it.next();
            if (b.getKeyCode() == code) return b;
        }
        return null;
    }

    /** Waits until the screen has been painted n more times; false if the MIDlet is destroyed or that took over 200 ms a frame + 2 s. */
    public boolean waitFrames(int n) {
        // The deadline is fixed on entry: n = 2 allows 2000 + 400 = 2400 ms in all.
        long end = System.currentTimeMillis() + 2000 + 200L * n;
        synchronized (frame) {
            // Counted from the paints so far, so frames painted before the call don't count.
            int target = frames + n;
            while (frames < target) {
                if (destroyed) return false;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                // Woken by any repaint or by destroy, and possibly spuriously; the loop checks the
                // count, the flag and the deadline again.
                try { frame.wait(left); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
        return true;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Value of a static field of a MIDlet class, read through the emulator's MIDletClassLoader (Integer, Boolean, ...). */
    public Object field(String className, String fieldName) {
        try {
            // Loaded through the MIDlet's class loader. The same name loaded from the test
            // classpath would be a different class with its own statics.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Value of a field of the shown Canvas (the game's GameCanvas), instance or static, declared there or in a superclass. */
    public Object canvasField(String fieldName) {
        Object canvas = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
        try {
            // Walks from the concrete class upward; the first declaration found wins, so a
            // subclass field hides one of the same name in a superclass.
            for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    return f.get(canvas);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no field " + fieldName);
    }

    /** Copy of the last painted frame: W*H pixels 0xFFRRGGBB, row by row. */
    public int[] pixels() {
        synchronized (frame) {
            // The clone is taken under the lock, so it never holds half of one frame and half of
            // the next.
            return frame.clone();
        }
    }

    public void screenshot(String pngPath) {
        // The RGB image type drops the alpha byte of the 0xFF... pixels.
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, W, H, pixels(), 0, W);
        try {
            ImageIO.write(img, "png", new File(pngPath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** True once the MIDlet has called notifyDestroyed(). */
    public boolean destroyed() {
        return destroyed;
    }

    /** Destroys the MIDlet (destroyApp(true)); its threads get 5 s to end, then are interrupted. */
    public void stop() {
        try {
            // Skipped when the MIDlet has already destroyed itself.
            if (!destroyed) access.destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs even when destroyApp throws, so the next start gets a disposed emulator.
            Common.dispose(); // destroys the launcher MIDlet, stops the input method's timer
        }
    }

    /** The MIDlet's Display: setCurrent(another Displayable) hides the game's canvas, as a call or a dialog would. */
    public javax.microedition.lcdui.Display display() {
        return javax.microedition.lcdui.Display.getDisplay(midlet);
    }

    /** What the emulator's window does when minimised (pauseApp) and restored (startApp). */
    public void pauseApp() {
        access.pauseApp();
    }

    public void startApp() throws Exception {
        access.startApp();
    }

    /** A quick press: press, one frame, release (a player tapping keys in turn, one a frame). */
    public void tap(Object key) {
        // Unlike hold, no sleep or frame wait follows the release.
        J2SEButton button = button(keyCode(key));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        char c = button != null ? '\0' : (char) keyCode(key);
        im.buttonPressed(button, c);
        waitFrames(1);
        im.buttonReleased(button, c);
    }
}
