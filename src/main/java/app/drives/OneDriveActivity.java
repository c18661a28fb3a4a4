/*
 * Hosts DocumentTreeFragment in the localFragment container with an up button and the oneDrives
 * title. On destruction it asks the activity logger, if there is one, for a scan with 6.
 */
package app.drives;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.R;
import app.base.BaseActivity;
import app.logging.ActivityLogger;

public class OneDriveActivity<S> extends BaseActivity<S> {
    public OneDriveActivity(Class<S> kind) {
        super(kind, 1);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmented_activity);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.localFragment, DocumentTreeFragment.newInstance())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.oneDrives));
    }

    @Override
    protected void onDestroy() {
        ActivityLogger activityLogger = getActivityLogger();
        if (activityLogger != null) {
            activityLogger.requestScan(6);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button just finishes this activity and consumes the event; other items go to the
        // base class.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
