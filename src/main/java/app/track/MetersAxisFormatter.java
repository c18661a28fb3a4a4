package app.track;

/**
 * Axis labels in meters; the value is truncated, e.g. 2.7 gives "2 m".
 */
public class MetersAxisFormatter extends j5.c_2 {


    @Override
    public String d(final float value) {
        return Integer.toString((int) value) + " m";
    }

    @Override
    public String b(i5.c_2 axis) {
        return "";
    }

}
