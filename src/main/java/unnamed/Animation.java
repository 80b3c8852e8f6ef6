/*
 * Reads one animation record from the stream. Each step's frame index is resolved against the
 * caller's frames array, so stepFrames[k] is the shared frame object for step k and frameDelays[k]
 * is how long it lasts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 动画：一串帧及每帧的持续时间（毫秒）。
 * 文件格式 (AnimationSet.load 中每个动画一条):
 * s16 stepCount; stepCount × { s16 frameIndex; s16 delayMs }
 */
public class Animation {
    int index;
    int[] frameIndexes;
    int[] frameDelays;
    /** 每一步对应的帧 (frames[frameIndexes[k]]) */
    TileMap[] stepFrames;

    public void load(int i, DataInputStream dataIn, TileMap[] frames) throws IOException {
        index = i;
        int count = dataIn.readShort();
        frameIndexes = new int[count];
        frameDelays = new int[count];
        stepFrames = new TileMap[count];
        // A frame index outside frames throws ArrayIndexOutOfBoundsException midway, which leaves
        // the arrays partly filled.
        for (int k = 0; k < count; k++) {
            frameIndexes[k] = dataIn.readShort();
            frameDelays[k] = dataIn.readShort();
            stepFrames[k] = frames[frameIndexes[k]];
        }
    }
}
