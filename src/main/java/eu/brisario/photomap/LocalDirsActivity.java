/*
 * Screen for managing local scan paths for the photo map service; the app theme is set before the
 * base class builds its views.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.drives.ScanPathsActivity;

import theme.ThemeHelper;

public class LocalDirsActivity extends ScanPathsActivity<PhotoMapService> {

	public LocalDirsActivity() {
		super(PhotoMapService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
}
