/*
 * Loads preview bitmaps in the background through a two-stage pipeline. Callers enqueue requests
 * into a bounded deque, which a dispatcher thread started by startLoader drains newest-first. A
 * media object with a cached photo is answered at once and then queued for a local preview load.
 * Otherwise its stored location string is read and routed by scheme prefix to a per-scheme worker
 * thread, created on first use. Every thread polls with a one-second timeout, exits once stop()
 * sets the shared flag, and calls ObjectStore.release() on the way out.
 */
package app.store2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import cursor.MediaCursor;
import folder.FolderItem;
import app.loader.LoadCallback;
import media.MediaObject;

class PreviewLoader {

  private final Context context;
  /**
   * Holds at most 160 entries. Producers drop the oldest entry at the head when it is full, while
   * consumers take from the tail, so the newest requests are served first.
   */
  private final BlockingDeque<PreviewRequest> pending = new LinkedBlockingDeque<>(160);
  /**
   * Created lazily by enqueueLocal under double-checked locking. It is volatile so that other
   * threads see the reference only once it is fully set.
   */
  private volatile BlockingDeque<PreviewTask> localQueue = null;
  /**
   * Each loop checks this flag once per poll, so an idle thread notices it within about one
   * second.
   */
  private volatile boolean stopped = false;

  PreviewLoader(Context context) {
    this.context = context;
  }

