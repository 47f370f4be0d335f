/*
 * Reads the declaration files of a source directory, builds each declared resource into bytes and
 * writes them grouped into numbered page files. main lists the top-level .txt files and skips
 * those that dataFiles finds named as text, map or stagedata sources; parseFile turns the rest
 * into Res records. build then dispatches on kind and stores each result through put in the shared
 * resources map. Sprites and fonts also store an atlas image under an id from atlasId and record a
 * frame table in spriteSets, which is why anims are built in a second pass. Ids split into page
 * (id >> 10) and slot (id & 1023), and writePages emits one file per page.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the resource packs /RP<page> from the plain sources in src/packs (syntax: the comment of each kind's reader below).
 * Run as: java src/packer/Packer.java src/packs target/classes
 */
public class Packer {
    /**
     * Padded with spaces so that a check for " " + kind + " " matches whole words only: "png" is
     * found, "pn" is not.
     */
    static final String KINDS = " png sprites anims font text tiles map stagedata midi ";

    static File srcDir;
    /**
     * Every built resource by id; being sorted lets writePages see pages in order and makes each
     * page's last id its highest slot.
     */
    static TreeMap<Integer, byte[]> resources = new TreeMap<Integer, byte[]>();
    /**
     * Frame tables of sprites and font resources keyed by their declared id, rows {offsetX,
     * offsetY, srcX, srcY, width, height}; filled in the first pass and read by anims.
     */
    static Map<Integer, int[][]> spriteSets = new HashMap<Integer, int[][]>();
    /**
     * Atlases already allocated per page, so each new atlas takes the next slot from 512 up.
     */
    static Map<Integer, Integer> atlasCount = new HashMap<Integer, Integer>();
    /**
     * Tile image ids named by map headers; they are checked against resources only after
     * everything is built, since the image may be declared in a later file.
     */
    static List<Integer> mapTileImages = new ArrayList<Integer>();

