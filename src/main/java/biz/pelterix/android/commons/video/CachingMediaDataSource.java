/*
 * Serves MediaDataSource reads from a temporary cache file that a background thread fills from a
 * DocumentFile. The first readAt records the source length and starts the fetch thread, and every
 * readAt queues its offset. When idle, the fetcher takes the next queued offset and fills missing
 * bytes from there until readAhead bytes are cached ahead of it. It reopens or skips the input
 * stream to reach each gap. RangeTracker, the shared RandomAccessFile and the volatile closed flag
 * connect the two threads, and readAt polls every 20 ms until enough data is cached.
 */
package biz.pelterix.android.commons.video;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import cache.Range;
import cache.RangeTracker;

import callbacks.ProgressListener;

import app.files.DropboxFile;
import app.files.FileTransfer;
import app.files.FtpFile;
import app.files.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CachingMediaDataSource extends MediaDataSource
{
	private final Context context;
	/**
	 * Bytes past the current read position that the fetcher fills before it goes idle; readAt also
	 * stops waiting once this many bytes are available.
	 */
	private final int readAhead;
	private final ProgressListener listener;
	private final DocumentFile source;
	/**
	 * Set on the first readAt from source.length(), so getSize returns 0 before any read.
	 */
	private long totalSize;
	private boolean started = false;
	/**
	 * Records which byte spans of the cache file hold data; the fetch thread writes it and readAt
	 * queries it.
	 */
	private final RangeTracker ranges = new RangeTracker();
	private File cacheFile;
	private RandomAccessFile cacheAccess;
	/**
	 * Volatile because close(), fetch failures and readAt use it on different threads; it ends
	 * both the fetch loop and the readAt wait.
	 */
	private volatile boolean closed = false;
	/**
	 * Offsets of readAt calls, taken one at a time and in order, only while the fetcher is idle.
	 */
	private final LinkedBlockingQueue<Long> requests = new LinkedBlockingQueue<>();
	
	public CachingMediaDataSource(final Context context, final DocumentFile source,
								  final int readAhead, final ProgressListener listener) {
		this.context = context;
		this.source = source;
		this.readAhead = readAhead;
		this.listener = listener;
	}
	
	/**
	 * Resolves the Uri through FileTransfer.fromUri, whose IOException reaches the caller.
	 */
	public CachingMediaDataSource(final Context context, final Uri uri,
								  final int readAhead, final ProgressListener listener) throws IOException {
		this.context = context;
		this.source = FileTransfer.fromUri(context, uri);
		this.readAhead = readAhead;
		this.listener = listener;
	}
	
	
	private void startFetching() {
		new Thread()
		{
			InputStream in;
			
			@Override
			public void run() {
				try {
					this.in = source.openInputStream();
					cacheFile = File.createTempFile("vidplayer", "tmp", context.getCacheDir());
				}
				catch(final IOException ioex) {
					// Marking closed on failure lets a waiting readAt stop polling.
					closed = true;
					if(this.in != null) {
						try {
							this.in.close();
						}
						catch(final IOException ex) {}
					}
					return;
				}
				long offset;
				long inputOffset;
				try {
					cacheAccess = new RandomAccessFile(cacheFile, "rw");
					offset = 0L;
					inputOffset = 0L;
				}
				catch(final FileNotFoundException ioex) {
					closed = true;
					try {
						this.in.close();
					}
					catch(final IOException ex) {}
					cacheFile.delete();
					return;
				}
				
				while(!closed) {
					final Range nextGap = ranges.nextMissing(offset);
					// Example: offset 0, readAhead 1048576 and the first gap at 1048576 means
					// enough is cached, so the fetcher waits; it also waits when the gap starts at
					// or past the end of the file.
					if(nextGap.start - offset >= readAhead || nextGap.start >= totalSize) {
						// Enough is cached ahead of the current position; wait for the next read request
						Long next = null;
						do {
							try {
								// The one-second timeout makes the loop recheck closed at least
								// once a second.
								next = requests.poll(1L, TimeUnit.SECONDS);
							}
							catch(final InterruptedException e) {
								Thread.currentThread().interrupt();
								closed = true;
							}
						}
						while(!closed && next == null);
						if(closed) {
							break;
						}
						offset = next;
						continue;
					}
					final Range currentRange = ranges.nextMissing(offset);
					if(currentRange.start - offset >= readAhead) {
						continue;
					}
					final long inputPosition = currentRange.start;
					if(inputOffset != inputPosition) {
						// Reposition the input stream at the start of the missing range
						try {
							// FtpFile streams are always reopened at the gap start, whichever
							// direction the move goes.
							if(source instanceof FtpFile) {
								this.in.close();
								this.in = ((FtpFile) source).openInputStreamAt(inputPosition);
								inputOffset = inputPosition;
							}
							else if(inputOffset < inputPosition) {
								// skip may move fewer bytes than asked, so inputOffset still
								// differs on the next pass and the skip is retried.
								final long actualSkip = in.skip(inputPosition - inputOffset);
								if(actualSkip > 0L) {
									inputOffset += actualSkip;
								}
							}
							else if(inputOffset > inputPosition) {
								// Moving backwards needs a new stream: DropboxFile opens directly
								// at the position, and other sources reopen from the start and
								// skip, possibly short.
								in.close();
								if(source instanceof DropboxFile) {
									this.in = ((DropboxFile)source).openInputStreamAt(inputPosition);
									inputOffset = inputPosition;
								}
								else {
									this.in = source.openInputStream();
									inputOffset = in.skip(inputPosition);
									if(inputOffset < 0L) {
										inputOffset = 0L;
									}
								}
							}
						}
						catch(final IOException ioex) {
							break;
						}
					}
					// Bytes are read only when the stream sits exactly at the gap start; otherwise
					// the loop repositions again.
					if(inputOffset == inputPosition) {
						// The buffer is capped at 8192 bytes and at the gap length, e.g. a
						// 100-byte gap gets a 100-byte buffer, so filled bytes after the gap are
						// not overwritten.
						final byte[] rbuffer = new byte[(int) Math.min(currentRange.length, 8192L)];
						final int readBytes;
						try {
							readBytes = this.in.read(rbuffer);
							if(readBytes <= 0) {
								continue;
							}
							// readAt seeks and reads the same RandomAccessFile, so seek and write
							// must happen together under its lock.
							synchronized(cacheAccess) {
								cacheAccess.seek(inputPosition);
								cacheAccess.write(rbuffer, 0, readBytes);
							}
						}
						catch(final IOException ioex) {
							break;
						}
						// The range is marked only after the write, so readAt never treats
						// unwritten bytes as available.
						ranges.markFilled(inputPosition, (long) readBytes);
						inputOffset += readBytes;
					}
				}
				// Reached after close() or an I/O error; streams are closed and the temporary file
				// is deleted here.
				try {
					this.in.close();
				}
				catch(final IOException ex) {}
				try {
					cacheAccess.close();
				}
				catch(final IOException ex) {}
				cacheFile.delete();
			}
		}.start();
	}
	
	@Override
	public void close() throws IOException {
		// Only sets the flag; the fetch thread does the cleanup on its next check.
		this.closed = true;
	}
	
	@Override
	public long getSize() throws IOException {
		return this.totalSize;
	}
	
	@Override
	public int readAt(final long offset, final byte[] buffer, final int start, final int size) throws IOException {
		// Queued before the size check so the fetcher is told about every requested position.
		this.requests.add(offset);
		if(!this.started) {
			this.totalSize = this.source.length();
			this.startFetching();
			this.started = true;
		}
		if(offset >= this.totalSize) {
			return -1;
		}
		long safeSize = this.ranges.availableFrom(offset);
		if(safeSize == 0L) {
			// Example: readAhead 65536, totalSize 10000, offset 4000 gives a progress range of
			// 6000.
			final int progressRange = (int) Math.min(this.readAhead, this.totalSize - offset);
			if(this.listener != null) {
				this.listener.showProgress();
				this.listener.setProgress(0, progressRange);
			}
			// Poll until enough data is cached, the source is closed, or 3000 polls have passed
			int limit = 0;
			while(true) {
				try {
					Thread.sleep(20L);
				}
				catch(final InterruptedException e) {
					// An interrupted wait reports 0 bytes read.
					return 0;
				}
				safeSize = this.ranges.availableFrom(offset);
				if(this.listener != null) {
					this.listener.setProgress((int) Math.min(safeSize, progressRange), progressRange);
				}
				++limit;
				// 3000 polls at 20 ms each caps the wait at about 60 seconds.
				if(limit == 3000L || this.closed || safeSize >= this.readAhead ||
						offset + safeSize >= this.totalSize) {
					if(this.listener != null) {
						this.listener.setProgress(progressRange, progressRange);
						this.listener.hideProgress();
						break;
					}
					break;
				}
			}
		}
		if(this.cacheAccess == null) {
			throw new IOException("Cache file is not available");
		}
		synchronized(this.cacheAccess) {
			this.cacheAccess.seek(offset);
			// The read is capped at the cached length, e.g. size 8192 with 3000 bytes cached
			// returns at most 3000.
			return this.cacheAccess.read(buffer, start, Math.min(size, (int) safeSize));
		}
	}
}
