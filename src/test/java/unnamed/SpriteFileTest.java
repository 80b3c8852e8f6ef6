package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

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
        out.writeByte(1); out.writeInt(0xff0000); out.writeShort(8); out.writeShort(8);
        out.writeShort(2);                    // frame 0: the graphic; frame 1: the graphic and a hit part
        out.writeShort(1); out.writeByte(2); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        out.writeShort(2); out.writeByte(0); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        out.writeByte(2); out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(0);
        out.writeShort(1);                    // one animation: frame 0 100 ms, frame 1 200 ms, frame 0 held
        out.writeShort(3);
        out.writeShort(0); out.writeShort(100);
        out.writeShort(1); out.writeShort(200);
        out.writeShort(0); out.writeShort(0);
        out.close();

        assertEquals("0- 1H 1H 2L 2L", Host.probe("unnamed.SpriteProbe", dir.getRoot()));
    }
}
