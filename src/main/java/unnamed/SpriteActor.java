package unnamed;

public class SpriteActor extends Effect {
    int frame;
    boolean done = false;

    public SpriteActor() {
        this.animator = new SpriteAnimator("M19");
        this.width = 24;
        this.height = 24;
    }

    public void update() {
        if (this.lastState != this.getState()) {
            this.applyState();
        }
        this.animator.advanceFrame();
        if (this.state == 1 && this.animator.isLastFrame()) {
            this.animator.seekLast();
            this.done = true;
            this.active = false;
        }
    }

    public int getState() {
        int i = 0;
        if (this.state == 0) {
            i = 0;
        } else if (this.state == 1) {
            i = 1;
        }
        return i;
    }

    public void release() {
        SpriteCache.releaseSprite("M19");
    }
}
