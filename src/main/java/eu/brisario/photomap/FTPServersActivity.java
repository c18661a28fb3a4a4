/*
 * Settings screen for FTP servers, tied to the photo map service, with the app theme applied
 * before the base class creates its views.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.drives.FtpSettingsActivity;

import theme.ThemeHelper;

public class FTPServersActivity extends FtpSettingsActivity<PhotoMapService> {

	public FTPServersActivity() {
		super(PhotoMapService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
}
