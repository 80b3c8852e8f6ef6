/*
 * Holds a pair of integer coordinates set by the constructor.
 */
package unnamed;

public class Point {
    int x;
    int y;

    public Point(int px, int py) {
        this.x = px;
        this.y = py;
    }
}
