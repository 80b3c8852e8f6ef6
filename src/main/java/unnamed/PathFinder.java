/*
 * Finds a four-direction grid path with A*. findPath keeps open and closed vectors of PathNode and
 * repeatedly expands the open node with the lowest cost. It skips cells that map.isBlocked reports
 * and cells already closed. The static targetX/targetY are assigned before any node of the search
 * is created, so they are shared by every search in progress.
 */
package unnamed;

import java.util.Vector;

/**
 * A* 寻路：在 GameMap 的 16 像素格上四方向行走，代价见 PathNode。
 */
public class PathFinder {
    /** 当前寻路的目标格，PathNode 用它计算启发值 */
    public static int targetX, targetY;
    GameMap map;

    public PathFinder(GameMap map) {
        this.map = map;
    }

    /**
     * 返回起点结点，沿 child 连到终点；走不到时返回 null。
     */
    public PathNode findPath(int col, int row, int toCol, int toRow) {
        targetX = toCol;
        targetY = toRow;
        Vector open = new Vector();
        Vector closed = new Vector();
        open.addElement(new PathNode(col, row, null));
        while (open.size() > 0) {
            // Linear scan for the lowest cost; on a tie the earlier-added node is kept.
            PathNode best = (PathNode) open.elementAt(0);
            for (int i = 1; i < open.size(); i++) {
                PathNode node = (PathNode) open.elementAt(i);
                if (node.cost < best.cost) {
                    best = node;
                }
            }
            open.removeElement(best);
            closed.addElement(best);
            if (best.col == toCol && best.row == toRow) {
                // Walks back from the goal and sets each parent's child link, so the returned
                // start node can be followed forward. When start equals target, the start node is
                // returned with no child.
                while (best.parent != null) {
                    best.parent.child = best;
                    best = best.parent;
                }
                return best;
            }
            for (int d = 0; d < 4; d++) {
                // d 0 is up (row - 1), 1 is down, 2 is left (col - 1), 3 is right.
                int c = best.col + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int r = best.row + (d == 0 ? -1 : d == 1 ? 1 : 0);
                if (map.isBlocked(c, r) || find(closed, c, r) != null) {
                    continue;
                }
                PathNode old = find(open, c, r);
                if (old == null) {
                    open.addElement(new PathNode(c, r, best));
                } else if (best.steps + 1 < old.steps) {
                    old.parent = best;
                    old.steps = best.steps + 1;
                    old.cost = old.steps + old.heuristic;
                }
            }
        }
        // The open list ran empty without reaching the target, so it is unreachable.
        return null;
    }

    private PathNode find(Vector list, int col, int row) {
        for (int i = 0; i < list.size(); i++) {
            PathNode node = (PathNode) list.elementAt(i);
            if (node.col == col && node.row == row) {
                return node;
            }
        }
        return null;
    }
}