  /**
   * Starts a thread that serves one task deque until stopped. A task with a path loads from that
   * URI, and a task without one loads from stored data. Interest is checked both before and after
   * the optional delay, so a request that stops being wanted during the wait is skipped.
   */
  private void startWorker(final String workerName, final BlockingDeque<PreviewTask> localQueue, final long delay) {
    new Thread(workerName) {
      public void run() {
        final ObjectStore store = ObjectStore.getInstance(context);

        while (!stopped) {
          PreviewTask request;
          try {
            request = localQueue.pollLast(1, TimeUnit.SECONDS);
            if (request == null)
              continue;
          } catch (InterruptedException e) {
            Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
            Thread.currentThread().interrupt();
            break;
          } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the backlog is discarded and the thread keeps running.
            localQueue.clear();
            continue;
          }

          if ((request.callback != null) && !request.callback.isWanted(request.file))
            continue;

          if (delay > 0) {
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e) {
              Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
              Thread.currentThread().interrupt();
              break;
            }

            if ((request.callback != null) && !request.callback.isWanted(request.file))
              continue;
          }

          Bitmap bmp;
          if (request.path == null)
            bmp = store.loadPreviewFromData(request.file);
          else
            bmp = store.loadPreviewFromUri(request.file, request.path);

          // A null bitmap reports nothing. The callback hears only of successes, always with
          // cached set to true.
          if (bmp != null) {
            if (request.callback != null)
              request.callback.onLoaded(request.file, bmp, true);
          }
        }

        localQueue.clear();
        ObjectStore.release();
      }
    }.start();
  }

  /**
   * Never blocks: while the deque is full, the oldest pending request is removed. With 160
   * requests waiting, for example, the 161st evicts the first.
   */
  void enqueue(Object file, LoadCallback action) {
    PreviewRequest request = new PreviewRequest(file, action);
    while (!pending.offer(request))
      pending.pollFirst();
  }

  /**
   * Only sets the flag. Threads finish their current item and exit at their next loop check.
   */
  void stop() {
    stopped = true;
  }

  /**
   * Starts the dispatcher thread, and each call starts another one on the same pending deque. The
   * per-scheme deques are local to this thread, so their workers belong to one dispatcher.
   */
  void startLoader() {
    new Thread("PreviewLoader") {
      public void run() {
        final ObjectStore store = ObjectStore.getInstance(context);

        // Each per-scheme deque is created, along with its worker, the first time a path with that
        // prefix appears. A path that matches no prefix is dropped.
        BlockingDeque<PreviewTask> file = null;
        BlockingDeque<PreviewTask> uri = null;
        BlockingDeque<PreviewTask> ftp = null;
        BlockingDeque<PreviewTask> gdrive = null;
        BlockingDeque<PreviewTask> smb = null;
        BlockingDeque<PreviewTask> dbx = null;
        BlockingDeque<PreviewTask> onedrv = null;

        while (!stopped) {
          PreviewRequest request;
          try {
            request = pending.pollLast(1, TimeUnit.SECONDS);
            if (request == null)
              continue;
          } catch (InterruptedException e) {
            Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
            Thread.currentThread().interrupt();
            break;
          } catch (OutOfMemoryError e) {
            pending.clear();
            continue;
          }

          if ((request.callback != null) && !request.callback.isWanted(request.item))
            continue;

          if (request.item instanceof MediaObject) {

            // A cached photo is delivered immediately with cached set to false, and only then is
            // the full load queued.
            Bitmap bmp = store.loadCachedPhoto((MediaObject) request.item);
            if (bmp != null) {
              if (request.callback != null)
                request.callback.onLoaded(request.item, bmp, false);

              // the minimal view of the object is already presented, enqueue
              // the preview load request for the same object...
              enqueueLocal((MediaObject) request.item, request.callback);
              continue;
            }
            else {
              // The object's stored data is read as its location string. A missing row or null
              // data drops the request.
              MediaCursor c = store.queryObjectData((MediaObject) request.item);
              byte[] buf = null;
              if (c.moveToFirst())
                buf = c.getData();
              c.close();

              if (buf == null)
                continue;

              String path = new String(buf);
              PreviewTask req = new PreviewTask((MediaObject) request.item, path, request.callback);
              // The prefix picks the worker: for example, a path starting with "content" goes to
              // the content deque, whose worker starts on the first such path.
              if (path.startsWith("file")) {
                if (file == null) {
                  file = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader file", file, 0);
                }
                // Same drop-oldest rule as enqueue, which keeps each worker's backlog at 160 tasks
                // or fewer.
                while (!file.offer(req))
                  file.pollFirst();
              }
              else if (path.startsWith("content")) {
                if (uri == null) {
                  uri = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader content", uri, 0);
                }
                while (!uri.offer(req))
                  uri.pollFirst();
              }
              else if (path.startsWith("ftp")) {
                if (ftp == null) {
                  ftp = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader ftp", ftp, 0);
                }
                while (!ftp.offer(req))
                  ftp.pollFirst();
              }
              else if (path.startsWith("gdrive")) {
                if (gdrive == null) {
                  gdrive = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader gdrive", gdrive, 0);
                }
                while (!gdrive.offer(req))
                  gdrive.pollFirst();
              }
              else if (path.startsWith("smb")) {
                if (smb == null) {
                  smb = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader smb", smb, 0);
                }
                while (!smb.offer(req))
                  smb.pollFirst();
              }
              else if (path.startsWith("dbx")) {
                if (dbx == null) {
                  dbx = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader dbx", dbx, 0);
                }
                while (!dbx.offer(req))
                  dbx.pollFirst();
              }
              else if (path.startsWith("onedrv")) {
                if (onedrv == null) {
                  onedrv = new LinkedBlockingDeque<>(160);
                  startWorker("PreviewLoader onedrv", onedrv, 0);
                }
                while (!onedrv.offer(req))
                  onedrv.pollFirst();
              }
            }
          }
          else if (request.item instanceof FolderItem) {
            // If loading from the folder's file fails, its cover is queued as a new request. The
            // wrapping callback reports the bitmap against the folder rather than the cover, and
            // always claims interest so the cover is never skipped.
            Bitmap bmp = store.loadPhotoFromFile((FolderItem) request.item);
            if (bmp != null) {
              if (request.callback != null)
                request.callback.onLoaded(request.item, bmp, true);
            }
            else {
              MediaObject cov = ((FolderItem) request.item).getCover();
              if (cov != null) {
                enqueue(cov, new LoadCallback() {
                  @Override
                  public void onLoaded(Object file, Object preview, boolean cached) {
                    if (request.callback != null)
                      request.callback.onLoaded(request.item, preview, cached);
                  }

                  @Override
                  public boolean isWanted(Object file) {
                    return true;
                  }
                });
              }
            }
          }
        }

        pending.clear();
        ObjectStore.release();
      }
    }.start();
  }

  /**
   * Queues a data-backed load (null path) on the worker that sleeps 100 ms before each task. That
   * worker and its deque are created once, on the first call.
   */
  void enqueueLocal(MediaObject file, LoadCallback action) {
    if (localQueue == null) {
      synchronized (this) {
        if (localQueue == null) {
          localQueue = new LinkedBlockingDeque<>(160);
          startWorker("PreviewLoader LP", localQueue, 100);
        }
      }
    }
    PreviewTask req = new PreviewTask(file, null, action);
    while (!localQueue.offer(req))
      localQueue.pollFirst();
  }
}
