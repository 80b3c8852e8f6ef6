/*
 * Keeps the player's map sprite and records its last 12 positions, newest first. Each tick update
 * moves it, collision code may then call revertMove or nudge, and postUpdate records the position
 * only if it differs from prevX/prevY. Effect.follow reads every fourth entry of this trail for
 * the followers.
 */
package unnamed;

/**
 * 主角在地图上的精灵 ("N00")。
 * 记录走过的轨迹 (trailX/trailY, 最新的在 0)，供同伴 follow 使用。
 */
public class Hero2 extends Effect {
    int[] trailX = new int[12];
    int[] trailY = new int[12];
    /** 轨迹中有效的点数 */
    public int stepCount;

    public Hero2() {
        super(0);
        this.state = 1;
        this.width = 12;
        this.height = 8;
    }

    /** 撞墙时退回移动前的位置 */
    public void revertMove() {
        // Only the position is restored, so the following postUpdate sees no movement and adds no
        // trail point.
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    /** 绕过墙角时平移轨迹 (axis 0 = x, 1 = y) */
    public void nudge(int axis, int delta) {
        // Only the valid entries are shifted, so followers keep their distance while the hero
        // slides along a corner.
        for (int i = 0; i < this.stepCount; i++) {
            if (axis == 0) {
                this.trailX[i] += delta;
            } else {
                this.trailY[i] += delta;
            }
        }
    }

    /** 碰撞处理之后调用：移动了就把位置记入轨迹 */
    public void postUpdate() {
        if (this.posX != this.prevX || this.posY != this.prevY) {
            // Each entry shifts one slot and the oldest is dropped. stepCount stops growing at the
            // array length of 12.
            System.arraycopy(this.trailX, 0, this.trailX, 1, this.trailX.length - 1);
            System.arraycopy(this.trailY, 0, this.trailY, 1, this.trailY.length - 1);
            this.trailX[0] = this.posX;
            this.trailY[0] = this.posY;
            if (this.stepCount < this.trailX.length) {
                this.stepCount++;
            }
        }
    }

    /** 停止沿路径行走 */
    public void stop() {
        this.target = null;
        this.animState = 0;
    }
}
