/*
 * Hosts NetworkDriveListFragment in the localFragment container with an up button and title;
 * NetworkDriveDialog calls refreshDrives after saving so the list reloads from the store.
 */
package app.drives;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.R;
import app.base.BaseActivity;
import app.logging.ActivityLogger;

public class NetworkDriveActivity<S> extends BaseActivity<S> {
    public NetworkDriveActivity(Class<S> kind) {
        super(kind, 1);
    }

    @Override
    protected void onServiceReady() {

    }

    /**
     * Casts whatever fragment sits in localFragment, which onCreate fills with a
     * NetworkDriveListFragment.
     */
    public void refreshDrives() {
        NetworkDriveListFragment fragment = (NetworkDriveListFragment) getFragmentManager()
                .findFragmentById(R.id.localFragment);
        fragment.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmented_activity);
        // On recreation the fragment manager restores the existing list fragment, so adding one
        // only on first creation avoids replacing it with a fresh copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.localFragment, NetworkDriveListFragment.newInstance())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.networkDrives));
    }

    @Override
    protected void onDestroy() {
        // The logger may be absent, in which case no scan is requested; the request is made before
        // super.onDestroy runs.
        ActivityLogger activityLogger = getActivityLogger();
        if (activityLogger != null) {
            activityLogger.requestScan(7);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
