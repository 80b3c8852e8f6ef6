package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵基类：地图角色 (Effect)、脚本特效 (Sprite) 和战斗单位共用。
 * posX/posY 为像素坐标，pixelX/pixelY 为其 1000 倍的定点坐标。
 */
public class BaseSprite {
    /** 脚本中的编号 (0 = 主角) */
    public int id;
    /** 绘制层，同层按 posY 排序 */
    public int layer;
    public int posX, posY;
    public int pixelX, pixelY;
    public int velocityX, velocityY;
    SpriteAnimator animator;

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // The fixed-point copy is 1000 times the pixel value, so x 12 gives pixelX 12000. Only
        // setPosition writes both scales together.
        this.pixelX = x * 1000;
        this.pixelY = y * 1000;
    }

    /**
     * This is the anchor point. Fighter overrides centerY to lift it to the middle of its body.
     */
    public int centerX() {
        return this.posX;
    }

    public int centerY() {
        return this.posY;
    }

    /** 在 (posX, posY) 绘制当前动画帧；地图绘制时 Graphics 已平移到摄像机坐标 */
    public void paint(Graphics g) {
        this.animator.draw(g, this.posX, this.posY, 0);
    }
}
