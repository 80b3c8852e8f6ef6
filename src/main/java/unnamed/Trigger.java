/*
 * tryFire is edge-triggered: inside remembers whether the condition held on the last call. The
 * script is loaded and queued only when the condition changes from false to true. A type 0
 * condition is always true, so it fires only on the first call. Type 2 returns before area is
 * read.
 */
package unnamed;

/**
 * 地图触发器：满足条件时运行脚本。
 * type 0 = 自动（载入地图后运行一次），1 = 主角走进 area 时运行，2 = 对 owner 按确定键（由 GameCanvas 处理）。
 */
public class Trigger {
    public int type;
    /** 脚本的执行者 */
    public Effect owner;
    public String script;
    Rect area;
    /** 上一帧条件是否成立；只在条件刚成立时触发 */
    boolean inside;

    public Trigger(int type, Effect owner, String script, Rect area) {
        this.type = type;
        this.owner = owner;
        this.script = script;
        this.area = area;
    }

    public boolean tryFire() {
        if (type == 2) {
            return false;
        }
        boolean in = type == 0 || area.isWithin(GameCanvas.hero.posX, GameCanvas.hero.posY);
        boolean fire = in && !inside;
        inside = in;
        if (fire) {
            ScriptInterpreter.addScript(ScriptInterpreter.load(script, owner, false));
        }
        return fire;
    }
}
