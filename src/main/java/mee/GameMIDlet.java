/*
 * Starts the game on the first startApp call: it stores the Display in a static field, shows a new
 * GameCanvas and calls its start. On later calls, once GameCanvas.instance is set, it only shows
 * that canvas again.
 */
package mee;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * 游戏入口 MIDlet：创建游戏画布并启动游戏线程。
 */
public class GameMIDlet extends MIDlet {

    /** 全局显示对象 (计费对话框也用它切换画面) */
    public static Display display;

    protected void startApp() {
        // While instance stays null, each call builds and starts another canvas.
        if (GameCanvas.instance == null) {
            display = Display.getDisplay(this);
            GameCanvas canvas = new GameCanvas();
            display.setCurrent(canvas);
            canvas.start(0, this, 0);
        } else {
            display.setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
