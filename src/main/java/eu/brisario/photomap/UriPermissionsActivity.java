/*
 * Builds on OneDriveActivity, typed to PhotoMapService, and after the base setup sets the action
 * bar title to the write-access preference string.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.drives.OneDriveActivity;
import app.R;

import theme.ThemeHelper;

/**
 * Folder trees with write access (SAF grants), bound to PhotoMapService.
 */
public class UriPermissionsActivity extends OneDriveActivity<PhotoMapService> {

	public UriPermissionsActivity() {
		super(PhotoMapService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate, so the views the base class creates already use the app
		// theme.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.pref_enable_write_access);
	}
}
