/*
 * Shows one speaker's portrait during dialogue. initLabels must run after GameCanvas.speakers is
 * filled and before any view is built, because the constructor indexes labels by speaker. A
 * speaker with an empty portrait name gets no animator, and then tick, finish, release and paint
 * do nothing. tick advances one frame per call and stops on the last frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 对话头像：说话人 index (GameCanvas.speakers[index]) 的头像精灵。
 * 播放动画 position（0-4 画在左下，5-9 画在右下）一遍（出场），停在最后一帧；finish 直接跳到最后一帧。
 */
public class AnimationView {
    /** 每个说话人的头像精灵名，null = 无头像 */
    static String[] labels;
    public int index;
    int position;
    SpriteAnimator animator;

    public static void initLabels() {
        labels = new String[GameCanvas.speakers.length];
        for (int i = 0; i < labels.length; i++) {
            if (GameCanvas.speakers[i].portrait.length() > 0) {
                labels[i] = GameCanvas.speakers[i].portrait;
            }
        }
    }

    public AnimationView(int index, int position) {
        this.index = index;
        this.position = position;
        if (labels[index] != null) {
            this.animator = new SpriteAnimator(labels[index]);
            this.animator.setSequence(position);
        }
    }

    public void tick() {
        if (this.animator != null && !this.animator.isLastFrame()) {
            this.animator.advanceFrame();
        }
    }

    public void finish() {
        if (this.animator != null) {
            this.animator.seekLast();
        }
    }

    /** 槽位被清空前调用：释放头像 */
    public void release() {
        if (this.animator != null) {
            // The sprite is released under the same label name it was created with, so labels must
            // not change while a view is alive.
            SpriteCache.releaseSprite(labels[this.index]);
        }
    }

    public void paint(Graphics g) {
        if (this.animator != null) {
            // Positions 0-4 anchor at x 0 and 5-9 at screenWidth. Both sides share the y value
            // screenHeight minus GameCanvas.bottomY.
            this.animator.draw(g, this.position <= 4 ? 0 : GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.bottomY, 0);
        }
    }
}
