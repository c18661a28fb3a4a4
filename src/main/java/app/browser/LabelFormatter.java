/*
 * Turns two int values into a label, and a label into a position.
 */
package app.browser;

public interface LabelFormatter {
    String formatLabel(int zone, int night);

    int positionOf(String label);
}
