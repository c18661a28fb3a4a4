/*
 * Shows a Google Drive fragment bound to PhotoMapService through the base activity. On creation it
 * checks whether the app may read the device accounts and asks for that permission if not, while
 * still adding the fragment at once. If the user refuses, the permission callback finishes the
 * activity. Destroying the activity asks the activity logger for a scan, and the home button
 * closes it.
 */
package eu.brisario.photomap.cloud;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import app.cloud.GoogleDriveFragment;

import app.base.BaseActivity;

import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.pro.R;

import theme.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import compat.PermissionCompat;

import app.logging.ActivityLogger;

/**
 * Activity that shows a {@link GoogleDriveFragment}.
 */
public class GoogleDriveActivity extends BaseActivity<PhotoMapService> {

    /**
     * Request code that ties the permission dialog started in onCreate to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCOUNTS = 8475;


    public GoogleDriveActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Google Drive");

        // Collects only the permissions not yet granted; at present GET_ACCOUNTS is the only one
        // checked.
        List<String> permissionsToRequest = new ArrayList<>();
        if (PermissionCompat.checkPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.GET_ACCOUNTS);
        }

        // The request is asynchronous: onCreate goes on to build the layout and fragment, and the
        // answer arrives later in onRequestPermissionsResult.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_ACCOUNTS);
        }

        setContentView(R.layout.frame_layout);
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            FragmentManager manager = getFragmentManager();
            manager
                    .beginTransaction()
                    .replace(R.id.container, GoogleDriveFragment.newInstance())
                    .commit();
        }

    }

    @Override
    protected void onDestroy() {
        // Same cleanup as the Dropbox screen, but with scan code 9.
        ActivityLogger activityLogger = getActivityLogger();
        if (activityLogger != null) {
            activityLogger.requestScan(9);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored. An empty result array, as given when the
        // dialog is interrupted, counts as a refusal.
        if (requestCode == REQUEST_ACCOUNTS) {
            // Without account access the activity cannot work
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }
}
