/*
 * Background loop that reads the player's position every half second, moves the seek bar and posts
 * a ProgressTextUpdater to the UI thread. Each thread copies the fragment's stopGeneration when it
 * is built and leaves the loop once onStop has incremented it, so threads from earlier starts end
 * on their own.
 */
package biz.pelterix.android.commons.video;

import android.view.View;
import android.widget.SeekBar;

import resources.R;

class ProgressThread extends Thread {
    final VideoFragment fragment;
    final int generation;

    ProgressThread(VideoFragment fragment) {
        this.fragment = fragment;
        // Copied once at construction; both the loop condition and ProgressTextUpdater compare the
        // fragment's current value against this copy.
        this.generation = fragment.stopGeneration;
    }

    @Override
    public void run() {
        // Runs until the fragment is stopped, which bumps stopGeneration
        while (generation == fragment.stopGeneration) {
            View view = fragment.getView();
            if (view != null) {
                int position = fragment.player.getCurrentPosition();
                SeekBar seekBar = view.findViewById(R.id.seekBar1);
                int seconds = 0;
                // A position of -1 resets the bar to 0 and leaves seconds at 0; otherwise the bar
                // takes milliseconds, matching the max that setupControls sets from getDuration.
                if (position == -1)
                    seekBar.setProgress(0);
                else {
                    seekBar.setProgress(position);
                    seconds = position / 1000;
                }
                fragment.getActivity().runOnUiThread(new ProgressTextUpdater(this, seconds));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop, so the thread ends rather
                // than polling again.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
