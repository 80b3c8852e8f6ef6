/*
 * Plays the frames of one sequence from a shared AnimationSet, acquired by name on construction.
 * advanceFrame moves the tick counter and the frame index according to each frame's delay.
 * isLastFrame and seekLast let callers stop on the final frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimator {
    AnimationSet sprite;
    int sequence;
    int frameIndex;
    int frameTick;
    int loops = 0;

    public SpriteAnimator(String spriteName) {
        this.sprite = SpriteCache.acquireSprite(spriteName);
    }

    /**
     * Restarts from frame 0 only when the sequence actually changes, so repeated calls don't
     * restart playback.
     */
    void setSequence(int seq) {
        if (seq != this.sequence) {
            this.sequence = seq;
            this.frameIndex = 0;
            this.frameTick = 0;
        }
    }

    void reset() {
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * True on the final frame's last tick, or on a final frame whose delay is 0. Example: with
     * delay 3 it is true at frameTick 2, the call just before advanceFrame would wrap.
     */
    boolean isLastFrame() {
        if (this.frameIndex != this.sprite.getFrameCount(this.sequence) - 1) {
            return false;
        }
        int delay = this.sprite.getFrameDelay(this.sequence, this.frameIndex);
        return delay == 0 || this.frameTick == delay - 1;
    }

    public void seekLast() {
        this.frameIndex = this.sprite.getFrameCount(this.sequence) - 1;
        this.frameTick = 0;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        if (this.frameTick >= 0) {
            this.sprite.animations[this.sequence].stepFrames[this.frameIndex].draw(g, x, y);
        }
    }

    /**
     * A delay of 0 holds the frame. Otherwise the frame changes after delay calls and wraps to 0
     * past the end. Example: with delay 3 the frame stays for ticks 1 and 2 and moves on at 3.
     */
    void advanceFrame() {
        int delay = this.sprite.getFrameDelay(this.sequence, this.frameIndex);
        if (delay == 0) {
            return;
        }
        this.frameTick++;
        if (this.frameTick < delay) {
            return;
        }
        this.frameTick = 0;
        this.frameIndex++;
        if (this.frameIndex >= this.sprite.getFrameCount(this.sequence)) {
            this.frameIndex = 0;
        }
    }

    /**
     * Reports whether the current frame has any part of kind 0; hasGuardPart does the same for
     * kind 1.
     */
    public boolean hasHitPart() {
        TileMap tm = this.sprite.animations[this.sequence].stepFrames[this.frameIndex];
        for (int i = 0; i < tm.parts.length; i++) {
            if (tm.parts[i].kind == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGuardPart() {
        TileMap tm = this.sprite.animations[this.sequence].stepFrames[this.frameIndex];
        for (int i = 0; i < tm.parts.length; i++) {
            if (tm.parts[i].kind == 1) {
                return true;
            }
        }
        return false;
    }
}
