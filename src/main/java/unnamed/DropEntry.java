package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 任务 (GameCanvas.missions). state: 0 未接, 1 进行中 (当前任务), 2 完成.
 * 记录 (missions 文件): int id, int type, UTF name, UTF description (由 loadMissions 读), 然后 readFrom: int state (初始状态).
 * type 决定任务进行中时遇到的敌人 (GameCanvas.rollEnemyId).
 */
public class DropEntry {
    public int type;
    public String name;
    public String description;
    public int state;

    // id: the mission's place in missions, which the caller keeps
    public DropEntry(int id, int type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public void readFrom(DataInputStream in) throws IOException {
        // The file sets the starting state. Until then the constructor leaves it at 0, which means
        // not accepted.
        state = in.readInt();
    }

    /** 接受任务 */
    public void activate() {
        // There is no check of the current state, so this also moves a completed mission back to
        // in progress.
        state = 1;
    }

    /** 完成任务 */
    public void complete() {
        state = 2;
    }
}
