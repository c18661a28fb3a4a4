package eu.brisario.photomap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.backup.BackupFragment;
import app.backup.SettingsFragment;
import app.base.BaseActivity;

import eu.brisario.photomap.pro.R;

import theme.ThemeHelper;

/**
 * The settings screen (SettingsFragment), or with the action "backup" the backup and restore
 * screen (BackupFragment), bound to PhotoMapService: the settings' rescan, OneDrive and time zone
 * entries use the service.
 */
public class SettingsActivity extends BaseActivity<PhotoMapService> {

    /** The action that opens backup and restore instead of the settings. */
    public static final String ACTION_BACKUP = "backup";

    public SettingsActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates views.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        boolean backup = ACTION_BACKUP.equals(getIntent().getAction());
        String title = getString(backup ? R.string.title_backup_restore : R.string.title_settings);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = backup ? BackupFragment.newInstance(title) : SettingsFragment.newInstance(title);
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(title);
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
