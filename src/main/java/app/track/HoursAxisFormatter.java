package app.track;

/**
 * Axis labels in hours; the value is truncated, e.g. 2.7 gives "2 h".
 */
public class HoursAxisFormatter extends j5.c_2 {


    @Override
    public String d(final float value) {
        return Integer.toString((int) value) + " h";
    }

    @Override
    public String b(i5.c_2 axis) {
        return "";
    }

}
