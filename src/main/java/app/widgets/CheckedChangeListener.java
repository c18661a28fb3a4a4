package app.widgets;

import eu.brisario.android.commons.layouts.CheckableFrameLayout;

/**
 * Told when a CheckableFrameLayout is checked or unchecked, by a tap or by setChecked.
 */
public interface CheckedChangeListener {

    void onCheckedChanged(CheckableFrameLayout view, boolean checked);
}
