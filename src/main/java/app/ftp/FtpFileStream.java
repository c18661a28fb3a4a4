/*
 * Reads a file from an FTP server as an InputStream, optionally starting at a byte offset. Each
 * constructor gets a connection from ServerConnections, which leaves that server's lock held, and
 * starts the download. close finishes the transfer and frees the lock, so every stream must be
 * closed. The read, skip, mark and reset calls go straight to the data stream returned by the FTP
 * client.
 */
package app.ftp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FtpFileStream extends InputStream {

    private final FTPClient connection;
    private final Uri uri;
    private final InputStream stream;

    public FtpFileStream(Context context, Uri uri) throws IOException {
        this.uri = uri;
        // From here on the lock is held, so each failure path below releases it before throwing.
        connection = ServerConnections.open(context, uri);
        try {
           stream = connection.retrieveFileStream(uri.getPath());
        } catch (IOException e) {
            ServerConnections.release(uri);
            throw e;
        }
        // retrieveFileStream returns null when the server refuses the transfer; the server's reply
        // text goes into the exception.
        if (stream == null) {
            ServerConnections.release(uri);
            throw new IOException("Error retrieving file stream. " + connection.getReplyString());
        }
    }

    public FtpFileStream(Context context, Uri uri, long offset) throws IOException {
        this.uri = uri;
        connection = ServerConnections.open(context, uri);
        // The restart offset applies to the next transfer, so the server sends the file starting
        // at that byte.
        connection.setRestartOffset(offset);
        try {
            stream = connection.retrieveFileStream(uri.getPath());
        } catch (IOException e) {
            ServerConnections.release(uri);
            throw e;
        }
        if (stream == null) {
            ServerConnections.release(uri);
            throw new IOException("Error retrieving file stream. " + connection.getReplyString());
        }
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
            // Commons Net requires completePendingCommand after a retrieveFileStream data stream
            // is closed, to read the server's final reply and keep the control connection in step
            // for later commands.
            if (!connection.completePendingCommand()) {
                throw new IOException("Error completing pending command. " + connection.getReplyString());
            }
        } finally {
            // The connection stays cached in ServerConnections; only the lock is freed, and this
            // happens even when completing the command fails.
            ServerConnections.release(uri);
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }
}
