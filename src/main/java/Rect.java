/**
 * Axis-aligned box whose far edges are exclusive. intersects needs a real overlap: x 0 width 10
 * and x 10 width 5 do not intersect.
 */
final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    Rect() {
    }

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean intersects(Rect other) {
        return this.x < other.x + other.width && this.x + this.width > other.x && this.y < other.y + other.height && this.y + this.height > other.y;
    }
}
