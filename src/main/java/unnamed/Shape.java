/*
 * Holds one drawable primitive read from a binary stream: an image region, line, rectangle,
 * triangle, arc, rounded rectangle or text entry. load reads a kind byte and then only the fields
 * that kind uses. draw dispatches on the same kind, so the two switches must stay in step with the
 * data format.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 形状
 * 默认为白色
 */
public class Shape {
    /**
     * kind selects the primitive; x2 and y2 hold a third point for kinds 4 and 5, start and arc
     * angles for 6 and 7, and corner arc sizes for 8 and 9.
     */
    protected int kind, x2, y2, index;
    /**
     * Source position inside the image, used only by kind 0; draw takes the screen position as
     * parameters.
     */
    protected short x, y;
    /**
     * A region or box size for kinds 0, 2, 3 and 6 to 9, but the second point of the line or
     * triangle for kinds 1, 4 and 5.
     */
    public short width, height;
    protected int color = 0xffffff;
    protected Image image;
    protected String text;

    public Shape() {
    }

    /**
     * The parameters x and y hide the fields, so every kind except 0 draws at the passed position;
     * kind 0 copies the region starting at this.x, this.y.
     */
    public void draw(Graphics g, int x, int y, byte b) {
        g.setColor(color);
        switch (kind) {
        case 0:
            // 绘制图片区域
            GameCanvas.drawRegionClipped(g, image, this.x, this.y, width, height, b, x, y, 20);
            break;
        case 1:
            g.drawLine(x, y, width, height);
            break;
        case 2:
            g.drawRect(x, y, width, height);
            break;
        case 3:
            g.fillRect(x, y, width, height);
            break;
        case 4:
            g.drawLine(x, y, width, height);
            g.drawLine(x2, y2, width, height);
            g.drawLine(x2, y2, x, y);
            break;
        case 5:
            g.fillTriangle(x, y, width, height, x2, y2);
            break;
        case 6:
            g.drawArc(x, y, width, height, x2, y2);
            break;
        case 7:
            g.fillArc(x, y, width, height, x2, y2);
            break;
        case 8:
            g.drawRoundRect(x, y, width, height, x2, y2);
            break;
        case 9:
            g.fillRoundRect(x, y, width, height, x2, y2);
            break;
        // Kind 10 stores text and color but draws nothing here.
        case 10:
            break;
        }
    }

    public void load(int i, DataInputStream dataIn, Image imgs[]) {
        try {
            index = i;
            kind = dataIn.readByte();
            switch (kind) {
            case 0:
                x = dataIn.readShort();
                y = dataIn.readShort();
                width = dataIn.readShort();
                height = dataIn.readShort();
                // The image index is a signed byte and must fall within imgs.
                image = imgs[dataIn.readByte()];
                break;
            case 1:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                break;
            case 2:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                break;
            case 3:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                break;
            case 4:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 5:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 6:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 7:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 8:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 9:
                color = dataIn.readInt();
                width = dataIn.readShort();
                height = dataIn.readShort();
                x2 = dataIn.readShort();
                y2 = dataIn.readShort();
                break;
            case 10:
                color = dataIn.readInt();
                text = dataIn.readUTF();
                break;
            }
        } catch (Exception exception) {
        }
    }
}
