/*
 * Chest effect that plays its animation. In state 1, once the final frame is reached, it stops
 * there and goes inactive.
 */
package unnamed;

/**
 * 宝箱 ("M19")：animState 0 = 关闭，1 = 打开（播放一次打开动画后停在最后一帧）。
 */
public class SpriteActor extends Effect {
    boolean done = false;
    /** 掉落表 GameCanvas.lootTables 的下标 */
    public int lootIndex;
    public boolean opened;

    public SpriteActor() {
        this.animator = new SpriteAnimator("M19");
        this.width = 24;
        this.height = 24;
    }

    /**
     * Refreshes when the state changed since the last update, then advances one frame.
     */
    public void update() {
        if (this.lastState != this.getState()) {
            this.refresh();
        }
        this.animator.advanceFrame();
        if (this.animState == 1 && this.animator.isLastFrame()) {
            this.animator.seekLast();
            this.done = true;
            this.active = false;
        }
    }

    /**
     * Maps animState 1 to 1 and every other value to 0.
     */
    public int getState() {
        int i = 0;
        if (this.animState == 0) {
            i = 0;
        } else if (this.animState == 1) {
            i = 1;
        }
        return i;
    }

    /**
     * Balances the acquire done in the SpriteAnimator constructor, so it should run once per
     * instance.
     */
    public void release() {
        SpriteCache.releaseSprite("M19");
    }
}
