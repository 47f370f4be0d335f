/*
 * Plays the game's menus with key presses through EmulatorDriver, then checks the result by
 * reading static GameCanvas fields and fields of the shown canvas through reflection, and by
 * sampling pixels of the last painted frame. Each test starts its own emulator, directly or
 * through toMenu, and the @After method stops it. Tests that need other manifest values run a
 * rewritten copy of the jar made by jarWith. The vibration test wraps the current device in a
 * proxy before playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The language menu, the main menu's text pages, options, exit and more games, played with keys. */
public class MenuTest {
    private static final String JAR = System.getProperty("game.jar");
    /**
     * Any pixel of another colour counts as ink in icon and in the About width check.
     */
    private static final int BG = 0xFF1C2C4C; // menu background (1026)
    private EmulatorDriver game;

    @After
    public void stop() {
        // game is still null when start threw, so there is nothing to stop.
        if (game != null) game.stop();
    }

    private int screen() {
        return (Integer) game.field("GameCanvas", "SCREEN");
    }

    private int cursor() {
        return (Integer) game.field("GameCanvas", "cursor");
    }

    private void until(int screen) {
        // Polls up to 150 frames. A false from waitFrames (timeout or destroyed MIDlet) does not
        // end the loop, so the assertEquals below reports the screen actually reached.
        for (int i = 0; i < 150 && screen() != screen; i++) game.waitFrames(1);
        assertEquals(screen, screen());
    }

    /** Starts the jar and goes to the main menu in English, sound on (SOFT1) or off (SOFT2). */
    private void toMenu(String jar, String sound) {
        game = EmulatorDriver.start(jar);
        // The FIRE picks the first language. Per SoundTest, the sound key then leads to screen 3
        // and the last FIRE to the main menu, screen 4.
        until(2);
        game.press("FIRE");
        game.press(sound);
        game.press("FIRE");
        until(4);
    }

