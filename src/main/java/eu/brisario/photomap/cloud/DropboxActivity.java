/*
 * Shows a Dropbox drive list fragment inside a plain frame layout. The activity is bound to
 * PhotoMapService through the base activity, has nothing to do once the service is ready, and
 * closes itself from the action bar's home button.
 */
package eu.brisario.photomap.cloud;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.cloud.DropboxDrivesFragment;

import app.base.BaseActivity;

import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.pro.R;

import theme.ThemeHelper;

import app.logging.ActivityLogger;

/**
 * Activity that shows a {@link DropboxDrivesFragment}.
 */
public class DropboxActivity extends BaseActivity<PhotoMapService> {

    public DropboxActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it sets is in place before
        // views are built.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager manager = getFragmentManager();
            manager
                    .beginTransaction()
                    .replace(R.id.container, DropboxDrivesFragment.newInstance())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Dropbox");
    }

    @Override
    protected void onDestroy() {
        // On destroy, asks the activity logger, if there is one, to scan with code 8.
        ActivityLogger activityLogger = getActivityLogger();
        if (activityLogger != null) {
            activityLogger.requestScan(8);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow just finishes this activity rather than starting a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
