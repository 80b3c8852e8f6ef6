/*
 * Static helpers for script instructions. Name lookup searches the current locals, then the
 * script's own variables, then GameCanvas.globals. getOrCreateVariable and findSetter build on
 * that lookup. The other methods write shared static game state (missions, inParty, entity lists,
 * map tiles) or forward to GameCanvas. callFunction builds a call frame on a stack supplied by the
 * caller.
 */
package unnamed;

import java.util.Stack;

/** 脚本指令用到的静态辅助方法. */
public class ScriptOps {

    /**
     * Returns null when no global of that name is registered.
     */
    public static Variable findGlobal(String name) {
        return (Variable) GameCanvas.globals.get(name);
    }

    /** 依次查找: 局部变量, 脚本自己的变量, 全局变量; 没有则返回 null. */
    public static Variable findVariable(Script script, String name) {
        Variable var = script.findLocal(name);
        if (var != null) {
            return var;
        }
        for (int i = 0; i < script.variables.size(); i++) {
            var = (Variable) script.variables.elementAt(i);
            if (var.name.equals(name)) {
                return var;
            }
        }
        return findGlobal(name);
    }

    /** 找不到时新建一个全局变量 (初值 0). */
    public static Variable getOrCreateVariable(Script script, String name) {
        // A miss anywhere creates a global rather than a script variable, so other scripts can see
        // it afterwards.
        Variable var = findVariable(script, name);
        if (var == null) {
            var = new Variable(name, 0);
            GameCanvas.globals.put(name, var);
        }
        return var;
    }

    /** 表达式结果的写入目标: 变量, 否则同名物品 (数量), 否则新建全局变量. */
    public static IntCallback findSetter(Script script, String name) {
        // Example: with no variable "X" but an item named "X", the item is returned and writes
        // change its count. Once a variable "X" exists, it shadows the item.
        if (findVariable(script, name) == null) {
            BaseItem item = findItem(name);
            if (item != null) {
                return item;
            }
        }
        return getOrCreateVariable(script, name);
    }

    /** 按名字找道具; 道具的 level 即持有数量. */
    public static BaseItem findItem(String name) {
        // Linear search by exact name; when names repeat, the first match wins.
        for (int i = 0; i < GameCanvas.itemDefs.length; i++) {
            if (GameCanvas.itemDefs[i].name.equals(name)) {
                return GameCanvas.itemDefs[i];
            }
        }
        return null;
    }

    /** 任务表 GameCanvas.missions 中第 id 个任务, 没有这个任务时为 null. */
    public static DropEntry findMission(int id) {
        // The bounds check makes negative or too-large ids return null instead of throwing.
        return (id >= 0 && id < GameCanvas.missions.length) ? GameCanvas.missions[id] : null;
    }

    public static DropEntry findMissionByName(String name) {
        for (int i = 0; i < GameCanvas.missions.length; i++) {
            if (GameCanvas.missions[i].name.equals(name)) {
                return GameCanvas.missions[i];
            }
        }
        return null;
    }

    /** 指令 33: 主角技能全部不可用 (index = -1). */
    public static void disableSkills(GameCanvas game, int index) {
        game.setSkillsUsable(index);
    }

    /** 指令 34: 只开放主角的第 index 个技能. */
    public static void enableSkill(GameCanvas game, int index) {
        game.setSkillsUsable(index);
    }

    /** 指令 54: 所有任务回到未接状态. */
    public static void clearMissions(GameCanvas game) {
        for (int i = 0; i < GameCanvas.missions.length; i++) {
            GameCanvas.missions[i].state = 0;
        }
    }

    /** 指令 55: 弹出当前任务 (同按 7 键). */
    public static void showCurrentMission(GameCanvas game) {
        game.showText(game.currentTaskText(), 0, 0, 0, true);
    }

    /** 指令 56: 完成进行中的任务. */
    public static void completeMissions(GameCanvas game) {
        for (int i = 0; i < GameCanvas.missions.length; i++) {
            if (GameCanvas.missions[i].state == 1) {
                GameCanvas.missions[i].complete();
            }
        }
    }

    /** 指令 31: 队员 unitId 离队. */
    public static void leaveParty(GameCanvas game, int unitId) {
        // unitId must be a valid index into inParty.
        GameCanvas.inParty[unitId] = 0;
    }

