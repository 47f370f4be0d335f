/*
 * One frame of a sprite sheet: a source rectangle inside a shared image, an offset from the
 * drawing anchor and a collision box relative to that offset. Drawing and box queries take the
 * MIDP drawRegion transform flags, where 2 mirrors horizontally and 1 flips vertically, and mirror
 * positions about the anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends DrawableItem {
    public Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short boxX;
    public short boxY;
    public short boxWidth;
    public short boxHeight;
    public short srcX;
    public short srcY;

    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * The order must match ResourceLoader.decodeFrames, whose fields 0, 1, 6 and 7 are the signed
     * ones.
     */
    public void setFrameData(short[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.srcX = data[2];
        this.srcY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.boxX = data[6];
        this.boxY = data[7];
        this.boxWidth = data[8];
        this.boxHeight = data[9];
    }

    /**
     * Every pixel that is not fully transparent gets alpha, expected in 0..255, as its new alpha
     * byte; fully transparent pixels stay so. The copy owns a frame-sized image, so its source
     * point is 0, 0.
     */
    public Sprite withAlpha(int alpha) {
        int[] px = new int[this.width * this.height];
        this.image.getRGB(px, 0, this.width, this.srcX, this.srcY, this.width, this.height);
        int alphaVal = alpha << 24;
        for (int i = px.length - 1; i >= 0; i--) {
            if ((px[i] & -16777216) != 0) {
                px[i] = alphaVal | px[i] & 16777215;
            }
        }
        Image img = BaseCanvas.createRGBImage(px, this.width, this.height, true);
        Sprite result = new Sprite(img);
        result.offsetX = this.offsetX;
        result.offsetY = this.offsetY;
        result.width = this.width;
        result.height = this.height;
        result.boxX = this.boxX;
        result.boxY = this.boxY;
        result.boxWidth = this.boxWidth;
        result.boxHeight = this.boxHeight;
        result.srcX = 0;
        result.srcY = 0;
        return result;
    }

    public void draw(Graphics g, int x, int y, int flags) {
        // Mirroring flips the offset about the anchor. Example: x 100, offsetX -4, width 16 draws
        // at 96, or at 100 - 12 = 88 when mirrored.
        int drawX = x + ((flags & 2) == 0 ? this.offsetX : -(this.offsetX + this.width));
        int drawY = y + ((flags & 1) == 0 ? this.offsetY : -(this.offsetY + this.height));
        short w = this.width;
        short h = this.height;
        // Anchor 20 is TOP | LEFT; frames with no width or height draw nothing.
        if (w > 0 && h > 0) {
            g.drawRegion(this.image, this.srcX, this.srcY, w, h, flags, drawX, drawY, 20);
        }
    }

    public final int getBoxX(int flags) {
        return (flags & 2) == 0 ? this.offsetX + this.boxX : -(this.offsetX + this.boxX + this.boxWidth);
    }

    public final int getBoxY(int flags) {
        return (flags & 1) == 0 ? this.offsetY + this.boxY : -(this.offsetY + this.boxY + this.boxHeight);
    }

    /**
     * Mirroring moves the box but never resizes it, so flags are ignored here and in getBoxHeight.
     */
    public final int getBoxWidth(int flags) {
        return this.boxWidth;
    }

    public final int getBoxHeight(int flags) {
        return this.boxHeight;
    }
}
