package eu.brisario.photomap;

import android.os.Bundle;

import app.bitmap.FileInfoActivity;

import theme.ThemeHelper;

/**
 * The details screen of the gallery: the file info of the photo or video in the "uri" extra, in
 * the app theme.
 */
public class PhotoMetadataActivity extends FileInfoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate inflates views.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
}
