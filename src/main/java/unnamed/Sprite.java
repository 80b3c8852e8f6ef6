/*
 * One-shot animated sprite. Each update call advances its animator by one frame until the last
 * frame, then sets finished instead of advancing. release gives its name back to
 * SpriteCache.releaseSprite.
 */
package unnamed;

/**
 * 脚本添加的一次性特效（GameCanvas.scriptSprites），播放完一遍后结束，由地图绘制。
 */
public class Sprite extends BaseSprite {
    String name;
    public boolean finished;

    /** layer: 绘制层 */
    public Sprite(String name, int layer) {
        this.name = name;
        this.layer = layer;
        this.animator = new SpriteAnimator(name);
    }

    public void setFrame(int sequence, int frame) {
        this.animator.setSequence(sequence);
        this.animator.frameIndex = frame;
    }

    public void update() {
        if (this.animator.isLastFrame()) {
            this.finished = true;
        } else {
            this.animator.advanceFrame();
        }
    }

    public void release() {
        SpriteCache.releaseSprite(this.name);
    }
}
