/*
 * Builds the settings screen from an XML preference resource and attaches click and change
 * handlers to its entries. Several entries open other activities; others start work such as a
 * OneDrive connect or disconnect with a rescan, a time-zone scan, clearing the map tile cache, or
 * a diary text export through the system document picker. Two reminder times are stored as hour
 * and minute ints, edited with time pickers, shown as H:MM summaries, and turned into daily
 * repeating alarms by the static schedule methods, which take any Context. The shared-preference
 * listener is active only between onResume and onPause, and while it is active, toggling a
 * reminder switch reschedules or cancels that reminder's alarm.
 */
package app.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.TimePicker;
import android.widget.Toast;

import app.drives.OneDriveStore;

import app.store2.ObjectStore;

import app.format.FormatUtils;

import app.track.DistanceStore;

import app.util.AppPreferences;
import app.util.ContextChecks;
import app.util.TimeZones;

import app.base.BaseActivity;

import cache.CacheStats;

import com.microsoft.graph.requests.GraphServiceClient;

import eu.brisario.photomap.FTPServersActivity;
import eu.brisario.photomap.LocalDirsActivity;
import eu.brisario.photomap.NetworkDrivesActivity;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.UriPermissionsActivity;
import eu.brisario.photomap.cloud.DropboxActivity;
import eu.brisario.photomap.cloud.GoogleDriveActivity;
import eu.brisario.photomap.diary.AlarmReceiver;
import eu.brisario.photomap.diary.DiaryDatabase;
import eu.brisario.photomap.pro.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.loader.BitmapLoader;

import app.logging.ActivityLogger;

import onedrive.AuthCallback;
import onedrive.OneDriveAuth;
import onedrive.OneDriveSession;

import org.json.JSONException;

import tiles.TileCache;
import tiles.TileProviders;

