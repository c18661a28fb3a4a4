package app.track;

/**
 * Axis labels in days; the value is truncated, e.g. 2.7 gives "2 d".
 */
public class DaysAxisFormatter extends j5.c_2 {


    @Override
    public String d(final float value) {
        return Integer.toString((int) value) + " d";
    }

    @Override
    public String b(i5.c_2 axis) {
        return "";
    }

}
