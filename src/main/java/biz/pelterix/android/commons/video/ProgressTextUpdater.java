/*
 * Runs on the UI thread for each tick that ProgressThread posts. It writes the elapsed time and
 * hides the controls once their deadline has passed. It reads the fragment's stopGeneration and
 * controlsHideTime, which onStop and showControls update, so a tick queued before a stop changes
 * nothing.
 */
package biz.pelterix.android.commons.video;

import android.view.View;
import android.widget.TextView;

import display.DisplayUtils;

import resources.R;

class ProgressTextUpdater implements Runnable {
    /**
     * The posting thread gives access to both the fragment and the generation it was started
     * under.
     */
    final ProgressThread thread;
    final int seconds;
    ProgressTextUpdater(final ProgressThread thread, final int seconds) {
        this.thread = thread;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        // Ignore updates from a thread that belongs to an earlier start of the fragment
        if (thread.generation != thread.fragment.stopGeneration)
            return;
        View view = thread.fragment.getView();
        if (view == null)
            return;
        TextView elapsedTimeTextView = view.findViewById(R.id.elapsedTimeTextView);
        // Formats the count as hours:minutes:seconds, for example 3725 seconds gives 1:02:05.
        elapsedTimeTextView.setText(String.format("%d:%02d:%02d",
                seconds / 3600,
                (seconds % 3600) / 60,
                seconds % 60));
        View controls = view.findViewById(R.id.videoControls);
        // controlsHideTime is set from System.nanoTime in showControls, so both values come from
        // the same clock.
        if (System.nanoTime() > thread.fragment.controlsHideTime) {
            if (controls.getVisibility() == View.VISIBLE) {
                controls.setVisibility(View.GONE);
                DisplayUtils.hideSystemUi(thread.fragment.getActivity().getWindow(), true);
                ((androidx.appcompat.app.AppCompatActivity)thread.fragment.getActivity()).
                        getSupportActionBar().hide();
            }
        }
    }
}
