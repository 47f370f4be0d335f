/*
 * Loads packed resources from paged archive files and turns them into images and sprite frames. A
 * resource id carries a page number above its low ten bits and an entry index in them; selectPage
 * loads a page file into the shared static pageData, entrySizes and pageFlags, and each getter
 * then finds an entry by summing the sizes before it. decodeFrames reads a frame table, loads the
 * image it names and builds one Sprite per frame. loadImage can swap caller bytes into a PNG's
 * palette just for the decode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
    private static ResourceLoader instance;
    public static int currentPage = -1;
    public static int[] entrySizes;
    public static byte[] pageData;
    public static byte[] pageFlags;
    private static String resourcePrefix;
    private static boolean[] bitFlags;
    private static int dataOffset;

    private static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    private ResourceLoader() {}

    public static Sprite[] loadSprites(int resourceId) {
        return decodeFrames(resourceId, null);
    }

    /**
     * Returns null if anything fails while reading, such as a bad id or short data.
     */
    public static Sprite[] decodeFrames(int resourceId, byte[] overrideData) {
        try {
            DataInputStream in = getResourceStream(resourceId);
            char imageId = in.readChar();
            in.readByte();
            // The stored size also counts the two header words read next, hence the minus four.
            int dataSize = in.readShort() - 4;
            byte[] frameData = new byte[dataSize];
            char maskWord = in.readChar();
            char countWord = in.readChar();
            in.readFully(frameData);
            if (bitFlags == null) {
                bitFlags = new boolean[17];
            }
            // The low twelve bits give the frame count; a clear bit i in the mask sets flag i.
            int frameCount = countWord & 4095;
            for (int i = 0; i < 16; i++) {
                bitFlags[i] = (maskWord >> i & 1) == 0;
            }
            // Ten fields in three groups of 2, 4 and 4; a group is present only if its flag is
            // set, and each field of a present group then takes the next flag from index 5 on: set
            // means two bytes, clear means one. Absent fields get width 0. Example: mask 0 gives
            // every field two bytes.
            int maskBitIndex = 5;
            int field = 0;
            int[] fieldBytes = new int[10];
            for (int i = 0; i < 3; i++) {
                int fieldCount = i == 0 ? 2 : 4;
                for (int j = 0; j < fieldCount; j++) {
                    fieldBytes[field++] = bitFlags[i] ? (bitFlags[maskBitIndex++] ? 2 : 1) : 0;
                }
            }
            // One image is shared by every frame built below.
            Image frameImage = loadImage(imageId, overrideData);
            short[] loadedData = new short[10];
            Sprite[] result = new Sprite[frameCount];
            for (int f = 0; f < frameCount; f++) {
                result[f] = new Sprite(frameImage);
                int accum = 0;
                // Each field is stored as its own column over all frames, so a frame's value sits
                // at the column start plus f times its width. Example: 3 frames of two-byte
                // fields, f = 1: idx = accum + 2, and accum then moves to accum + 6, the start of
                // the next column.
                for (int d = 0; d < loadedData.length; d++) {
                    int shift = fieldBytes[d] - 1;
                    if (shift >= 0) {
                        int idx = accum + (f << shift);
                        if (shift == 0) {
                            loadedData[d] = frameData[idx];
                            // One-byte values stay sign-extended for fields 0, 1, 6 and 7 and are
                            // read as 0..255 for the rest.
                            if (d > 1 && d != 6 && d != 7) {
                                loadedData[d] = (short)(loadedData[d] & 255);
                            }
                        } else {
                            // Two-byte values are big-endian and become signed through the short
                            // cast.
                            loadedData[d] = (short)((frameData[idx] & 255) << 8 | frameData[idx + 1] & 255);
                        }
                        accum = idx + (frameCount - f << shift);
                    } else {
                        loadedData[d] = 0;
                    }
                }
                // loadedData is reused for every frame, which works because Sprite's setFrameData
                // copies the values into its own fields.
                result[f].setFrameData(loadedData);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static Image getImage(int resourceId) {
        return loadImage(resourceId, null);
    }

    public static Image loadImage(int resourceId, byte[] overrideData) {
        selectPage(resourceId);
        int imageIdx = resourceId & 1023;
        int pageOffset = getEntryOffset(imageIdx);
        // The swap runs twice around decoding, so afterwards pageData and overrideData hold their
        // earlier bytes again; with null overrideData nothing is swapped.
        swapPageBytes(pageData, pageOffset, overrideData);
        Image img = createImage(pageData, pageOffset, entrySizes[imageIdx]);
        swapPageBytes(pageData, pageOffset, overrideData);
        return img;
    }

    /**
     * Exchanges overrideData byte for byte with the page bytes that start dataOffset bytes into
     * the PNG entry; if the chunk walk fails, neither array is touched.
     */
    private static void swapPageBytes(byte[] array, int offset, byte[] overrideData) {
        if (overrideData != null) {
            DataInputStream in = createStream(array, offset, array.length - offset);
            try {
                readChunkSize(in);
                int i = 0;
                int idx = offset + dataOffset;
                while (i < overrideData.length) {
                    byte tmp = array[idx];
                    array[idx++] = overrideData[i];
                    overrideData[i++] = tmp;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Walks the PNG chunk list after the 8-byte signature, keeping the static dataOffset just past
     * each chunk's length and type fields, so on return it points at the data of the chunk found.
     * Each skipped chunk costs its data length plus a 4-byte CRC.
     */
    private static int readChunkSize(DataInputStream in) throws IOException {
        in.skip(8L);
        dataOffset = 8;
        while (true) {
            int size = in.readInt();
            int tag = in.readInt();
            dataOffset += 8;
            // PNG "PLTE" chunk
            if (1347179589 == tag) {
                return size;
            }
            // PNG "IDAT" chunk
            if (1229278788 == tag) {
                return -1;
            }
            in.skip(size + 4);
            dataOffset += size + 4;
        }
    }

    public static byte[] getResourceBytes(int resourceId) {
        selectPage(resourceId);
        int imageIdx = resourceId & 1023;
        byte[] result = new byte[entrySizes[imageIdx]];
        System.arraycopy(pageData, getEntryOffset(imageIdx), result, 0, result.length);
        return result;
    }

    public static DataInputStream getResourceStream(int resourceId) {
        selectPage(resourceId);
        int imageIdx = resourceId & 1023;
        return createStream(pageData, getEntryOffset(imageIdx), entrySizes[imageIdx]);
    }

    /**
     * Entries are stored back to back, so the offset is the sum of the sizes before index.
     * Example: sizes 10, 20, 30 give 30 for index 2 and 0 for index 0.
     */
    private static int getEntryOffset(int index) {
        int offset = 0;
        while (--index >= 0) {
            offset += entrySizes[index];
        }
        return offset;
    }

    /**
     * Page 0 ids use whatever page is already loaded, and asking for the loaded page again does no
     * work. Example: id 5121 is page 5, read from /RP5 when no prefix is set.
     */
    public static void selectPage(int resourceId) {
        int page = resourceId >> 10;
        if (page == 0 || page == currentPage) {
            return;
        }
        // Clearing first means a failed load leaves the tables null, yet currentPage is still set
        // to page afterwards.
        readPageTable(null);
        if (page > 0) {
            try {
                String resourcePath;
                if (resourcePrefix == null) {
                    resourcePath = new StringBuffer("/RP").append(page).toString();
                } else {
                    resourcePath = new StringBuffer("/").append(resourcePrefix).append("RP").append(page).toString();
                }
                DataInputStream in = new DataInputStream(getInstance().getClass().getResourceAsStream(resourcePath));
                readPageTable(in);
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
        currentPage = page;
    }

    public static boolean readPageTable(DataInputStream in) {
        entrySizes = null;
        pageFlags = null;
        pageData = null;
        if (in == null) {
            currentPage = -1;
            return false;
        }
        // Success leaves currentPage at 0; selectPage then overwrites it with the real page
        // number.
        currentPage = 0;
        try {
            // The low bit of the first byte picks the width of each size value: 0 gives 2 bytes, 1
            // gives 4.
            int entrySize = (1 + (in.read() & 1)) << 1;
            int entryCount = in.readChar();
            byte[] sizeBytes = new byte[entrySize * entryCount];
            in.readFully(sizeBytes);
            entrySizes = new int[entryCount];
            int byteIdx = 0;
            for (int i = 0; i < entryCount; i++) {
                // Sizes are big-endian: bytes 0x01, 0x2C with 2-byte entries give 300.
                for (int b = entrySize - 1; b >= 0; b--) {
                    entrySizes[i] |= (255 & sizeBytes[byteIdx++]) << (b << 3);
                }
            }
            pageFlags = new byte[entryCount];
            in.readFully(pageFlags);
            // A 4-byte length, then the page data itself.
            pageData = new byte[in.readInt()];
            in.readFully(pageData);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static DataInputStream createStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }
}
