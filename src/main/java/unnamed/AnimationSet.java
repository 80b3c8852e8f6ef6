/*
 * Builds an animation set from one binary stream. The stream holds image names, then shapes cut
 * from those images, then frames built from shapes, then animations built from frames. Each stage
 * is loaded with the array from the stage before, so the read order in load must match the stream
 * layout exactly. The accessors read from animations, so they work only after load has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 动画集
 * 包含动画信息和所有动画使用的tile信息
 */
public class AnimationSet {
    Shape[] shapes;
    TileMap[] frames;
    Animation[] animations;
    private String setName;

    public AnimationSet(String folderName) {
        setName = folderName;
    }

    /**
     * Stored delays are divided by 100 with integer truncation, e.g. 250 gives 2 and 99 gives 0.
     */
    public int getFrameDelay(int animIdx, int frameIdx) {
        return animations[animIdx].frameDelays[frameIdx] / 100;
    }

    public int getFrameCount(int animIdx) {
        return animations[animIdx].frameIndexes.length;
    }

    public void load(DataInputStream dataIn, boolean isPng) throws IOException {
        // The count is read as a signed byte, so a set can name at most 127 images.
        int imgCount = dataIn.readByte();
        String[] imgNames = new String[imgCount];
        for (int i = 0; i < imgCount; i++) {
            imgNames[i] = dataIn.readUTF();
            if (isPng) {
                imgNames[i] = new StringBuffer().append(imgNames[i]).append(".png").toString();
            }
        }
        Image[] imgs = SpriteCache.loadImages(setName, imgNames);
        int shapeCount = dataIn.readShort();
        shapes = new Shape[shapeCount];
        for (int i = 0; i < shapeCount; i++) {
            shapes[i] = new Shape();
            shapes[i].load(i, dataIn, imgs);
        }
        int frameCount = dataIn.readShort();
        frames = new TileMap[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = new TileMap();
            frames[i].load(i, dataIn, shapes);
        }
        int animCount = dataIn.readShort();
        animations = new Animation[animCount];
        for (int i = 0; i < animCount; i++) {
            animations[i] = new Animation();
            animations[i].load(i, dataIn, frames);
        }
    }
}
