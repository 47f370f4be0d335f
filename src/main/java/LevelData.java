/**
 * Constant tables shared by implementing classes such as SoundPlayer, many of them seven entries
 * long; the nested Tables class builds the nested ones. Resource ids here pack a page and an entry
 * index as page * 1024 + index, which ResourceLoader splits with >> 10 and & 1023.
 */
public interface LevelData {
    public static final short[] WALL_LIMITS = {18, 17, 14, 17, 22, 19, 22};
    public static final byte[][] OBJECT_SIZES = {{16, 8}, {48, 8}, {16, 8}};
    public static final int[] LEVEL_TITLES = {89, 102, 103, 111, 121, 132, 144};
    public static final int[][] dialogTable = Tables.initDialogTable();
    /**
     * Values run from 0 to 9, inside the index range of the ten-entry STAGE_SPRITES and
     * STAGE_IMAGES arrays.
     */
    public static final byte[][] LEVEL_STAGES = {new byte[1], {1}, {7, 2}, {3}, {4}, {8, 5}, {9, 6}};
    public static final int[][] levelTable = {new int[1], {1}, new int[1], new int[1], new int[1], new int[1], new int[1]};
    public static final byte[][] dialogActions = Tables.initDialogActions();
    public static final int[][] NPC_ACTIONS = Tables.initNpcActions();
    public static final int[][] NPC_DIALOGS = Tables.initNpcDialogs();
    /**
     * Example: 6145 is page 6, entry 1, and its partner 6144 in STAGE_IMAGES is page 6, entry 0;
     * not every pair differs by one, as 12290 and 12288 show.
     */
    public static final int[] STAGE_SPRITES = {6145, 5121, 12290, 13314, 11267, 8193, 7169, 10241, 13315, 22529};
    public static final int[] STAGE_IMAGES = {6144, 5120, 12288, 13312, 11265, 8192, 7168, 10240, 13313, 22528};
    public static final int[] LEVEL_EVENTS = {4106, 4104, 4103, 4109, 4105, 4107, 4108};
    /**
     * All seven entries are the same id, page 20 entry 1, with the matching image id at page 20
     * entry 0 below.
     */
    public static final int[] LEVEL_TILE_SPRITES = {20481, 20481, 20481, 20481, 20481, 20481, 20481};
    public static final int[] LEVEL_TILE_IMAGES = {20480, 20480, 20480, 20480, 20480, 20480, 20480};
    public static final int[] LEVEL_SPRITES = {18433, 18433, 18433, 18433, 18433, 18433, 18433};
    public static final int[] LEVEL_IMAGES = {18432, 18432, 18432, 18432, 18432, 18432, 18432};
    public static final int[][] levelStarts = Tables.initLevelStarts();
    public static final int[][] returnStarts = Tables.initReturnStarts();
    /**
     * Three rows of four ids, the same row count as ANSWER_KEY, whose rows each hold a single
     * value.
     */
    public static final int[][] slotContents = {{166, 167, 168, 169}, {170, 171, 172, 173}, {174, 175, 176, 177}};
    public static final int[][] ANSWER_KEY = {{2}, {2}, {3}};

    // The init methods sit in a class: the emulator turns a call of an interface's static method into one the JVM refuses.
    class Tables {
        /**
         * Each row is a flat run of triples, so every row's length is a multiple of three; row 3,
         * for example, holds three triples.
         */
        static int[][] initDialogTable() {
            int[][] table = new int[8][];
            table[0] = new int[] {0x49, 9, 2, 0x52, 3, 2, 0x55, 1, 0, 0xD0, 2, 2};
            table[1] = new int[] {0x5E, 8, 2, 0x5A, 1, 0, 0x8E, 2, 2, 0xD0, 2, 2};
            table[2] = new int[] {0x68, 2, 2, 0x6A, 2, 2, 0x6C, 3, 2, 0xD0, 2, 2};
            table[3] = new int[] {0x70, 7, 2, 0x77, 2, 2, 0xD0, 2, 2};
            table[4] = new int[] {0x7A, 8, 2, 0x81, 1, 0, 0x82, 2, 2};
            table[5] = new int[] {0x85, 8, 2, 0x8D, 1, 0, 0x5A, 1, 0, 0x8E, 2, 2, 0xD0, 2, 2};
            table[6] = new int[] {0x91, 15, 2, 0xA0, 2, 2, 0x5A, 1, 0, 0xD0, 2, 2};
            table[7] = new int[] {0xC2, 1, 0, 0xC3, 1, 1, 0xC4, 13, 3};
            return table;
        }

        /**
         * Every row ends with 0.
         */
        static byte[][] initDialogActions() {
            byte[][] table = new byte[7][];
            table[0] = new byte[] {2, 3, 0};
            table[1] = new byte[] {3, 0};
            table[2] = new byte[] {4, 3, 0};
            table[3] = new byte[] {3, 0};
            table[4] = new byte[] {3, 0};
            table[5] = new byte[] {4, 3, 0};
            table[6] = new byte[] {4, 3, 0};
            return table;
        }

        /**
         * Row 0 is empty, so any index into it throws; row 1 holds two values ending in 0.
         */
        static int[][] initNpcActions() {
            int[][] table = new int[2][];
            table[0] = new int[0];
            table[1] = new int[] {6, 0};
            return table;
        }

        /**
         * Row 1 holds two triples, the same shape as dialogTable rows; row 0 is empty.
         */
        static int[][] initNpcDialogs() {
            int[][] table = new int[2][];
            table[0] = new int[0];
            table[1] = new int[] {92, 1, 0, 93, 1, 0};
            return table;
        }

        /**
         * Each row has seven ints, the last three zero in every row.
         */
        static int[][] initLevelStarts() {
            int[][] table = new int[7][];
            table[0] = new int[] {2, 208, 320, 3, 0, 0, 0};
            table[1] = new int[] {3, 352, 144, 3, 0, 0, 0};
            table[2] = new int[] {3, 376, 144, 3, 0, 0, 0};
            table[3] = new int[] {1, 56, 216, 1, 0, 0, 0};
            table[4] = new int[] {1, 56, 264, 1, 0, 0, 0};
            table[5] = new int[] {3, 248, 144, 3, 0, 0, 0};
            table[6] = new int[] {3, 400, 128, 3, 0, 0, 0};
            return table;
        }

        /**
         * Same seven-int layout as levelStarts; here the first and fourth values match in every
         * row, and row 6 equals row 6 of levelStarts.
         */
        static int[][] initReturnStarts() {
            int[][] table = new int[7][];
            table[0] = new int[] {1, 56, 264, 1, 0, 0, 0};
            table[1] = new int[] {3, 88, 144, 3, 0, 0, 0};
            table[2] = new int[] {2, 128, 288, 2, 0, 0, 0};
            table[3] = new int[] {2, 416, 280, 2, 0, 0, 0};
            table[4] = new int[] {3, 320, 144, 3, 0, 0, 0};
            table[5] = new int[] {3, 360, 120, 3, 0, 0, 0};
            table[6] = new int[] {3, 400, 128, 3, 0, 0, 0};
            return table;
        }
    }
}
