package app.render;

/**
 * What a layout cell shows: type 0 is the map, 1 a photo gallery and 2 text.
 */
public interface Content {

    int getType();
}
