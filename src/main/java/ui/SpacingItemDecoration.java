package ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps a gap of the given width between neighbouring items of a list or grid: each item is
 * inset by half of it on every side.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    /**
     * @param spacing gap between two items, in pixels
     */
    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For an odd spacing the extra pixel goes to the right and bottom, so two neighbours
        // still add up to the full gap.
        int half = spacing / 2;
        outRect.set(half, half, spacing - half, spacing - half);
    }
}