    private static Object get(Object o, String name) throws Exception {
        // Only the object's own class is searched, unlike canvasField, which also walks
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean icon(int x) { // scroll arrow drawn at (x, 205)
        // Samples one pixel 3 rows below and 4 columns right of the arrow's origin. For icon(75)
        // the index is 208 * 176 + 79 = 36687.
        return game.pixels()[208 * EmulatorDriver.W + x + 4] != BG;
    }

    /** The built jar with more manifest attributes (name, value, ...). */
    private static String jarWith(String... attrs) throws Exception {
        // The copy sits beside the built jar. Its fresh temporary name keeps the emulator from
        // reusing a cached jar.
        File out = File.createTempFile("menu-test", ".jar", new File(JAR).getParentFile()); // a new name: the emulator caches jars
        out.deleteOnExit();
        JarFile in = new JarFile(JAR);
        Manifest m = in.getManifest();
        // attrs holds name and value pairs, so an odd count throws on attrs[i + 1]. putValue
        // replaces an attribute that is already present.
        for (int i = 0; i < attrs.length; i += 2) m.getMainAttributes().putValue(attrs[i], attrs[i + 1]);
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), m);
        for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            // JarOutputStream has already written m as the manifest, so the old manifest entry is
            // skipped.
            if (entry.getName().startsWith("META-INF/MANIFEST")) continue;
            // A new entry copies only the name, so sizes and compression are recomputed on write.
            jar.putNextEntry(new JarEntry(entry.getName()));
            InputStream data = in.getInputStream(entry);
            byte[] buf = new byte[8192];
            for (int n; (n = data.read(buf)) > 0;) jar.write(buf, 0, n);
        }
        jar.close();
        in.close();
        return out.getPath();
    }

    @Test
    public void languageMenuPicksEachBankAndWrapsAround() {
        game = EmulatorDriver.start(JAR);
        until(2);
        // Index k gives the expected text bank and "Play" word for cursor k, in menu order.
        int[] banks = {21504, 21506, 21508, 21507, 21505};
        String[] play = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
        for (int k = 0; k < 5; k++) {
            assertEquals(k, cursor());
            assertEquals(banks[k], game.canvasField("textBank"));
            assertEquals(play[k], ((String[]) game.canvasField("texts"))[11]);
            game.press("DOWN");
        }
        // Five DOWNs from entry 0 pass entry 4 and wrap.
        assertEquals(0, cursor()); // past the last entry: back to the first
        game.press("UP");
        assertEquals(4, cursor());
        game.press("UP");
        game.press("UP");
        game.press("FIRE");
        game.press("SOFT1");
        game.press("FIRE");
        until(4);
        assertEquals(21508, game.canvasField("textBank"));
        assertEquals("Beenden", ((String[]) game.canvasField("texts"))[18]);
    }

    @Test
    public void textPagesScrollWithArrowsAndGoBack() {
        toMenu(JAR, "SOFT1");
        // Each page is opened from the main menu and left with SOFT2, so the cursor loop starts
        // from wherever the menu cursor stands.
        int[][] pages = {{2, 5}, {4, 8}, {5, 7}}; // menu entry, screen: help, about, credits
        for (int[] page : pages) {
            while (cursor() != page[0]) game.press("DOWN");
            game.press("FIRE");
            assertEquals(page[1], screen());
            assertEquals(0, cursor());
            // On the first page the arrow at x 75 shows and the one at x 88 does not; on the last
            // page this is reversed.
            assertTrue(icon(75));
            assertFalse(icon(88));
            // Forty held frames are expected to reach the last page. Five more must not move the
            // cursor.
            game.hold("DOWN", 40);
            int last = cursor();
            assertTrue(last > 3);
            game.hold("DOWN", 5);
            assertEquals(last, cursor()); // stops at the last page
            assertFalse(icon(75));
            assertTrue(icon(88));
            game.press("UP");
            assertTrue(cursor() < last);
            assertTrue(icon(75));
            game.press("SOFT2");
            assertEquals(4, screen());
        }
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        toMenu(jarWith("MIDlet-Version", "12.34.56"), "SOFT1");
        // Entry 4 is the About page, screen 8, as in the pages table above.
        for (int i = 0; i < 4; i++) game.press("DOWN");
        game.press("FIRE");
        assertEquals(8, screen());
        int[] px = game.pixels();
        int min = 176, max = -1; // ink of the second line ("Version #")
        // Finds the leftmost and rightmost ink pixels in rows 63 to 76, across the full 176-pixel
        // width.
        for (int y = 63; y < 77; y++) {
            for (int x = 0; x < 176; x++) {
                if (px[y * 176 + x] != BG) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        // Image type 1 is TYPE_INT_RGB. The ink width must match the AWT SansSerif 11 width of the
        // expected text within 3 pixels.
        int width = new BufferedImage(1, 1, 1).createGraphics().getFontMetrics(new Font("SansSerif", Font.PLAIN, 11))
                .stringWidth("Version 12.34.56");
        assertTrue(max - min + 1 + " vs " + width, Math.abs(max - min + 1 - width) <= 3);
    }

    /** Vibrations (ms) the MIDlet asks of the device from now on (the emulator's device does nothing with them). */
    private List<Integer> vibrations() {
        // Synchronized because vibrate runs on the MIDlet's threads while the test reads the list.
        final List<Integer> list = Collections.synchronizedList(new ArrayList<Integer>());
        final Device device = DeviceFactory.getDevice();
        // Every call is forwarded to the device captured before the swap, so the proxy never calls
        // itself. vibrate's argument is recorded first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) list.add((Integer) args[0]);
                    return method.invoke(device, args);
                }));
        return list;
    }

    /** Plays from the main menu into the intro, past its second vibration point; true if its music player started. */
    private boolean introMusic() throws Exception {
        while (cursor() != 0) game.press("UP");
        game.press("FIRE");
        until(27);
        while ((Integer) game.canvasField("introTicks") < 30) game.waitFrames(1);
        Object engine = game.field("SoundPlayer", "driver");
        // Channel 6 is the intro's music player, as in the other sound tests.
        Object player = ((Object[]) get(engine, "players"))[6];
        return ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
    }

    @Test
    public void optionsToggleWhatTheGameThenUses() throws Exception {
        toMenu(JAR, "SOFT1");
        // The proxy is installed after toMenu, so vibrations from the menus are not counted.
        List<Integer> vibrations = vibrations();
        game.press("DOWN");
        game.press("DOWN");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(6, screen());
        assertEquals(Boolean.TRUE, game.field("GameCanvas", "soundOn"));
        assertEquals(Boolean.TRUE, game.canvasField("vibrationOn"));
        // FIRE toggles the entry under the cursor, here sound at entry 0.
        game.press("FIRE");
        assertEquals(Boolean.FALSE, game.field("GameCanvas", "soundOn"));
        game.press("DOWN");
        game.press("SOFT1"); // fire is also the left soft key
        assertEquals(Boolean.FALSE, game.canvasField("vibrationOn"));
        game.press("DOWN");
        // The options hold two entries, so the second DOWN wraps.
        assertEquals(0, cursor()); // wraps to sound
        game.press("SOFT2");
        assertEquals(4, screen());
        // With both options off, the intro starts no music and asks for no vibration.
        assertFalse(introMusic());
        assertEquals("[]", vibrations.toString());
    }

    @Test
    public void theIntroVibratesAndPlaysWithTheOptionsOn() throws Exception {
        toMenu(JAR, "SOFT1");
        List<Integer> vibrations = vibrations();
        assertTrue(introMusic());
        // By introTicks 30 the intro has vibrated twice, 600 ms each.
        assertEquals("[600, 600]", vibrations.toString());
    }

    @Test
    public void exitQuitsAndRightSoftKeyGoesBack() {
        toMenu(JAR, "SOFT2");
        game.press("UP"); // from the first entry to the last: exit
        assertEquals(6, cursor());
        game.press("FIRE");
        assertEquals(9, screen());
        game.press("SOFT2");
        assertEquals(4, screen());
        game.press("UP");
        game.press("FIRE");
        game.press("SOFT1");
        // waitFrames returns early once the MIDlet is destroyed, so destroyed() can be checked
        // right after.
        game.waitFrames(5);
        assertTrue(game.destroyed());
    }

    @Test
    public void moreGamesOpensTheManifestAddressAndQuits() throws Exception {
        // The address is only recorded: the driver's platformRequest returns false and opens
        // nothing.
        String url = "http://127.0.0.1:8080/games";
        toMenu(jarWith("URL_ECAP_GMG", url), "SOFT2");
        game.press("UP");
        // The manifest attribute adds an eighth menu entry, so UP from entry 0 lands on 7.
        assertEquals(7, cursor()); // one entry more
        game.press("DOWN");
        game.press("DOWN");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(28, screen());
        game.press("SOFT2");
        assertEquals(4, screen());
        game.press("DOWN");
        game.press("DOWN");
        game.press("FIRE");
        assertEquals(28, screen());
        // Leaving screen 28 with SOFT2 made no request. Only SOFT1 sends the manifest address and
        // then quits.
        assertTrue(game.platformRequests.isEmpty());
        game.press("SOFT1");
        game.waitFrames(5);
        assertEquals("[" + url + "]", game.platformRequests.toString());
        assertTrue(game.destroyed());
    }
}
