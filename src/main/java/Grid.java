/*
 * Keeps a level's tile map as jagged rows of 16-bit cells and paints the part under a camera
 * window from one tile image. Paint needs init to have supplied the image and tile size first.
 * setTile fills cells, setView moves the camera, and paint draws every cell the window overlaps
 * using that cell's tile region and transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The tile map of a level: the cells read from the map, painted from a tile image under the camera. */
public class Grid {
    private Image image;
    private int viewWidth;
    private int viewHeight;
    private int tileWidth;
    private int tileHeight;
    private int viewX;
    private int viewY;
    private short[][] cells = new short[0][];

    public static Grid create(int viewWidth, int viewHeight) {
        Grid grid = new Grid();
        grid.viewWidth = viewWidth;
        grid.viewHeight = viewHeight;
        return grid;
    }

    public void init(int viewWidth, int viewHeight, Image image, int tileWidth, int tileHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    // a cell: the tile index in the low 12 bits, its transform above them
    public void setTile(int col, int row, int cell) {
        // Rows and columns grow on demand, so rows may differ in length; cells never set, or past
        // the end of a short row, read as 0.
        if (row >= cells.length) {
            short[][] grown = new short[row + 1][];
            System.arraycopy(cells, 0, grown, 0, cells.length);
            for (int i = cells.length; i <= row; i++) {
                grown[i] = new short[0];
            }
            cells = grown;
        }
        if (col >= cells[row].length) {
            short[] grown = new short[col + 1];
            System.arraycopy(cells[row], 0, grown, 0, cells[row].length);
            cells[row] = grown;
        }
        cells[row][col] = (short) cell;
    }

    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // cells outside the map read as tile 0
    public int cellAt(int col, int row) {
        if (row < 0 || row >= cells.length || col < 0 || col >= cells[row].length) {
            return 0;
        }
        return cells[row][col];
    }

    public void paint(Graphics g) {
        int columns = image.getWidth() / tileWidth;
        // The inclusive bounds take in partly visible tiles at both edges: viewY 10, tileHeight 16
        // and viewHeight 32 paint rows 0 to 2.
        for (int row = viewY / tileHeight; row <= (viewY + viewHeight) / tileHeight; row++) {
            for (int col = viewX / tileWidth; col <= (viewX + viewWidth) / tileWidth; col++) {
                int cell = cellAt(col, row);
                int tile = cell & 4095;
                // Tiles lie row by row in the image: a 64-pixel-wide image with 16-pixel tiles has
                // 4 columns, so tile 6 is taken from (32, 16).
                g.drawRegion(image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight,
                        cell >> 12, col * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
