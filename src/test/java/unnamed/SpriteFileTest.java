/*
 * Builds a one-animation sprite file, T.bin, in a temporary folder with DataOutputStream, which
 * writes big-endian. Host.probe then runs SpriteProbe inside the MIDlet class loader against that
 * folder and compares its frame trace. The second test draws a kind 4 Shape into a Graphics that
 * only records lines, to check that the outline returns to its first point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A sprite file read through SpriteCache/AnimationSet/TileMap/Animation and stepped by SpriteAnimator. */
public class SpriteFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void animatorStepsTheFramesOfASpriteFile() throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir.getRoot(), "T.bin")));
        out.writeByte(0);                     // no images
        out.writeShort(1);                    // one shape: a filled rectangle
        // Shape record: kind byte 1, an int colour, then width and height of 8.
        out.writeByte(1); out.writeInt(0xff0000); out.writeShort(8); out.writeShort(8);
        out.writeShort(2);                    // frame 0: the graphic; frame 1: the graphic and a hit part
        // Each frame is a short part count followed by that many records of a byte, three shorts
        // and a byte.
        out.writeShort(1); out.writeByte(2); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        out.writeShort(2); out.writeByte(0); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        out.writeByte(2); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        // Each of the three steps is a short frame number and a short duration; the last step's
        // duration is 0.
        out.writeShort(1);                    // one animation: frame 0 100 ms, frame 1 200 ms, frame 0 held
        out.writeShort(3);
        out.writeShort(0); out.writeShort(100);
        out.writeShort(1); out.writeShort(200);
        out.writeShort(0); out.writeShort(0);
        out.close();

        // The index reaches 2 and stays there on later advances, so stepping past the end holds
        // the last step rather than wrapping.
        assertEquals("0- 1H 1H 2L 2L", Host.probe("unnamed.SpriteProbe", dir.getRoot()));
    }

    @Test
    public void anOutlinedTriangleShapeIsClosed() {
        final Vector lines = new Vector();
        Shape triangle = new Shape();
        triangle.kind = 4;
        triangle.width = 10;
        triangle.x2 = 5;
        triangle.y2 = 8;
        triangle.draw(new Graphics() {
            public void setColor(int rgb) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
                lines.addElement(x1 + "," + y1 + "-" + x2 + "," + y2);
            }
        }, 0, 0, (byte) 0);
        // Three edges: the base from (0,0) to width 10, then apex (5,8) to (10,0), and apex back
        // to the start at (0,0).
        assertEquals("[0,0-10,0, 5,8-10,0, 5,8-0,0]", lines.toString());
    }
}
