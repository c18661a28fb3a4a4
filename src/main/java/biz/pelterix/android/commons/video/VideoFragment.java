/*
 * Plays one video from a Uri in the fragment arguments, drawing into a SurfaceView and offering
 * play, skip, seek and auto-hiding controls. When the first surface is created a MediaPlayer is
 * built, prepareSource gives it the source directly, through CachingMediaDataSource or from a
 * copied temporary file, and onSourceSet registers the listeners and calls prepareAsync.
 * onPrepared then wires the controls and, if the fragment is started, begins playback and the
 * progress thread. The instance is retained across configuration changes, so the player and the
 * prepared, buffering and downloading flags survive while onViewCreated rebuilds the view from
 * them. onStop ends the ProgressThread by incrementing stopGeneration, and controlsHideTime is the
 * one deadline that decides when controls hide.
 */
package biz.pelterix.android.commons.video;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.files.DocumentFile;
import app.files.FileTransfer;

import display.DisplayUtils;

import callbacks.BackHandler;
import callbacks.CopyListener;
import callbacks.ProgressListener;
import callbacks.StringCodec;

import resources.R;

import java.io.File;
import java.io.IOException;

public class VideoFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        BackHandler {
    private DocumentFile mediaSource;
    /**
     * Set by showProgress when buffering starts, so that hideProgress resumes playback only if the
     * video was playing before it.
     */
    private boolean resumeAfterBuffer;
    /**
     * Written from loader or copy threads and read on the UI thread, including by onViewCreated to
     * restore the bar after the view is rebuilt.
     */
    private volatile int bufferMax;
    private volatile int bufferProgress;
    MediaPlayer player = null;
    /**
     * True when playback should start as soon as a surface is created: onStop sets it after
     * pausing a playing video, and onPrepared sets it when preparation finishes while the fragment
     * is stopped.
     */
    private boolean pausedOnStop = false;
    private boolean prepared = false;
    private boolean progressThreadStarted = false;
    private boolean started = false;
    /**
     * Incremented by each onStop; a ProgressThread keeps looping only while its copied value still
     * equals this one.
     */
    volatile int stopGeneration = 0;
    /**
     * Together with downloading, tells onViewCreated whether the buffering bar must be visible on
     * a freshly built view.
     */
    private volatile boolean buffering = false;
    private volatile boolean downloading = false;
    /**
     * Set only once a full copy has succeeded, and deleted by onDestroy.
     */
    private File tempFile = null;
    /**
     * System.nanoTime deadline after which ProgressTextUpdater or onViewCreated hide the controls;
     * onCreate starts it at the current time.
     */
    long controlsHideTime;

