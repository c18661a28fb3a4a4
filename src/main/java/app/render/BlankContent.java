package app.render;

/**
 * An empty slot that the collage fills with a photo gallery (type 1).
 */
public class BlankContent implements Content {

    @Override
    public int getType() {
        return 1;
    }
}
