/*
 * Settings screen for background location logging: it checks the numeric logging settings, shows
 * their current values as summaries, and passes changed settings on to the host's
 * GeoLoggingService. Night-mode on and off times come from 24-hour time pickers and are saved as
 * plain ints. Each save reschedules a daily repeating alarm that starts DranoVioService with
 * PASSIVE_GEOLOGGING at the on time or ACTIVE_GEOLOGGING at the off time. Import and export open
 * the system document picker with a request code, and onActivityResult sends the chosen Uri to a
 * worker thread. On that thread, GPX/KML tracks are parsed into trips and stored points, or the
 * stored data is written out as GPX or KML. The shared-preference listener is registered only
 * between onResume and onPause.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.files.FileTransfer;

import app.format.FormatUtils;

import app.track.ConfirmDialog;
import app.track.DistanceStore;
import app.track.GeoLoggingService;
import app.track.GeoPrefs;
import app.track.ServiceProvider;
import app.track.TrackExporter;
import app.track.TrackPoint;

import eu.brisario.photomap.dranovio.DranoVioService;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.TripDatabase;

import gpx.GpxParser;
import gpx.Track;
import kml.KmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The host activity must implement ServiceProvider: the preset clicks and every shared-preference
 * change cast getActivity() to it to reach the logging service.
 */
