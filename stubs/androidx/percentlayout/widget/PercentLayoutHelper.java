// Stand-in for androidx.percentlayout (percentlayout 1.0.0 is not served here), written for this
// project's build and Robolectric runs.
package androidx.percentlayout.widget;

import android.view.ViewGroup;

/** Sizes and margins of children as fractions of their parent's size. */
public class PercentLayoutHelper {
    private PercentLayoutHelper() {
    }

    /**
     * The fractions of one child (0.5f is half the parent); a negative value leaves that size or
     * margin as the layout params give it. Widths and left/right margins are fractions of the
     * parent's width less padding, heights and top/bottom margins of its height.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;

        private ViewGroup.MarginLayoutParams original;

        public PercentLayoutInfo() {
        }

        /** Writes the sizes for a parent of width x height into params, keeping the old values. */
        void apply(ViewGroup.MarginLayoutParams params, int width, int height) {
            if (original == null) {
                original = new ViewGroup.MarginLayoutParams(params);
            }
            if (widthPercent >= 0) params.width = Math.round(width * widthPercent);
            if (heightPercent >= 0) params.height = Math.round(height * heightPercent);
            if (leftMarginPercent >= 0) params.leftMargin = Math.round(width * leftMarginPercent);
            if (rightMarginPercent >= 0) params.rightMargin = Math.round(width * rightMarginPercent);
            if (topMarginPercent >= 0) params.topMargin = Math.round(height * topMarginPercent);
            if (bottomMarginPercent >= 0) params.bottomMargin = Math.round(height * bottomMarginPercent);
        }

        /** Puts back the values apply() replaced. */
        void restore(ViewGroup.MarginLayoutParams params) {
            if (original == null) {
                return;
            }
            params.width = original.width;
            params.height = original.height;
            params.leftMargin = original.leftMargin;
            params.rightMargin = original.rightMargin;
            params.topMargin = original.topMargin;
            params.bottomMargin = original.bottomMargin;
            original = null;
        }
    }
}
