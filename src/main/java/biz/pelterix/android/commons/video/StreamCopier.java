/*
 * Copies a DocumentFile into a local file in 8192-byte chunks. A CopyListener gets the expected
 * length, then the running byte count after each chunk, then whether the copy was cancelled. On a
 * read or write error both streams are closed and the original exception is rethrown.
 */
package biz.pelterix.android.commons.video;

import callbacks.CopyListener;

import app.files.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamCopier
{
	public static void copy(final DocumentFile doc, final File file,
				 final CopyListener copyListener) throws IOException {
		// The length is taken before opening the stream and passed to onStart.
		final long length = doc.length();
		final InputStream source = new BufferedInputStream(doc.openInputStream());
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(file);
		}
		catch(final FileNotFoundException ex) {
			try {
				source.close();
			}
			catch(final IOException ignored) {
			}
			throw ex;
		}
		copyListener.onStart(length);
		boolean cancelled = false;
		long copied = 0L;
		int read;
		do {
			final byte[] array = new byte[8192];
			try {
				read = source.read(array);
			}
			catch(final IOException ex) {
				try {
					source.close();
				}
				catch(final IOException ignored) {}
				try {
					fout.close();
				}
				catch(final IOException ignored) {}
				throw ex;
			}
			// Zero-byte reads write nothing; the loop ends only when read returns a negative
			// value.
			if(read <= 0) {
				continue;
			}
			copied += read;
			try {
				fout.write(array, 0, read);
			}
			catch(final IOException ex) {
				try {
					source.close();
				}
				catch(final IOException ignored) {}
				try {
					fout.close();
				}
				catch(final IOException ignored) {}
				throw ex;
			}
			// A false return only sets cancelled: the copy continues, and onFinish reports the
			// flag.
			if(!copyListener.onProgress(copied)) {
				cancelled = true;
			}
		} while(read >= 0);
		try {
			source.close();
		}
		catch(final IOException ex) {
			try {
				fout.close();
			}
			catch(final IOException ignored) {
			}
			throw ex;
		}
		fout.close();
		copyListener.onFinish(cancelled);
	}
}
