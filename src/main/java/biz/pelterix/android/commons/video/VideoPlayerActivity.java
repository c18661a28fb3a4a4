/*
 * Hosts a VideoFragment for a URI taken from a VIEW intent's data or from the "uri" extra. A
 * background thread resolves the display name and posts it to the action bar title. Back and up
 * presses go to a fragment implementing BackHandler. The options menu rotates the screen, shares
 * file URIs and toggles the copyWholeFileFirst preference. That toggle is shown only for schemes
 * other than content, file, http, https and rtsp.
 */
package biz.pelterix.android.commons.video;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import callbacks.BackHandler;


import app.files.FileTransfer;
import app.files.DocumentFile;

import java.io.IOException;

import res.MenuIds;
import res.StringIds;
import res.ThemeIds;
import res.ViewIds;

public class VideoPlayerActivity extends AppCompatActivity
{
	private Uri uri;
	
	/**
	 * The preference defaults to false and is flipped by the copyWholeFileFirst menu item.
	 */
	boolean isCopyWholeFileFirst()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("copyWholeFileFirst", false);
	}
	
	@Override
	public void onBackPressed()
	{
		final FragmentManager fragmentMgr = getFragmentManager();
		final Fragment fragmentById = fragmentMgr.findFragmentById(android.R.id.content);
		// The fragment handles back first; default back runs only if it is not a BackHandler or
		// handleBack returns false.
		if(!(fragmentById instanceof BackHandler) || !((BackHandler) fragmentById).handleBack())
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setTheme(ThemeIds.videoPlayer);
		super.onCreate(savedInstanceState);
		(getWindow()).requestFeature(9);
		final ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowHomeEnabled(true);
		// Alpha 136 of 255 gives translucent black, and the same drawable serves all three action
		// bar backgrounds.
		final ColorDrawable colorDrawable = new ColorDrawable(Color.argb(136, 0, 0, 0));
		supportActionBar.setBackgroundDrawable(colorDrawable);
		supportActionBar.setStackedBackgroundDrawable(colorDrawable);
		supportActionBar.setSplitBackgroundDrawable(colorDrawable);
		// VIEW intents carry the URI as data; other launches must supply it as a "uri" string
		// extra.
		this.uri = ("android.intent.action.VIEW".equals(this.getIntent().getAction()) ? this.getIntent().getData() : Uri.parse(this.getIntent().getExtras().getString("uri")));
		// A null uri also makes onPrepareOptionsMenu hide the share and copy options.
		if(this.uri == null) {
			Toast.makeText(this, "Can't play video. URI is missing.", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		final DocumentFile fromUri;
		try {
			fromUri = FileTransfer.fromUri(this, this.uri);
		}
		catch(final IOException ex) {
			Toast.makeText(this, "Can't play video. " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			this.finish();
			// Clearing uri after finishing hides the share and copy options, as for a missing URI.
			this.uri = null;
			return;
		}
		// Resolve the display name off the UI thread, then show it as the title
		new Thread() {
			private void showTitle(final String inTitle) {
				final ActionBar supportActionBar = VideoPlayerActivity.this.getSupportActionBar();
				if(supportActionBar != null)
					supportActionBar.setTitle(inTitle);
			}
			
			@Override
			public void run() {
				String s = null;
				try {
					// For content URIs the name comes from androidx DocumentFile; other schemes
					// use fromUri.getName, whose IOException leaves s null.
					if(fromUri.getUri().getScheme().equals("content"))
						s = androidx.documentfile.provider.DocumentFile.fromSingleUri(VideoPlayerActivity.this, VideoPlayerActivity.this.uri).getName();
					else
						s = fromUri.getName();
				}
				catch(final IOException ex) {}
				final String title;
				if(s == null) {
					title = VideoPlayerActivity.this
						.getResources().getString(StringIds.untitled);
				}
				else {
					title = s;
				}
				// The action bar may only be changed on the UI thread, so the title is posted
				// there.
				VideoPlayerActivity.this.runOnUiThread(() -> showTitle(title));
			}
		}.start();
		// After recreation the FragmentManager restores the fragment, so it is added only on a
		// fresh start.
		if(savedInstanceState == null) {
			final Fragment newInstance = VideoFragment.newInstance(this.uri);
			(this.getFragmentManager().beginTransaction()).add(16908290, newInstance).commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(MenuIds.videoPlayer, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		// The result of handleBack is ignored here; the activity finishes either way.
		if(itemId == 16908332) {
			final FragmentManager fragmentMgr = getFragmentManager();
			final Fragment fragmentById = fragmentMgr.findFragmentById(android.R.id.content);
			if(fragmentById instanceof BackHandler)
				((BackHandler) fragmentById).handleBack();
			this.finish();
			return true;
		}
		if(itemId == ViewIds.rotate) {
			// Portrait switches to landscape and landscape to portrait; any other orientation
			// value is left unchanged.
			final int orientation = this.getResources().getConfiguration().orientation;
			if(orientation != Configuration.ORIENTATION_PORTRAIT) {
				if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			return true;
		}
		if(itemId == ViewIds.share) {
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("video/*");
			// The video is shared as an EXTRA_STREAM attachment; this item is visible only for
			// file URIs.
			intent.putExtra("android.intent.extra.STREAM", this.uri);
			this.startActivity(Intent.createChooser(intent, this.getResources().getString(StringIds.shareVia)));
			return true;
		}
		if (itemId == ViewIds.copyWholeFileFirst) {
			// Flips the stored preference and keeps the item's checkmark in step with it.
			final boolean copyWholeFileFirst = !this.isCopyWholeFileFirst();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("copyWholeFileFirst", copyWholeFileFirst).apply();
			menuItem.setChecked(copyWholeFileFirst);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if(this.uri == null) {
			menu.findItem(ViewIds.share).setVisible(false);
			menu.findItem(ViewIds.copyOptions).setVisible(false);
		}
		else {
			final String scheme = this.uri.getScheme();
			menu.findItem(ViewIds.share).setVisible(scheme.equals("file"));
			// A scheme outside this list, such as "ftp", shows the copy options, and the checkmark
			// is refreshed from the preference each time the menu is prepared.
			if(scheme.equalsIgnoreCase("content") || scheme.equalsIgnoreCase("file") ||
					scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") ||
					scheme.equalsIgnoreCase("rtsp")) {
				menu.findItem(ViewIds.copyOptions).setVisible(false);
			}
			else {
				menu.findItem(ViewIds.copyOptions).setVisible(true);
				menu.findItem(ViewIds.copyWholeFileFirst).setChecked(this.isCopyWholeFileFirst());
			}
		}
		return true;
	}
}
