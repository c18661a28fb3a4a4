/*
 * Hosts ScanPathsFragment in its fragment container, with an up button that closes it. It
 * implements Refreshable so PathEditDialog can redraw both path lists after a save, and on
 * destruction it asks the activity logger, when one is available, for a scan.
 */
package app.drives;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.R;
import app.base.BaseActivity;
import app.logging.ActivityLogger;

public class ScanPathsActivity<S> extends BaseActivity<S> implements Refreshable {

    public ScanPathsActivity(Class<S> componentClass) {
        super(componentClass, 1);
    }

    /**
     * Delegates to the fragment; the cast assumes the container still holds the fragment that
     * onCreate placed there.
     */
    @Override
    public void refresh() {
        ((ScanPathsFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer)).refresh();
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    protected void onDestroy() {
        ActivityLogger l = getActivityLogger();
        if (l != null) {
            l.requestScan(5);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, ScanPathsFragment.newInstance())
                    .commit();
        }

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(getResources().getString(R.string.scan_paths));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button just finishes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
