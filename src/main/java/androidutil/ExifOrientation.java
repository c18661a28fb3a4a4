package androidutil;

/**
 * Turns the EXIF orientation of a picture further clockwise. EXIF values 1 to 8 each stand for a
 * possible mirroring followed by a clockwise turn: 1 none, 2 mirrored, 3 180°, 4 mirrored and
 * 180°, 5 mirrored and 270°, 6 90°, 7 mirrored and 90°, 8 270°. Unknown values count as 1.
 */
public final class ExifOrientation {

    /**
     * Index: EXIF value; entry: clockwise quarter turns.
     */
    private static final int[] TURNS = {0, 0, 0, 2, 2, 3, 1, 1, 3};

    /**
     * Index: EXIF value; entry: whether it mirrors.
     */
    private static final boolean[] MIRRORED = {false, false, true, false, true, true, false, true, false};

    /**
     * Index: quarter turns; entry: EXIF value, without and with mirroring.
     */
    private static final short[] PLAIN = {1, 6, 3, 8};
    private static final short[] MIRROR = {2, 7, 4, 5};

    private ExifOrientation() {
    }

    public static short rotate90(Short orientation) {
        return rotate(orientation, 1);
    }

    public static short rotate180(Short orientation) {
        return rotate(orientation, 2);
    }

    public static short rotate270(Short orientation) {
        return rotate(orientation, 3);
    }

    private static short rotate(Short orientation, int quarterTurns) {
        int value = orientation == null || orientation < 1 || orientation > 8 ? 1 : orientation;
        int turns = (TURNS[value] + quarterTurns) % 4;
        return MIRRORED[value] ? MIRROR[turns] : PLAIN[turns];
    }
}
