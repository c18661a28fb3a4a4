package app.preview;

/**
 * Preview settings of the store. ObjectStore creates one when it opens and keeps nothing from it:
 * the preview size (640 x 640) and JPEG quality (80) are written out where the previews are made.
 */
public class PreviewDefaults {

    public PreviewDefaults() {
    }
}
