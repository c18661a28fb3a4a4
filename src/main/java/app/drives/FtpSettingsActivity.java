/*
 * Screen that hosts FtpServerListFragment in its fragment container, with an up button that closes
 * it. FtpServerDialog calls refreshServers after a save so the list matches the store, and on
 * destruction the activity asks the activity logger, when one is available, for a scan.
 */
package app.drives;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.R;
import app.base.BaseActivity;
import app.logging.ActivityLogger;

public class FtpSettingsActivity<S> extends BaseActivity<S> {

    public FtpSettingsActivity(Class<S> componentClass) {
        super(componentClass, 1);
    }

    public void refreshServers() {
        // The cast assumes the container still holds the list fragment that onCreate placed there.
        FtpServerListFragment f = (FtpServerListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
        f.refresh();
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    protected void onDestroy() {
        ActivityLogger l = getActivityLogger();
        if (l != null) {
            l.requestScan(11);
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
                    .replace(R.id.fragmentContainer, FtpServerListFragment.newInstance())
                    .commit();
        }

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(R.string.ftp_servers);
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
