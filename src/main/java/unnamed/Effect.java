/*
 * Moves a map character once per tick. update turns a pending destX/destY into a PathNode chain
 * through GameCanvas.pathFinder, and stepToTarget then sets velocity toward the next cell centre.
 * Position then moves by velocity, and the animation sequence is switched only when getState
 * changes. Followers instead get their velocity from follow, using the hero's trail. Positions are
 * in pixels and path cells are 16 px.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图角色：主角、同伴、NPC、地图上的怪物（遇敌区）和宝箱的基类。
 * 精灵文件为 "N" + 两位编号 (kind)。动画序列：0-3 站立 上/下/左/右，4-7 行走，
 * 脚本可用 frame (>= 8) 指定特殊动画。
 */
public class Effect extends BaseSprite {
    String spriteName;
    /** 1 上, 2 下, 3 左, 4 右 */
    public int direction = 2;
    /** 0 站立, 1 行走 */
    public int animState;
    /** 控制状态 (主角: 1 = 玩家控制, 12 = 无碰撞)，由脚本设置 */
    public int state;
    /** 脚本指定的特殊动画序列，0 = 无 */
    public int frame;
    public int speed = 4;
    public int type;
    /** 跟随主角的队伍位置，-1 = 不跟随 */
    public int followIndex = -1;
    public boolean visible = true;
    public boolean active = true;
    public int width, height;
    public int prevX, prevY;
    /** 脚本设置的行走目的地（像素），-1 = 无 */
    public int destX = -1, destY = -1;
    /** 当前行走路径的下一个格子 */
    public PathNode target;
    /**
     * Starts at -1, so the first update always calls refresh.
     */
    int lastState = -1;

    public Effect() {
    }

    public Effect(int kind) {
        this.spriteName = (kind < 10 ? "N0" : "N") + kind;
        this.animator = new SpriteAnimator(this.spriteName);
    }

    public int getState() {
        if (this.frame >= 8) {
            return this.frame;
        }
        // Example: direction 3 (left) with animState 1 (walking) gives 3 - 1 + 4 = sequence 6.
        return this.direction - 1 + this.animState * 4;
    }

    /** 让动画序列与当前状态一致 */
    public void refresh() {
        this.lastState = this.getState();
        this.animator.setSequence(this.lastState);
    }

    public void update() {
        if (this.destX != -1) {
            // Pixels are turned into cells by dividing by 16, so posX 40 is column 2. Resetting
            // destX afterwards makes the path request run only once per destination.
            this.target = GameCanvas.pathFinder.findPath(this.posX / 16, this.posY / 16, this.destX / 16, this.destY / 16);
            this.destX = -1;
        }
        if (this.target != null) {
            this.stepToTarget();
        }
        // The position before moving is kept so that Hero2.revertMove can undo this step and
        // Hero2.postUpdate can tell whether the sprite moved.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        if (this.lastState != this.getState()) {
            this.refresh();
        }
        this.animator.advanceFrame();
    }

    /** 沿路径走向下一个格子的中心；到达终点后停下 */
    public void stepToTarget() {
        // Exact equality works because velocity is clamped to the remaining distance, so the
        // sprite lands on the centre instead of passing it.
        if (this.posX == this.target.col * 16 + 8 && this.posY == this.target.row * 16 + 8) {
            this.target = this.target.child;
            if (this.target == null) {
                this.velocityX = 0;
                this.velocityY = 0;
                this.animState = 0;
                return;
            }
        }
        // Each axis is clamped to ±speed. Example: with speed 4, a cell centre 6 px to the right
        // gives steps of 4 then 2.
        this.velocityX = Math.max(-this.speed, Math.min(this.speed, this.target.col * 16 + 8 - this.posX));
        this.velocityY = Math.max(-this.speed, Math.min(this.speed, this.target.row * 16 + 8 - this.posY));
        this.face();
        this.animState = 1;
    }

    /** 同伴沿主角走过的轨迹前进 */
    public void follow(Hero2 hero, int index) {
        // Follower 0 reads trail entry 4 and follower 1 reads entry 8. The velocity is the whole
        // gap, so the follower jumps straight onto that point. While the trail is shorter than k,
        // it stays still.
        int k = (index + 1) * 4;
        this.velocityX = 0;
        this.velocityY = 0;
        if (k < hero.stepCount) {
            this.velocityX = hero.trailX[k] - this.posX;
            this.velocityY = hero.trailY[k] - this.posY;
            this.face();
        }
    }

    /**
     * The horizontal axis is checked first, so diagonal movement faces left or right. Zero
     * velocity keeps the last direction.
     */
    private void face() {
        if (this.velocityX < 0) {
            this.direction = 3;
        } else if (this.velocityX > 0) {
            this.direction = 4;
        } else if (this.velocityY < 0) {
            this.direction = 1;
        } else if (this.velocityY > 0) {
            this.direction = 2;
        }
    }

    public void paint(Graphics g) {
        if (this.visible) {
            super.paint(g);
        }
    }

    /** 释放精灵资源；怪物会被释放两次（allEntities 与 activeEffects），所以只释放一次 */
    public void release() {
        if (this.spriteName != null) {
            SpriteCache.releaseSprite(this.spriteName);
            this.spriteName = null;
        }
    }
}
