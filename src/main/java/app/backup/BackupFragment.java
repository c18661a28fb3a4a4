/*
 * Preference screen for backing up and restoring app data through the system document picker. A
 * click launches a create or open document request with its own request code, and onActivityResult
 * maps that code back to one of six backup writers or to a restore. Each backup runs on its own
 * thread, writes to the chosen URI through a buffered data stream, and reports through a
 * low-importance channel and fixed id per data kind: a progress notice, then a created or error
 * notice that replaces it. Restores run on a background thread and report failures as toasts
 * posted to the UI thread.
 */
package app.backup;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.files.DocumentFile;
import app.files.FileTransfer;
import app.store2.ObjectStore;
import app.track.DistanceStore;

import eu.brisario.photomap.diary.DiaryDatabase;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.TripDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Used only in onPreferenceClick, on the UI thread, to name new backup files after the current
     * day in year-month-day form.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The progress notice is posted before the worker starts, so the created or error notice,
     * which reuses the same channel and id, replaces it afterwards.
     */
    private void backupCoverPhotos(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_cover_photos), "Cover Photos Backup", 286331157);
        new Thread("CoverPhotosBackup") {
            @Override
            public void run() {
                // The store is fetched before the stream is opened, and the finally block releases
                // it on both outcomes. On failure the error notice is shown before the release,
                // since the catch block runs before finally; on success the release comes first.
                final ObjectStore dataStore = ObjectStore.getInstance(context);
                try {
                    // try-with-resources closes the stream, flushing the buffer, before the catch
                    // or success notice, so an IOException raised while flushing also becomes an
                    // error notice.
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        dataStore.writePhotoBackup(os);
                    }
                }
                catch (IOException e) {
                    showBackupError(context, uri, e.getLocalizedMessage(), "Cover Photos Backup", 286331157);
                    return;
                }
                finally {
                    ObjectStore.release();
                }
                showBackupCreated(context, uri, "Cover Photos Backup", 286331157);
            }
        }.start();
    }

    /**
     * Same flow as the cover photo backup, but exports the diary database and releases it
     * afterwards.
     */
    private void backupDiary(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_diary), "Diary Backup", 286331156);
        new Thread("DiaryBackup") {
            @Override
            public void run() {
                final DiaryDatabase database = DiaryDatabase.getInstance(context);
                try {
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        database.exportData(os);
                    }
                }
                catch (IOException e) {
                        showBackupError(context, uri, e.getLocalizedMessage(), "Diary Backup", 286331156);
                        return;
                }
                finally {
                    DiaryDatabase.release();
                }
                showBackupCreated(context, uri, "Diary Backup", 286331156);
            }
        }.start();
    }

    /**
     * Same flow, writing the coordinate backup from the object store under the geo names channel
     * and id.
     */
    private void backupGeoNames(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_country_and_place_names), "Geo Names Backup", 286331158);
        new Thread("GeoNamesBackup") {
            @Override
            public void run() {
                final ObjectStore dataStore = ObjectStore.getInstance(context);
                try {
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        dataStore.writeCoordinatesBackup(os);
                    }
                }
                catch (IOException e) {
                    showBackupError(context, uri, e.getLocalizedMessage(), "Geo Names Backup", 286331158);
                    return;
                }
                finally {
                    ObjectStore.release();
                }
                showBackupCreated(context, uri, "Geo Names Backup", 286331158);
            }
        }.start();
    }

    /**
     * Same flow, writing the time zone backup from the object store.
     */
    private void backupTimeZones(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_time_zones), "Time Zones Backup", 286331159);
        new Thread("TimeZonesBackup") {
            @Override
            public void run() {
                final ObjectStore dataStore = ObjectStore.getInstance(context);
                try {
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        dataStore.writeTimezoneBackup(os);
                    }
                }
                catch (IOException e) {
                    showBackupError(context, uri, e.getLocalizedMessage(), "Time Zones Backup", 286331159);
                    return;
                }
                finally {
                    ObjectStore.release();
                }
                showBackupCreated(context, uri, "Time Zones Backup", 286331159);
            }
        }.start();
    }

    /**
     * Here the distance store is fetched after the stream is opened and there is no finally block;
     * an IOException from opening, exporting or closing becomes an error notice.
     */
    private void backupTracks(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_geo_logging), "Tracks Backup", 286331154);
        new Thread("TracksBackup") {
            @Override
            public void run() {
                try {
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        final DistanceStore distanceStore = DistanceStore.getInstance(context);
                        distanceStore.exportBinary(os);
                    }
                }
                catch (IOException e) {
                    showBackupError(context, uri, e.getLocalizedMessage(), "Tracks Backup", 286331154);
                    return;
                }
                showBackupCreated(context, uri, "Tracks Backup", 286331154);
            }
        }.start();
    }

    /**
     * Same flow for the trip database; exportTrips can also throw ParseException, which is
     * reported through the same error notice.
     */
    private void backupTrips(final Uri uri) {
        final Context context = getActivity();
        showBackupProgress(context, getString(R.string.title_trips), "Trips Backup", 286331155);
        new Thread("TripsBackup") {
            @Override
            public void run() {
                final TripDatabase database = TripDatabase.getInstance(context);
                try {
                    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(uri)))) {
                        database.exportTrips(os);
                    }
                }
                catch (IOException | ParseException e) {
                    showBackupError(context, uri, e.getLocalizedMessage(), "Trips Backup", 286331155);
                    return;
                }
                finally {
                    TripDatabase.release();
                }
                showBackupCreated(context, uri, "Trips Backup", 286331155);
            }
        }.start();
    }

    /**
     * Uses the document's display name as notification text, falling back to the URI string when
     * the lookup throws or yields null.
     */
    private static void showBackupCreated(final Context context, final Uri uri, final String channelId, final int notificationId) {
        String fileName = null;
        try {
            final DocumentFile document = FileTransfer.fromUri(context, uri);
            fileName = document.getName();
        }
        catch (IOException e) {
            // ignore
        }
        if (fileName == null) {
            fileName = uri.toString();

        }
        // Priority -1 is NotificationCompat.PRIORITY_LOW, which sets the importance on versions
        // without channels.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.message_backup_created))
                .setContentText(fileName)
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(-1);
        // From Android O a notification needs an existing channel to appear, so the channel is
        // created first; creating it again with the same id doesn't add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.title_backup_restore), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }

        // Same id as the progress notice, so this one replaces it.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Like showBackupCreated, but the file name is the title and the exception message is the
     * text, replacing the progress notice with the same id.
     */
    private static void showBackupError(final Context context, final Uri uri, final String message, final String channelId, final int notificationId) {
        String fileName = null;
        try {
            final DocumentFile document = FileTransfer.fromUri(context, uri);
            fileName = document.getName();
        }
        catch (IOException e) {
            // ignore
        }
        if (fileName == null) {
            fileName = uri.toString();
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(fileName)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(-1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.title_backup_restore), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Titled with the localized name of the data being backed up; the later created or error
     * notice reuses its channel and id.
     */
    private static void showBackupProgress(final Context context, final String data, final String notificationChannelId, final int notificationId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setContentTitle(data)
                .setContentText(context.getString(R.string.message_creating_backup))
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(-1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.title_backup_restore), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Must run on the UI thread; worker threads go through showToastOnUiThread.
     */
    private static void showToast(final Activity activity, final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Passes dir in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static Fragment newInstance(final String dir) {
        final PreferenceFragment fragment = new BackupFragment();
        final Bundle args = new Bundle();
        args.putSerializable("dir", dir);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Toasts need the UI thread, so worker threads post them through runOnUiThread.
     */
    private static void showToastOnUiThread(final Activity activity, final String message) {
        activity.runOnUiThread(() -> showToast(activity, message));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        final Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        // request codes as passed to startActivityForResult in onPreferenceClick
        switch (requestCode) {
            // Backup codes start the matching writer, which calls getActivity at this point, so
            // the fragment must still be attached.
            case 5493:
                this.backupTrips(uri);
                break;
            case 6362:
                this.backupDiary(uri);
                break;
            case 4722:
                this.backupTracks(uri);
                break;
            case 4798:
                this.backupGeoNames(uri);
                break;
            case 4894:
                this.backupTimeZones(uri);
                break;
            case 4892:
                this.backupCoverPhotos(uri);
                break;
            // The four restore codes share one path: a toast, then a thread that opens the picked
            // document and switches on the code again.
            case 8453:
            case 7463:
            case 9827:
            case 4799:
                final Activity activity = getActivity();
                // Captured before the thread starts so the worker uses this activity instead of
                // calling getActivity later.
                final Context context = getActivity();

                // Shown before the import begins; a successful restore shows no further message.
                Toast.makeText(context, getResources().getString(R.string.message_importing), Toast.LENGTH_LONG).show();

                new Thread("Restore") {
                    @Override
                    public void run() {
                        final DocumentFile document;
                        try {
                            // If the document can't be resolved, the restore ends with a toast
                            // before any store is touched.
                            document = FileTransfer.fromUri(context, uri);
                        }
                        catch (IOException e) {
                            showToastOnUiThread(activity, e.getLocalizedMessage());
                            return;
                        }
                        // The outer try closes the stream after the chosen import; each case
                        // catches its own import errors.
                        try (DataInputStream inputStream = new DataInputStream(new BufferedInputStream(document.openInputStream()))) {
                            switch (requestCode) {
                                case 9827:
                                    try {
                                        final DistanceStore distanceStore = DistanceStore.getInstance(activity);
                                        distanceStore.importRecords(inputStream);
                                    }
                                    catch (IOException e) {
                                        showToastOnUiThread(activity, e.getLocalizedMessage());
                                    }
                                    break;
                                case 8453:
                                    try {
                                        DiaryDatabase.getInstance(context).importData(inputStream);
                                    }
                                    catch (IOException e) {
                                        showToastOnUiThread(activity, e.getLocalizedMessage());
                                    }
                                    // Reached after success or a caught IOException, so the
                                    // database is released either way.
                                    DiaryDatabase.release();
                                    break;
                                case 7463:
                                    try {
                                        TripDatabase.getInstance(context).importTrips(inputStream);
                                    }
                                    catch (IOException e) {
                                        showToastOnUiThread(activity, e.getLocalizedMessage());
                                    }
                                    TripDatabase.release();
                                    break;
                                case 4799:
                                    try {
                                        ObjectStore.getInstance(context).restoreBackup(inputStream);
                                    }
                                    catch (IOException e) {
                                        showToastOnUiThread(activity, e.getLocalizedMessage());
                                    }
                                    // 4799 is the general recovery preference; it restores into
                                    // the object store, the same store the geo names, time zone
                                    // and cover photo backups read.
                                    ObjectStore.release();
                                    break;
                            }
                        }
                        catch (IOException e) {
                            // Reached when opening or closing the stream fails, since import
                            // errors are already caught by the inner handlers.
                            showToastOnUiThread(activity, e.getLocalizedMessage());
                        }
                    }
                }.start();
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before findPreference, which would otherwise return null
        // for every key.
        addPreferencesFromResource(R.xml.backup_restore);

        // Each backup or recovery preference sends clicks to onPreferenceClick; a key missing from
        // the XML would make findPreference return null and throw here.
        findPreference("pref_key_diary_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_diary_recovery").setOnPreferenceClickListener(this);
        findPreference("pref_key_trips_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_trips_recovery").setOnPreferenceClickListener(this);
        findPreference("pref_key_geo_tracker_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_geo_tracker_recovery").setOnPreferenceClickListener(this);
        findPreference("pref_key_geo_names_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_cover_photos_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_time_zones_backup").setOnPreferenceClickListener(this);
        findPreference("pref_key_recovery").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final String key = preference.getKey();
        if (key.equals("pref_key_diary_backup")) {
            // The name is only a suggestion that the picker may let the user change; the URI it
            // returns is what gets written.
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".diary");
            // 6362 must stay in step with the backupDiary case.
            this.startActivityForResult(intent, 6362);
            return true;
        }
        if (key.equals("pref_key_diary_recovery")) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // 8453 leads to DiaryDatabase.importData.
            this.startActivityForResult(intent, 8453);
            return true;
        }
        if (key.equals("pref_key_geo_tracker_backup")) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".tracks");
            // 4722 leads to backupTracks.
            this.startActivityForResult(intent, 4722);
            return true;
        }
        if (key.equals("pref_key_geo_tracker_recovery")) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // 9827 leads to DistanceStore.importRecords.
            this.startActivityForResult(intent, 9827);
            return true;
        }
        if (key.equals("pref_key_trips_backup")) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".trips");
            this.startActivityForResult(intent, 5493);
            return true;
        }
        if (key.equals("pref_key_trips_recovery")) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // 7463 leads to TripDatabase.importTrips.
            this.startActivityForResult(intent, 7463);
            return true;
        }
        if (key.equals("pref_key_geo_names_backup")) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".names");
            this.startActivityForResult(intent, 4798);
            return true;
        }
        if (key.equals("pref_key_cover_photos_backup")) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".cover");
            this.startActivityForResult(intent, 4892);
            return true;
        }
        if (key.equals("pref_key_time_zones_backup")) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".tzones");
            this.startActivityForResult(intent, 4894);
            return true;
        }
        if (key.equals("pref_key_recovery")) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // 4799 leads to ObjectStore.restoreBackup.
            this.startActivityForResult(intent, 4799);
            return true;
        }
        // Returning false leaves clicks on other keys to default handling.
        return false;
    }

}
