/*
 * Plain record of three strings, set once in the constructor and read through public fields.
 */
package unnamed;

/**
 * 说话人记录（GameCanvas.speakers）：名字、头像精灵名（"" = 无头像）、说明。
 */
public class Zone {
    public String name;
    public String portrait;
    public String desc;

    public Zone(String name, String portrait, String desc) {
        this.name = name;
        this.portrait = portrait;
        this.desc = desc;
    }
}
