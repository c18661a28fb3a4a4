/*
 * Drives the app's network and document-source screens end to end under Robolectric, against real
 * servers started on loopback for each test: an smbd process run from a generated smb.conf, and an
 * in-process Apache FtpServer. setUp starts and binds PhotoMapService and waits for its first
 * scans. The main tests then add a source through its screen's add dialog, read the dialog's
 * background login test from toasts, close the screen and wait on a scan latch before reading the
 * shared ObjectStore. The stored URIs then feed the folder picker and FileTransfer for copies in
 * both directions. Servers are stopped in finally blocks, and tearDown releases the store,
 * destroys the service and deletes the temp tree.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.files.FileTransfer;
import app.files.SafDocumentFile;
import app.ftp.FtpServerStore;
import app.io.StreamBytes;
import app.smb.SmbCredentials;
import app.store2.ObjectStore;

import credentials.FtpCredentials;

import cursor.MediaCursor;

import eu.brisario.photomap.pro.R;

import media.MediaObject;

import scanner.FolderListener;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Network and document sources as a user sets them up: an SMB share (Debian's samba) and an FTP
 * folder (Apache FtpServer), both on loopback and started here, and the SAF grants screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The Robolectric application, used as the context for the service, the credential stores and
     * FileTransfer.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh temp directory per test that holds the share, the FTP homes, samba's state and the
     * local copies; tearDown deletes it.
     */
    private File root;
    /**
     * Kept so tearDown can destroy the service; service is its instance, which the latches from
     * scans listen to.
     */
    private ServiceController<PhotoMapService> serviceController;
    private PhotoMapService service;
    /**
     * Fetched only after the first scans have finished, and released in tearDown so the next test
     * gets the store anew.
     */
    private ObjectStore store;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("network").toFile();
        // No geocoder: the scans end without looking up places.
        ShadowGeocoder.setIsPresent(false);
        serviceController = Robolectric.buildService(PhotoMapService.class).create();
        service = serviceController.get();
        // Makes any bindService call for PhotoMapService return this instance's binder, so the
        // screens and the test work with one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.onBind(new Intent(app, PhotoMapService.class)));
        // The first start scans the files and the content folders.
        CountDownLatch started = scans(2);
        // The latch is in place before the start, so a scan that ends at once is still counted;
        // the wait is bounded at 60 s.
        serviceController.startCommand(0, 1);
        assertTrue(started.await(60, TimeUnit.SECONDS));
        store = ObjectStore.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 1000 × 20 ms = 20 s for a running scan to end before the store is released
        // under it.
        for (int tries = 0; tries < 1000 && service.isScanning(); tries++)
            Thread.sleep(20);
        ObjectStore.release();
        serviceController.destroy();
        // rm -rf removes the nested folders and samba's state files in one call.
        new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
    }

    /** Counts down as the service finishes its next scans. */
    private CountDownLatch scans(int count) {
        // The latch counts scans that end after this call. Once it reaches zero the listener
        // unregisters itself, so listeners from earlier waits don't pile up on the shared service.
        CountDownLatch done = new CountDownLatch(count);
        service.addListener(new FolderListener() {
            public void onFolderUpdated() { }
            public void onFolderScanned() { done.countDown(); if (done.getCount() == 0) service.removeListener(this); }
            public void onFolderReady() { }
        });
        return done;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed before the number
        // is returned so that smbd can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** smbd of Debian's samba on a free loopback port, sharing share as "photos" for user. */
    private static Process startSmbd(File dir, File share, int port, String user, String password) throws Exception {
        // Creates every directory the config below points smbd at, all of them under dir.
        for (String name : new String[]{"private", "lock", "state", "cache", "pid", "ncalrpc", "log"})
            new File(dir, name).mkdirs();
        File conf = new File(dir, "smb.conf");
        // Positional arguments fill the template: %1$s is dir, %2$d the port and %3$s the shared
        // folder, so dir appears in several settings. Binding only to lo keeps the share on
        // loopback.
        Files.writeString(conf.toPath(), """
                [global]
                server role = standalone server
                smb ports = %2$d
                interfaces = lo
                bind interfaces only = yes
                disable netbios = yes
                load printers = no
                printcap name = /dev/null
                disable spoolss = yes
                passdb backend = tdbsam:%1$s/private/passdb.tdb
                private dir = %1$s/private
                lock directory = %1$s/lock
                state directory = %1$s/state
                cache directory = %1$s/cache
                pid directory = %1$s/pid
                ncalrpc dir = %1$s/ncalrpc
                log file = %1$s/log/smbd.log
                [photos]
                path = %3$s
                read only = no
                """.formatted(dir, port, share));
        // smbpasswd -a adds user to the tdbsam database named in this config. With -s it reads the
        // new password and its confirmation from standard input, hence the two lines written
        // below.
        Process smbpasswd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf.getPath(), "-a", "-s", user)
                .redirectErrorStream(true).start();
        // Closing the stream ends smbpasswd's input; a non-zero exit fails the test before smbd is
        // started.
        try (OutputStream in = smbpasswd.getOutputStream()) {
            in.write((password + "\n" + password + "\n").getBytes());
        }
        assertEquals(0, smbpasswd.waitFor());
        // smbd stays in the foreground so that this Process is the server itself and stop can end
        // it; its output goes to log/out.txt.
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log/out.txt")).start();
        // Polls the port until a connection succeeds: at most 201 attempts 50 ms apart, about 10
        // s, after which the last connection error is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return smbd;
            } catch (java.io.IOException e) {
                if (tries == 200)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void stop(Process process) throws InterruptedException {
        // Java's destroy ends only the given process, so any children it started are ended first;
        // the wait afterwards is bounded at 10 s.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /** Apache FtpServer on a free loopback port with one user whose home is home. */
    private static FtpServer startFtp(File home, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 makes the listener take a free port when the server starts; the tests read it
        // back through DefaultFtpServer.getListener("default").
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Clear-text encryption makes the stored password compare exactly as given, including a
        // leading space.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getPath());
        // WritePermission lets this user upload, make folders and delete. A user saved without it,
        // as in the write-refusal test, can only read.
        account.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(users.createUserManager());
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        // start binds the listener, so the chosen port is known only after this call.
        server.start();
        return server;
    }

    /** Fills in the add dialog that the screen's Add button opened. */
    private static AlertDialog fill(Activity activity, int[] ids, String... values) {
        // values[i] goes into the field ids[i], so values needs at least as many entries as ids.
        // The looper is idled so the dialog is shown before it is fetched as the latest one.
        activity.findViewById(R.id.addButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        return dialog;
    }

    /** Presses the dialog's test button and returns the toast its background test shows. */
    private static String test(AlertDialog dialog) throws InterruptedException {
        // Resetting first makes a null toast text mean that no new result has arrived yet. The
        // loop waits up to 1000 × 20 ms = 20 s, idling the main looper so a result posted from the
        // background test can run; it returns null if none came.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        for (int tries = 0; tries < 1000 && ShadowToast.getTextOfLatestToast() == null; tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Closes a sources screen, which has the service scan that source, and waits for the scan. */
    private void closeAndScan(ActivityController<?> screen) throws InterruptedException {
        // The latch is created before the screen closes, so the scan that its close starts can't
        // end unnoticed; 120 s allows for a network scan.
        CountDownLatch done = scans(1);
        screen.pause().stop().destroy();
        assertTrue(done.await(120, TimeUnit.SECONDS));
    }

    /**
     * The store's objects under a source, by their URIs. The store is one per process and
     * outlives a test, so the objects of other tests' sources are left out.
     */
    private java.util.TreeMap<String, MediaObject> stored(String source) {
        // A TreeMap keeps the URIs sorted so assertions can compare with fixed lists; for example
        // "…/Trip/graz.jpg" sorts before "…/vienna.jpg" because 'T' comes before 'v'.
        java.util.TreeMap<String, MediaObject> objects = new java.util.TreeMap<>();
        try (MediaCursor cursor = store.queryAllObjects()) {
            while (cursor.moveToNext())
                try (MediaCursor row = store.queryObjectById(cursor.getObject())) {
                    // Each object's row holds its URI as UTF-8 bytes. An object with no row gets
                    // "", which matches no non-empty source prefix.
                    String uri = row.moveToFirst() ? new String(row.getData(), StandardCharsets.UTF_8) : "";
                    if (uri.startsWith(source))
                        objects.put(uri, cursor.getObject());
                }
        }
        return objects;
    }

    /** The titles the picker's folder list shows once its background load has delivered them. */
    private static List<String> titles(FolderPickerActivity picker, String expected) throws InterruptedException {
        // Each pass idles the looper and lays the list out at 1080 × 20000 px, so rows delivered
        // by the background load are bound as children and many rows fit. The titles are rebuilt
        // on every pass until expected is among them, for up to 1000 × 10 ms.
        RecyclerView list = picker.findViewById(R.id.folder_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 1000 && !titles.contains(expected); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            titles.clear();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int j = 0; j < list.getChildCount(); j++)
                titles.add(((TextView) list.getChildAt(j).findViewById(R.id.title)).getText().toString());
        }
        assertTrue("The folder list shows " + titles, titles.contains(expected));
        return titles;
    }

    /**
     * Waits until title is listed, then clicks every visible row with that title.
     */
    private static void open(FolderPickerActivity picker, String title) throws InterruptedException {
        titles(picker, title);
        RecyclerView list = picker.findViewById(R.id.folder_list);
        for (int j = 0; j < list.getChildCount(); j++)
            if (title.equals(((TextView) list.getChildAt(j).findViewById(R.id.title)).getText().toString()))
                list.getChildAt(j).performClick();
    }

    /**
     * Browses the sources in the copy-destination picker, as the gallery opens it, down the given
     * folders, and returns the folder "select this folder" picks.
     */
    private String browse(java.util.Collection<MediaObject> objects, String... folders) throws InterruptedException {
        // The extras match the gallery's copy request: the selected objects as a HashSet and
        // action "copy".
        Intent intent = new Intent(app, FolderPickerActivity.class);
        intent.putExtra("objects", new HashSet<>(objects));
        intent.putExtra("action", "copy");
        ActivityController<FolderPickerActivity> controller = Robolectric.buildActivity(FolderPickerActivity.class, intent).setup();
        FolderPickerActivity picker = controller.get();
        // The folder-navigation menu item is clicked first, then each folder title is opened in
        // turn.
        shadowOf(picker).clickMenuItem(R.id.menu_nav_folder);
        for (String folder : folders)
            open(picker, folder);
        // Waiting for the ".." row means the last opened folder's listing has loaded before it is
        // selected.
        titles(picker, "..");
        shadowOf(picker).clickMenuItem(R.id.menu_select_folder);
        // Selecting has to end the picker with RESULT_OK; its result intent carries the chosen
        // folder under "uri".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        controller.pause().stop().destroy();
        return shadowOf(picker).getResultIntent().getStringExtra("uri");
    }

    @Test
    public void anSmbShareIsAddedTestedScannedBrowsedAndCopiedToAndFrom() throws Exception {
        File share = new File(root, "share");
        File trip = new File(share, "Trip");
        trip.mkdirs();
        ScanTest.photo(share, "vienna.jpg", "2024:05:01 10:00:00", 48.2082, 16.3738);
        ScanTest.photo(trip, "graz.jpg", "2024:05:01 15:30:00", 47.0707, 15.4395);
        int port = freePort();
        // The current system user is used because smbpasswd -a only adds users that exist on the
        // system.
        String user = System.getProperty("user.name");
        // Spaces around the password are part of it.
        Process smbd = startSmbd(new File(root, "samba"), share, port, user, " secret ");
        try {
            ActivityController<NetworkDrivesActivity> screen = Robolectric.buildActivity(NetworkDrivesActivity.class).setup();
            int[] ids = {R.id.domainInput, R.id.serverSharePathInput, R.id.usernameInput, R.id.passwordInput};
            // The fields in order: an empty domain, host:port/share, the user, and a wrong
            // password for the first press of the test button.
            AlertDialog dialog = fill(screen.get(), ids, "", "127.0.0.1:" + port + "/photos", user, "wrong");
            assertEquals("Problem listing files. Logon failure: unknown user name or bad password.", test(dialog));
            ((EditText) dialog.findViewById(R.id.passwordInput)).setText(" secret ");
            // The same dialog is tested again with the right password, which has to give the
            // success toast before Save is pressed.
            assertEquals("\u2714", test(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(" secret ", SmbCredentials.loadPassword(app, "", "127.0.0.1:" + port + "/photos/", user));
            ViewGroup rows = screen.get().findViewById(R.id.storedFiles);
            assertEquals("127.0.0.1:" + port + "/photos/", ((TextView) rows.getChildAt(0).findViewById(R.id.filename)).getText().toString());
            closeAndScan(screen);

            String drive = "smb://127.0.0.1:" + port + "/photos/";
            assertEquals(List.of(drive + "Trip/graz.jpg", drive + "vienna.jpg"), List.copyOf(stored(drive).keySet()));

            // The picker lists the share as "/photos". Opening it and then Trip, and selecting,
            // gives the Trip folder's URI with a trailing slash.
            String picked = browse(stored(drive).values(), "/photos", "Trip");
            assertEquals(drive + "Trip/", picked);
            // The share reads names as they stand in the URI, so the picker's ".." keeps "%25" and spaces.
            for (String name : new String[] {"50%25", "My Trip"})
                assertEquals(drive + name + "/", FileTransfer.fromUri(app, Uri.parse(drive + name + "/sub/"))
                        .listParents().get(0).getUri().toString());
            File local = new File(root, "local");
            local.mkdirs();
            File paris = ScanTest.photo(local, "paris.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
            // transfer returns the destination file's URI, which is the picked folder plus the
            // file name; on disk the copy lands in the share's Trip folder.
            assertEquals(Uri.parse(picked + "paris.jpg"), FileTransfer.transfer(app, Uri.fromFile(paris).toString(), picked, false));
            assertArrayEquals(StreamBytes.fromFile(paris), StreamBytes.fromFile(new File(trip, "paris.jpg")));
            // The copy back uses a file: folder URI ending in "/" as its destination.
            FileTransfer.transfer(app, drive + "vienna.jpg", Uri.fromFile(local) + "/", false);
            assertArrayEquals(StreamBytes.fromFile(new File(share, "vienna.jpg")), StreamBytes.fromFile(new File(local, "vienna.jpg")));
        } finally {
            // smbd is stopped even when an assertion fails, so it doesn't keep its port after the
            // test.
            stop(smbd);
        }
    }

    @Test
    public void anFtpFolderIsAddedTestedScannedBrowsedAndCopiedToAndFrom() throws Exception {
        // The FTP home is the server's root and DCIM is the configured path, so the scan should
        // find vienna.jpg in DCIM and graz.jpg in DCIM/Trip.
        File home = new File(root, "ftp");
        File dcim = new File(home, "DCIM");
        File trip = new File(dcim, "Trip");
        trip.mkdirs();
        ScanTest.photo(dcim, "vienna.jpg", "2024:05:01 10:00:00", 48.2082, 16.3738);
        ScanTest.photo(trip, "graz.jpg", "2024:05:01 15:30:00", 47.0707, 15.4395);
        // FtpServer trims the end of a command line, so only a leading space can be part of the password.
        FtpServer ftp = startFtp(home, "photos", " secret");
        try {
            // The port the listener took at start is read back from the server implementation.
            int port = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
            ActivityController<FTPServersActivity> screen = Robolectric.buildActivity(FTPServersActivity.class).setup();
            int[] ids = {R.id.serverInput, R.id.pathInput, R.id.usernameInput, R.id.passwordInput};
            AlertDialog dialog = fill(screen.get(), ids, "127.0.0.1:" + port, "DCIM", "photos", "wrong");
            // The toast text is trimmed because the server reply it quotes may end in whitespace.
            assertEquals("Login failed. 530 Authentication failed.", test(dialog).trim());
            ((EditText) dialog.findViewById(R.id.passwordInput)).setText(" secret");
            assertEquals("\u2714", test(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The password is read back with its leading space, looked up by server, user and the
            // default key.
            assertEquals(" secret", FtpCredentials.loadPassword(app, "127.0.0.1:" + port, "photos", FtpCredentials.defaultKey()));
            ViewGroup rows = screen.get().findViewById(R.id.serverContainer);
            assertEquals(1, rows.getChildCount());
            closeAndScan(screen);

            // Stored FTP URIs carry the user name before the host, then the configured path; the
            // folder itself has no trailing slash.
            String folder = "ftp://photos@127.0.0.1:" + port + "/DCIM";
            assertEquals(List.of(folder + "/Trip/graz.jpg", folder + "/vienna.jpg"), List.copyOf(stored(folder).keySet()));

            String picked = browse(stored(folder).values(), "/DCIM", "Trip");
            assertEquals(folder + "/Trip/", picked);
            File local = new File(root, "local");
            local.mkdirs();
            File paris = ScanTest.photo(local, "paris.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
            FileTransfer.transfer(app, Uri.fromFile(paris).toString(), picked, false);
            assertArrayEquals(StreamBytes.fromFile(paris), StreamBytes.fromFile(new File(trip, "paris.jpg")));
            FileTransfer.transfer(app, folder + "/vienna.jpg", Uri.fromFile(local) + "/", false);
            assertArrayEquals(StreamBytes.fromFile(new File(dcim, "vienna.jpg")), StreamBytes.fromFile(new File(local, "vienna.jpg")));

            // Move, as the grids' dialog starts it, takes a photo off the server onto this device.
            File graz = new File(trip, "graz.jpg");
            // The bytes are kept so the test can check that the moved file arrives unchanged after
            // its source is gone.
            byte[] grazBytes = StreamBytes.fromFile(graz);
            List<Bundle> reports = new ArrayList<>();
            // The operation service gets operation 2, the stored object for graz.jpg, a local
            // destination folder and a receiver for progress reports.
            Intent move = new Intent(app, ObjectOperationIntentService.class).putExtra("operation", 2)
                    .putExtra("objects", new ArrayList<>(List.of(stored(folder).get(folder + "/Trip/graz.jpg"))))
                    .putExtra("destination", Uri.fromFile(local) + "/")
                    .putExtra("progressReceiver", new ResultReceiver(null) {
                        // A receiver with no handler runs onReceiveResult on the sending thread,
                        // so the reports are in the list once handleIntent returns.
                        protected void onReceiveResult(int code, Bundle data) { reports.add(data); }
                    });
            // The intent service runs synchronously here: it is created, handles this one intent
            // and is destroyed.
            Robolectric.buildIntentService(ObjectOperationIntentService.class, move).create().handleIntent().destroy();
            // The last report's success count has to be 1, for the single object.
            assertEquals(1, reports.get(reports.size() - 1).getInt("successes"));
            assertFalse(graz.exists());
            assertArrayEquals(grazBytes, StreamBytes.fromFile(new File(local, "graz.jpg")));
            // The store now holds the moved photo under its local file URI and only vienna.jpg
            // under the FTP folder.
            assertEquals(List.of(Uri.fromFile(new File(local, "graz.jpg")).toString()),
                    List.copyOf(stored(Uri.fromFile(local).toString()).keySet()));
            assertEquals(List.of(folder + "/vienna.jpg"), List.copyOf(stored(folder).keySet()));
            assertEquals(List.of(folder + "/Trip"), FileTransfer.fromUri(app, Uri.parse(folder)).listFiles()
                    .stream().map(file -> file.getUri().toString()).toList());
        } finally {
            // FtpServer is stopped in finally so that its listener is freed even when an assertion
            // fails.
            ftp.stop();
        }
    }

    /** A server that refuses the stored password says so, and the next password is tried anew. */
    @Test
    public void aRefusedFtpLoginIsReportedAndNoConnectionKept() throws Exception {
        File home = new File(root, "ftp");
        home.mkdirs();
        ScanTest.photo(home, "vienna.jpg", "2024:05:01 10:00:00", 48.2082, 16.3738);
        FtpServer ftp = startFtp(home, "photos", "secret");
        try {
            String server = "127.0.0.1:" + ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
            Uri photo = Uri.parse("ftp://photos@" + server + "/vienna.jpg");
            // The wrong password goes straight into FtpServerStore, not through the screen, so
            // opening the photo has to fail with the server's refusal as an IOException.
            FtpServerStore.add(app, server, "", "photos", "wrong", false);
            try {
                FileTransfer.fromUri(app, photo).openInputStream().close();
                // Reaching this line means the open succeeded, which the test counts as a failure.
                throw new AssertionError("opened with a wrong password");
            } catch (java.io.IOException e) {
                assertEquals("Login failed. 530 Authentication failed.", e.getMessage().trim());
            }
            // The wrong entry is removed before the right one is added. The same URI then has to
            // open and yield the file's exact bytes, so nothing from the failed login is reused.
            FtpServerStore.remove(app, server, "", "photos", false);
            FtpServerStore.add(app, server, "", "photos", "secret", false);
            try (java.io.InputStream in = FileTransfer.fromUri(app, photo).openInputStream()) {
                assertArrayEquals(StreamBytes.fromFile(new File(home, "vienna.jpg")), StreamBytes.fromStream(in));
            }
        } finally {
            ftp.stop();
        }
    }

    /** A user the server lets read but not write is told that a copy or a new folder failed. */
    @Test
    public void anFtpServerRefusingWritesFailsTheCopyTheNewFolderAndTheDelete() throws Exception {
        File home = new File(root, "ftp");
        home.mkdirs();
        FtpServer ftp = startFtp(home, "photos", "secret");
        try {
            // reader is saved without any authorities, so unlike the photos user it has no
            // WritePermission.
            BaseUser reader = new BaseUser();
            reader.setName("reader");
            reader.setPassword("secret");
            reader.setHomeDirectory(home.getPath());
            ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getUserManager().save(reader);
            String server = "127.0.0.1:" + ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
            FtpServerStore.add(app, server, "", "reader", "secret", false);
            String folder = "ftp://reader@" + server + "/";
            File paris = ScanTest.photo(root, "paris.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
            // An upload into the root and a new folder there each have to throw IOException.
            assertThrows(java.io.IOException.class, () -> FileTransfer.transfer(app, Uri.fromFile(paris).toString(), folder, false));
            assertThrows(java.io.IOException.class, () -> FileTransfer.fromUri(app, Uri.parse(folder)).createDirectory("Trip"));
            // The home stays empty, so neither call left a partial file or folder behind.
            assertEquals(0, home.list().length);
            File kept = ScanTest.photo(home, "kept.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
            // A delete by the reader has to throw as well, and the file stays on disk.
            assertThrows(java.io.IOException.class, () -> FileTransfer.fromUri(app, Uri.parse(folder + "kept.jpg")).delete());
            assertTrue(kept.exists());
        } finally {
            ftp.stop();
        }
    }

    /**
     * The tree's document id "saf" stands for the folder saf under the app's files dir, where Trip
     * and graz.jpg are made, as the document ids "saf/Trip…" checked below show.
     */
    @Test
    public void writeAccessIsGrantedListedScannedAndReleasedOnItsScreen() throws Exception {
        // FileOperationsTest.Documents.install sets up the authority that the tree URI below
        // names.
        FileOperationsTest.Documents.install(app);
        File trip = new File(app.getFilesDir(), "saf/Trip");
        trip.mkdirs();
        ScanTest.photo(trip, "graz.jpg", "2024:05:01 15:30:00", 47.0707, 15.4395);
        Uri tree = DocumentsContract.buildTreeDocumentUri(FileOperationsTest.Documents.AUTHORITY, "saf");
        ActivityController<UriPermissionsActivity> screen = Robolectric.buildActivity(UriPermissionsActivity.class).setup();
        assertEquals("Write access", String.valueOf(screen.get().getSupportActionBar().getTitle()));

        // The Add button has to launch ACTION_OPEN_DOCUMENT_TREE for a result; the test answers
        // with the tree URI as if the user had picked it.
        screen.get().findViewById(R.id.addTreeButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        ViewGroup rows = screen.get().findViewById(R.id.storedTrees);
        // The row shows the tree as the authority followed by "/tree/saf".
        assertEquals(FileOperationsTest.Documents.AUTHORITY + "/tree/saf",
                ((TextView) rows.getChildAt(0).findViewById(R.id.path)).getText().toString());
        closeAndScan(screen);
        String folder = DocumentsContract.buildDocumentUriUsingTree(tree, "saf/Trip").toString();
        // Only graz.jpg is stored under the tree's document URIs, with document id
        // "saf/Trip/graz.jpg".
        assertEquals(List.of(DocumentsContract.buildDocumentUriUsingTree(tree, "saf/Trip/graz.jpg").toString()),
                List.copyOf(stored(tree + "/document/").keySet()));

        // A folder is made below the top of the granted tree.
        new SafDocumentFile(app, Uri.parse(folder)).createDirectory("Day 1");
        assertTrue(new File(trip, "Day 1").isDirectory());

        // A fresh screen is opened so that its row comes from the stored grant and not from the
        // first screen's state.
        UriPermissionsActivity activity = Robolectric.buildActivity(UriPermissionsActivity.class).setup().get();
        rows = activity.findViewById(R.id.storedTrees);
        // Deleting the row removes it from the list and releases the persisted URI permission.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(0, rows.getChildCount());
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}