    /**
     * Adds a global layout listener that resizes the SurfaceView to the largest rectangle with the
     * video's aspect ratio that fits in the container. The listener is not removed, so it runs
     * again on every layout pass of the container.
     */
    private void updateVideoSize() {
        final ViewGroup container = getView().findViewById(R.id.videoViewContainer);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int videoW = player.getVideoWidth(), videoH = player.getVideoHeight();
                int containerW = container.getWidth(), containerH = container.getHeight();
                SurfaceView videoView = getView().findViewById(R.id.videoView);
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                // Scale the video to fit the container while keeping its aspect ratio
                double multiplier = Math.min(containerW / (double)videoW, containerH / (double)videoH);
                lp.width = (int)(videoW * multiplier);
                lp.height = (int)(videoH * multiplier);
                // Parameters are set only when the size differs, since setLayoutParams requests a
                // new layout that fires this listener again.
                if (videoView.getWidth() != lp.width || videoView.getHeight() != lp.height)
                    videoView.setLayoutParams(lp);
            }
        });
    }

    /**
     * Wires the play, skip and seek controls and the touch listeners to the player, and sets the
     * seek bar range and the time labels from the current duration and position. It is called from
     * onPrepared and again from onViewCreated after a rebuild, so it needs a prepared player and
     * an existing view. Every user action calls showControls(4000) to keep the controls on screen
     * for four more seconds.
     */
    private void setupControls() {
        updatePlayIcon();
        getView().findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                updatePlayIcon();
                showControls(4000);
            }
        });
        getView().findViewById(R.id.forwardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControls(4000);
                int duration = player.getDuration();
                // Steps forward a tenth of the duration and clamps to the end, for example
                // duration 60000 and position 55000 give 61000, clamped to 60000.
                int position = player.getCurrentPosition() + duration / 10;
                if (position > duration)
                    position = duration;
                player.seekTo(position);
            }
        });
        getView().findViewById(R.id.backwardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControls(4000);
                // Same step backwards, clamped to 0.
                int position = player.getCurrentPosition() - player.getDuration() / 10;
                if (position < 0)
                    position = 0;
                player.seekTo(position);
            }
        });
        int duration = player.getDuration(), position = player.getCurrentPosition();
        SeekBar seekBar = getView().findViewById(R.id.seekBar1);
        // The bar works in milliseconds, the unit ProgressThread writes into it.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; setProgress calls from ProgressThread arrive
                // with fromUser false and so never loop back into seekTo.
                if (fromUser) {
                    showControls(4000);
                    player.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A position of -1 is shown as 0:00:00.
        int positionSeconds = position == -1 ? 0 : position / 1000;
        ((TextView)getView().findViewById(R.id.elapsedTimeTextView)).setText(String.format("%d:%02d:%02d",
                positionSeconds / 3600,
                (positionSeconds % 3600) / 60,
                positionSeconds % 60));
        // remainingTimeTextView receives the total duration, in the same hours:minutes:seconds
        // form.
        int durationSeconds = duration == -1 ? 0 : duration / 1000;
        ((TextView)getView().findViewById(R.id.remainingTimeTextView)).setText(String.format("%d:%02d:%02d",
                durationSeconds / 3600,
                (durationSeconds % 3600) / 60,
                durationSeconds % 60));
        ((SurfaceView)getView().findViewById(R.id.videoView)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch event to the view's other handling.
                showControls(4000);
                return false;
            }
        });
        ((ViewGroup)getView().findViewById(R.id.videoViewContainer)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showControls(4000);
                return false;
            }
        });
    }

    /**
     * Stores the Uri under the key "uri", which onCreate reads back to build mediaSource.
     */
    public static Fragment newInstance(Uri videoUri) {
        Fragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", videoUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Hands the media source to player and reports through codec: onSourceSet once a data source
     * is set, onFailure with the IOException otherwise. Schemes outside the listed ones go either
     * through CachingMediaDataSource or, when the activity's isCopyWholeFileFirst is true, through
     * a background copy into a temporary cache file. It runs from surfaceCreated on the UI thread,
     * which the getView call in the copy branch relies on.
     */
    private void prepareSource(final StringCodec codec) {
        String scheme = mediaSource.getUri().getScheme();
        // MediaPlayer opens these schemes itself; other sources are streamed through
        // a caching data source or copied to a temporary file first
        if (scheme.equalsIgnoreCase("content") ||
            scheme.equalsIgnoreCase("file") ||
            scheme.equalsIgnoreCase("http") ||
            scheme.equalsIgnoreCase("https") ||
            scheme.equalsIgnoreCase("rtsp")) {
            try {
                player.setDataSource(getActivity(), mediaSource.getUri());
            } catch (IOException e) {
                codec.onFailure(e);
                return;
            }
            codec.onSourceSet();
        } else {
            // Streaming branch: onSourceSet is called right away, and buffering is reported later
            // through the listener.
            if (!((VideoPlayerActivity)getActivity()).isCopyWholeFileFirst()) {
                player.setDataSource(new CachingMediaDataSource(getActivity(), mediaSource, 4 * 1024 * 1024,
                        new ProgressListener() {
                            // At most one UI update is queued at a time; calls arriving meanwhile
                            // only update bufferMax and bufferProgress, which the queued runnable
                            // reads when it runs, so it shows the newest values.
                            boolean updatePosted = false;

                            @Override
                            public void setProgress(int progress, int max) {
                                bufferMax = max;
                                bufferProgress = progress;
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;
                                if (updatePosted == false) {
                                    updatePosted = true;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updatePosted = false;
                                            View view = getView();
                                            if (view == null)
                                                return;
                                            ProgressBar progressBar =
                                                    (ProgressBar) view.
                                                            findViewById(R.id.bufferingProgressBar);
                                            progressBar.setMax(bufferMax);
                                            progressBar.setProgress(bufferProgress);
                                            updatePosted = false;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void hideProgress() {
                                // Cleared before the activity check, so a view rebuilt later hides
                                // the bar even if no runnable was posted.
                                buffering = false;
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View view = getView();
                                        if (view == null)
                                            return;
                                        ProgressBar progressBar =
                                                (ProgressBar) view.findViewById(R.id.bufferingProgressBar);
                                        progressBar.setVisibility(View.GONE);
                                        // Resumes only when showProgress paused a video that was
                                        // playing.
                                        if (resumeAfterBuffer)
                                            player.start();
                                        updatePlayIcon();
                                    }
                                });
                            }

                            @Override
                            public void showProgress() {
                                // Marks buffering and zeroes the counters before anything else, so
                                // a rebuilt view starts the bar from 0.
                                buffering = true;
                                bufferMax = bufferProgress = 0;
                                // Pauses a playing video for the length of the buffering and
                                // remembers that it was playing.
                                if (player.isPlaying()) {
                                    resumeAfterBuffer = true;
                                    player.pause();
                                } else
                                    resumeAfterBuffer = false;
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View view = getView();
                                        if (view == null)
                                            return;
                                        ProgressBar progressBar =
                                                (ProgressBar)view.
                                                        findViewById(R.id.bufferingProgressBar);
                                        progressBar.setProgress(0);
                                        progressBar.setVisibility(View.VISIBLE);
                                        updatePlayIcon();
                                    }
                                });
                            }
                        }));
                codec.onSourceSet();
            } else {
                // Copy branch: downloading is set so that onViewCreated keeps the bar visible if
                // the view is rebuilt during the copy.
                getView().findViewById(R.id.bufferingProgressBar).setVisibility(View.VISIBLE);
                downloading = true;
                bufferProgress = bufferMax = 0;
                // The copy runs on a new thread; its callbacks post bar updates, and setDataSource
                // happens back on the UI thread once the copy is done.
                new Thread() {
                    @Override
                    public void run() {
                        File dstFile;
                        try {
                            // The file is created in the activity's cache directory with the
                            // prefix "vidplayer".
                            dstFile = File.createTempFile("vidplayer", "tmp",
                                    getActivity().getCacheDir());
                        } catch (IOException e) {
                            downloading = false;
                            codec.onFailure(e);
                            return;
                        }
                        final File saveFile = dstFile;
                        try {
                            // Callbacks write bufferMax and bufferProgress before checking for an
                            // activity, so the values stay current even while detached.
                            StreamCopier.copy(mediaSource, dstFile, new CopyListener() {
                                private long totalBytes;

                                @Override
                                public void onFinish(boolean success) {
                                    downloading = false;
                                    Activity activity = getActivity();
                                    if (activity == null)
                                        return;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View view = getView();
                                            if (view == null)
                                                return;
                                            view.findViewById(R.id.bufferingProgressBar).setVisibility(
                                                    View.GONE);
                                        }
                                    });
                                }
                                @Override
                                public void onStart(long bytes) {
                                    // Sizes above Integer.MAX_VALUE are scaled to fit an int for
                                    // the ProgressBar. Example: 3000000000 bytes gives 2147483647.
                                    totalBytes = bytes;
                                    bufferMax = (int)Math.min(bytes, Integer.MAX_VALUE);
                                    Activity activity = getActivity();
                                    if (activity == null)
                                        return;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View view = getView();
                                            if (view == null)
                                                return;
                                            ProgressBar progressBar =
                                                    view.findViewById(R.id.bufferingProgressBar);
                                            progressBar.setMax(bufferMax);
                                        }
                                    });
                                }
                                @Override
                                public boolean onProgress(long bytes) {
                                    // Files over Integer.MAX_VALUE bytes are scaled by the same
                                    // ratio as bufferMax, for example 1500000000 of 3000000000
                                    // bytes gives 1073741823.
                                    bufferProgress = totalBytes > Integer.MAX_VALUE
                                            ? (int)(bytes * (double)Integer.MAX_VALUE / totalBytes)
                                            : (int)(bytes % Integer.MAX_VALUE);
                                    Activity activity = getActivity();
                                    if (activity == null)
                                        return false;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View view = getView();
                                            if (view == null)
                                                return;
                                            ProgressBar progressBar =
                                                    view.findViewById(R.id.bufferingProgressBar);
                                            progressBar.setProgress(bufferProgress);
                                        }
                                    });
                                    return true;
                                }
                            });
                        } catch (IOException e) {
                            downloading = false;
                            // A partial copy is deleted before the failure is reported.
                            saveFile.delete();
                            codec.onFailure(e);
                            return;
                        }
                        Activity activity = getActivity();
                        // If the fragment was detached during the copy, the file is deleted and no
                        // source is set.
                        if (activity == null) {
                            saveFile.delete();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Assigned on the UI thread so that onDestroy deletes the file,
                                // even when setDataSource then fails.
                                tempFile = saveFile;
                                try {
                                    player.setDataSource(saveFile.getPath());
                                } catch (IOException e) {
                                    codec.onFailure(e);
                                    return;
                                }
                                codec.onSourceSet();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Shows pause while the player is playing and play otherwise, so it must be called after each
     * start or pause.
     */
    private void updatePlayIcon() {
        ImageView playButton = (ImageView)getView().findViewById(R.id.playButton);
        if (player.isPlaying())
            playButton.setImageResource(R.drawable.pause);
        else
            playButton.setImageResource(R.drawable.play);
    }

    /**
     * Reveals the controls, system UI and action bar if they are hidden, and always moves the hide
     * deadline to duration milliseconds from now, for example 4000 gives now plus 4000000000 ns.
     */
    private void showControls(long duration) {
        final View controls = getView().findViewById(R.id.videoControls);
        if (controls.getVisibility() == View.GONE) {
            controls.setVisibility(View.VISIBLE);
            DisplayUtils.showSystemUi(getActivity().getWindow());
            ((androidx.appcompat.app.AppCompatActivity)getActivity()).
                    getSupportActionBar().show();
        }
        // duration is in milliseconds
        controlsHideTime = System.nanoTime() + duration * 1000 * 1000;
    }

    @Override
    public boolean handleBack() {
        // Pauses a playing video and clears pausedOnStop so that a later surface creation does not
        // restart it; it returns false in every case.
        if (prepared && player.isPlaying()) {
            player.pause();
            pausedOnStop = false;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback has ended, so the icon returns to play and the controls are shown.
        updatePlayIcon();
        showControls(4000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the player, temp file and flags across activity recreation;
        // only the view is rebuilt.
        setRetainInstance(true);
        try {
            mediaSource = FileTransfer.fromUri(getActivity(),
                    (Uri)getArguments().getParcelable("uri"));
        } catch (IOException e) {
            // A null mediaSource makes onViewCreated hide the video and controls and skip creating
            // a player.
            mediaSource = null;
        }
        // Starting the deadline at now means controls count as expired until showControls is
        // called.
        controlsHideTime = System.nanoTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_frag, container, false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // stop is called only on a prepared player; release is called on any player that was
            // created.
            if (prepared)
                player.stop();
            player.release();
        }
        // Removes the copied file, if a copy finished.
        if (tempFile != null)
            tempFile.delete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first because setupControls and later surface or view rebuilds depend on it.
        prepared = true;
        setupControls();
        updateVideoSize();
        // Started before updatePlayIcon, so the icon shows pause. If stopped, playback starts
        // when a surface is next created.
        if (started)
            mp.start();
        else
            pausedOnStop = true;
        updatePlayIcon();
        showControls(4000);
        // If stopped, onStart will start the thread later since prepared is now true;
        // progressThreadStarted keeps one start from launching two threads.
        if (started && progressThreadStarted == false) {
            startProgressThread();
            progressThreadStarted = true;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // If preparation is still running, onPrepared starts the thread instead.
        if (prepared && progressThreadStarted == false) {
            startProgressThread();
            progressThreadStarted = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // Ends the running progress thread
        stopGeneration++;
        // Cleared so that the next onStart launches a fresh thread under the new generation.
        progressThreadStarted = false;
        // Only a playing video is paused, and pausedOnStop records that so surfaceCreated can
        // resume it.
        if (prepared && player.isPlaying()) {
            player.pause();
            pausedOnStop = true;
        } else
            pausedOnStop = false;
    }

    private void startProgressThread() {
        ProgressThread pt = new ProgressThread(this);
        pt.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Called for every new view, including after rebuilds of a retained instance, so it restores
     * controls, bar and surface wiring from the fields. The player is created only when the first
     * surface appears, and later surfaces are reattached to the same player.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mediaSource == null) {
            view.findViewById(R.id.videoControls).setVisibility(View.GONE);
            view.findViewById(R.id.bufferingProgressBar).setVisibility(View.GONE);
            view.findViewById(R.id.videoView).setVisibility(View.GONE);
            return;
        }

        View controls = view.findViewById(R.id.videoControls);
        // After a rebuild, controls match the deadline: hidden if it has passed, shown if not.
        if (prepared) {
            if (System.nanoTime() > controlsHideTime) {
                if (controls.getVisibility() == View.VISIBLE) {
                    controls.setVisibility(View.GONE);
                    DisplayUtils.hideSystemUi(getActivity().getWindow(), true);
                    ((androidx.appcompat.app.AppCompatActivity)getActivity()).
                            getSupportActionBar().hide();
                }
            } else {
                if (controls.getVisibility() == View.GONE) {
                    controls.setVisibility(View.VISIBLE);
                    DisplayUtils.showSystemUi(getActivity().getWindow());
                    ((androidx.appcompat.app.AppCompatActivity)getActivity()).
                            getSupportActionBar().show();
                }
            }
            setupControls();
            updateVideoSize();
        } else
            controls.setVisibility(View.GONE);

        // The bar returns with the stored max and progress while buffering or copying is still
        // under way.
        ProgressBar progressBar = view.findViewById(R.id.bufferingProgressBar);
        if (buffering || downloading == true) {
            progressBar.setMax(bufferMax);
            progressBar.setProgress(bufferProgress);
            progressBar.setVisibility(View.VISIBLE);
        } else
            progressBar.setVisibility(View.GONE);

        SurfaceView videoView = view.findViewById(R.id.videoView);
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The first surface creates and prepares the player; its display must be set
                // before the source so video frames reach this surface.
                if (player == null) {
                    player = new MediaPlayer();
                    player.setDisplay(holder);
                    prepareSource(new StringCodec() {
                        private void showError(IOException ex) {
                            Toast.makeText(getActivity(), ex.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSourceSet() {
                            // All listeners are registered before prepareAsync, so onPrepared and
                            // the other callbacks reach this fragment.
                            player.setOnBufferingUpdateListener(VideoFragment.this);
                            player.setOnCompletionListener(VideoFragment.this);
                            player.setOnInfoListener(VideoFragment.this);
                            player.setOnErrorListener(VideoFragment.this);
                            player.setOnVideoSizeChangedListener(VideoFragment.this);
                            player.setOnSeekCompleteListener(VideoFragment.this);
                            player.setOnPreparedListener(VideoFragment.this);
                            player.prepareAsync();
                        }

                        @Override
                        public void onFailure(final IOException ex) {
                            final Activity activity = getActivity();
                            if (activity == null)
                                return;
                            // onFailure can be called from the copy thread, so the toast is shown
                            // through runOnUiThread.
                            activity.runOnUiThread(() -> showError(ex));
                        }
                    });
                } else {
                    // A rebuilt view has a new surface, so the existing player is pointed at it.
                    player.setDisplay(holder);
                    if (prepared) {
                        player.seekTo(player.getCurrentPosition());
                        // Resumes when onStop paused a playing video or preparation ended while
                        // stopped, then updates the icon to pause.
                        if (pausedOnStop) {
                            player.start();
                            updatePlayIcon();
                        }
                    }
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }
}
