package app.render;

/**
 * One cell of a page: its content and its place, each value a fraction (0 to 1) of the page, left
 * and width of its width, top and height of its height.
 */
public class LayoutCell {

    private final Content content;
    private final double left;
    private final double top;
    private final double width;
    private final double height;

    public LayoutCell(final Content content, final double left, final double top, final double width,
                      final double height) {
        this.content = content;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Content getContent() {
        return content;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
