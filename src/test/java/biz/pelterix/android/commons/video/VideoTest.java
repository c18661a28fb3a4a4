package biz.pelterix.android.commons.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.files.FileTransfer;
import app.files.LocalFile;

import callbacks.CopyListener;
import callbacks.ProgressListener;

import eu.brisario.photomap.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A file of the given length whose every byte tells its offset apart from its neighbours. */
    private File video(String name, int length) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 31 + i / 251);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Opens uri with another app's VIEW intent, lets the device create the surface and checks that
     * MediaPlayer plays that Uri under its last path segment as the title.
     */
    private ActivityController<VideoPlayerActivity> play(Uri uri) throws InterruptedException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(65000, 0));

        // Other apps reach the player through the manifest's VIEW filter.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
        assertEquals(VideoPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, view.setClass(app, VideoPlayerActivity.class)).setup();
        VideoPlayerActivity activity = controller.get();
        VideoFragment fragment = (VideoFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        SurfaceView surface = fragment.getView().findViewById(R.id.videoView);
        // The device creates the surface; the fragment then sets the source and prepares.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals(DataSource.toDataSource(app, uri), shadowOf(fragment.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.player).getState());
        for (int i = 0; i < 100 && !uri.getLastPathSegment().equals(String.valueOf(activity.getSupportActionBar().getTitle())); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(uri.getLastPathSegment(), activity.getSupportActionBar().getTitle());
        return controller;
    }

    @Test
    public void videoOpenedByViewIntentPlaysWithItsControlsAndMenu() throws Exception {
        Uri uri = Uri.fromFile(video("clip.mp4", 4096));
        ActivityController<VideoPlayerActivity> controller = play(uri);
        VideoPlayerActivity activity = controller.get();
        VideoFragment fragment = (VideoFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ShadowMediaPlayer player = shadowOf(fragment.player);
        assertEquals(65000, ((SeekBar) fragment.getView().findViewById(R.id.seekBar1)).getMax());
        assertEquals("0:01:05", ((TextView) fragment.getView().findViewById(R.id.remainingTimeTextView)).getText().toString());

        // Forward and backward jump a tenth of the duration, clamped to the start.
        int position = fragment.player.getCurrentPosition();
        fragment.getView().findViewById(R.id.forwardButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(position + 6500, fragment.player.getCurrentPosition());
        fragment.getView().findViewById(R.id.backwardButton).performClick();
        ShadowLooper.idleMainLooper();
        fragment.getView().findViewById(R.id.backwardButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, fragment.player.getCurrentPosition());
        fragment.getView().findViewById(R.id.playButton).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        fragment.getView().findViewById(R.id.playButton).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // The progress thread shows the time played.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TextView elapsed = fragment.getView().findViewById(R.id.elapsedTimeTextView);
        for (int i = 0; i < 100 && !"0:00:03".equals(elapsed.getText().toString()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("0:00:03", elapsed.getText().toString());

        // Share is offered for a file and sends its Uri; rotate turns the portrait screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_rotate));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Back pauses the video and leaves the player.
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // Another app's stream reaches the player too, which hands its Uri to MediaPlayer.
        play(Uri.parse("https://example.org/videos/trip.mp4"));
        play(Uri.parse("rtsp://example.org/live/cam.mp4"));
    }

    @Test
    public void cachingSourceServesTheBytesAroundSeeksAndReportsBuffering() throws Exception {
        File file = video("remote.mp4", 200_000);
        byte[] data = Files.readAllBytes(file.toPath());
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ProgressListener listener = new ProgressListener() {
            public void showProgress() { events.add("show"); }
            public void setProgress(int progress, int max) { events.add(progress + "/" + max); }
            public void hideProgress() { events.add("hide"); }
        };
        CachingMediaDataSource source = new CachingMediaDataSource(app, Uri.fromFile(file), 16384, listener);
        byte[] buffer = new byte[4096];

        // A first read that finds nothing cached yet waits for the read-ahead window and shows the
        // buffering from 0 to full (the fetch thread may be quicker than the read).
        assertEquals(4096, source.readAt(0, buffer, 0, 4096));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 4096), buffer);
        assertEquals(200_000, source.getSize());
        if (!events.isEmpty()) {
            assertEquals("show", events.get(0));
            assertEquals("0/16384", events.get(1));
            assertEquals(List.of("16384/16384", "hide"), events.subList(events.size() - 2, events.size()));
        }

        // Cached bytes come back at once, without buffering.
        events.clear();
        assertEquals(4096, source.readAt(4096, buffer, 0, 4096));
        assertArrayEquals(Arrays.copyOfRange(data, 4096, 8192), buffer);
        assertTrue(events.isEmpty());

        // A seek forward skips, a seek back into a gap reopens; both serve the right bytes.
        for (int offset : new int[] {150_000, 60_000, 30_001}) {
            int read = source.readAt(offset, buffer, 0, 4096);
            assertTrue(read > 0);
            assertArrayEquals(Arrays.copyOfRange(data, offset, offset + read), Arrays.copyOf(buffer, read));
        }
        // The last bytes end at the file's end; past it the source answers end of stream.
        assertEquals(1000, source.readAt(199_000, buffer, 0, 4096));
        assertArrayEquals(Arrays.copyOfRange(data, 199_000, 200_000), Arrays.copyOf(buffer, 1000));
        assertEquals(-1, source.readAt(200_000, buffer, 0, 4096));
        source.close();

        // A source whose stream cannot be opened fails the read at once.
        CachingMediaDataSource unreadable = new CachingMediaDataSource(app, new LocalFile(app, Uri.fromFile(file)) {
            public InputStream openInputStream() throws IOException { throw new IOException("Connection lost"); }
        }, 16384, listener);
        assertThrows(IOException.class, () -> unreadable.readAt(0, buffer, 0, 4096));
    }

    @Test
    public void streamCopierCopiesToTheEndAndOnlyRecordsACancel() throws Exception {
        File from = video("ftp.mp4", 20_000);
        File to = new File(app.getCacheDir(), "copy.tmp");
        List<Long> progress = new ArrayList<>();
        long[] total = new long[1];
        Boolean[] cancelled = new Boolean[1];
        StreamCopier.copy(FileTransfer.fromUri(app, Uri.fromFile(from)), to, new CopyListener() {
            public void onStart(long totalBytes) { total[0] = totalBytes; }
            public boolean onProgress(long copiedBytes) { progress.add(copiedBytes); return copiedBytes < 10_000; }
            public void onFinish(boolean wasCancelled) { cancelled[0] = wasCancelled; }
        });
        assertEquals(20_000, total[0]);
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.get(i) > progress.get(i - 1));
        assertEquals(20_000L, (long) progress.get(progress.size() - 1));
        assertTrue(cancelled[0]);
        assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
        assertFalse(progress.isEmpty());
    }
}
