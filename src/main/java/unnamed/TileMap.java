package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 动画帧：由若干部件组成，部件坐标相对精灵原点。
 * 文件格式 (AnimationSet.load 中每帧一条):
 * s16 partCount; partCount × { s8 kind; s16 shapeIndex; s16 dx; s16 dy; s8 transform }
 * kind: 0 = 攻击判定 (hit), 1 = 防御判定 (guard), 2 = 图形；只绘制 kind >= 2 的部件。
 */
public class TileMap {
    int index;
    Part[] parts;

    static class Part {
        int kind;
        Shape shape;
        short x, y;
        byte transform;
    }

    public void load(int i, DataInputStream dataIn, Shape[] shapes) throws IOException {
        index = i;
        // Counts and offsets are signed 16-bit values, and kind and transform are signed bytes.
        parts = new Part[dataIn.readShort()];
        for (int j = 0; j < parts.length; j++) {
            parts[j] = new Part();
            parts[j].kind = dataIn.readByte();
            // shapeIndex is resolved at load time, so the shapes array must already hold every
            // shape this frame uses.
            parts[j].shape = shapes[dataIn.readShort()];
            parts[j].x = dataIn.readShort();
            parts[j].y = dataIn.readShort();
            parts[j].transform = dataIn.readByte();
        }
    }

    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            // Hit (0) and guard (1) parts are loaded but skipped here. Offsets add to the origin:
            // origin (100, 50) with dx -8 draws at x = 92.
            if (parts[i].kind >= 2) {
                parts[i].shape.draw(g, x + parts[i].x, y + parts[i].y, parts[i].transform);
            }
        }
    }
}
