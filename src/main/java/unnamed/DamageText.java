/*
 * Holds one battle effect whose behaviour is chosen by kind. For kind 0, update only advances the
 * SpriteAnimator and never sets removable. For kinds 1 and 2, update counts timer up and sets
 * removable after LIFETIME calls. Only kind 0 is drawn with BattleScreen's shake offset added.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗中的效果. kind 0 = 精灵动画 spriteName (放完由 BattleScreen 移走并释放),
 * kind 1 = 飘字: value < 0 伤害 (damageDigitImages[0]), 否则回复 (damageDigitImages[1]), style 1 = 闪避;
 * kind 2 = 施法时施法者身上的光圈. kind 1/2 显示 LIFETIME 拍后 removable.
 * 数字图 xieshuzi0/1.png 为 0-9 十个等宽数字横排.
 */
public class DamageText extends BaseSprite {
    static final int LIFETIME = 12;

    public int kind;
    public int value;
    public int style;
    /** kind 0 的精灵名 */
    public String spriteName;
    public boolean removable;
    int timer;

    public DamageText(int kind, int value, int x, int y, int style, String spriteName) {
        this.kind = kind;
        this.value = value;
        this.style = style;
        this.spriteName = spriteName;
        this.setPosition(x, y);
        if (kind == 0) {
            this.animator = new SpriteAnimator(spriteName);
        }
    }

    /** 选动画序列和起始帧 */
    public void setFrame(int sequence, int frame) {
        // Only kind 0 creates an animator, so call setFrame and isHit only on kind 0 effects.
        this.animator.setSequence(sequence);
        this.animator.frameIndex = frame;
    }

    /** 动画正处在命中帧的第一拍 */
    public boolean isHit() {
        return this.animator.frameTick == 0 && this.animator.hasHitPart();
    }

    public void update() {
        if (this.kind == 0) {
            this.animator.advanceFrame();
            return;
        }
        this.timer++;
        if (this.kind == 1) {
            // Floating text rises one pixel per update, which is 12 pixels over LIFETIME.
            this.posY--;
        }
        if (this.timer >= LIFETIME) {
            this.removable = true;
        }
    }

    public void paint(Graphics g) {
        if (this.kind == 0) {
            this.animator.draw(g, this.posX + BattleScreen.shakeX, this.posY + BattleScreen.shakeY, 0);
        } else if (this.kind == 1) {
            if (this.style == 1) {
                g.setColor(16777215);
                g.drawString("闪避", this.posX, this.posY, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            // The sign picks the image strip, and Math.abs gives the digits that are drawn.
            Image digits = BattleScreen.damageDigitImages[this.value < 0 ? 0 : 1];
            String number = String.valueOf(Math.abs(this.value));
            // Each digit is a tenth of the strip width. Example: with an 80-px strip and value
            // -35, the string is "35" and w is 8, so x starts at posX - 8. The two digits are
            // centred on posX with their bottom at posY.
            int w = digits.getWidth() / 10;
            int h = digits.getHeight();
            int x = this.posX - number.length() * w / 2;
            for (int i = 0; i < number.length(); i++) {
                // The offset of character c in the strip is (c - '0') * w, so digit 3 starts at 24
                // px when w is 8.
                g.drawRegion(digits, (number.charAt(i) - '0') * w, 0, w, h, 0, x + i * w, this.posY - h, 0);
            }
        } else {
            // The ring's radius grows 2 px per update. Example: it reaches 24 px when timer hits
            // LIFETIME.
            int r = this.timer * 2;
            g.setColor(16777215);
            g.drawArc(this.posX - r, this.posY - r, 2 * r, 2 * r, 0, 360);
        }
    }
}
