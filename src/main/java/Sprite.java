import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends DrawableItem {
    public Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short paddingLeft;
    public short paddingTop;
    public short trimRight;
    public short trimBottom;
    public short srcX;
    public short srcY;

    public Sprite(Image image) {
        this.image = image;
    }

    public void setFrameData(short[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.srcX = data[2];
        this.srcY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.paddingLeft = data[6];
        this.paddingTop = data[7];
        this.trimRight = data[8];
        this.trimBottom = data[9];
    }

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
        result.paddingLeft = this.paddingLeft;
        result.paddingTop = this.paddingTop;
        result.trimRight = this.trimRight;
        result.trimBottom = this.trimBottom;
        result.srcX = 0;
        result.srcY = 0;
        return result;
    }

    public void draw(Graphics g, int x, int y, int flags) {
        int drawX = x + ((flags & 2) == 0 ? this.offsetX : -(this.offsetX + this.width));
        int drawY = y + ((flags & 1) == 0 ? this.offsetY : -(this.offsetY + this.height));
        short w = this.width;
        short h = this.height;
        short srcX = this.srcX;
        short srcY = this.srcY;
        if (w > 0 && h > 0) {
            g.drawRegion(this.image, srcX, srcY, w, h, flags, drawX, drawY, 20);
        }
    }

    public final int getDrawX(int flags) {
        return (flags & 2) == 0 ? this.offsetX + this.paddingLeft : -(this.offsetX + this.paddingLeft + this.trimRight);
    }

    public final int getDrawY(int flags) {
        return (flags & 1) == 0 ? this.offsetY + this.paddingTop : -(this.offsetY + this.paddingTop + this.trimBottom);
    }

    public final int getWidth(int flags) {
        return this.trimRight;
    }

    public final int getHeight(int flags) {
        return this.trimBottom;
    }
}
