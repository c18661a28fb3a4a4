/*
 * Covers the launch-count prompts and the MapCam camera helper under Robolectric. Host stands in
 * for the activity that shows prompts and records each dismissed tag. await polls a condition
 * while running main-thread work, and latestDialog and press idle the looper so dialogs appear and
 * button handlers run. The tests step LaunchPromptHelper and FeedbackHelper through their
 * thresholds and walk MapCamHelper from recommending the app, through version and permission
 * checks, to a capture intent. The last test checks that a returned shot reaches the object store
 * once the service is bound.
 */
package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import app.store2.ObjectStore;
import app.util.AppPreferences;
import app.util.MapCamHelper;

import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.LocalDirsActivity;
import eu.brisario.photomap.pro.R;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /** An activity that hears about the prompt's dismissal, as the prompt's host does. */
    public static class Host extends AppCompatActivity implements PromptListener {
        /**
         * Tags in the order onPromptDismissed received them; the first test expects two entries.
         */
        final List<String> dismissed = new ArrayList<>();

        @Override
        public void onPromptDismissed(String tag) {
            dismissed.add(tag);
        }
    }

    /** Waits for the worker threads, running what they post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms pauses, about 10 s; the final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog whose showing was posted to the main thread be created before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ratePromptComesAtItsLaunchCountAndNeverStopsIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String market = "market://details?id=eu.brisario.photomap.pro";
        // With thresholds 2 and 3 the first check is false and the second shows the prompt; after
        // that it shows on every third check.
        LaunchPromptHelper.setPromptThresholds(host, "RatePrompt", 2, 3);
        assertFalse(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        assertTrue(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        AlertDialog prompt = latestDialog();
        assertEquals(host.getString(R.string.title_rate_app), shadowOf(prompt).getTitle().toString());
        // OK on the prompt starts a VIEW intent on the store address passed to checkAndShow.
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent rate = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(market, rate.getDataString());

        // Then every third launch, until "No, thanks".
        assertFalse(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        assertFalse(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        assertTrue(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        // The negative button stops the prompt, so the five checks after it all return false.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 5; i++)
            assertFalse(LaunchPromptHelper.checkAndShow(host, "RatePrompt", R.layout.prompt_rate, market));
        // One dismissal comes from the OK press and one from the negative press, both with the tag
        // RatePrompt.
        assertEquals(2, host.dismissed.size());
        assertEquals("RatePrompt", host.dismissed.get(0));

        // The in-app review counts the same way and stops once rated.
        FeedbackHelper.setThresholds(host, 2, 3);
        FeedbackHelper.requestReviewIfDue(host);
        FeedbackHelper.requestReviewIfDue(host);
        assertFalse(host.getSharedPreferences("FeedbackManager", 0).getBoolean("firstLaunch", true));
        FeedbackHelper.markRated(host);
        FeedbackHelper.requestReviewIfDue(host);
        assertEquals(0, host.getSharedPreferences("FeedbackManager", 0).getInt("launches", -1));
    }

    @Test
    public void mapCamIsRecommendedUntilInstalledThenStartedWithItsOutputFile() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // With MapCam not installed the helper shows a recommendation; its OK button opens the
        // app's store page.
        MapCamHelper.launchMapCam(host);
        AlertDialog recommendation = latestDialog();
        assertEquals(host.getString(R.string.title_recommendation), shadowOf(recommendation).getTitle().toString());
        press(recommendation, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.mapcam", shadowOf(host).getNextStartedActivity().getDataString());
        MapCamHelper.launchMapCam(host);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining the recommendation leaves the MapCam preference off.
        assertFalse(AppPreferences.isMapCam(PreferenceManager.getDefaultSharedPreferences(host)));

        PackageInfo mapCam = new PackageInfo();
        mapCam.packageName = "com.example.mapcam";
        mapCam.versionCode = 15;
        // Version 15 is not counted as installed; reinstalling the package as version 16 is.
        shadowOf(host.getPackageManager()).installPackage(mapCam);
        assertFalse(MapCamHelper.isMapCamInstalled(host));
        mapCam.versionCode = 16;
        shadowOf(host.getPackageManager()).installPackage(mapCam);
        assertTrue(MapCamHelper.isMapCamInstalled(host));

        // Without the camera permission the helper asks for it with request code 23, and the next
        // activity started for a result is not an image capture.
        MapCamHelper.launchMapCam(host);
        assertEquals(23, shadowOf(host).getLastRequestedPermission().requestCode);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the capture goes to the MapCam activity with request
        // code 31426 and an output uri under a MapCam folder.
        MapCamHelper.launchMapCam(host);
        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(31426, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals("com.example.mapcam.MapCamActivity", capture.intent.getComponent().getClassName());
        assertTrue(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains("/MapCam/"));
    }

    @Test
    public void mapCamShotIsIndexedOnceTheServiceIsReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and started, and its binder is registered so that a bindService
        // call for it from the activity receives this instance.
        PhotoMapService service = Robolectric.buildService(PhotoMapService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.onBind(new Intent(app, PhotoMapService.class)));
        LocalDirsActivity activity = Robolectric.buildActivity(LocalDirsActivity.class).create().get();
        File shot = new File(app.getCacheDir(), "shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent result = new Intent().setData(Uri.fromFile(shot));
        // A cancelled result and a result under another request code are both turned down with
        // false.
        assertFalse(MapCamHelper.handleMapCamResult(activity, 31426, Activity.RESULT_CANCELED, result));
        assertFalse(MapCamHelper.handleMapCamResult(activity, 23, Activity.RESULT_OK, result));
        // Handled before the service is bound; the shot is indexed once it is.
        assertTrue(MapCamHelper.handleMapCamResult(activity, 31426, Activity.RESULT_OK, result));
        ObjectStore store = ObjectStore.getInstance(app);
        // The stored row is found by its data column read as text ending in shot.jpg; the test
        // waits until exactly one such row exists.
        await(() -> DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "objects",
                "CAST(data AS TEXT) LIKE '%shot.jpg'") == 1);
        ObjectStore.release();
    }
}
