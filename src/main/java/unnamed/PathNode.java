package unnamed;

/**
 * A graph node for pathfinding.
 * The heuristic is the Manhattan distance to the target; the cost adds the steps taken.
 */
public class PathNode {

   public int col;
   public int row;

   public int steps;

   public int heuristic;

   public int cost;
   public PathNode parent;
   public PathNode child;

   public PathNode(int col, int row, PathNode parent) {
      this.col = col;
      this.row = row;
      this.parent = parent;

      // Reads PathFinder's static target, which must be set before nodes are built; from (3,4) to
      // target (5,2) this gives 2+2=4.
      this.heuristic = Math.abs(PathFinder.targetY - row) + Math.abs(PathFinder.targetX - col);
      if(this.parent != null) {
         this.steps = this.parent.steps + 1;
      } else {
         this.steps = 0;
      }

      // A root node has zero steps, so its cost equals its heuristic.
      this.cost = this.steps + this.heuristic;
   }

   public PathNode() {
   }
}
