// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

/** What every chart part has: on/off, offsets, and the text style of its labels. */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float xOffset = Utils.convertDpToPixel(5f);
    protected float yOffset = Utils.convertDpToPixel(5f);
    protected Typeface typeface = null;
    protected float textSize = Utils.convertDpToPixel(10f);
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** In pixels. */
    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
