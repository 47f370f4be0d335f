/*
 * Runs the game's frame loop on its own thread. Each pass clears the taps, calls update, repaints
 * and waits for the paint, then rebuilds pressed from held and tapped and sleeps out the rest of
 * frameDelay. Key callbacks write into the three key arrays under the lock on tapped. Animation
 * sets are read from resources on first use and kept in animSets, and each slot holds one
 * playback's position within its set. loadMap reads a map stream and feeds the abstract hooks in a
 * fixed order: setTileInfo, createGrid, setMapCell for each cell, allocatePoints for each type,
 * then registerObject for each object.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameCanvas: the frame loop, keys, saved records, text banks, bitmap fonts,
 * animation sets and the animation slots that play them, and the reading of level maps.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public MIDlet midlet;

    /**
     * Shared cursor for the static readers: the caller sets readBuffer and readPos first, and each
     * readByte advances readPos by one, throwing ArrayIndexOutOfBoundsException past the end.
     */
    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    /** the step of the animation just advanced */
    public int deltaX;
    /**
     * Both are zeroed by each advanceAnimation and then summed over every step entered during that
     * call.
     */
    public int deltaY;

    // 128 running, 32 shown, 16 a key was pressed since the canvas came back
    private int stateFlags = 0;
    /**
     * Target milliseconds per frame; run sleeps at least 1 ms even when a frame overruns.
     */
    private int frameDelay = 70;
    private long lastTick;
    private int frameTime;

    // key codes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 16 + d digit d, 27 left soft key, 29 right soft key
    private final boolean[] pressed = new boolean[32];
    /**
     * held stays true from keyPressed until keyReleased for the same index.
     */
    private final boolean[] held = new boolean[32];
    // pressed since the frame's update began: still pressed in the next frame
    private final boolean[] tapped = new boolean[32];

    private String[] texts;
    /**
     * -1 until a bank loads, so the first selectTextBank with a real id reads its resource.
     */
    private int textBank = -1;
    private Sprite[] font;

    // animation set id -> {short[][] frames, short[][] animations}
    private final Hashtable animSets = new Hashtable();
    // per slot: set id, animation, step, time in step, time in animation
    private final int[][] slots = new int[256][5];

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    public abstract void update();

    public abstract void drawCurrentScreen(Graphics g);

    public abstract void handleCommand(int command);

    public abstract void setTileInfo(int width, int height, int imgId, int tileWidth, int tileHeight, int slopeLow, int slopeHigh);

    public abstract void createGrid(int begin, int count);

    public abstract void setMapCell(int dstX, int dstY, int tileIdx);

    public abstract void allocatePoints(int type, int count);

    public abstract void registerObject(int type, int x, int y);

    // 0 starts the frame loop, 3 ends the MIDlet
    public void onStateChange(int state) {
        if (state == 0) {
            // 176 is 128, 32 and 16 together, so the very first key press counts as input instead
            // of being swallowed by keyPressed.
            stateFlags = 176;
            new Thread(this).start();
        } else if (state == 3) {
            stateFlags = 0;
            midlet.notifyDestroyed();
        }
    }

    public int getStateFlags() {
        return stateFlags;
    }

    public void run() {
        resetClock();
        while (stateFlags != 0) {
            long start = System.currentTimeMillis();
            // Taps are cleared before update, so keys tapped while update runs stay in tapped and
            // reach pressed at the end of this frame.
            synchronized (tapped) {
                for (int i = 0; i < tapped.length; i++) {
                    tapped[i] = false;
                }
            }
            update();
            repaint();
            serviceRepaints();
            synchronized (tapped) {
                for (int i = 0; i < pressed.length; i++) {
                    // A key pressed and released during one update still reads as pressed for the
                    // next update; a frame later tapped is clear and pressed turns false.
                    pressed[i] = held[i] || tapped[i];
                }
            }
            // With frameDelay 70, a 50 ms frame sleeps 20 ms and an 80 ms frame sleeps 1 ms.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        drawCurrentScreen(g);
    }

    protected void hideNotify() {
        // Clears shown and key-seen but keeps 128, so the loop keeps running, and the next key
        // press after the canvas returns is consumed by keyPressed.
        stateFlags &= ~48;
        onStateChange(4);
    }

    protected void showNotify() {
        stateFlags |= 32;
    }

    /**
     * Returns two indexes, a digit or soft key code and a game action from 1 to 15, with -1 where
     * there is none; getGameAction can throw for codes it does not map, hence the catch.
     */
    private int[] keyIndexes(int keyCode) {
        int code = -1;
        if (keyCode >= '0' && keyCode <= '9') {
            // For example '3' gives 19.
            code = 16 + keyCode - '0';
        } else if (keyCode == -6) {
            code = 27;
        } else if (keyCode == -7) {
            code = 29;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        // Actions keep their Canvas values, so UP is 1 and FIRE is 8; one key can set both
        // entries, such as '2' setting 18 and also 1 where 2 maps to UP.
        return new int[] {code, action > 0 && action < 16 ? action : -1};
    }

    protected void keyPressed(int keyCode) {
        // While running with bit 16 clear, the press only sets that bit and reports state 4; it is
        // not recorded as input.
        if ((stateFlags & 16) == 0 && stateFlags != 0) {
            stateFlags |= 16;
            onStateChange(4);
            return;
        }
        int[] k = keyIndexes(keyCode);
        synchronized (tapped) {
            for (int i = 0; i < 2; i++) {
                if (k[i] >= 0) {
                    held[k[i]] = true;
                    pressed[k[i]] = true;
                    tapped[k[i]] = true;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int[] k = keyIndexes(keyCode);
        // Only held is cleared, so a quick tap stays visible through tapped until the loop
        // rebuilds pressed.
        for (int i = 0; i < 2; i++) {
            if (k[i] >= 0) {
                held[k[i]] = false;
            }
        }
    }

    public boolean isKeyPressed(byte code) {
        // code must be 0 to 31, as an index into the key arrays.
        return pressed[code];
    }

    public boolean isAnyKeyDown() {
        for (int i = 0; i < pressed.length; i++) {
            if (pressed[i]) {
                return true;
            }
        }
        return false;
    }

    public void clearKeys() {
        for (int i = 0; i < pressed.length; i++) {
            pressed[i] = false;
            held[i] = false;
            tapped[i] = false;
        }
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public void setFullScreen(boolean full) {
        setFullScreenMode(full);
    }

    public int screenWidth() {
        return getWidth();
    }

    public int screenHeight() {
        return getHeight();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        // Milliseconds since the previous tick or resetClock.
        frameTime = (int) (now - lastTick);
        lastTick = now;
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void resetClock() {
        lastTick = System.currentTimeMillis();
        frameTime = 0;
    }

    // a vibration of that many ms
    public void vibrate(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    public void platformRequest(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            System.out.println("platformRequest failed: " + e);
        }
    }

    public static Image createRGBImage(int[] rgb, int width, int height, boolean alpha) {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- records ----

    public byte[] readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Record store ids start at 1, so slot id is record id + 1; null when the store holds
            // fewer records or on any exception.
            byte[] data = rs.getNumRecords() > id ? rs.getRecord(id + 1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeRecord(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            try {
                // Pads the store with copies of data until record id + 1 exists, then overwrites
                // it; an empty store with id 2 gets records 1 to 3.
                while (rs.getNumRecords() <= id) {
                    rs.addRecord(data, 0, data.length);
                }
                rs.setRecord(id + 1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("writeRecord failed: " + e);
        }
    }

    public static int readInt() {
        // Big-endian; the low half is masked so its sign does not spread, so bytes 00 01 FF FE
        // give 0x0001FFFE.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public static short readShort() {
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public static byte readByte() {
        return readBuffer[readPos++];
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static void writeInt(int v) {
        // Big-endian, the order readInt expects.
        writeByte((byte) (v >> 24));
        writeByte((byte) (v >> 16));
        writeByte((byte) (v >> 8));
        writeByte((byte) v);
    }

    public static void writeByte(byte v) {
        writeBuffer[writePos++] = v;
    }

    public static void writeBoolean(boolean v) {
        writeByte((byte) (v ? 1 : 0));
    }

    // ---- texts and fonts ----

    public void selectTextBank(int bankId) {
        // A failed load below leaves the previous bank and its id in place.
        if (bankId == textBank) {
            return;
        }
        try {
            DataInputStream in = ResourceLoader.getResourceStream(bankId);
            // Bank format: a short count followed by that many UTF strings.
            String[] bank = new String[in.readShort()];
            for (int i = 0; i < bank.length; i++) {
                bank[i] = in.readUTF();
            }
            texts = bank;
            textBank = bankId;
        } catch (Exception e) {
            System.out.println("text bank " + bankId + ": " + e);
        }
    }

    public String getText(int id) {
        return texts[id];
    }

    public void setFont(Sprite[] glyphs) {
        font = glyphs;
    }

    private Sprite glyph(char c) {
        // Glyphs start at space, so 'A' (65) is index 33; characters below 32 or past the table
        // draw as '?'.
        return font[c >= 32 && c - 32 < font.length ? c - 32 : '?' - 32];
    }

    public int getFontHeight() {
        return glyph('A').height;
    }

    public int getCharWidth(char c) {
        return glyph(c).width;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += getCharWidth(s.charAt(i));
        }
        return w;
    }

    public void drawFontString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centering moves x left by half the width; y is used as given whatever the anchor.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            Sprite glyph = glyph(s.charAt(i));
            glyph.draw(g, x, y, 0);
            x += glyph.width;
        }
    }

    // ---- animation sets and slots ----

    public void loadImages(int setId) {
        Integer key = new Integer(setId);
        if (animSets.containsKey(key)) {
            return;
        }
        try {
            DataInputStream in = ResourceLoader.getResourceStream(setId);
            short[][] frames = new short[in.readShort()][];
            for (int f = 0; f < frames.length; f++) {
                // Frame header: x offset, y offset, width and height, as read by getSpriteBounds,
                // then the part count; each part is sprite index, dx, dy and a one-byte flag
                // field.
                short[] head = {in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort()};
                frames[f] = new short[5 + head[4] * 4];
                System.arraycopy(head, 0, frames[f], 0, 5);
                for (int p = 5; p < frames[f].length; p += 4) {
                    frames[f][p] = in.readShort();
                    frames[f][p + 1] = in.readShort();
                    frames[f][p + 2] = in.readShort();
                    frames[f][p + 3] = in.readByte();
                }
            }
            short[][] anims = new short[in.readShort()][];
            for (int a = 0; a < anims.length; a++) {
                int steps = in.readShort();
                // Animation layout: a mode byte where 1 loops, then four shorts per step: frame,
                // duration in ms, dx, dy.
                anims[a] = new short[1 + steps * 4];
                anims[a][0] = in.readByte();
                for (int s = 1; s < anims[a].length; s++) {
                    anims[a][s] = in.readShort();
                }
            }
            // Index 0 holds frames and 1 holds animations, the which argument of part.
            animSets.put(key, new short[][][] {frames, anims});
        } catch (Exception e) {
            System.out.println("animation set " + setId + ": " + e);
        }
    }

    // keep a set loaded, or let it go
    public void cacheResource(int setId, boolean keep) {
        if (keep) {
            loadImages(setId);
        } else {
            // A set that is let go is read again by the next part call that needs it.
            animSets.remove(new Integer(setId));
        }
    }

    private short[][] part(int setId, int which) {
        loadImages(setId);
        return ((short[][][]) animSets.get(new Integer(setId)))[which];
    }

    /**
     * slot is 0 to 255; set and animation are only checked when the slot is advanced or drawn.
     */
    public void startAnimation(int slot, int setId, int anim) {
        int[] s = slots[slot];
        s[0] = setId;
        s[1] = anim;
        s[2] = 0;
        s[3] = 0;
        s[4] = 0;
    }

    // advances the slot by ms; false once an animation that plays once has ended
    public boolean advanceAnimation(int slot, int ms) {
        int[] s = slots[slot];
        deltaX = 0;
        deltaY = 0;
        short[] a = part(s[0], 1)[s[1]];
        int steps = (a.length - 1) / 4;
        s[3] += ms;
        s[4] += ms;
        // Durations below 1 count as 1 so the loop ends; with durations 100 and 50 looping, at
        // step 0 and adding 170: 70 left at step 1, then 20 left back at step 0.
        while (s[3] >= Math.max(1, a[2 + s[2] * 4])) {
            s[3] -= Math.max(1, a[2 + s[2] * 4]);
            if (s[2] + 1 < steps) {
                s[2]++;
            } else if (a[0] == 1) {
                s[2] = 0;
                // A loop restarts the total time from the leftover milliseconds.
                s[4] = s[3];
            } else {
                // A one-shot animation holds its last step; every later call returns false again.
                s[3] = a[2 + s[2] * 4];
                return false;
            }
            // The offsets belong to the step just entered.
            deltaX += a[3 + s[2] * 4];
            deltaY += a[4 + s[2] * 4];
        }
        return true;
    }

    public int getAnimationFrame(int slot) {
        // Returns the step index, not the frame number it shows.
        return slots[slot][2];
    }

    public int getAnimTime(int slot) {
        return slots[slot][4];
    }

    // length in ms of an animation of the set playing in slot 0
    public int animDuration(int anim) {
        // Always uses the set playing in slot 0, and sums raw durations, where advanceAnimation
        // counts zero as 1.
        short[] a = part(slots[0][0], 1)[anim];
        int total = 0;
        for (int i = 2; i < a.length; i += 4) {
            total += a[i];
        }
        return total;
    }

    public void drawAnimation(Graphics g, Sprite[] sprites, int slot, int x, int y, int flags) {
        int[] s = slots[slot];
        drawSpriteFrame(g, sprites, s[0], part(s[0], 1)[s[1]][1 + s[2] * 4], x, y, flags);
    }

    public void drawSpriteFrame(Graphics g, Sprite[] sprites, int setId, int frame, int x, int y, int flags) {
        short[] f = part(setId, 0)[frame];
        for (int p = 5; p < f.length; p += 4) {
            // Flag bit 2 mirrors x offsets and bit 1 mirrors y; each part's own flags are XORed
            // in, so a part already flipped in the data flips back.
            int dx = (flags & 2) == 0 ? f[p + 1] : -f[p + 1];
            int dy = (flags & 1) == 0 ? f[p + 2] : -f[p + 2];
            sprites[f[p]].draw(g, x + dx, y + dy, flags ^ f[p + 3]);
        }
    }

    public void getSpriteBounds(short[] bounds, int setId, int frame, int x, int y) {
        short[] f = part(setId, 0)[frame];
        // Header offset moved to x, y, truncated to short, plus width and height.
        bounds[0] = (short) (f[0] + x);
        bounds[1] = (short) (f[1] + y);
        bounds[2] = f[2];
        bounds[3] = f[3];
    }

    public void getActorBounds(short[] bounds, int slot, int x, int y) {
        int[] s = slots[slot];
        getSpriteBounds(bounds, s[0], part(s[0], 1)[s[1]][1 + s[2] * 4], x, y);
    }

    // ---- level maps ----

    // reads a level map and hands its size, tiles and objects to the game
    public void loadMap(int mapId) {
        try {
            DataInputStream in = ResourceLoader.getResourceStream(mapId);
            int width = in.readShort();
            int height = in.readShort();
            // Map header: width and height shorts, an unsigned image id, then tile width and
            // height bytes; slopes are passed as 0.
            int imageId = in.readChar();
            setTileInfo(width, height, imageId, in.readByte(), in.readByte(), 0, 0);
            // The grid gets its cell count before any cell is set; cells follow in row order.
            createGrid(0, width * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    setMapCell(x, y, in.readShort());
                }
            }
            // Object count, then (type, x, y) triples.
            short[] objects = new short[in.readShort() * 3];
            int[] counts = new int[64];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = in.readShort();
                if (i % 3 == 0) {
                    // Types are counted first so allocatePoints receives exact counts before any
                    // registerObject; a type must be 0 to 63.
                    counts[objects[i]]++;
                }
            }
            for (int type = 0; type < counts.length; type++) {
                if (counts[type] > 0) {
                    allocatePoints(type, counts[type]);
                }
            }
            for (int i = 0; i < objects.length; i += 3) {
                registerObject(objects[i], objects[i + 1], objects[i + 2]);
            }
        } catch (Exception e) {
            // Hooks already called before a failure keep what they received.
            System.out.println("level map " + mapId + ": " + e);
        }
    }
}