public class DranoVioSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These keys must match the keys in the preferences XML loaded in onCreate, because
     * findPreference and the listener switches look preferences up by these strings.
     */
    private static final String GEO_LOGGING_KEY = "pref_key_geo_logging";
    private static final String GEO_LOGGING_ACTIVE_KEY = "pref_key_geo_logging_active";
    private static final String GEO_LOGGING_INTERVAL_KEY = "pref_key_geo_logging_interval";
    private static final String GEO_LOGGING_UPDATE_INTERVAL_KEY = "pref_key_geo_logging_update_interval";
    private static final String GEO_LOGGING_ACCURACY_LIMIT_KEY = "pref_key_geo_logging_accuracy_limit";
    private static final String GEO_LOGGING_GPS_KEY = "pref_key_geo_logging_gps";
    private static final String GEO_LOGGING_NETWORK_KEY = "pref_key_geo_logging_network";
    private static final String IGNORE_NETWORK_KEY = "pref_key_ignore_network";
    private static final String NIGHT_MODE_KEY = "pref_key_night_mode";
    private static final String NIGHT_MODE_ON_TIME_KEY = "pref_key_night_mode_on_time";
    private static final String NIGHT_MODE_OFF_TIME_KEY = "pref_key_night_mode_off_time";
    /**
     * The night-mode hours and minutes are stored as ints under these keys, separate from the two
     * time preferences, which only open a picker and show the time as a summary.
     */
    private static final String NIGHT_MODE_ON_HOUR_OF_DAY_KEY = "nightModeOnHourOfDay";
    private static final String NIGHT_MODE_ON_MINUTE_KEY = "nightModeOnMinute";
    private static final String NIGHT_MODE_OFF_HOUR_OF_DAY_KEY = "nightModeOffHourOfDay";
    private static final String NIGHT_MODE_OFF_MINUTE_KEY = "nightModeOffMinute";
    private static final String EXTREMELY_OFTEN_KEY = "pref_key_extremely_often";
    private static final String VERY_OFTEN_KEY = "pref_key_very_often";
    private static final String OFTEN_KEY = "pref_key_often";
    private static final String MEANS_KEY = "pref_key_means";
    private static final String RARE_KEY = "pref_key_rare";
    private static final String VERY_RARE_KEY = "pref_key_very_rare";
    private static final String IMPORT_GPX_KEY = "pref_key_import_gpx";
    private static final String IMPORT_KML_KEY = "pref_key_import_kml";
    private static final String EXPORT_GEO_DATA_KEY = "pref_key_geo_logging_export";
    private static final String EXPORT_KML_KEY = "pref_key_geo_logging_export_kml";

    // request codes of the document picker
    private static final int EXPORT_GEO_DATA = 3848;
    private static final int EXPORT_KML = 4985;
    private static final int IMPORT_GPX = 5086;
    private static final int IMPORT_KML = 5091;

    /**
     * Posts one low-priority notification that names the imported document and how many positions
     * were stored. Called from the import worker threads once parsing and saving are done.
     */
    private static void showImportNotification(Context context, Uri uri, long positions, String channelId, int id) {

        String uriDisplayName = null;
        // If the display name cannot be read, the title falls back to the full Uri string.
        try {
            uriDisplayName = FileTransfer.fromUri(context, uri).getName();
        } catch (IOException e) {
            // just ignore
        }
        String title = uriDisplayName == null ? uri.toString() : uriDisplayName;

        // Priority -1 is NotificationCompat.PRIORITY_LOW, matching the IMPORTANCE_LOW channel
        // below for Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(positions + " " + context.getString(R.string.part_geo_positions))
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(-1);
        // On Android 8+ a notification without a registered channel is not shown. Creating a
        // channel with an id that already exists does not add a second one, so calling this on
        // every import is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.title_import),
                    NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The id is fixed for each import kind, so a new import of the same kind replaces the
        // earlier notification instead of adding another.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Writes the stored geo data as a report to the document the user created, on a new thread so
     * the UI thread does not block on file I/O. The toast appears at once, before the write
     * starts.
     */
    private void exportGpx(final Uri uri) {
        final Activity activity = getActivity();
        Toast.makeText(activity, R.string.message_exporting, Toast.LENGTH_LONG).show();
        (new Thread("ExportGPX") {
            // Toasts need the UI thread, so the worker thread only reaches this through
            // runOnUiThread.
            private static void showError(Activity activity, Exception ex) {
                Toast.makeText(activity, "Cannot export gpx file. " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                OutputStream stream = null;
                try {
                    // openOutputStream can fail when the Uri cannot be opened for writing. Any
                    // exception from opening or writing ends up in the error toast.
                    stream = new BufferedOutputStream(activity.getContentResolver().openOutputStream(uri));
                    DistanceStore.getInstance(activity).exportReport(stream);
                } catch (final Exception ex) {
                    activity.runOnUiThread(() -> showError(activity, ex));
                }
                // The stream is closed whether or not the export failed. A failure while closing
                // is dropped, because the error, if any, has already been reported.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }).start();
    }

    /**
     * Same thread and close pattern as exportGpx, but it writes the summary output of
     * DistanceStore to the chosen document.
     */
    private void exportKml(final Uri uri) {
        final Activity activity = getActivity();
        Toast.makeText(activity, R.string.message_exporting, Toast.LENGTH_LONG).show();
        (new Thread("ExportKML") {
            private static void showError(Activity activity, FileNotFoundException ex) {
                Toast.makeText(activity, "Cannot export KML file. " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                OutputStream stream = null;
                // Only a FileNotFoundException from opening the document reaches the error toast.
                try {
                    stream = new BufferedOutputStream(activity.getContentResolver().openOutputStream(uri));
                    // The two string arguments are fixed values given to exportSummary.
                    DistanceStore.getInstance(activity).exportSummary(stream, "PhotoMap", "");
                } catch (final FileNotFoundException ex) {
                    activity.runOnUiThread(() -> showError(activity, ex));
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }).start();
    }

    /**
     * Defaults: night mode switches off at 5:00 and on at 23:00. These values feed both the alarm
     * schedules and the time pickers, so the defaults must stay the same in all of them.
     */
    private static int getNightModeOffHour(SharedPreferences prefs) {
        return prefs.getInt(NIGHT_MODE_OFF_HOUR_OF_DAY_KEY, 5);
    }

    private static int getNightModeOffMinute(SharedPreferences prefs) {
        return prefs.getInt(NIGHT_MODE_OFF_MINUTE_KEY, 0);
    }

    private static int getNightModeOnHour(SharedPreferences prefs) {
        return prefs.getInt(NIGHT_MODE_ON_HOUR_OF_DAY_KEY, 23);
    }

    private static int getNightModeOnMinute(SharedPreferences prefs) {
        return prefs.getInt(NIGHT_MODE_ON_MINUTE_KEY, 0);
    }

    /**
     * Reads a GPX document on a worker thread and turns each non-empty track into stored track
     * points, adding a trip record when none exists for its time span. A notification with the
     * stored point count is posted at the end.
     */
    private void importGpx(final Uri uri) {
        final Activity activity = getActivity();
        // activity and context are the same object. activity is used for runOnUiThread and the
        // database, context for file access and stores.
        final Context context = getActivity();
        Toast.makeText(context, R.string.message_importing, Toast.LENGTH_LONG).show();
        (new Thread() {

            private static void showImportError(Context context, IOException ex) {
                Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            private static void showParseError(Context context, Exception ex) {
                Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                InputStream stream;
                // If the document cannot be opened, the error is toasted on the UI thread and the
                // thread ends before anything is parsed.
                try {
                    stream = new BufferedInputStream(FileTransfer.fromUri(context, uri).openInputStream());
                } catch (final IOException ex) {
                    activity.runOnUiThread(() -> showImportError(context, ex));
                    return;
                }

                List<Track> tracks;
                // Any failure while parsing ends the whole import, so a bad file stores nothing at
                // all.
                try {
                    tracks = GpxParser.parse2(stream);
                } catch (final IOException | XmlPullParserException | ParseException ex) {
                    activity.runOnUiThread(() -> showParseError(context, ex));
                    return;
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // just ignore
                    }
                }

                // Counts only points from tracks whose saveRecords call returned normally. A track
                // that throws adds nothing, and the notification still reports the rest.
                long positions = 0;
                TripDatabase tripDatabase = TripDatabase.getInstance(activity);
                for (Track track : tracks) {
                    List<TrackPoint> loggedTrackPoints;
                    List<gpx.TrackPoint> points = track.getPoints();
                    loggedTrackPoints = new ArrayList<>(points.size());
                    // Each GPX point becomes an android Location with provider "gpx". Latitude,
                    // longitude and time are read every time, while elevation and speed are copied
                    // only when present.
                    for (gpx.TrackPoint p : points) {
                        Location loc = new Location("gpx");
                        loc.setLatitude(p.getLatitude().doubleValue());
                        loc.setLongitude(p.getLongitude().doubleValue());
                        loc.setTime(p.getTime().getTime());
                        if (p.getElevation() != null) {
                            loc.setAltitude(p.getElevation().doubleValue());
                        }
                        if (p.getSpeed() != null) {
                            loc.setSpeed(p.getSpeed().floatValue());
                        }

                        TrackPoint pt = new TrackPoint(loc);
                        loggedTrackPoints.add(pt);
                    }

                    // A track with no points gets no trip and no stored records.
                    if (loggedTrackPoints.isEmpty()) {
                        // just ignore
                        continue;
                    }

                    // The trip span is taken from the first and last points in file order. For a
                    // track that runs from 08:00 to 09:30, start is the 08:00 timestamp and end is
                    // the 09:30 one.
                    long start = loggedTrackPoints.get(0).getTime();
                    long end = loggedTrackPoints.get(loggedTrackPoints.size() - 1).getTime();

                    // create trip
                    if (!tripDatabase.tripExists(start, end)) {
                        // A missing track name or description is stored as an empty string. The
                        // creation time is the moment of import.
                        tripDatabase.insertTrip(start, end, null, track.getName() == null ? "" : track.getName(), track.getDescription() == null ? "" : track.getDescription(), "", System.currentTimeMillis(), false);
                    }

                    // store track points
                    try {
                        // The whole track is saved in one call, with true passed as the second
                        // argument.
                        DistanceStore.getInstance(context).saveRecords(loggedTrackPoints, true);
                        // Only points that were saved are counted.
                        positions += loggedTrackPoints.size();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // The database instance is released once, after all tracks have been processed.
                TripDatabase.release();

                // Sent from the worker thread with the total count. Zero is reported when every
                // track was empty or failed to save.
                showImportNotification(context, uri, positions, "GPX Import", 286789906);
            }

        }).start();
    }

    /**
     * KML counterpart of importGpx with the same open, parse, close and store steps. The
     * differences are that points without a timestamp are dropped and trips get empty name and
     * description.
     */
    private void importKml(final Uri uri) {
        final Activity activity = getActivity();
        final Context context = getActivity();
        Toast.makeText(context, R.string.message_importing, Toast.LENGTH_LONG).show();
        (new Thread() {

            private static void showImportError(Activity activity, IOException ex) {
                Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            private static void showParseError(Activity activity, Exception ex) {
                Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                InputStream stream;
                try {
                    // An open failure is shown as a toast and the import stops before parsing.
                    stream = new BufferedInputStream(FileTransfer.fromUri(activity, uri).openInputStream());
                } catch (final IOException ex) {
                    activity.runOnUiThread(() -> showImportError(activity, ex));
                    return;
                }

                List<kml.Track> tracks;
                try {
                    tracks = KmlParser.parse(stream);
                } catch (final IOException | XmlPullParserException | ParseException ex) {
                    activity.runOnUiThread(() -> showParseError(activity, ex));
                    return;
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // just ignore
                    }
                }

                long positions = 0;
                TripDatabase tripDatabase = TripDatabase.getInstance(activity);
                for (kml.Track track : tracks) {
                    List<TrackPoint> loggedTrackPoints;
                    List<kml.TrackPoint> points = track.getPoints();
                    loggedTrackPoints = new ArrayList<>(points.size());
                    for (kml.TrackPoint p : points) {
                        // Without a time the point cannot be placed in a trip span or stored by
                        // time, so it is dropped. A track whose points all lack times is then
                        // skipped as empty.
                        if (p.getTime() == null) {
                            continue;
                        }
                        // The provider is "kml". Altitude is copied only when the point has one,
                        // and KML points carry no speed here.
                        Location loc = new Location("kml");
                        loc.setLatitude(p.getLatitude().doubleValue());
                        loc.setLongitude(p.getLongitude().doubleValue());
                        loc.setTime(p.getTime().getTime());
                        if (p.getAltitude() != null) {
                            loc.setAltitude(p.getAltitude().doubleValue());
                        }

                        TrackPoint pt = new TrackPoint(loc);
                        loggedTrackPoints.add(pt);
                    }

                    // Empty tracks, including those emptied by the time filter above, are skipped.
                    if (loggedTrackPoints.isEmpty()) {
                        // just ignore
                        continue;
                    }

                    long start = loggedTrackPoints.get(0).getTime();
                    long end = loggedTrackPoints.get(loggedTrackPoints.size() - 1).getTime();

                    // create trip
                    if (!tripDatabase.tripExists(start, end)) {
                        // KML tracks are stored without name or description; only the span and the
                        // import time are recorded.
                        tripDatabase.insertTrip(start, end, null, "", "", "", System.currentTimeMillis(), false);
                    }

                    // store track points
                    try {
                        // Save failures are dropped for each track, so the count reflects only
                        // successful saves.
                        DistanceStore.getInstance(context).saveRecords(loggedTrackPoints, true);
                        positions += loggedTrackPoints.size();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                TripDatabase.release();

                // The notification id differs from the GPX one, so a GPX and a KML import
                // notification can be shown together.
                showImportNotification(context, uri, positions, "KML Import", 286724370);
            }

        }).start();
    }

    /**
     * Checks a typed setting value. A string that is not an int, such as "abc" or "99999999999",
     * and a value outside min..max both show the same toast and return false, so the preference
     * change is rejected.
     */
    private boolean isInRange(int min, int max, String newStringValue) {
        int newIntValue;
        try {
            newIntValue = Integer.parseInt(newStringValue);
        } catch (NumberFormatException nfe) {
            Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Both bounds are inclusive. With the callers' range 0..Integer.MAX_VALUE, "0" passes and
        // "-1" fails.
        if ((newIntValue < min) || (newIntValue > max)) {
            Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
            return false;

        }
        return true;
    }

    /**
     * Builds the fragment with the showDetails flag that onCreate reads to decide whether the
     * detailed logging settings stay on screen.
     */
    public static Fragment newInstance(boolean showDetails) {
        DranoVioSettingsFragment f = new DranoVioSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("showDetails", showDetails);
        f.setArguments(args);
        return f;
    }

    /**
     * Schedules the daily alarm that sends ACTIVE_GEOLOGGING to DranoVioService at the night mode
     * off time (default 5:00). When night mode is disabled, any pending alarm is cancelled and
     * nothing is scheduled.
     */
    public static void scheduleActiveGeologging(Context context) {
        // The action tells this alarm apart from the PASSIVE_GEOLOGGING one. PendingIntent
        // matching compares the action, so the two use separate alarms even though both use
        // request code 0.
        Intent dranoVioIntent = new Intent(context, DranoVioService.class);
        dranoVioIntent.setAction("ACTIVE_GEOLOGGING");
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so cancel and
        // setRepeating act on the one alarm for this action and no duplicates pile up.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, dranoVioIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With night mode off there is no switch time to schedule.
        if (!GeoPrefs.isNightMode(prefs)) {
            am.cancel(pendingIntent);
            return;
        }

        // The calendar starts at the current time, and hour, minute and second are replaced by the
        // off time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getNightModeOffHour(prefs));
        calendar.set(Calendar.MINUTE, getNightModeOffMinute(prefs));
        calendar.set(Calendar.SECOND, 0);

        // If today's off time has passed, the first alarm moves to tomorrow. At 06:30 with an off
        // time of 5:00, it first fires at 5:00 the next day.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC alarms do not wake a sleeping device. The alarm repeats every 24 hours from the
        // first trigger.
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Mirror of scheduleActiveGeologging for the night-mode on time (default 23:00). It sends
     * PASSIVE_GEOLOGGING to DranoVioService, or cancels that alarm when night mode is off.
     */
    public static void schedulePassiveGeologging(Context context) {
        Intent dranoVioIntent = new Intent(context, DranoVioService.class);
        dranoVioIntent.setAction("PASSIVE_GEOLOGGING");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, dranoVioIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only this method's own alarm is cancelled here; the ACTIVE alarm is handled by
        // scheduleActiveGeologging.
        if (!GeoPrefs.isNightMode(prefs)) {
            am.cancel(pendingIntent);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getNightModeOnHour(prefs));
        calendar.set(Calendar.MINUTE, getNightModeOnMinute(prefs));
        calendar.set(Calendar.SECOND, 0);

        // At 23:30 with an on time of 23:00, the first trigger is 23:00 the next day.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Refreshes the summary of one of the three numeric logging settings from the value now
     * stored. Any other key leaves its preference unchanged.
     */
    private void updatePreferenceSummary(String key) {
        Preference pref = findPreference(key);

        // Preferences removed from the screen when showDetails is false are no longer found, so
        // changes to them do not update any summary.
        if (pref == null) {
            return;
        }

        switch (key) {
            case GEO_LOGGING_ACCURACY_LIMIT_KEY:
                // The accuracy limit is cut to a whole number of meters for display.
                pref.setSummary((int) GeoPrefs.getAccuracyLimit(getPreferenceManager()
                        .getSharedPreferences())
                        + " " + getResources().getString(R.string.part_meters));
                break;
            case GEO_LOGGING_INTERVAL_KEY:
                pref.setSummary(GeoPrefs.getInterval(getPreferenceManager()
                        .getSharedPreferences())
                        + " " + getResources().getString(R.string.part_seconds));
                break;
            case GEO_LOGGING_UPDATE_INTERVAL_KEY:
                // The update interval is stored in seconds and formatClock takes milliseconds, so
                // 300 seconds is passed as 300000.
                pref.setSummary(FormatUtils.formatClock(1000L * (long) GeoPrefs.getUpdateInterval(getPreferenceManager()
                        .getSharedPreferences())));
                break;
        }
    }

    /**
     * Handles the result of the document picker opened in onPreferenceClick, and runs the import
     * or export that matches the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Cancelling the picker, or getting a result with no Uri, does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (resultData == null) {
            return;
        }

        Uri uri = resultData.getData();
        if (uri == null) {
            return;
        }

        // Result codes that are not listed here are ignored.
        switch (requestCode) {
            case IMPORT_GPX:
                importGpx(uri);
                break;
            case EXPORT_GEO_DATA:
                exportGpx(uri);
                break;

            case IMPORT_KML:
                importKml(uri);
                break;
            case EXPORT_KML:
                exportKml(uri);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All findPreference calls below need this XML loaded first. A key missing from it would
        // make the calls below fail with a null dereference.
        addPreferencesFromResource(R.xml.preferences_dranovio_widget_updates);

        // set listener
        findPreference(GEO_LOGGING_UPDATE_INTERVAL_KEY).setOnPreferenceChangeListener(this);
        // Change listeners check typed values through onPreferenceChange. The summaries are set
        // before any preference is removed, since removed ones cannot be found afterwards.
        findPreference(GEO_LOGGING_INTERVAL_KEY).setOnPreferenceChangeListener(this);
        findPreference(GEO_LOGGING_ACCURACY_LIMIT_KEY).setOnPreferenceChangeListener(this);
        updatePreferenceSummary(GEO_LOGGING_UPDATE_INTERVAL_KEY);
        updatePreferenceSummary(GEO_LOGGING_INTERVAL_KEY);
        updatePreferenceSummary(GEO_LOGGING_ACCURACY_LIMIT_KEY);

        // initial check network
        Preference networkPref = findPreference(GEO_LOGGING_NETWORK_KEY);
        // The network option starts disabled while the ignore-network box is checked. Later
        // changes are handled in onSharedPreferenceChanged.
        networkPref.setEnabled(!((CheckBoxPreference) findPreference(IGNORE_NETWORK_KEY)).isChecked());

        // The six preset entries are handled in onPreferenceClick, where each sets a fixed update
        // interval and then closes the screen.
        findPreference(EXTREMELY_OFTEN_KEY).setOnPreferenceClickListener(this);
        findPreference(VERY_OFTEN_KEY).setOnPreferenceClickListener(this);
        findPreference(OFTEN_KEY).setOnPreferenceClickListener(this);
        findPreference(MEANS_KEY).setOnPreferenceClickListener(this);
        findPreference(RARE_KEY).setOnPreferenceClickListener(this);
        findPreference(VERY_RARE_KEY).setOnPreferenceClickListener(this);

        Preference nightModeOnTimePref = findPreference(NIGHT_MODE_ON_TIME_KEY);
        // Opens a 24-hour time picker set to the stored on time.
        nightModeOnTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked time is stored as two ints under the night-mode keys and not
                        // under this preference's own key.
                        getPreferenceManager().getSharedPreferences().edit()
                                .putInt(NIGHT_MODE_ON_HOUR_OF_DAY_KEY, hourOfDay)
                                .putInt(NIGHT_MODE_ON_MINUTE_KEY, minute).apply();
                        // Minutes are padded to two digits and hours are not: 23 and 5 show as
                        // "23:05".
                        findPreference(NIGHT_MODE_ON_TIME_KEY).setSummary(hourOfDay + ":" + new DecimalFormat("00").format(minute));
                        // Only the PASSIVE alarm depends on the on time, so only that one is
                        // rescheduled.
                        DranoVioSettingsFragment.schedulePassiveGeologging(getActivity());
                    }
                }, getNightModeOnHour(prefs), getNightModeOnMinute(prefs), true);
                dialog.show();
                return true;
            }
        });
        // Sets the initial summary from the stored time, or from 23:00 if none is stored.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        nightModeOnTimePref.setSummary(Integer.toString(getNightModeOnHour(prefs)) + ":" + new DecimalFormat("00").format(getNightModeOnMinute(prefs)));

        Preference nightModeOffTimePref = findPreference(NIGHT_MODE_OFF_TIME_KEY);
        nightModeOffTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        getPreferenceManager().getSharedPreferences().edit()
                                .putInt(NIGHT_MODE_OFF_HOUR_OF_DAY_KEY, hourOfDay)
                                .putInt(NIGHT_MODE_OFF_MINUTE_KEY, minute).apply();
                        findPreference(NIGHT_MODE_OFF_TIME_KEY).setSummary(hourOfDay + ":" + new DecimalFormat("00").format(minute));
                        // Only the ACTIVE alarm depends on the off time, so only that one is
                        // rescheduled.
                        DranoVioSettingsFragment.scheduleActiveGeologging(getActivity());
                    }
                }, getNightModeOffHour(prefs), getNightModeOffMinute(prefs), true);
                dialog.show();
                return true;
            }
        });
        nightModeOffTimePref.setSummary(Integer.toString(getNightModeOffHour(prefs)) + ":" + new DecimalFormat("00").format(getNightModeOffMinute(prefs)));

        // import / export
        findPreference(IMPORT_GPX_KEY).setOnPreferenceClickListener(this);
        findPreference(IMPORT_KML_KEY).setOnPreferenceClickListener(this);
        findPreference(EXPORT_GEO_DATA_KEY).setOnPreferenceClickListener(this);
        findPreference(EXPORT_KML_KEY).setOnPreferenceClickListener(this);

        // Expects arguments set by newInstance. Without details, the interval and accuracy rows go
        // from the screen root and the provider rows from the location-updates category.
        boolean showDetails = getArguments().getBoolean("showDetails", false);
        if (!showDetails) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(findPreference(GEO_LOGGING_INTERVAL_KEY));
            preferenceScreen.removePreference(findPreference(GEO_LOGGING_ACCURACY_LIMIT_KEY));
            // The remaining rows must be removed from their own category, because removePreference
            // on the screen only removes direct children.
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_key_location_updates");
            preferenceCategory.removePreference(findPreference(GEO_LOGGING_UPDATE_INTERVAL_KEY));
            preferenceCategory.removePreference(findPreference(GEO_LOGGING_GPS_KEY));
            preferenceCategory.removePreference(findPreference(GEO_LOGGING_NETWORK_KEY));
            preferenceCategory.removePreference(findPreference(IGNORE_NETWORK_KEY));
        }

    }

    @Override
    public void onPause() {
        // Unregistering here means setting changes made while the screen is paused do not restart
        // logging or reschedule alarms from this fragment.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the new value, so it is neither stored nor passed to the
        // shared-preference listener.
        String key = preference.getKey();

        if (key.equals(GEO_LOGGING_UPDATE_INTERVAL_KEY)) {
            // The three numeric settings take any non-negative int.
            return isInRange(0, Integer.MAX_VALUE, newValue.toString());

        } else if (key.equals(GEO_LOGGING_INTERVAL_KEY)) {
            return isInRange(0, Integer.MAX_VALUE, newValue.toString());

        } else if (key.equals(GEO_LOGGING_ACCURACY_LIMIT_KEY)) {
            return isInRange(0, Integer.MAX_VALUE, newValue.toString());
        }
        return true;
    }

    /**
     * Starts the document picker for import and export, or applies a logging-frequency preset.
     * Returns false for keys it does not handle.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();

        switch (key) {
            case IMPORT_GPX_KEY: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, IMPORT_GPX);
                return true;
            }
            case IMPORT_KML_KEY: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, IMPORT_KML);
                return true;
            }
            case EXPORT_GEO_DATA_KEY: {
                // The suggested file name is today's date as yyyy-MM-dd plus ".gpx". The user can
                // change it in the picker.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_TITLE, format.format(new Date()) + ".gpx");
                startActivityForResult(request, EXPORT_GEO_DATA);
                return true;
            }
            case EXPORT_KML_KEY: {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_TITLE, format.format(new Date()) + ".kml");
                startActivityForResult(request, EXPORT_KML);
                return true;
            }
            // Each preset sets the update interval to a fixed number of seconds (30, 60, 120, 300,
            // 600 or 1800). It then lowers the logging interval to that value if it is larger, so
            // the interval never exceeds the update interval.
            case EXTREMELY_OFTEN_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 30);
                // With a stored interval of 60 this preset lowers it to 30, while an interval of
                // 10 stays unchanged.
                if (GeoPrefs.getInterval(sharedPrefs) > 30) {
                    GeoPrefs.setInterval(sharedPrefs, 30);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                // After a preset is applied, logging is restarted and the whole settings activity
                // closes.
                getActivity().finish();
                return true;
            case VERY_OFTEN_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 60);
                if (GeoPrefs.getInterval(sharedPrefs) > 60) {
                    GeoPrefs.setInterval(sharedPrefs, 60);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                getActivity().finish();
                return true;
            case OFTEN_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 120);
                if (GeoPrefs.getInterval(sharedPrefs) > 120) {
                    GeoPrefs.setInterval(sharedPrefs, 120);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                getActivity().finish();
                return true;
            case MEANS_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 300);
                if (GeoPrefs.getInterval(sharedPrefs) > 300) {
                    GeoPrefs.setInterval(sharedPrefs, 300);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                getActivity().finish();
                return true;
            case RARE_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 600);
                if (GeoPrefs.getInterval(sharedPrefs) > 600) {
                    GeoPrefs.setInterval(sharedPrefs, 600);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                getActivity().finish();
                return true;
            case VERY_RARE_KEY:
                GeoPrefs.setUpdateInterval(sharedPrefs, 1800);
                if (GeoPrefs.getInterval(sharedPrefs) > 1800) {
                    GeoPrefs.setInterval(sharedPrefs, 1800);
                }
                ((ServiceProvider) getActivity()).getService().startLogging();
                getActivity().finish();
                return true;
        }

        // Returning false for any other key lets the preference run its default click handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered after super.onResume, and only while the fragment is in the
        // foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The summary is refreshed for every key; keys that updatePreferenceSummary does not
        // handle are simply passed over.
        updatePreferenceSummary(key);

        // The service is fetched before the switch, so every key, handled or not, needs the host
        // activity to be a ServiceProvider.
        GeoLoggingService service = ((ServiceProvider) getActivity()).getService();
        switch (key) {
            case GEO_LOGGING_ACCURACY_LIMIT_KEY:
                service.setMinAccuracy(GeoPrefs.getAccuracyLimit(sharedPreferences));
                break;
            case GEO_LOGGING_KEY:
                // When logging is switched on and location permissions are missing, a dialog is
                // shown that cannot be cancelled. The tag lookup keeps a second dialog from
                // stacking on one already showing.
                if (GeoPrefs.isGeoLogging(sharedPreferences)) {
                    // ask for missing location permissions
                    if (!TrackExporter.getMissingPermissions(getActivity()).isEmpty() &&
                            getFragmentManager().findFragmentByTag("Location Permission Dialog") == null) {

                        DialogFragment dialog = ConfirmDialog.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(getFragmentManager(), "Location Permission Dialog");
                    }
                }
                // startLogging is called when logging is switched on and also when it is switched
                // off.
                service.startLogging();
                break;
            case GEO_LOGGING_ACTIVE_KEY:
            case GEO_LOGGING_GPS_KEY:
            case GEO_LOGGING_NETWORK_KEY:
            case GEO_LOGGING_INTERVAL_KEY:
            case GEO_LOGGING_UPDATE_INTERVAL_KEY:
                service.startLogging();
                break;
            // Turning night mode on schedules both daily alarms. Turning it off makes both methods
            // cancel their alarms.
            case NIGHT_MODE_KEY:
                DranoVioSettingsFragment.schedulePassiveGeologging(getActivity());
                DranoVioSettingsFragment.scheduleActiveGeologging(getActivity());
                break;

            case IGNORE_NETWORK_KEY:
                Preference pref = findPreference(key);
                if (pref != null) {
                    CheckBoxPreference networkPref = (CheckBoxPreference) findPreference(GEO_LOGGING_NETWORK_KEY);
                    // Checking ignore-network disables the network option and unchecks it. If that
                    // changes the stored value, this listener runs again for the network key and
                    // restarts logging.
                    if (((CheckBoxPreference) pref).isChecked()) {
                        networkPref.setEnabled(false);
                        networkPref.setChecked(false);
                    } else {
                        networkPref.setEnabled(true);
                    }
                }

                // Logging is restarted in both cases, so the service picks up the new provider
                // settings.
                service.startLogging();

                break;
        }


    }

}
