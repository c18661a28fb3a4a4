/*
 * Static helpers that turn folder items into browsable listings and time ranges. listEntries lists
 * either the top level of every configured source (local scan paths, persisted SAF trees, SMB,
 * FTP, Dropbox, Google Drive, OneDrive) or the parents and children of one URI. listChildren
 * instead builds one level of a virtual tree from items whose filters are URI strings, falling
 * back to the roots that collectEntries derives through collectRootKeys, buildZoneMap and
 * groupByRoot. shiftEntry, toTimeRange and getTimeZone interpret the date types (day 14, week 15,
 * month 16, year 17), whose filter is a DayFilter or a Date, and filterOnThisDay picks day items
 * that fall on today's day of the month.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.drives.DrivePrefs;
import app.drives.NetworkDriveStore;
import app.drives.ScanPaths;
import app.drives.DropboxPrefs;
import app.drives.OneDriveStore;

import app.account.DropboxAccounts;
import app.account.GoogleDriveAccounts;

import app.files.FileTransfer;
import app.files.GoogleDriveFile;
import app.files.SafDocumentFile;

import app.store2.FolderNameComparator;
import app.store2.MonthFolderCreator;
import app.store2.PreviewDataSource;
import app.store2.UriResolver;
import app.store2.WeekFolderCreator;
import app.store2.YearFolderCreator;

import app.ftp.FtpServerStore;
import app.filelist.ObjectFolder;
import app.filelist.ObjectFolderComparator;

import folder.FolderItem;

import dates.DayFilter;
import dates.DateFormats;
import app.filter.PhotoFilter;
import app.time.TimeRange;
import app.format.FormatUtils;
import app.timeago.RelativeTimeFormatter;
import app.common.FormatterFactory;
import app.util.misc.ByteArrayWrapper;
import app.util.FileUriHelper;
import credentials.FtpCredentials;
import app.smb.SmbCredentials;
import app.res.StringIds;


import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DocumentBrowser {

    /**
     * Joins the locale's medium date format with the abbreviated weekday from pattern "EE",
     * separated by a space. Both formatters get the same zone so the weekday always matches the
     * printed date, even near midnight.
     */
    public static String formatDateWithDay(Context context, Date date, TimeZone timezone) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        dateFormat.setTimeZone(timezone);

        DateFormat ee = new SimpleDateFormat("EE");
        ee.setTimeZone(timezone);
        return dateFormat.format(date) + " " + ee.format(date);
    }

    /**
     * Builds the top-level listing that listChildren falls back to. It adds one type-19 folder per
     * root key, then every input item whose filter string is itself one of those roots. Remote
     * roots are named by the resolver and local roots by their path. A null name becomes "" so
     * ObjectFolder never receives null.
     */
    private static Collection<FolderItem> collectEntries(PreviewDataSource resolver, List<FolderItem> folderItemList) {
        List<FolderItem> entries = new ArrayList<>();
        Set<String> roots = collectRootKeys(resolver, folderItemList);
        for (String root : roots) {
            Uri rootParent = Uri.parse(root);
            String rootName;
            if (UriResolver.isRemoteScheme(rootParent.getScheme())) {
                rootName = UriResolver.resolveName(resolver, root);
            } else {
                rootName = rootParent.getPath();
                // Drops one trailing slash so the label reads as a folder name; for example a root
                // path ending in "/DCIM/" is shown ending in "/DCIM".
                if (rootName != null && rootName.endsWith("/")) {
                    rootName = rootName.substring(0, rootName.length() - 1);
                }
            }
            if (rootName == null) {
                rootName = "";
            }
            entries.add(new ObjectFolder(19, rootParent.toString(), rootName, 0, 0, null));
        }
        for (FolderItem item : folderItemList) {
            if (roots.contains(item.getFilter())) {
                entries.add(item);
            }
        }
        return entries;
    }

    /**
     * Moves a date item by shift units of its own granularity and returns a new folder item. It
     * returns null for other types or when the day string cannot be parsed. Day items keep their
     * own zone for parsing. Week, month and year items are shifted in the passed timeZone, and
     * their title is left to the matching folder creator.
     */
    public static ObjectFolder shiftEntry(FolderItem item, Context context, TimeZone timeZone, int shift, Map<String, String> zones) {
        switch (item.getType()) {
            case 14: { // day
                DayFilter dayFilter = (DayFilter) item.getFilter();
                DateFormat dateFormat = DateFormats.getDayFormat(dayFilter.getTimeZone());
                Date date;
                try {
                    date = dateFormat.parse(dayFilter.getDay());
                } catch (ParseException e) {
                    return null;
                }
                Calendar calendar = GregorianCalendar.getInstance(dayFilter.getTimeZone());
                calendar.setTime(date);
                // Calendar.add normalises overflowing fields, so a shift of -1 from the first of a
                // month lands on the last day of the previous month, and larger shifts cross year
                // boundaries.
                calendar.add(Calendar.DAY_OF_MONTH, shift);
                String day = dateFormat.format(calendar.getTime());
                // The shifted day's zone is looked up by its day string, falling back to timeZone.
                // The title, however, is still formatted in the source item's zone.
                String zone = zones.get(day);
                TimeZone tz = zone != null ? TimeZone.getTimeZone(zone) : timeZone;
                return new ObjectFolder(14, new DayFilter(tz, day),
                        formatDateWithDay(context, calendar.getTime(), dayFilter.getTimeZone()), 0, 0, null);
            }
            case 16: { // month
                Date monthFilter = (Date) item.getFilter();
                Calendar calendar = GregorianCalendar.getInstance(timeZone);
                calendar.setTime(monthFilter);
                calendar.add(Calendar.MONTH, shift);
                return (ObjectFolder) new MonthFolderCreator(timeZone).createFolder(calendar.getTime());
            }
            case 17: { // year
                Date value = (Date) item.getFilter();
                Calendar calendar = GregorianCalendar.getInstance(timeZone);
                calendar.setTime(value);
                calendar.add(Calendar.YEAR, shift);
                return (ObjectFolder) new YearFolderCreator(timeZone).createFolder(calendar.getTime());
            }
            case 15: { // week
                Date weekFilter = (Date) item.getFilter();
                Calendar calendar = GregorianCalendar.getInstance(timeZone);
                calendar.setTime(weekFilter);
                // WEEK_OF_YEAR steps move exactly seven days each and roll over into the
                // neighbouring year when needed.
                calendar.add(Calendar.WEEK_OF_YEAR, shift);
                return (ObjectFolder) new WeekFolderCreator(context, timeZone).createFolder(calendar.getTime());
            }
        }
        return null;
    }

    /**
     * Groups the items' filter URIs by "scheme:authority" and stores, per group, the value
     * FileUriHelper.joinAuthorityUris returns. listChildren later uses that value as a path
     * prefix. Like toUris, this requires every filter to be a String.
     */
    private static Map<String, String> buildZoneMap(List<FolderItem> fileEntries) {
        Map<String, String> zones = new HashMap<>();
        Map<String, Set<Uri>> groups = groupByRoot(toUris(fileEntries));
        for (Map.Entry<String, Set<Uri>> entry : groups.entrySet()) {
            String root = entry.getKey();
            // Keys for content and gdrive URIs get no entry here; their roots come only from
            // UriResolver.resolveRemote in collectRootKeys.
            if (root.startsWith("content") || root.startsWith("gdrive")) {
                continue;
            }
            zones.put(root, FileUriHelper.joinAuthorityUris(entry.getValue()));
        }
        return zones;
    }

    private static Map<String, Set<Uri>> groupByRoot(List<Uri> uris) {
        Map<String, Set<Uri>> groups = new HashMap<>();
        for (Uri uri : uris) {
            String key = uri.getScheme() + ":" + uri.getAuthority();
            Set<Uri> set = groups.get(key);
            if (set == null) {
                set = new HashSet<>();
                groups.put(key, set);
            }
            set.add(uri);
        }
        return groups;
    }

    /**
     * content and gdrive names need the resolver. Any other name is the last path segment, which
     * is null for a path-less string such as "". listChildren shows that null as a bare "..".
     */
    private static String displayName(PreviewDataSource resolver, String name) {
        if (name.startsWith("content") || name.startsWith("gdrive")) {
            return UriResolver.resolveName(resolver, name);
        }
        return Uri.parse(name).getLastPathSegment();
    }

    /**
     * Unites the remote roots resolved from the items with the local prefixes from buildZoneMap.
     * The HashSet drops duplicates, and its order is unspecified, so callers sort afterwards.
     */
    private static Set<String> collectRootKeys(PreviewDataSource resolver, List<FolderItem> folderItems) {
        Set<String> roots = new HashSet<>(UriResolver.resolveRemote(resolver, toUris(folderItems)));
        roots.addAll(buildZoneMap(folderItems).values());
        return roots;
    }

    /**
     * Keeps day items whose day of month equals today's in timeZone. Within the current month,
     * only other years count, so today itself is excluded. Other months count only if they fall
     * after the same moment one year ago. For example, if today is the 15th, the 15th of this
     * month in any earlier year is kept, while the 15th of another month is kept only within the
     * last year. Kept items are changed in place with a relative-time subtitle. Unparsable days
     * are skipped.
     */
    public static List<FolderItem> filterOnThisDay(TimeZone timeZone, List<FolderItem> input) {
        List<FolderItem> output = new ArrayList<>();

        Calendar today = Calendar.getInstance(timeZone);
        int monthToday = today.get(Calendar.MONTH);
        int dayOfMonthToday = today.get(Calendar.DATE);
        int yearToday = today.get(Calendar.YEAR);

        Calendar daAgo = Calendar.getInstance(timeZone);
        daAgo.add(Calendar.YEAR, -1);

        Calendar compare = Calendar.getInstance(timeZone);

        RelativeTimeFormatter formatter = FormatterFactory.create();
        // Every day is parsed in the passed timeZone, not in the item's own DayFilter zone as
        // shiftEntry does.
        DateFormat dateFormat = DateFormats.getDayFormat(timeZone);

        for (FolderItem item : input) {
            DayFilter filter = (DayFilter) item.getFilter();
            Date date;
            try {
                date = dateFormat.parse(filter.getDay());
            } catch (ParseException e) {
                continue;
            }
            compare.setTime(date);
            int compareYear = compare.get(Calendar.YEAR);

            if (compare.get(Calendar.DATE) == dayOfMonthToday) {
                int compareMonth = compare.get(Calendar.MONTH);
                // The first clause needs a different year, so an item for today is never kept. The
                // second clause covers other months and uses daAgo to limit them to the past year.
                if ((compareMonth == monthToday && compareYear != yearToday)
                        || (compareMonth != monthToday && compare.after(daAgo))) {
                    String dateStr = formatter.format(date);
                    item.setSubtitle(dateStr);
                    output.add(item);
                }
            }
        }

        // The output is sorted by folder name, not by date.
        Collections.sort(output, new FolderNameComparator());
        return output;
    }

    /**
     * Each item's filter must be a String URI; any other filter type fails the cast with
     * ClassCastException.
     */
    private static List<Uri> toUris(List<FolderItem> folderItems) {
        List<Uri> dayUriList = new ArrayList<>(folderItems.size());
        for (FolderItem folderItem : folderItems) {
            dayUriList.add(Uri.parse((String) folderItem.getFilter()));
        }
        return dayUriList;
    }

    /**
     * Lists one level of a virtual tree for path over items whose filters are URI strings. The
     * result has ".." entries for the parent(s), synthetic type-19 folders for intermediate
     * directories, and the items that sit directly under path. An empty path, or one that yields
     * nothing, returns collectEntries' roots instead. Duplicates collapse in the HashSet, and the
     * result is sorted with ObjectFolderComparator(false).
     */
    public static List<FolderItem> listChildren(PreviewDataSource resolver, List<FolderItem> folderItems, String path) {
        Set<FolderItem> tmpResult = new HashSet<>();
        if (!path.isEmpty()) {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            Set<String> parents = new HashSet<>();
            if (UriResolver.isRemoteScheme(scheme)) {
                // For remote schemes, the possible parents come from the resolver as byte arrays
                // and are decoded as UTF-8 URI strings.
                List<ByteArrayWrapper> remoteParents = UriResolver.getBlobs(resolver, path);
                if (remoteParents != null) {
                    for (ByteArrayWrapper parentBytes : remoteParents) {
                        parents.add(new String(parentBytes.getBytes(), FormatUtils.UTF8));
                    }
                }
            } else {
                String filePath = FileUriHelper.toFilePath(path);
                if (filePath != null) {
                    // A local path gets a parent entry only if it lies under the prefix stored for
                    // its scheme and authority in buildZoneMap.
                    String zone = buildZoneMap(folderItems).get(scheme + ":" + uri.getAuthority());
                    if (zone != null && filePath.startsWith(zone)) {
                        parents.add(filePath);
                    }
                }
            }

            // With no known parent, an empty parent is used. Opening it calls listChildren with
            // "", which returns the root listing.
            if (parents.isEmpty()) {
                parents.add("");
            }
            // go 1 level up
            for (String parent : parents) {
                // The label is ".. " plus the parent's name, or just ".." when displayName returns
                // null, as it does for "".
                String parentName = displayName(resolver, parent);
                if (parentName == null) {
                    parentName = "..";
                } else {
                    parentName = ".. " + parentName;
                }
                tmpResult.add(new ObjectFolder(19, parent, parentName, 0, 0, null));
            }

            Set<String> children = new HashSet<>();
            if (UriResolver.isRemoteScheme(scheme)) {
                for (FolderItem folderItem : folderItems) {
                    String filterPath = (String) folderItem.getFilter();
                    if (!filterPath.startsWith(scheme)) {
                        continue;
                    }
                    Uri filterPathUri = Uri.parse(filterPath);
                    if (!filterPathUri.getAuthority().equals(uri.getAuthority())) {
                        continue;
                    }
                    for (Uri filterPathParent : resolver.findChildUris(filterPathUri)) {
                        List<String> filterPathParentParts = filterPathParent.getPathSegments();
                        // The path's first segment, without the leading slash, is searched among
                        // each child URI's segments. With two or more segments after it, the next
                        // segment becomes an intermediate folder. With exactly one after it, the
                        // item itself is a direct child. For example, with segments [a, b, c] and
                        // path "/a", pos 0 < 1 adds folder ".../b"; with [a, b], pos 0 == 0 adds
                        // the item.
                        int pos = filterPathParentParts.indexOf(uri.getEncodedPath().substring(1));
                        if (pos == -1) {
                            continue;
                        }
                        if (pos < filterPathParentParts.size() - 2) {
                            String root = scheme + "://" + filterPathParent.getEncodedAuthority() + "/"
                                    + filterPathParentParts.get(pos + 1);
                            children.add(root);
                        } else if (pos == filterPathParentParts.size() - 2) {
                            // add as child
                            tmpResult.add(folderItem);
                        }
                    }
                }
            } else {
                for (FolderItem folderItem : folderItems) {
                    String filterPath = (String) folderItem.getFilter();
                    // Local matching is a plain string-prefix test on the raw filter, so path must
                    // end with "/" to avoid matching sibling names that share a prefix.
                    if (!filterPath.startsWith(path)) {
                        continue;
                    }
                    // The item counts as a direct child when converting its filter to a file path
                    // yields exactly path.
                    if (path.equals(FileUriHelper.toFilePath(filterPath))) {
                        // add as child
                        tmpResult.add(folderItem);
                    } else {
                        String filterPathParent = filterPath.substring(path.length());
                        int idx = filterPathParent.indexOf('/');
                        if (idx != -1) {
                            children.add(path + filterPathParent.substring(0, idx + 1));
                        }
                    }
                }
            }

            for (String child : children) {
                // A null name from displayName becomes "" so ObjectFolder never receives null.
                String name = displayName(resolver, child);
                if (name == null) {
                    name = "";
                }
                tmpResult.add(new ObjectFolder(19, child, name, 0, 0, null));
            }
        }
        if (tmpResult.isEmpty()) {
            tmpResult.addAll(collectEntries(resolver, folderItems));
        }
        List<FolderItem> result = new ArrayList<>(tmpResult);
        Collections.sort(result, new ObjectFolderComparator(false));
        return result;
    }

    /**
     * With an empty parent, lists each configured source as a type-19 folder. Otherwise lists a
     * "..." entry back to the sources, a ".." entry per parent from listParents, and the children
     * of parent. IOExceptions are shown as toasts posted through runOnUiThread, and the listing
     * goes on with whatever was obtained, down to the "..." entry alone if parent cannot be
     * opened.
     */
    public static List<FolderItem> listEntries(Activity activity, String parent) {

        List<FolderItem> folderItems = new ArrayList<>();

        if (parent.isEmpty()) {
            for (String scanPath : ScanPaths.getScanPaths(activity)) {
                // Local scan paths become file URIs with a trailing slash, the same directory form
                // that the other branch gives file, dbx, onedrv and ftp URIs.
                String path = Uri.fromFile(new File(scanPath)).toString() + "/";
                folderItems.add(new ObjectFolder(19, path, scanPath, 0, 0, null));
            }
            List<UriPermission> persistedUrisList = activity.getContentResolver().getPersistedUriPermissions();
            for (UriPermission persistedUri : persistedUrisList) {
                Uri uri = persistedUri.getUri();
                String name = DocumentFile.fromTreeUri(activity, uri).getName();
                folderItems.add(new ObjectFolder(19, uri.toString(), name, 0, 0, null));
            }
            for (String drive : NetworkDriveStore.getDrives(activity)) {
                Uri uri = SmbCredentials.toUri(drive);
                if (uri == null) {
                    continue;
                }
                String path = uri.getPath();
                // Only the display label loses its trailing slash; the filter keeps the full URI.
                if (path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }
                folderItems.add(new ObjectFolder(19, uri.toString(), path, 0, 0, null));
            }
            for (String server : FtpServerStore.getServers(activity)) {
                Uri uri = FtpCredentials.toUri(server);
                String path = uri.toString() + "/";
                folderItems.add(new ObjectFolder(19, path, uri.getPath(), 0, 0, null));
            }
            for (String jsonAccount : DropboxPrefs.getDropboxes(activity)) {
                Uri uri = DropboxAccounts.fromJson(jsonAccount);
                String path = uri.toString() + "/";
                folderItems.add(new ObjectFolder(19, path, uri.getPath(), 0, 0, null));
            }
            for (String jsonAccount : DrivePrefs.getDrives(activity)) {
                Uri uri = GoogleDriveAccounts.fromJson(jsonAccount);
                // Google Drive entries point at the account's "/root". Their name comes from
                // GoogleDriveFile and becomes "" if that lookup throws IOException.
                String path = uri.toString() + "/root";
                GoogleDriveFile f = new GoogleDriveFile(activity, Uri.parse(path));
                String name;
                try {
                    name = f.getName();
                } catch (IOException e) {
                    name = "";
                }
                folderItems.add(new ObjectFolder(19, path, name, 0, 0, null));
            }
            // A single OneDrive entry stands for all stored OneDrive folders and is shown only if
            // at least one exists.
            if (!OneDriveStore.getFolders(activity).isEmpty()) {
                Uri uri = Uri.parse("onedrv:///");
                String path = uri.toString();
                folderItems.add(new ObjectFolder(19, path, uri.getPath(), 0, 0, null));
            }
        } else {
            // The "..." entry has an empty filter, and an empty parent makes this method list the
            // sources again.
            folderItems.add(new ObjectFolder(19, "", "...", 0, 0, null));
            Uri uri = Uri.parse(parent);
            app.files.DocumentFile documentFile = null;
            try {
                documentFile = FileTransfer.fromUri(activity, uri);
            } catch (IOException e) {
                activity.runOnUiThread(() -> showOpenError(activity, e));
            }
            if (documentFile != null) {
                List<app.files.DocumentFile> parents = null;
                try {
                    parents = documentFile.listParents();
                } catch (IOException e) {
                    activity.runOnUiThread(() -> showChildrenError(activity, e));
                }
                if (parents != null) {
                    for (app.files.DocumentFile p : parents) {
                        String path = p.getUri().toString();
                        // Only these schemes get a trailing slash, keeping their filters in the
                        // directory form that prefix matching expects. content, gdrive and smb
                        // URIs are left as returned.
                        if (path.startsWith("file:") || path.startsWith("dbx:") ||
                                path.startsWith("onedrv:") || path.startsWith("ftp:")) {
                            path = path + "/";
                        }
                        folderItems.add(new ObjectFolder(19, path, "..", 0, 0, null));
                    }
                }
                if (uri.getScheme().equals("content")) {
                    List<Uri> listFiles;
                    // A document URI and a tree URI need different DocumentFile factories before
                    // their children can be listed through SAF.
                    if (DocumentsContract.isDocumentUri(activity, uri)) {
                        listFiles = SafDocumentFile.listChildDocumentUris(activity, DocumentFile.fromSingleUri(activity, uri).getUri());
                    } else {
                        // assume tree uri
                        listFiles = SafDocumentFile.listChildDocumentUris(activity, DocumentFile.fromTreeUri(activity, uri).getUri());
                    }
                    if (listFiles != null) {
                        for (Uri child : listFiles) {
                            String path = child.toString();
                            String name = DocumentFile.fromSingleUri(activity, child).getName();
                            folderItems.add(new ObjectFolder(19, path, name, 0, 0, null));
                        }
                    }
                } else {
                    List<app.files.DocumentFile> children = null;
                    try {
                        children = documentFile.listFiles();
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> showListError(activity, e));
                    }
                    if (children != null) {
                        for (app.files.DocumentFile f : children) {
                            String name;
                            try {
                                name = f.getName();
                            } catch (IOException e) {
                                activity.runOnUiThread(() -> showNameError(activity, e));
                                // If a child's name cannot be read, a toast is shown for that
                                // child, the string resource is used as its name, and the loop
                                // continues.
                                name = activity.getResources().getString(StringIds.fallbackName);
                            }
                            String path = f.getUri().toString();
                            if (path.startsWith("file:") || path.startsWith("dbx:") ||
                                    path.startsWith("onedrv:") || path.startsWith("ftp:")) {
                                path = path + "/";
                            }
                            folderItems.add(new ObjectFolder(19, path, name, 0, 0, null));
                        }
                    }
                }
            }
        }
        // The "..." and ".." entries end up wherever ObjectFolderComparator(false) places them.
        Collections.sort(folderItems, new ObjectFolderComparator(false));
        return folderItems;
    }

    /**
     * Each of the four toast helpers shows the exception's localized message as a long toast.
     * Toasts must be shown on the UI thread, which is why every caller posts through
     * runOnUiThread.
     */
    private static void showNameError(Activity activity, IOException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void showListError(Activity activity, IOException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void showChildrenError(Activity activity, IOException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void showOpenError(Activity activity, IOException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns an item into an inclusive millisecond range, or returns null for unsupported types.
     * Week, month and year ranges start at the filter Date and end 1 ms before that Date advanced
     * one unit in timeZone. For example, a month starting at instant T in a 31-day month ends at T
     * plus 31 days minus 1 ms. Day and type-20 items give their own ranges.
     */
    public static TimeRange toTimeRange(FolderItem folderItem, TimeZone timeZone) {
        long start;
        long end;
        switch (folderItem.getType()) {
            case 14: // day
                return DateFormats.getTimeRange((DayFilter) folderItem.getFilter());
            case 15:
            case 16:
            case 17:
                Date t = (Date) folderItem.getFilter();
                // This inner switch sees only 15, 16 or 17 from the outer case, so its default
                // branch is not reached.
                switch (folderItem.getType()) {
                    case 15: { // week
                        start = t.getTime();
                        Calendar c1 = Calendar.getInstance(timeZone);
                        c1.setTime(t);
                        c1.add(Calendar.WEEK_OF_YEAR, 1);
                        end = c1.getTimeInMillis() - 1;
                    }
                    break;
                    case 16: { // month
                        start = t.getTime();
                        Calendar c1 = Calendar.getInstance(timeZone);
                        c1.setTime(t);
                        c1.add(Calendar.MONTH, 1);
                        end = c1.getTimeInMillis() - 1;
                    }
                    break;
                    case 17: { // year
                        start = t.getTime();
                        Calendar c1 = Calendar.getInstance(timeZone);
                        c1.setTime(t);
                        c1.add(Calendar.YEAR, 1);
                        end = c1.getTimeInMillis() - 1;
                    }
                    break;
                    default:
                        return null;
                }
                break;
            case 7: // duration in milliseconds back from now
                end = System.currentTimeMillis();
                // The filter is a decimal count of milliseconds; for example, "86400000" yields
                // the 24 hours up to now. A non-numeric filter throws NumberFormatException.
                start = end - Long.parseLong((String) folderItem.getFilter());
                break;
            case 20:
                return ((PhotoFilter) folderItem.getFilter()).getTimeRange();
            default:
                return null;
        }
        return new TimeRange(start, end);
    }

    /**
     * Only day and type-20 items carry their own zone. Every other type returns null, so callers
     * need a fallback zone.
     */
    public static TimeZone getTimeZone(FolderItem folderItem) {
        if (folderItem.getType() == 14) {
            DayFilter filter = (DayFilter) folderItem.getFilter();
            return filter.getTimeZone();
        }
        if (folderItem.getType() == 20) {
            return ((PhotoFilter) folderItem.getFilter()).getTimeZone();
        }
        return null;
    }
}
