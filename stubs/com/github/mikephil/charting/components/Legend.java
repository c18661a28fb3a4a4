// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

/** The chart's legend; this stand-in draws none, it only keeps the flag. */
public class Legend extends ComponentBase {
}
