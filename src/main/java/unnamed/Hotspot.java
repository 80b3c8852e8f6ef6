/*
 * Holds a circular point of interest on the map: a label, a kind code, a center at x and y, and a
 * radius, all public and filled in by the constructor.
 */
package unnamed;

public class Hotspot {
   public String label;
   public int kind;
   public int x;
   public int y;
   public int radius;

   public Hotspot(String label, int kind, int x, int y, int radius) {
      this.label = label;
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.radius = radius;
   }
}
