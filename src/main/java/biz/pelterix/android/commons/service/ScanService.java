/*
 * Service that runs scans of local files, persisted content URIs, network shares and cloud
 * accounts on a single worker thread fed by a queue of request codes. On the first start,
 * onStartCommand builds the store, executor and scanner and queues file and content scans; later
 * starts queue them again only after quiet periods. For each request, the loop collects the
 * locations of that kind, builds a composite listener, runs the scan and records its start time in
 * preferences. After each request, a reverse geocoding pass fills in places on a separate thread
 * unless one is already running.
 */
package biz.pelterix.android.commons.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import app.drives.DrivePrefs;
import app.drives.DropboxPrefs;
import app.drives.MultiSourceScanner;
import app.drives.NetworkDriveStore;
import app.drives.OneDriveStore;
import app.drives.ScanPaths;

import app.ftp.FtpServerStore;

import app.store2.NamedObjectRef;
import app.store2.ObjectStore;
import app.store2.SyncItem;

import app.account.DropboxAccounts;
import app.account.GoogleDriveAccounts;

import cursor.MediaCursor;
import credentials.FtpCredentials;
import app.smb.SmbCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging.ActivityLogger;
import scanner.FolderListener;

import executor.ScanExecutor;

import res.StringIds;

public abstract class ScanService extends Service implements ActivityLogger {

  /**
   * Shared source of the random pause between geocoder lookups.
   */
  private static final Random RANDOM = new Random();

  private boolean firstStart = true;
  private ObjectStore database = null;
  private ScanExecutor executor = null;
  private MultiSourceScanner scanner;
  /**
   * Set while a geocoding thread runs, so at most one exists. getAndSet checks and claims the flag
   * in one step.
   */
  private final AtomicBoolean geocoding = new AtomicBoolean(false);

  /**
   * These start at Long.MIN_VALUE so the first interval check passes: currentTime minus MIN_VALUE
   * overflows to a large negative value, which the negative bound also accepts.
   */
  private volatile long lastFileScanRequestTime    = Long.MIN_VALUE;
  private volatile long lastContentScanRequestTime = Long.MIN_VALUE;
  private volatile long lastFileScanTime           = Long.MIN_VALUE;
  private volatile long lastContentScanTime        = Long.MIN_VALUE;
  /**
   * Volatile because they are shared between the scan thread and callers on other threads.
   */
  private volatile boolean stopped                 = false;
  private volatile boolean scanning                = false;

  /**
   * Pending request codes in arrival order. requestScan keeps duplicates out, and the scan thread
   * drains the queue.
   */
  private final LinkedBlockingQueue<Integer> requests = new LinkedBlockingQueue<>();

  /**
   * Copy-on-write so listeners can be added or removed while the scan and geocoding threads
   * iterate the list.
   */
  private final List<FolderListener> listeners = new CopyOnWriteArrayList<>();

  private Thread scanThread = null;

  private Runnable createScanTask() {

    return this::runScanLoop;
  }

  private void runScanLoop() {

    while (!stopped) {

      final Integer request;

      try {

        // Polling with a one-second timeout instead of blocking lets the loop notice stopped
        // within about a second, even with no requests.
        request = requests.poll(1, TimeUnit.SECONDS);
      }
      catch (final InterruptedException e) {

        Thread.currentThread().interrupt();

        break;
      }

      if (stopped) {

        break;
      }
      else if (request == null) {

        continue;
      }

      // scanning stays true from dequeue until every matching block below has finished, and this
      // is what isScanning reports.
      scanning = true;

      // Request codes: 3 scans all locations, 5 files, 6 content, 7 SMB, 11 FTP,
      // 8 Dropbox, 9 Google Drive, 10 OneDrive.

      final boolean incremental = request != 3;

      // Start times for each kind of scan are kept under separate keys in this preferences file.
      final SharedPreferences prefs = getSharedPreferences("UniversalReacherService", MODE_PRIVATE);

      // Each block runs when its own code or the full-scan code 3 was dequeued, so code 3 runs
      // every block in this order. The file and content blocks also record a completion time for
      // the throttle in onStartCommand.
      if (request == 3 || request == 5) {

        final Set<String> paths = new HashSet<>();

        for (String path : ScanPaths.getScanPaths(this)) {

          paths.add(Uri.fromFile(new File(path)).toString());
        }

        final Set<String> ignorePaths = new HashSet<>();

        for (String path : ScanPaths.getIgnorePaths(this)) {

          ignorePaths.add(Uri.fromFile(new File(path)).toString());
        }

        // The time is taken before scanning, then passed to the scanner and saved as the start
        // time.
        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        // A new composite is built for each run, so any notifier added starts with zero counts.
        // The forwarder relays parents-resolved and finish events to folder listeners.
        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676617, getResources().getString(StringIds.fileScanTitle)));
        }

