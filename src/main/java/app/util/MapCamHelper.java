/*
 * Starts an external camera app for a photo capture and handles its result. launchMapCam checks
 * that the app is installed at a required version and shows a recommendation dialog if it is not.
 * If the camera permission is missing it asks for it; otherwise it starts a capture that writes to
 * a new image file. handleMapCamResult takes the returned file, logs it once the service is ready
 * and asks the media scanner to index it; request code 31426 ties the two methods together.
 */
package app.util;

import app.base.BaseActivity;
import binding.ServiceReadyListener;
import compat.PermissionCompat;
import app.backup.RecommendationDialogFragment;
import app.logging.ActivityLogger;
import common.ExportFiles;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapCamHelper {
    /**
     * Returns true whenever the request code and success result match and an intent is present,
     * even if the intent holds no URI, so the result counts as consumed. Any other combination
     * returns false, leaving the result to other handlers.
     */
    public static boolean handleMapCamResult(BaseActivity<?> context, int requestCode, int resultCode, Intent intent) {
        if (requestCode == 31426 && resultCode == Activity.RESULT_OK && intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Logging waits until the activity's service is ready. An IOException from it is
                // dropped and does not stop the scan below.
                context.runWhenServiceReady(new ServiceReadyListener() {
                    @Override
                    public void onServiceReady(ActivityLogger logger) {
                        try {
                            logger.logFile(new File(uri.getPath()));
                        } catch (IOException ignored) {
                        }
                    }
                });
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMapCamInstalled(Activity context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo("com.example.mapcam", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // A missing package leaves info null, so an absent app and one below version code 16 both
        // count as not installed.
        return (info != null && info.versionCode >= 16);
    }

    public static void launchMapCam(Activity context) {
        if (!MapCamHelper.isMapCamInstalled(context)) {
            DialogFragment recommendationDialog = RecommendationDialogFragment.newInstance();
            recommendationDialog.setCancelable(false);
            recommendationDialog.show(context.getFragmentManager(), "MAPCAM");
        } else {
            List<String> permissions = new ArrayList<>();
            if (PermissionCompat.checkPermission(context, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            String[] permissionsArray = new String[permissions.size()];
            // When the permission must be requested, no capture starts in this call; the camera
            // app is launched only on a call where the permission is already granted.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(context, permissions.toArray(permissionsArray), 23);
            } else {
                File file = ExportFiles.newImageFile(ExportFiles.getFolder("MapCam"));
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.setComponent(new ComponentName("com.example.mapcam", "com.example.mapcam.MapCamActivity"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                try {
                    context.startActivityForResult(intent, 31426);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "MapCam not found. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