    /** 指令 32: 队员 unitId 入队. */
    public static void joinParty(GameCanvas game, int unitId) {
        GameCanvas.inParty[unitId] = 1;
    }

    /** 指令 58: 黑屏开关. */
    public static void setBlackScreen(GameCanvas game, boolean flag) {
        game.setBlackScreen(flag);
    }

    /** 指令 50: 闪屏 (时长, 颜色 A, 颜色 B). */
    public static void flashScreen(GameCanvas game, int duration, int colorA, int colorB) {
        game.startScreenFlash(duration, colorA, colorB);
    }

    /** 指令 23: 把地面层图块 (col, row) 换成 tile. */
    public static void setTile(GameMap map, int col, int row, int tile) {
        // mapData[0] is row-major with GameMap.columns cells per row. For example, col 3 and row 2
        // with 40 columns write index 83. tile is narrowed to short.
        map.mapData[0][row * GameMap.columns + col] = (short) tile;
    }

    /**
     * 指令 24: 在 16 像素格 (col, row) 的中心放一个角色: 精灵 N&lt;id&gt;, 脚本编号 id, 绘制层 layer,
     * 类型 type (12 = 头目). friendly: NPC, 对它按确定键运行脚本 script; 否则为怪物, 主角碰到即进入战斗. reward, drop 未用.
     */
    public static void spawnEntity(GameMap map, int col, int row, int id, int layer, int type, boolean friendly,
            String script, int reward, boolean drop) {
        Effect unit = new Effect(id);
        unit.id = id;
        unit.type = type;
        unit.layer = layer;
        // Pixel position of the cell centre: col 2, row 3 gives (40, 56).
        unit.setPosition(col * 16 + 8, row * 16 + 8);
        // A friendly unit goes into activeSprites with a type-2 trigger bound to it; any other
        // unit goes into activeEffects. Every unit is also added to allEntities.
        if (friendly) {
            GameCanvas.activeSprites.addElement(unit);
            map.triggers.addElement(new Trigger(2, unit, script, null));
        } else {
            GameCanvas.activeEffects.addElement(unit);
        }
        GameCanvas.allEntities.addElement(unit);
    }

    /** 指令 8/46: 把角色放到格子 (tx, ty) 的中心. */
    public static void placeEffect(Effect effect, int tx, int ty) {
        effect.setPosition(tx * 16 + 8, ty * 16 + 8);
    }

    /**
     * 指令 15: 调用导出的子程序. 先压入返回行, 再按倒序压入参数 (数字或变量值),
     * 子程序用指令 62 依次弹出参数, 用指令 63 弹出返回行.
     */
    public static void callFunction(Script script, String name, String[] args, Stack stack) {
        ScriptExport export = (ScriptExport) script.exports.get(name);
        // The return line pc + 1 is pushed first, so it ends up below the arguments.
        stack.push(new Integer(script.pc + 1));
        // Arguments are pushed last to first, so the first argument is on top. For args {"a",
        // "b"}, b is pushed and then a, so the first pop yields a.
        for (int i = args.length - 1; i >= 0; i--) {
            stack.push(new Integer(valueOf(script, args[i])));
        }
        script.pc = export.line - 1;
    }

    private static int valueOf(Script script, String token) {
        // A token that parses as an integer is a literal; any other token is read as the value of
        // the variable with that name.
        try {
            return Integer.parseInt(token);
        } catch (Exception e) {
            return findVariable(script, token).getValue();
        }
    }

    /** 文本中的 %名字% 换成该变量的值 (script 为 null 时只查全局变量); 未知的名字原样保留. */
    public static String substituteVariables(Script script, String text) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int start;
        int end;
        // The loop needs both an opening and a closing '%'; an unpaired '%' is copied as text by
        // the final append. For example, "HP %hp%/%max%" with hp = 5 and no max gives "HP
        // 5/%max%".
        while ((start = text.indexOf('%', pos)) >= 0 && (end = text.indexOf('%', start + 1)) > 0) {
            String name = text.substring(start + 1, end);
            Variable var = script == null ? findGlobal(name) : findVariable(script, name);
            sb.append(text.substring(pos, start));
            sb.append(var == null ? text.substring(start, end + 1) : String.valueOf(var.getValue()));
            pos = end + 1;
        }
        return sb.append(text.substring(pos)).toString();
    }
}