public class SettingsFragment extends PreferenceFragment
		        implements OnPreferenceChangeListener, OnSharedPreferenceChangeListener, OnPreferenceClickListener {
	
	/**
	 * Stores the title in the arguments under the key dir.
	 */
	public static Fragment newInstance(String title) {
		PreferenceFragment f = new SettingsFragment();
		
		Bundle b = new Bundle(); 
		b.putSerializable("dir", title); 
		f.setArguments(b);

		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Each findPreference call below expects its key to exist in this resource, because the
    	// result is used without a null check.
    	addPreferencesFromResource(R.xml.preferences);
    	findPreference("pref_media_directories").setOnPreferenceClickListener(this);
    	findPreference("pref_network_media_directories").setOnPreferenceClickListener(this);
    	
    	// The checkbox state is taken from AppPreferences.isMilesUnits, not from the checkbox's
    	// own stored value.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	((CheckBoxPreference) findPreference("pref_key_miles")).setChecked(AppPreferences.isMilesUnits(preferences));
    	
    	findPreference("pref_ftp_servers").setOnPreferenceClickListener(this);
    	findPreference("pref_enable_write_access").setOnPreferenceClickListener(this);
    	findPreference("pref_dropbox").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    		Intent diaryIntent = new Intent(getActivity(), DropboxActivity.class);
		        startActivity(diaryIntent);
		        return true;
			}
		});
    	findPreference("pref_google_drive").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    		Intent diaryIntent = new Intent(getActivity(), GoogleDriveActivity.class);
		        startActivity(diaryIntent);
		        return true;
			}
		});
    	
    	// With android.preference, the two-state preference has already toggled itself by the time
    	// this listener runs, so isChecked gives the new state and unchecked means OneDrive was
    	// just switched off.
    	findPreference("pref_one_drive").setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
    		static private void showConnectError(final Activity activity, JSONException e) {
    			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    		}
    		
    		static private void showScanningToast(final Activity activity) {
    			Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
    		}
    		
    		static private void showSignInError(final Activity activity, JSONException e) {
    			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    		}
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Activity activity = getActivity();
				TwoStatePreference oneDrive = (TwoStatePreference) preference;
				// Switching off removes the store entry, clears the saved account, and then asks
				// the logger for a scan with argument 10.
				if (!oneDrive.isChecked()) {
					try {
						OneDriveStore.remove(activity, "OneDrive", "");
					} catch (JSONException e) {
						activity.runOnUiThread(() -> showConnectError(activity, e));
						// If removing fails, only the error toast is shown; the account is kept
						// and no scan is requested.
						return true;
					}
					OneDriveSession oneDriveSession = new OneDriveSession(PreferenceManager.getDefaultSharedPreferences(activity));
					oneDriveSession.setAccount(null);
					// The cast requires the host activity to be a BaseActivity; if it has no
					// logger, both the scan and its toast are skipped.
					BaseActivity baseActivity = (BaseActivity) activity;
					ActivityLogger logger = baseActivity.getActivityLogger();
					if (logger != null) {
						logger.requestScan(10);
						activity.runOnUiThread(() -> showScanningToast(activity));
					}
					return true;
				}
				try {
					// A failed add is only reported, and the code still goes on to check the
					// client and may still sign in.
					OneDriveStore.add(activity, "OneDrive", "");
				} catch (JSONException e) {
					activity.runOnUiThread(() -> showSignInError(activity, e));
				}
				// When a client already exists the scan is requested at once; otherwise sign-in
				// runs first and onSuccess requests the scan.
				if (OneDriveAuth.getClient() != null) {
					BaseActivity baseActivity = (BaseActivity) activity;
					ActivityLogger logger = baseActivity.getActivityLogger();
					if (logger != null) {
						logger.requestScan(10);
						Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
					}
				} else {
					OneDriveAuth.signIn(activity, R.raw.msal_config_release, new AuthCallback() {
						
						static private void showScanningToast(final Activity activity) {
							Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
						}
						
						static private void showAuthError(final Activity activity, Exception e) {
							Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void onError(Exception e) {
							// The toast goes through runOnUiThread so it is shown on the main
							// thread, whichever thread delivers the callback.
							activity.runOnUiThread(() -> showAuthError(activity, e));
						}
						
						@Override
						public void onSuccess(GraphServiceClient clientHandle) {
							BaseActivity baseActivity = (BaseActivity) activity;
							ActivityLogger logger = baseActivity.getActivityLogger();
							if (logger != null) {
								logger.requestScan(10);
								activity.runOnUiThread(() -> showScanningToast(activity));
							}
						}
						
					}, new OneDriveSession(PreferenceManager.getDefaultSharedPreferences(activity)));
				}
				return true;
			}

		});
    	findPreference("pref_rescan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Activity activity = getActivity();

				// The store is taken and then released around the single clearRefreshTimes call.
				BitmapLoader store = ObjectStore.getInstance(activity);
				store.clearRefreshTimes();
				ObjectStore.release();
				Toast.makeText(activity, R.string.message_rescan, Toast.LENGTH_LONG).show();
				return true;
			}
		});
    	Preference reminderPref = findPreference("pref_key_notification_time_look_back");
		reminderPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Read when the picker opens, so it starts at the stored time, or at 12:00 when
				// nothing is stored.
				SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						getPreferenceManager().getSharedPreferences().edit()
						.putInt("lookBackReminderHourOfDay", hour)
						.putInt("lookBackReminderMinute", minute)
						.apply();
						// Only the minute is zero-padded: hour 9 and minute 5 show as 9:05, and
						// hour 14 with minute 30 shows as 14:30.
						findPreference("pref_key_notification_time_look_back").setSummary(hour + ":" + new DecimalFormat("00").format(minute));
						// Rescheduling after the edit is applied lets the alarm take the new hour
						// and minute.
						scheduleLookBackReminder(getActivity());
					}
				}, getLookBackReminderHour(sharedPreferences), getLookBackReminderMinute(sharedPreferences), true).show();
				return true;
			}
		});
		// The summaries are set once here from the stored values; after that, only onTimeSet
		// changes them.
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		reminderPref.setSummary(getLookBackReminderHour(sharedPreferences) + ":" + new DecimalFormat("00").format(getLookBackReminderMinute(sharedPreferences)));

		reminderPref = findPreference("pref_key_notification_time");
		reminderPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						getPreferenceManager().getSharedPreferences().edit()
						.putInt("reminderHourOfDay", hour)
						.putInt("reminderMinute", minute)
						.apply();
						findPreference("pref_key_notification_time").setSummary(hour + ":" + new DecimalFormat("00").format(minute));
						scheduleDailyReminder(getActivity());
					}
				}, getReminderHour(sharedPreferences), getReminderMinute(sharedPreferences), true).show();
				return true;
			}
		});
		reminderPref.setSummary(getReminderHour(sharedPreferences) + ":" + new DecimalFormat("00").format(getReminderMinute(sharedPreferences)));
		
		Preference diaryExport = findPreference("pref_key_diary_export_txt");
		// If ensureStorageReady returns false, the export entry gets an icon and opens the
		// purchase dialog instead of the file picker.
		if (ContextChecks.ensureStorageReady(getActivity())) {
			diaryExport.setOnPreferenceClickListener(this);
		} else {
			diaryExport.setIcon(R.drawable.menu_pro);
			diaryExport.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DialogFragment purchaseDialog = InAppProductsDialogFragment.newInstance();
	    			// Not cancelable, so back presses and outside taps do not dismiss it.
	    			purchaseDialog.setCancelable(false);
					purchaseDialog.show(getFragmentManager(), "Purchase Dialog");
					return true;
				}
			});
			
		}
		
		Preference osmCacheSize = findPreference("pref_osm_max_cache_size");
		// Fills both cache summaries at start; the clear-cache summary is worked out on a
		// background thread and appears later.
		updateSummary("pref_osm_max_cache_size");
		osmCacheSize.setOnPreferenceChangeListener(this);
		osmCacheSize = findPreference("pref_osm_clear_cache");
		updateSummary("pref_osm_clear_cache");
		osmCacheSize.setOnPreferenceClickListener(this);
		
		findPreference("pref_detect_time_zones").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Activity activity = getActivity();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				// The scan time is saved before the thread starts, so it is recorded even when
				// there is no logger and no scan runs.
				sharedPreferences.edit().putLong("lastTimeZonesScan", new Date().getTime()).apply();
				Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
				// The scan runs off the main thread; it takes the account from the activity's
				// logger and does nothing when the logger is null.
				new Thread("Time Zone Scanner") {
					public void run() {
						ActivityLogger logger = ((BaseActivity) activity).getActivityLogger();
						if (logger != null) {
							TimeZones.detectTimeZones(activity, logger.getExecutor().getAccount(), DistanceStore.getInstance(activity), null);
						}
					}
				}.start();
				return true;
			}
		});
    }
    
	public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so preference changes are handled only while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A reminder switch re-runs its scheduler, which reads the new value and either sets or
		// cancels the alarm; any other key goes to updateSummary, which reacts only to the two
		// cache keys.
		if (key.equals("pref_key_daily_reminder")) {
			scheduleDailyReminder(getActivity());
		} else if (key.equals("pref_key_daily_reminder_look_back")) {
			scheduleLookBackReminder(getActivity());
		} else {
			updateSummary(key);
		}
	}

	/**
	 * Shared handler for the entries that were given this fragment as click listener; it returns
	 * false for any key it does not handle.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("pref_media_directories")) {
    		startActivity(new Intent(getActivity(), LocalDirsActivity.class));
    		return true;
    	}
		if (key.equals("pref_network_media_directories")) {
    		startActivity(new Intent(getActivity(), NetworkDrivesActivity.class));
    		return true;
    	}
		if (key.equals("pref_ftp_servers")) {
			startActivity(new Intent(getActivity(), FTPServersActivity.class));
			return true;
		}
		if (key.equals("pref_enable_write_access")) {
			startActivity(new Intent(getActivity(), UriPermissionsActivity.class));
			return true;
		}
		if (key.equals("pref_key_diary_export_txt")) {
			// The suggested name is the current date in year-month-day form plus .txt.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Intent filePicker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			filePicker.addCategory(Intent.CATEGORY_OPENABLE);
			filePicker.setType("*/*");
			filePicker.putExtra(Intent.EXTRA_TITLE, format.format(new Date()) + ".txt");
			// Request code 9286 is matched in onActivityResult to start the export.
			startActivityForResult(filePicker, 9286);
			return true;
		}
		if (key.equals("pref_osm_clear_cache")) {
            // Clearing runs off the main thread; updateSummary then starts its own thread to count
            // the cache again.
            new Thread() {
				public void run() {
					TileProviders.get("OSM").clearCache();
					updateSummary(key);
				}
			}.start();
            return true;
		}
		return false;
	}
	
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		String key = preference.getKey();
        if (key.equals("pref_osm_max_cache_size")) {
			// Only whole numbers from 0 to 1000 inclusive are accepted; returning false rejects
			// the change, so the stored value stays the same, and isInRange has already shown the
			// toast.
			if (isInRange(0, 1000, newValue.toString())) {
				new Thread() {
					public void run() {
						// The entry is in megabytes and multiplied by 1,000,000, so 50 becomes
						// 50,000,000 bytes.
						TileProviders.get("OSM").setMaxSize(1000000L * Long.parseLong(newValue.toString()));
						// The max-size summary changes a preference, so it is posted to the main
						// looper; the clear-cache update starts its own thread and posts its
						// result itself.
						new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> updateSummary(key));
						updateSummary("pref_osm_clear_cache");
					}
				}.start();
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// A cancelled pick, a missing result intent or a missing URI ends here without exporting.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (resultData == null)
			return;
		Uri uri = resultData.getData();
		if (uri == null)
			return;
		switch (requestCode) {
			// file picked for the diary text export
			case 9286:
				exportDiary(uri);
				break;
		}
	}
	
	/**
	 * Writes the diary as text to the picked document on a background thread, with a toast before
	 * it starts and another if it fails.
	 */
	private void exportDiary(final Uri uri) {
		final Activity activity = getActivity();
		Toast.makeText(activity, R.string.message_exporting, Toast.LENGTH_LONG).show();
		new Thread("DiaryExport") {
			
			private void showExportError(Exception e) {
				Toast.makeText(activity, "Error exporting diary. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			
			public void run() {
				PrintWriter out = null;
				try {
					// Writes to whatever document the picker returned; the OutputStreamWriter has
					// no charset given, so it uses the platform default.
					DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(activity.getContentResolver().openOutputStream(uri)));
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));
					DiaryDatabase database = DiaryDatabase.getInstance(activity);
					try {
						database.exportText(out);
					} finally {
						// Released in finally, so the database is freed even when exportText
						// throws.
						DiaryDatabase.release();
					}
					out.close();
					// PrintWriter does not throw on write errors, so checkError after close is how
					// a failed write is found; the IOException sends it to the error toast.
					if (out.checkError()) {
						throw new IOException("Write failed");
					}
				} catch (Exception e) {
					activity.runOnUiThread(() -> showExportError(e));
				}
				if (out != null) {
					out.close();
				}
			}
			
		}.start();
	}
	
	/**
	 * Returns whether value parses as an int in the inclusive range lower to upper; a parse
	 * failure and an out-of-range value both show the same toast and return false. With 0 and
	 * 1000: 1000 passes, while 1001 and 12.5 fail.
	 */
	private boolean isInRange(int lower, int upper, String value) {
		int intValue;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (intValue >= lower && intValue <= upper) {
			return true;
		}
		Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private void updateSummary(final String key) {
		switch (key) {
    	case "pref_osm_clear_cache":
    		// The cache stats are read off the main thread and then posted to the UI; nothing is
    		// posted when the cache, the stats or the activity is missing.
    		new Thread() {
				public void run() {
					TileCache cache = TileProviders.get("OSM");
					if (cache == null) {
						return;
					}
					final CacheStats stats = cache.getStats();
					if (stats == null) {
						return;
					}
		    		Activity activity = getActivity();
		    		// getActivity returns null once the fragment is detached, so nothing is posted
		    		// then.
		    		if (activity == null) {
		    			return;
		    		}
		    		activity.runOnUiThread(() -> showCacheSummary(stats, key));
				}
    			
    			private void showCacheSummary(CacheStats stats, String key) {
    				// An empty cache gets an empty summary, and this also keeps the average below
    				// from dividing by a zero file count.
    				if (stats.getFileCount() == 0) {
    		    		findPreference(key).setSummary("");
    		    		return;
    				}
    	    		if (!isAdded()) {
    	    			return;
    	    		}
    				// Example: 12,500,000 bytes in 250 files shows 12.5 MB, the tile count 250,
    				// and after the diameter sign an average of 50,000 bytes formatted by
    				// formatFileSize.
    				findPreference(key).setSummary(
    						(new DecimalFormat("#0.0").format(stats.getTotalBytes() / (1.0d * 1000000.0d)))
    						+ " MB" + " | " + getResources().getString(R.string.title_tiles) + ": " + stats.getFileCount() + ", " + "\u2300"
    						+ FormatUtils.formatFileSize(Math.round((1.0d * stats.getTotalBytes()) / stats.getFileCount())));
    			}
    		}.start();
    		break;
		case "pref_osm_max_cache_size":
			// The value is stored as a string, with 50 as the default when unset.
			int size = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(key, "50"));
			Preference osmCacheSize = findPreference(key);
			osmCacheSize.setSummary(size + " MB");
			break;
		}
		
	}
	
	/**
	 * Both reminders are on by default.
	 */
	private static boolean isDailyReminderEnabled(SharedPreferences preferences) {
		return preferences.getBoolean("pref_key_daily_reminder", true);
	}
	
	private static boolean isLookBackReminderEnabled(SharedPreferences preferences) {
		return preferences.getBoolean("pref_key_daily_reminder_look_back", true);
	}
	
	/**
	 * Default times: the daily reminder is at 19:30 and the look-back reminder at 12:00.
	 */
	private static int getReminderHour(SharedPreferences preferences) {
		return preferences.getInt("reminderHourOfDay", 19);
	}
	
	private static int getLookBackReminderHour(SharedPreferences preferences) {
		return preferences.getInt("lookBackReminderHourOfDay", 12);
	}
	
	private static int getReminderMinute(SharedPreferences preferences) {
		return preferences.getInt("reminderMinute", 30);
	}
	
	private static int getLookBackReminderMinute(SharedPreferences preferences) {
		return preferences.getInt("lookBackReminderMinute", 0);
	}
	
	/**
	 * Sets or cancels a daily repeating alarm that broadcasts to AlarmReceiver at the stored
	 * reminder time.
	 */
	public static void scheduleDailyReminder(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The same intent, request code 0 and FLAG_UPDATE_CURRENT give back the same PendingIntent
		// each time, so cancel and setRepeating replace the earlier alarm and do not add a second
		// one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!isDailyReminderEnabled(sharedPreferences)) {
			alarmManager.cancel(alarmIntent);
		} else {
			// Takes the current time, sets the stored hour and minute with zero seconds, and moves
			// to the next day if that moment has passed. Example: at 20:00 with a 19:30 reminder,
			// the first alarm is at 19:30 tomorrow.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, getReminderHour(sharedPreferences));
			calendar.set(Calendar.MINUTE, getReminderMinute(sharedPreferences));
			calendar.set(Calendar.SECOND, 0);
			Calendar now = Calendar.getInstance();
			if (calendar.before(now)) {
				calendar.add(Calendar.DATE, 1);
			}
			// RTC alarms do not wake the device; one due while it sleeps is delivered when it next
			// wakes.
			alarmManager.setRepeating(AlarmManager.RTC, calendar
					.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
		}
	}
	
	/**
	 * Works like scheduleDailyReminder, but at the look-back time, and the alarm starts
	 * PhotoMapService with the action lookback.
	 */
	public static void scheduleLookBackReminder(Context context) {
		Intent intent = new Intent(context, PhotoMapService.class);
		intent.setAction("lookback");
		PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!isLookBackReminderEnabled(sharedPreferences)) {
			alarmManager.cancel(alarmIntent);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, getLookBackReminderHour(sharedPreferences));
			calendar.set(Calendar.MINUTE, getLookBackReminderMinute(sharedPreferences));
			calendar.set(Calendar.SECOND, 0);
			Calendar now = Calendar.getInstance();
			if (calendar.before(now)) {
				calendar.add(Calendar.DATE, 1);
			}
			alarmManager.setRepeating(AlarmManager.RTC, calendar
					.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
		}
	}
}
