/*
 * Background worker that loads the folder's objects from the activity's store, sorts them by the
 * requested mode and posts the cursor to the UI thread through ApplyCursorRunnable. It keeps the
 * refresh stamp it was created with. Whenever that stamp no longer equals the activity's
 * latestRefresh and makeVisible is false, the cursor is closed and nothing is posted.
 */
package eu.brisario.photomap;

import location.LocationSource;

import sorting.DateAddedComparator;
import sorting.DateComparator;
import sorting.DistanceComparator;
import sorting.NameComparator;
import sorting.ObjectCursor;
import sorting.SizeComparator;

    class RefreshCursorThread extends Thread {
        final ObjectGridActivity activity;
        final boolean showProgress;
        final boolean makeVisible;
        final long refreshTime;
        final int sortMode;

        RefreshCursorThread(ObjectGridActivity activity, String name, boolean showProgress, boolean makeVisible,
                            long refreshTime, int sortMode) {
            super(name);
            this.activity = activity;
            this.showProgress = showProgress;
            this.makeVisible = makeVisible;
            this.refreshTime = refreshTime;
            this.sortMode = sortMode;
        }

        @Override
        public void run() {
            // The query always runs, and staleness is checked only after it returns.
            ObjectCursor cursor = new ObjectCursor(activity.photoDatabase.queryFiltered(activity.objectFolder, showProgress, activity.timeZone).getWrappedCursor());

            // Results of a superseded refresh are discarded unless they must make the list visible.
            if (makeVisible || refreshTime == activity.latestRefresh ) {
                // Modes 0 and 9 use the same comparator. Values outside the cases, such as 7, keep
                // the query's own order.
                switch (sortMode) {
                    case 0:
                        cursor.sort(new DateComparator(false, activity.timeZone));
                        break;
                    case 1:
                        cursor.sort(new DateComparator(true, activity.timeZone));
                        break;
                    case 2:
                        cursor.sort(new DistanceComparator(LocationSource.getLocation(activity), true));
                        break;
                    case 3:
                        cursor.sort(new DistanceComparator(LocationSource.getLocation(activity), false));
                        break;
                    case 4:
                        cursor.sort(new NameComparator(true));
                        break;
                    case 5:
                        cursor.sort(new NameComparator(false));
                        break;
                    case 6:
                        cursor.sort(new SizeComparator(false));
                        break;
                    case 8:
                        cursor.sort(new DateAddedComparator(false));
                        break;
                    case 9:
                        cursor.sort(new DateComparator(false, activity.timeZone));
                        break;
                }
            } else {
                cursor.close();
                return;
            }

            // Checked again after sorting, since a newer refresh may have started while the sort
            // ran.
            if (!makeVisible && refreshTime != activity.latestRefresh) {
                cursor.close();
                return;
            }

            activity.runOnUiThread(new ApplyCursorRunnable(this, cursor));

        }
    }
