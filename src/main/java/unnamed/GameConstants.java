/*
 * Holds shared static values: a code string, seven tip messages, a slot array of seven entries
 * each set to 2, and a phone string.
 */
package unnamed;

public class GameConstants {
    public static String code = "YOUR_APP_CODE";
    public static String[] tips = { "升级太慢，经验太少？即刻获得两万金钱、一万经验", "不必再为装备的等级限制而苦苦打怪了，3套终极套装即刻到手",
            "地图上的小怪太多，想躲躲不过？开启免疫功能，所有的小怪不过是过眼云烟", "小怪的血太厚难砍，boss的招式太厉害难防？获得秒杀道具惊雷符3个，享受秒杀敌人的快感",
            "支持正版，激活游戏。纳家姐妹是否真的是杀害景魂父母的仇人？事实的真相即将揭晓。",
            "真相大白的时刻就在眼前，救出纳疆，与最终boss展开最终的对决", "现在倒下还为时太早，继续战斗吧！满状态原地复活，敌人荡然无存" };
    public static int[] slots = { 2, 2, 2, 2, 2, 2, 2 };
    public static String supportPhone = "010-00000000";
}
