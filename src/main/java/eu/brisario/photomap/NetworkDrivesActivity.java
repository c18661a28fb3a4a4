/*
 * Screen for managing network drives for the photo map service, applying the app theme before the
 * base class sets up its views.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.drives.NetworkDriveActivity;

import theme.ThemeHelper;

public class NetworkDrivesActivity extends NetworkDriveActivity<PhotoMapService> {

	public NetworkDrivesActivity() {
		super(PhotoMapService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
}
