package biz.pelterix.android.commons.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose adapter can name the section of each position, for the label shown while
 * the list is scrolled fast.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Implemented by adapters that name their sections.
     */
    public interface SectionedAdapter {

        /** The label of the section that holds position. */
        String getSectionName(int position);

        /** The number of sections; a list is one section unless its adapter says otherwise. */
        default int getSectionCount() {
            return 1;
        }
    }

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
