/*
 * Scans the device for trip backup files and lets the user pick some for an import dialog.
 * onCreate sets up the screen and launches a worker thread that gathers roots, adds external
 * storage when mounted, excludes system directories, and collects matching paths through
 * findTripFiles and collectTripFiles. The worker never touches views directly: it posts to the UI
 * thread, which hides the spinner and, when files exist, fills the sorted list and wires the
 * import button. close ends the activity for callers that see it as a FinishListener.
 */
package eu.brisario.photomap.trips;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import common.lib.util.file.FileUtils;
import theme.ThemeHelper;

import eu.brisario.photomap.FileListAdapter;
import eu.brisario.photomap.diary.FinishListener;
import eu.brisario.photomap.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportTripsActivity extends Activity implements FinishListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applying the theme before super.onCreate and setContentView ensures the inflated views
        // use it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_files);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_recover_backup);
        // The scan runs on its own thread so a long file-system walk does not block the UI.
        Thread scannerThread = new Thread("ImportTripsScanner") {
            @Override
            public void run() {
                File[] roots = File.listRoots();
                // A null root list becomes an empty array so the loops below need no null checks.
                if (roots == null) {
                    roots = new File[0];
                }

                String status = Environment.getExternalStorageState();
                File sdcardFile = Environment.getExternalStorageDirectory();

                // Mounted or read-only storage is appended as one more root at the end of the
                // array.
                if (("mounted".equals(status) || "mounted_ro".equals(status)) && sdcardFile != null) {
                    File[] temp = new File[roots.length + 1];
                    System.arraycopy(roots, 0, temp, 0, roots.length);
                    temp[temp.length - 1] = sdcardFile;
                    roots = temp;
                }

                Set<String> exclude = new HashSet<>();
                exclude.add("/res");
                exclude.add("/oem");
                exclude.add("/system");
                exclude.add("/factory");
                exclude.add("/firmware");
                exclude.add("/sys");
                exclude.add("/dev");
                exclude.add("/acct");
                exclude.add("/proc");
                exclude.add("/storage/emulated/legacy");
                exclude.add("/mnt/shell/emulated");
                // Unmounted storage is excluded by its absolute path so no other root's walk
                // descends into it.
                if (!"mounted".equals(status) && !"mounted_ro".equals(status) && sdcardFile != null) {
                    exclude.add(sdcardFile.getAbsolutePath());
                }

                Set<String> fileSet = findTripFiles(roots, exclude);
                final List<String> tripFiles = new ArrayList<>(fileSet);

                // When nothing is found, the scan only hides the progress spinner and returns.
                if (tripFiles.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                    });
                    return;
                }

                // Sorting gives an alphabetical list, since the HashSet order is undefined.
                Collections.sort(tripFiles);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ImportTripsActivity.this;
                        activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        ListView filesListView = (ListView) activity.findViewById(android.R.id.list);
                        FileListAdapter fileListAdapter = new FileListAdapter(activity, 0, tripFiles);
                        filesListView.setAdapter(fileListAdapter);
                        // With at least one entry, getCount minus one is a valid index and scrolls
                        // the list to its bottom.
                        filesListView.setSelection(filesListView.getAdapter().getCount() - 1);
                        Button importButton = (Button) findViewById(R.id.buttonImport);
                        importButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ListView listView = (ListView) findViewById(android.R.id.list);
                                // Reading the adapter at click time returns the one set above; the
                                // null check covers a list without adapter.
                                FileListAdapter fileListAdapter = (FileListAdapter) listView.getAdapter();
                                if (fileListAdapter != null) {
                                    List<String> files = fileListAdapter.getSelectedFiles();
                                    DialogFragment dialog = TripsImportDialog.newInstance(files);
                                    // Non-cancelable: the user cannot close the dialog with back
                                    // or an outside touch.
                                    dialog.setCancelable(false);
                                    dialog.show(getFragmentManager(), "Import Geo Files Dialog");
                                }
                            }
                        });
                    }
                });
            }
        };

        scannerThread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * For each root the exclusions gain the paths of all other roots, e.g. with roots "/" and the
     * storage directory, the walk from "/" stops at the storage path, which is walked only from
     * its own root. Results merge into one set of canonical paths, so duplicates collapse.
     */
    public Set<String> findTripFiles(File[] roots, Set<String> exclude) {
        Set<String> findings = new HashSet<>();
        for (File root : roots) {
            Set<String> rootExclude = new HashSet<>(exclude);
            for (File f : roots) {
                if (f != root) {
                    rootExclude.add(f.getAbsolutePath());
                }
            }
            findings.addAll(collectTripFiles(root, rootExclude));
        }

        return findings;
    }

    /**
     * Collects canonical paths of files ending in a "trips" extension, any case, under start.
     * Nothing is returned for an excluded path (exact string match), a symbolic link, a failed
     * link check, or a start that listFiles cannot list.
     */
    private Set<String> collectTripFiles(File start, Set<String> exclude) {
        Set<String> findings = new HashSet<>();
        if (exclude.contains(start.getPath())) {
            return findings;
        }
        try {
            if (FileUtils.isSymbolicLink(start)) {
                return findings;
            }
        } catch (IOException e) {
            return findings;
        }
        File[] files = start.listFiles();
        if (files == null) {
            return findings;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                try {
                    // Skipping linked directories keeps the recursion from cycling through links
                    // that lead back into the tree.
                    if (FileUtils.isSymbolicLink(file)) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
                findings.addAll(collectTripFiles(file, exclude));
            }
            else {
                String name = file.getName();
                String ext = "";
                int lastDot = name.lastIndexOf('.');
                // The extension is taken after the last dot only when that dot is past index 0:
                // "a.b.trips" yields "trips", ".trips" yields nothing.
                if (lastDot > 0) {
                    ext = name.substring(lastDot + 1);
                }
                if ("trips".equalsIgnoreCase(ext)) {
                    try {
                        if (FileUtils.isSymbolicLink(file)) {
                            continue;
                        }
                        // The canonical path lets the set merge one file seen under different
                        // spellings; an IOException skips just this file.
                        findings.add(file.getCanonicalPath());
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        return findings;
    }

}
