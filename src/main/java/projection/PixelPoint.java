package projection;

/**
 * A whole-pixel point; equal points are equal keys in a set.
 */
public class PixelPoint {

    public final int x;
    public final int y;

    public PixelPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PixelPoint && ((PixelPoint) o).x == x && ((PixelPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }
}
