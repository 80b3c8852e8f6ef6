/*
 * Axis-aligned rectangle with public position and size. isWithin tests a point, counting the left
 * and top edges as inside but not the right and bottom edges.
 */
package unnamed;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {}

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public boolean isWithin(int px, int py) {
        int w = this.width;
        int h = this.height;
        if ((w | h) < 0) {
            return false;
        }
        int rx = this.x;
        int ry = this.y;
        if (px < rx || py < ry) {
            return false;
        }
        // An end that overflows to a negative value (w < rx) counts as past the point. Example:
        // (10,10,5,5) holds (14,14) but not (15,10).
        w += rx;
        h += ry;
        return (w < rx || w > px) && (h < ry || h > py);
    }
}