        scanner.syncScheme(paths, ignorePaths, scanTime, incremental, "file", listener);

        prefs.edit().putLong(
            "lastFileScanStartTime", scanTime).apply();

        // Completion time, checked together with the request time before the next file scan is
        // queued.
        lastFileScanTime = System.currentTimeMillis();
      }

      if (request == 3 || request == 6) {

        final Set<String> paths = new HashSet<>();

        // Content scan roots are the URIs the app holds persisted permissions for.
        for (final UriPermission permission : getContentResolver().getPersistedUriPermissions()) {

          paths.add(permission.getUri().toString());
        }

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676616, getResources().getString(StringIds.contentScanTitle)));
        }

        scanner.syncScheme(paths, new HashSet<>(), scanTime, incremental, "content", listener);

        prefs.edit().putLong(
            "lastContentScanStartTime", scanTime).apply();

        lastContentScanTime = System.currentTimeMillis();
      }

      if (request == 3 || request == 7) {

        final Set<String> paths = new HashSet<>();

        for (final String smbLocation : NetworkDriveStore.getDrives(this)) {

          final Uri uri = SmbCredentials.toUri(smbLocation);

          // Locations that toUri cannot turn into a URI (a null result) are skipped.
          if (uri != null) paths.add(uri.toString());
        }

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676615, getResources().getString(StringIds.smbScanTitle)));
        }

        scanner.syncScheme(paths, new HashSet<>(), scanTime, incremental, "smb", listener);

        prefs.edit().putLong(
            "lastSmbScanStartTime", scanTime).apply();
      }

      if (request == 3 || request == 11) {

        final Set<String> paths = new HashSet<>();

        for (final String ftp : FtpServerStore.getServers(this)) {

          final Uri uri = FtpCredentials.toUri(ftp);

          if (uri != null) paths.add(uri.toString());
        }

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676614, getResources().getString(StringIds.ftpScanTitle)));
        }

        scanner.syncScheme(paths, new HashSet<>(), scanTime, incremental, "ftp", listener);

        prefs.edit().putLong(
            "lastFTPScanStartTime", scanTime).apply();
      }

      if (request == 3 || request == 8) {

        final Set<String> paths = new HashSet<>();

        for (String dropbox : DropboxPrefs.getDropboxes(this)) {

          final Uri uri = DropboxAccounts.fromJson(dropbox);

          if (uri != null) paths.add(uri.toString());
        }

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676613, "Dropbox"));
        }

        scanner.syncScheme(paths, new HashSet<>(), scanTime, incremental, "dbx", listener);

        prefs.edit().putLong(
            "lastDropboxScanStartTime", scanTime).apply();
      }

      if (request == 3 || request == 9) {

        final Set<String> paths = new HashSet<>();

        for (String gdrive : DrivePrefs.getDrives(this)) {

          final Uri uri = GoogleDriveAccounts.fromJson(gdrive);

          if (uri != null) paths.add(uri.toString());
        }

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676612, "Google Drive"));
        }

        scanner.scanDrive(paths, scanTime, incremental, listener);

        prefs.edit().putLong(
            "lastGoogleDriveScanStartTime", scanTime).apply();
      }

      if (request == 3 || request == 10) {

        final Set<String> paths = new HashSet<>();

        // OneDrive has one fixed root, added only when at least one folder is configured;
        // otherwise the scan gets an empty set.
        if (!OneDriveStore.getFolders(this).isEmpty()) paths.add("onedrv://");

        final long scanTime = System.currentTimeMillis();

        final CompositeScanListener listener = new CompositeScanListener();

        listener.addListener(new ScanEventForwarder(listeners));

        if (isNotificationEnabled()) {

          listener.addListener(new ScanNotifier(
              this, -2023676611, "Microsoft OneDrive"));
        }

        scanner.scanOneDrive(paths, scanTime, incremental, listener);

        prefs.edit().putLong(
            "lastOneDriveScanStartTime", scanTime).apply();
      }

      scanning = false;

      // Reverse geocoding runs on its own thread, at most one at a time.
      if (!geocoding.getAndSet(true)) {

        // The flag is cleared before listeners are notified, so a request that finishes after that
        // point may start a new pass.
        new Thread(new Runnable() {

          @Override
          public void run() {

            reverseGeocode();

            geocoding.set(false);

            for (final FolderListener listener : listeners) {

              listener.onFolderReady();
            }
          }
        }, "Reverse Geocoding") .start();
      }
    }

    Log.d("UniversalReacherService", "Scanner shutdown. ");
  }

  private void reverseGeocode() {

    // With no geocoder on the device the pass ends at once, and the caller still clears the flag
    // and notifies listeners.
    if (!Geocoder.isPresent()) return;

    final Geocoder geocoder = new Geocoder(this);

    final Map<String, String> countries = new HashMap<>();

    final List<NamedObjectRef> placeList = new ArrayList<>();

    final ObjectStore db = ObjectStore.getInstance(this);

    final MediaCursor cursor = db.queryObjectsMissingPlace(2500);

    int errorCount = 0;

    while (cursor.moveToNext()) {

      try {

        // A random pause of 50 to 149 ms between lookups spaces out geocoder calls.
        Thread.sleep(RANDOM.nextInt(100) + 50);
      }
      catch (InterruptedException e) {

        Thread.currentThread().interrupt();

        break;
      }

      List<Address> addresses;

      try {

        addresses =
            geocoder.getFromLocation(cursor.getLatitude(), cursor.getLongitude(), 1);
      }
      catch (final IOException e) {

        // An I/O failure skips that object, and the eleventh failure ends the pass.
        if (++errorCount > 10) break;
        else continue;
      }
      catch (final IllegalArgumentException e) {

        // Coordinates the geocoder rejects are treated as having no address, so the object is
        // saved with an empty place and country.
        addresses = Collections.emptyList();
      }

      String place = null;
      String country = null;
      String country2 = null;

      if (addresses != null && !addresses.isEmpty()) {

        place    = addresses.get(0).getLocality();
        country  = addresses.get(0).getCountryName();
        country2 = addresses.get(0).getCountryCode();
      }

      // Missing names become empty strings so every visited object is still written.
      if (place   == null) place   = "";
      if (country == null) country = "";

      // Country names are collected with their codes and stored in batches.
      if (country2 != null && !country.isEmpty()) {

        countries.put(country, country2);
      }

      placeList.add(new NamedObjectRef(cursor.getObjectId(), place, country));

      // Writes go in batches of 20, with the country names flushed alongside. Anything left over
      // is written after the cursor is closed.
      if (placeList.size() >= 20) {

        db.updatePlacesAndCountries(placeList);
        placeList.clear();

        if (!countries.isEmpty()) {

          db.storeCountryNames(countries);
          countries.clear();
        }
      }
    }

    cursor.close();

    if (!placeList.isEmpty()) {

      db.updatePlacesAndCountries(placeList);
    }

    if (!countries.isEmpty()) {

      db.storeCountryNames(countries);
    }

    ObjectStore.release();
  }

  /**
   * Subclasses decide whether each scan run also posts a progress notification.
   */
  abstract protected boolean isNotificationEnabled();

  abstract protected ScanExecutor createExecutor();

  @Override
  public boolean isScanning() {

    return scanning;
  }

  @Override
  public void removeListener(final FolderListener listener) {

    listeners.remove(listener);
  }

  @Override
  public void logFile(final File file) throws IOException {

    // Direct entry points such as this one run on the caller's thread, not on the scan thread.
    scanner.scanFile(file);
  }

  @Override
  public void addListener(final FolderListener listener) {

    listeners.add(listener);
  }

  @Override
  public ScanExecutor getExecutor() {

    return executor;
  }

  @Override
  public void indexVideo(final String uri) throws IOException {

    scanner.indexMedia(Uri.parse(uri), true);
  }

  @Override
  public void requestScan(final int scanLocation) {

    // Requests are ignored before onStartCommand creates the scanner and after onDestroy.
    if (stopped || scanner == null) return;

    // Skip requests that are already queued or covered by a queued full scan.
    if ( requests.contains(scanLocation) ||
        (requests.contains(3) && scanLocation != 3)) return;

    // For example, with 3 queued, a request for 5 is dropped because the full scan covers it,
    // while a request for 3 is still queued behind a queued 5.
    requests.add(scanLocation);

    // Checking and starting the thread under the queue's lock keeps two callers from both starting
    // one. A loop that has ended is replaced by a new thread.
    synchronized (requests) {

      if (scanThread == null || !scanThread.isAlive()) {

        scanThread = new Thread(createScanTask(), "Media Scanner");
        scanThread.start();
      }
    }
  }

  @Override
  public void indexPhoto(final String uriStr) throws IOException {

    final Uri uri = Uri.parse(uriStr);

    final SyncItem item = scanner.buildEntry(uri);

    if (item != null) {

      scanner.insertEntry(item);

      if ("gdrive".equals(uri.getScheme())) scanner.scanDriveRoot(uri);
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {

    // Each bind returns a new binder that wraps this service as the scanner.
    return new ScanBinder(this);
  }

  @Override
  public void onDestroy() {

    // Setting stopped ends the scan loop within one poll interval and makes requestScan ignore
    // further requests.
    stopped = true;

    if (executor != null) {

      executor.shutdown();
    }

    ObjectStore.release();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    // The first start builds everything requestScan depends on. The scanner must exist before the
    // two initial requests, or they are ignored.
    if (firstStart) {

      database = ObjectStore.getInstance(this);
      executor = createExecutor();
      // The scanner stores what it finds under the executor's account.
      scanner = new MultiSourceScanner(this, executor.getAccount());

      // Scan local files.
      requestScan(5);

      // Scan folders with persisted URI permissions.
      requestScan(6);

      firstStart = false;

    } else {

      final long currentTime = System.currentTimeMillis();

      // A file scan is queued only when more than five minutes separate now from both the last
      // request and the last finished file scan. The negative bounds also accept a clock moved
      // back by more than that. For example, if the last file scan finished at t, a start at t+4
      // min queues nothing and a start at t+6 min queues a scan.
      if ((currentTime - lastFileScanRequestTime > 1000 * 60 * 5 ||
           currentTime - lastFileScanRequestTime < -1000 * 60 * 5) &&
          (currentTime - lastFileScanTime > 1000 * 60 * 5 ||
           currentTime - lastFileScanTime < -1000 * 60 * 5)) {

        lastFileScanRequestTime = currentTime;

        requestScan(5);
      }

      // Content scans use the same rule with a two-hour gap.
      if ((currentTime - lastContentScanRequestTime > 1000 * 60 * 60 * 2 ||
           currentTime - lastContentScanRequestTime < -1000 * 60 * 60 * 2) &&
          (currentTime - lastContentScanTime > 1000 * 60 * 60 * 2 ||
           currentTime - lastContentScanTime < -1000 * 60 * 60 * 2)) {

        lastContentScanRequestTime = currentTime;

        requestScan(6);
      }
    }

    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  public ObjectStore getDatabase() {

    return database;
  }

  protected boolean isReverseGeocoding() {

    return geocoding.get();
  }

  /**
   * True when no request codes wait in the queue; the scan currently running has already been
   * taken off it.
   */
  protected boolean hasNoPendingRequests() {

    return requests.isEmpty();
  }
}