    /** One resource declaration: its first line and the lines that follow it. */
    static class Res {
        int id;
        String kind;
        String[] args;
        List<String[]> lines = new ArrayList<String[]>();
        /**
         * File name and 1-based line of the declaration, prefixed to error messages.
         */
        String where;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        srcDir = new File(args[0]);
        File outDir = new File(args[1]);
        List<Res> decls = new ArrayList<Res>();
        File[] files = srcDir.listFiles();
        // Sorting fixes the order of declarations across files, and with it the atlas slot each
        // sprites or font declaration receives.
        Arrays.sort(files);
        List<String> dataFiles = dataFiles(files);
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".txt") && !dataFiles.contains(f.getName())) {
                parseFile(f, decls);
            }
        }
        // Pass 0 builds every kind except anims and pass 1 builds only anims, because anims looks
        // up the frame tables that sprites and font put into spriteSets.
        for (int pass = 0; pass < 2; pass++) {
            for (Res r : decls) {
                if (r.kind.equals("anims") == (pass == 1)) {
                    try {
                        build(r);
                    } catch (RuntimeException e) {
                        fail(r.where + ": " + e.getMessage());
                    }
                }
            }
        }
        for (int imageId : mapTileImages) {
            if (!resources.containsKey(imageId)) {
                System.err.println("warning: a map uses tile image " + imageId + ", which is not declared");
            }
        }
        writePages(outDir);
    }

    static void fail(String message) {
        System.err.println("error: " + message);
        // Exits with status 1, so the first error stops the whole run before any page is written.
        System.exit(1);
    }

    /** Top-level files named by text, map or stagedata declarations: data, not pack sources. */
    static List<String> dataFiles(File[] files) throws IOException {
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".txt")) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] t = line.trim().split("\\s+");
                    // A line counts when its first token is a number, its second is text, map or
                    // stagedata and a third token follows; for example, "5 text strings.txt" adds
                    // strings.txt. Text after '#' is not removed here.
                    if (t.length > 2 && t[0].matches("\\d+") && " text map stagedata ".contains(" " + t[1] + " ")) {
                        names.add(t[2]);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Groups lines into declarations: text after '#' is dropped, a line whose first token is a
     * number and whose second is a known kind opens a new Res, and every other non-empty line
     * becomes a token row of the current Res. Ids must be unique across all files parsed so far,
     * and lines before any declaration are an error.
     */
    static void parseFile(File f, List<Res> decls) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        Res cur = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            String[] t = line.trim().split("\\s+");
            // Trimming and splitting a blank line yields a single empty token, which is how blank
            // and comment-only lines are recognised.
            if (t[0].length() == 0) {
                continue;
            }
            if (t.length > 1 && t[0].matches("\\d+") && KINDS.contains(" " + t[1] + " ")) {
                cur = new Res();
                cur.id = Integer.parseInt(t[0]);
                cur.kind = t[1];
                // For example, "7 png 16 16 ff0000" gives id 7, kind png and args {16, 16,
                // ff0000}.
                cur.args = Arrays.copyOfRange(t, 2, t.length);
                cur.where = f.getName() + ":" + (n + 1);
                for (Res r : decls) {
                    if (r.id == cur.id) {
                        fail(cur.where + ": id " + cur.id + " already declared at " + r.where);
                    }
                }
                decls.add(cur);
            } else if (cur == null) {
                fail(f.getName() + ":" + (n + 1) + ": no resource declared yet");
            } else {
                cur.lines.add(t);
            }
        }
    }

    /** The first-line arguments followed by every token of the following lines. */
    static List<String> tokens(Res r) {
        List<String> all = new ArrayList<String>(Arrays.asList(r.args));
        for (String[] l : r.lines) {
            all.addAll(Arrays.asList(l));
        }
        return all;
    }

    /**
     * Each kind reads its tokens by position, so a missing token throws an index error that main
     * reports with the location. A null result means the source file was missing, and nothing is
     * stored for this id.
     */
    static void build(Res r) throws Exception {
        List<String> t = tokens(r);
        byte[] data;
        if (r.kind.equals("png")) {
            data = png(flatImage(num(t.get(0)), num(t.get(1)), color(t.get(2))));
        } else if (r.kind.equals("sprites")) {
            data = sprites(r.id, t);
        } else if (r.kind.equals("font")) {
            data = font(r.id, num(t.get(0)), t.get(1).equals("bold"), color(t.get(2)));
        } else if (r.kind.equals("text")) {
            data = text(t.get(0));
        } else if (r.kind.equals("tiles")) {
            data = tiles(num(t.get(0)), num(t.get(1)), t.subList(2, t.size()));
        } else if (r.kind.equals("map")) {
            data = map(t.get(0));
        } else if (r.kind.equals("stagedata")) {
            data = stageData(t.get(0));
        } else if (r.kind.equals("midi")) {
            data = midi(t);
        } else {
            data = anims(r);
        }
        if (data != null) {
            put(r.id, data);
        }
    }

    static void put(int id, byte[] data) {
        if (resources.containsKey(id)) {
            // This also catches a declared id that an atlas slot from atlasId has already taken,
            // or the reverse.
            throw new RuntimeException("id " + id + " written twice");
        }
        resources.put(id, data);
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** RRGGBB as opaque ARGB, '-' as transparent. */
    static int color(String s) {
        if (s.equals("-")) {
            return 0;
        }
        if (!s.matches("[0-9a-fA-F]{6}")) {
            throw new RuntimeException("bad color " + s);
        }
        // For example, "ff8000" becomes 0xffff8000; the alpha byte is forced to ff, so only '-'
        // gives transparency.
        return 0xff000000 | Integer.parseInt(s, 16);
    }

    static BufferedImage flatImage(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, w, h, argb);
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.setRGB(i, j, argb);
            }
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Places the rectangles {w, h} in rows; returns {x, y} per rectangle and the atlas size at index n. */
    static int[][] shelfPack(List<int[]> rects) {
        // Rows are at least 256 pixels wide, or as wide as the widest rectangle so that every one
        // fits.
        int maxW = 256;
        for (int[] r : rects) {
            maxW = Math.max(maxW, r[0]);
        }
        int[][] pos = new int[rects.size() + 1][];
        int x = 0, y = 0, rowH = 0, width = 1;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            // Wrap to a new row when the rectangle would pass the row width. With 200x10, 100x20
            // and 50x5 the positions are (0,0), then (0,10) after wrapping, then (100,10), and the
            // atlas is 200 by 30.
            if (x + r[0] > maxW) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            pos[i] = new int[] {x, y};
            x += r[0];
            rowH = Math.max(rowH, r[1]);
            width = Math.max(width, x);
        }
        // The width starts at 1 and the height is at least 1, so even an empty list yields a valid
        // image size.
        pos[rects.size()] = new int[] {width, Math.max(1, y + rowH)};
        return pos;
    }

    /** Next free atlas id of the page of id (page index 512 + n). */
    static int atlasId(int id) {
        int page = id >> 10;
        Integer n = atlasCount.get(page);
        n = n == null ? 0 : n;
        atlasCount.put(page, n + 1);
        // For example, id 1030 is on page 1, so the first atlas gets 1536 and the next 1537.
        return (page << 10) + 512 + n;
    }

    /** frames: {offsetX, offsetY, srcX, srcY, width, height} each, in the format of ResourceLoader.decodeFrames. */
    static byte[] frameTable(int imageId, int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(imageId);
        out.writeByte(0);
        // Length of what follows: the two chars below (4 bytes) plus 10 shorts per frame.
        out.writeShort(frames.length * 20 + 4);
        out.writeChar(0);
        out.writeChar(frames.length);
        // Written column by column: one short per frame for each of fields 0 to 5, then two
        // columns of zeros, then width and height again.
        for (int d = 0; d < 10; d++) {
            for (int[] f : frames) {
                int v = d < 6 ? f[d] : d < 8 ? 0 : f[d - 4];
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    /** Tokens: default color, then WxH[@ox,oy][:color] or NxWxH[@ox,oy][:color] per frame. */
    static byte[] sprites(int id, List<String> t) throws IOException {
        int defColor = color(t.get(0));
        List<int[]> frames = new ArrayList<int[]>();
        // For example, "3x8x16@2,-4:ff0000" has its color stripped first, then the offset (2,-4),
        // and yields three 8 by 16 red frames; "8x16" has two dimensions and yields one frame in
        // the default color.
        for (String tok : t.subList(1, t.size())) {
            int c = defColor;
            int colon = tok.indexOf(':');
            if (colon >= 0) {
                c = color(tok.substring(colon + 1));
                tok = tok.substring(0, colon);
            }
            int ox = 0, oy = 0;
            int at = tok.indexOf('@');
            if (at >= 0) {
                String[] o = tok.substring(at + 1).split(",");
                ox = num(o[0]);
                oy = num(o[1]);
                tok = tok.substring(0, at);
            }
            String[] dims = tok.split("x");
            int count = dims.length == 3 ? num(dims[0]) : 1;
            int w = num(dims[dims.length - 2]);
            int h = num(dims[dims.length - 1]);
            for (int k = 0; k < count; k++) {
                frames.add(new int[] {ox, oy, w, h, c});
            }
        }
        // equal rectangles share one region of the atlas
        Map<String, Integer> regions = new HashMap<String, Integer>();
        List<int[]> rects = new ArrayList<int[]>();
        int[] regionOf = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            int[] f = frames.get(i);
            // Offsets are left out of the key, so frames that differ only in offset also share a
            // region.
            String key = f[2] + "x" + f[3] + ":" + f[4];
            if (!regions.containsKey(key)) {
                regions.put(key, rects.size());
                rects.add(new int[] {f[2], f[3], f[4]});
            }
            regionOf[i] = regions.get(key);
        }
        int[][] pos = shelfPack(rects);
        int[] size = pos[rects.size()];
        BufferedImage atlas = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            fill(atlas, pos[i][0], pos[i][1], r[0], r[1], r[2]);
        }
        // The atlas is stored under its own id in this declaration's page, and the frame table
        // returned here refers to that id.
        int imageId = atlasId(id);
        put(imageId, png(atlas));
        int[][] table = new int[frames.size()][];
        for (int i = 0; i < table.length; i++) {
            int[] f = frames.get(i);
            int[] p = pos[regionOf[i]];
            table[i] = new int[] {f[0], f[1], p[0], p[1], f[2], f[3]};
        }
        // Kept for anims, with each frame's source pointing into its shared region.
        spriteSets.put(id, table);
        return frameTable(imageId, table);
    }

    /** Glyphs 32..255 of SansSerif at frames c - 32: offsetY 0, width = advance, height = ascent + descent. */
    static byte[] font(int id, int size, boolean bold, int argb) throws IOException {
        Font font = new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent();
        List<int[]> rects = new ArrayList<int[]>();
        for (int c = 32; c < 256; c++) {
            // Control characters, and glyphs the font cannot show, get width 0, so they take no
            // atlas space but keep their slot at frame c - 32.
            boolean shown = !Character.isISOControl(c) && font.canDisplay(c);
            rects.add(new int[] {shown ? fm.charWidth(c) : 0, h});
        }
        int[][] pos = shelfPack(rects);
        int[] size2 = pos[rects.size()];
        BufferedImage atlas = new BufferedImage(size2[0], size2[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // With antialiasing off, glyphs are drawn with hard edges in the single given color.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(new Color(argb, true));
        int[][] table = new int[rects.size()][];
        for (int i = 0; i < rects.size(); i++) {
            int w = rects.get(i)[0];
            if (w > 0) {
                // The clip keeps a glyph that overhangs its advance from drawing into its
                // neighbour's cell.
                g.setClip(pos[i][0], pos[i][1], w, h);
                // The y of drawString is the baseline, so adding the ascent puts the top of the
                // glyph at the top of its cell.
                g.drawString(String.valueOf((char) (32 + i)), pos[i][0], pos[i][1] + fm.getAscent());
            }
            table[i] = new int[] {0, 0, pos[i][0], pos[i][1], w, h};
        }
        g.dispose();
        int imageId = atlasId(id);
        put(imageId, png(atlas));
        spriteSets.put(id, table);
        return frameTable(imageId, table);
    }

    /**
     * A missing file gives a warning and null, which build turns into a skipped resource. A
     * leading byte-order mark and one final newline are dropped, lines are split on \n with any
     * trailing \r removed, and empty lines are kept: "a\r\n\nb\n" gives "a", "" and "b".
     */
    static List<String> readLines(String name) throws IOException {
        File f = new File(srcDir, name);
        if (!f.isFile()) {
            System.err.println("warning: " + f + " is missing, resource skipped");
            return null;
        }
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (s.startsWith("\uFEFF")) {
            s = s.substring(1);
        }
        if (s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        List<String> lines = new ArrayList<String>();
        for (String l : s.split("\n", -1)) {
            lines.add(l.endsWith("\r") ? l.substring(0, l.length() - 1) : l);
        }
        return lines;
    }

    /** Line k of the file is text id k. */
    static byte[] text(String name) throws IOException {
        List<String> lines = readLines(name);
        if (lines == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short line count, then each line through writeUTF, which prefixes its modified UTF-8
        // bytes with a 2-byte length.
        out.writeShort(lines.size());
        for (String l : lines) {
            out.writeUTF(l);
        }
        return bytes.toByteArray();
    }

    /**
     * One row of solid tiles, tile k filling x from k * w, in the order the colors are given.
     */
    static byte[] tiles(int w, int h, List<String> colors) throws IOException {
        BufferedImage img = new BufferedImage(w * colors.size(), h, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < colors.size(); k++) {
            fill(img, k * w, 0, w, h, color(colors.get(k)));
        }
        return png(img);
    }

    /**
     * Map file: `<tileImageId> <cellW> <cellH>`, `legend` then `<char> <tileIndex>` lines, `grid` then the rows
     * (taken as they are: '#' is a tile character there), `objects` then `<objectId> <x> <y>` lines.
     */
    static byte[] map(String name) throws IOException {
        List<String> lines = readLines(name);
        if (lines == null) {
            return null;
        }
        // Lines before any section keyword belong to the header, whose first three-number line is
        // kept.
        String section = "header";
        int[] header = null;
        Map<Character, Integer> legend = new HashMap<Character, Integer>();
        List<String> rows = new ArrayList<String>();
        List<int[]> objects = new ArrayList<int[]>();
        for (int n = 0; n < lines.size(); n++) {
            String raw = lines.get(n);
            String line = raw.trim();
            if (line.equals("legend") || line.equals("grid") || line.equals("objects")) {
                section = line;
                continue;
            }
            String[] t = line.split("\\s+");
            // Grid rows keep their leading characters and lose only trailing whitespace; blank
            // rows are skipped.
            if (section.equals("grid")) {
                if (line.length() > 0) {
                    rows.add(raw.replaceAll("\\s+$", ""));
                }
            } else if (section.equals("legend") && t.length == 2 && t[0].length() == 1 && t[1].matches("\\d+")) {
                legend.put(t[0].charAt(0), num(t[1]));
            } else {
                int hash = line.indexOf('#');
                line = hash >= 0 ? line.substring(0, hash).trim() : line;
                if (line.length() == 0) {
                    continue;
                }
                t = line.split("\\s+");
                int[] v = new int[t.length];
                for (int i = 0; i < t.length; i++) {
                    v[i] = num(t[i]);
                }
                if (section.equals("header") && header == null && v.length == 3) {
                    header = v;
                } else if (section.equals("objects") && v.length == 3) {
                    objects.add(v);
                } else {
                    throw new RuntimeException(name + ":" + (n + 1) + ": unexpected line in " + section);
                }
            }
        }
        if (header == null || rows.isEmpty()) {
            throw new RuntimeException(name + ": header or grid missing");
        }
        mapTileImages.add(header[0]);
        // The first row sets the width that every row must match.
        int width = rows.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: width, height, tile image id, cell width and height as bytes, then width *
        // height tile shorts row by row, then an object count and three shorts per object.
        out.writeShort(width);
        out.writeShort(rows.size());
        out.writeChar(header[0]);
        out.writeByte(header[1]);
        out.writeByte(header[2]);
        for (String row : rows) {
            if (row.length() != width) {
                throw new RuntimeException(name + ": grid rows differ in length: " + row);
            }
            for (int i = 0; i < width; i++) {
                Integer tile = legend.get(row.charAt(i));
                if (tile == null) {
                    throw new RuntimeException(name + ": no legend for '" + row.charAt(i) + "'");
                }
                out.writeShort(tile);
            }
        }
        out.writeShort(objects.size());
        for (int[] o : objects) {
            out.writeShort(o[0]);
            out.writeShort(o[1]);
            out.writeShort(o[2]);
        }
        return bytes.toByteArray();
    }

    /** `stage` starts a stage; any other line is one entity (its shorts). */
    static byte[] stageData(String name) throws IOException {
        List<String> lines = readLines(name);
        if (lines == null) {
            return null;
        }
        List<List<short[]>> stages = new ArrayList<List<short[]>>();
        for (String line : lines) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.equals("stage")) {
                stages.add(new ArrayList<short[]>());
                continue;
            }
            // Entities need a stage to belong to; a file without any stage line gives a stage
            // count of 0.
            if (stages.isEmpty()) {
                throw new RuntimeException(name + ": entity before the first 'stage'");
            }
            String[] t = line.split("\\s+");
            short[] v = new short[t.length];
            for (int i = 0; i < t.length; i++) {
                // Each value is cast to short, keeping its low 16 bits.
                v[i] = (short) num(t[i]);
            }
            stages.get(stages.size() - 1).add(v);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: stage count, then per stage its entity count, then per entity its value count
        // and its values.
        out.writeShort(stages.size());
        for (List<short[]> stage : stages) {
            out.writeShort(stage.size());
            for (short[] e : stage) {
                out.writeShort(e.length);
                for (short v : e) {
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A format-0 MIDI file: each note a quarter second (96 ticks a beat at 120 bpm: 48 ticks). */
    static byte[] midi(List<String> notes) throws IOException {
        // Track events are buffered first because the MTrk chunk header needs their total length.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0, (byte) 0xc0, 0});
        for (String n : notes) {
            int note = num(n);
            // Each token is one note number, written as a byte into a note-on and note-off pair 48
            // ticks apart.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header chunk: length 6, format 0, one track, 96 ticks per beat.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    /** `<id> anims <spritesId>` with frame/frames/anim/anims lines; frame bounds come from the sprites. */
    static byte[] anims(Res r) throws IOException {
        // This runs in pass 1, so spriteSets already holds every sprites and font table; args[0]
        // is the sprite set id.
        int[][] sprites = spriteSets.get(num(r.args[0]));
        if (sprites == null) {
            throw new RuntimeException("sprite set " + r.args[0] + " is not declared");
        }
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();
        for (String[] l : r.lines) {
            // "frame <sprite> [dx] [dy]" adds one frame; "frames <count> <first>" adds count
            // frames for consecutive sprites from first, with no shift.
            if (l[0].equals("frame")) {
                frames.add(new int[] {num(l[1]), l.length > 2 ? num(l[2]) : 0, l.length > 3 ? num(l[3]) : 0});
            } else if (l[0].equals("frames")) {
                for (int k = 0; k < num(l[1]); k++) {
                    frames.add(new int[] {num(l[2]) + k, 0, 0});
                }
            } else if (l[0].equals("anim")) {
                // "anim loop|once" is followed by steps of up to four colon-separated numbers,
                // missing ones 0, the first being a frame index; for example, "anim loop 0:5 1:5"
                // gives {1, 0,5,0,0, 1,5,0,0}.
                int[] a = new int[1 + 4 * (l.length - 2)];
                a[0] = loop(l[1]);
                for (int s = 2; s < l.length; s++) {
                    String[] p = l[s].split(":");
                    for (int k = 0; k < 4; k++) {
                        a[1 + 4 * (s - 2) + k] = k < p.length ? num(p[k]) : 0;
                    }
                }
                anims.add(a);
            } else if (l[0].equals("anims")) {
                // "anims <count> loop|once <v>" adds count one-step animations, animation k
                // showing frame k with second value v.
                for (int k = 0; k < num(l[1]); k++) {
                    anims.add(new int[] {loop(l[2]), k, num(l[3]), 0, 0});
                }
            } else {
                throw new RuntimeException("unknown line '" + l[0] + "'");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(frames.size());
        for (int[] f : frames) {
            // Sprite indexes are checked here, against the set's frame count, rather than when
            // their lines are read.
            if (f[0] < 0 || f[0] >= sprites.length) {
                throw new RuntimeException("sprite " + f[0] + " is not in sprite set " + r.args[0]);
            }
            int[] s = sprites[f[0]];
            // Position is the sprite's offset plus the frame's shift: offset (2,-4) with dx 1
            // writes 3 and then -4.
            out.writeShort(s[0] + f[1]);
            out.writeShort(s[1] + f[2]);
            out.writeShort(s[4]);
            out.writeShort(s[5]);
            out.writeShort(1);
            out.writeShort(f[0]);
            out.writeShort(f[1]);
            out.writeShort(f[2]);
            out.writeByte(0);
        }
        out.writeShort(anims.size());
        for (int[] a : anims) {
            // a holds the loop flag plus four values per step, so length / 4 is the step count: 1
            // + 4 * 2 = 9 gives 2.
            out.writeShort(a.length / 4);
            out.writeByte(a[0]);
            for (int s = 1; s < a.length; s += 4) {
                if (a[s] < 0 || a[s] >= frames.size()) {
                    throw new RuntimeException("animation uses frame " + a[s] + ", which does not exist");
                }
                for (int k = 0; k < 4; k++) {
                    out.writeShort(a[s + k]);
                }
            }
        }
        return bytes.toByteArray();
    }

    static int loop(String s) {
        if (!s.equals("loop") && !s.equals("once")) {
            throw new RuntimeException("expected loop or once: " + s);
        }
        // loop maps to 1 and once to 0; anything else has already thrown.
        return s.equals("loop") ? 1 : 0;
    }

    /** RP<page>: flags 1 (4-byte sizes), entry count, sizes, page flags, total length, data. */
    static void writePages(File outDir) throws IOException {
        outDir.mkdirs();
        TreeMap<Integer, List<Integer>> pages = new TreeMap<Integer, List<Integer>>();
        for (int id : resources.keySet()) {
            if (!pages.containsKey(id >> 10)) {
                pages.put(id >> 10, new ArrayList<Integer>());
            }
            pages.get(id >> 10).add(id);
        }
        for (int page : pages.keySet()) {
            List<Integer> ids = pages.get(page);
            // The entry count is the highest slot used plus one, so unused slots below it are
            // written with size 0: a page holding ids 1024, 1026 and 1536 gets 513 entries.
            int count = (ids.get(ids.size() - 1) & 1023) + 1;
            byte[][] entries = new byte[count][];
            int total = 0;
            for (int id : ids) {
                // Each resource goes in its slot; the data section is their bytes in slot order,
                // and total is their summed length.
                entries[id & 1023] = resources.get(id);
                total += resources.get(id).length;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeChar(count);
            for (byte[] e : entries) {
                out.writeInt(e == null ? 0 : e.length);
            }
            // One zero flag byte per entry.
            out.write(new byte[count]);
            out.writeInt(total);
            for (byte[] e : entries) {
                if (e != null) {
                    out.write(e);
                }
            }
            FileOutputStream file = new FileOutputStream(new File(outDir, "RP" + page));
            bytes.writeTo(file);
            file.close();
            System.out.println("RP" + page + ": " + ids.size() + " entries, " + bytes.size() + " bytes");
        }
    }
}
