/*
 * Hands out one cached FTP or FTPS connection per URI authority, guarded by a per-authority lock.
 * open takes the lock and reuses the cached client if it still answers a NOOP and has TLS whenever
 * the saved entry asks for it; otherwise it logs in afresh and caches the new client. On success
 * the lock stays held, and the caller must call release with the same URI. Every failure path
 * after locking unlocks before throwing.
 */
package app.ftp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import concurrency.KeyedLock;
import credentials.FtpCredentials;
import app.errors.FtpException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import org.json.JSONException;

public class ServerConnections {

    /**
     * Keyed by authority; a newly opened connection replaces the stale entry.
     */
    private static Map<String, FTPClient> connections = new ConcurrentHashMap<>();
    private static KeyedLock<String> authorityLocks = new KeyedLock<>();

    public static void release(Uri uri) {
        authorityLocks.unlock(uri.getAuthority());
    }

    public static FTPClient open(Context context, Uri uri) throws IOException {
        boolean ftps;
        try {
            // Checked before taking the lock, so a JSON error needs no unlock.
            ftps = FtpServerStore.matchesFtps(context, uri.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try {
            authorityLocks.lock(uri.getAuthority());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Reuse the cached connection if it still answers and has the required security
        FTPClient connection = connections.get(uri.getAuthority());
        if (connection != null) {
            if (connection.isConnected() && connection.isAvailable()) {
                boolean success = false;
                try {
                    success = connection.sendNoOp();
                } catch (IOException e) {
                    //ignore
                }
                // A plain client cached for an entry that now needs FTPS is dropped, so it is
                // replaced below by an FTPSClient.
                if (success && (!ftps || connection instanceof FTPSClient)) {
                    return connection;
                } else {
                    try {
                        connection.logout();
                    } catch (IOException e) {
                        //ignore
                    }
                    try {
                        connection.disconnect();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            } else {
                try {
                    connection.logout();
                } catch (IOException e) {
                    //ignore
                }
                try {
                    connection.disconnect();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        String host;
        String user;
        // For example, "name@host:21" gives user "name" and host "host:21", while "host:21" gives
        // a null user. This host keeps any port suffix for the password lookup, whereas connect
        // below uses uri.getHost().
        String[] segments = uri.getEncodedAuthority().split("@");
        if (segments.length == 1) {
            user = null;
            host = segments[0];
        } else if (segments.length == 2) {
            user = segments[0];
            host = segments[1];
        } else {
            authorityLocks.unlock(uri.getAuthority());
            throw new IOException("Server name is missing.");
        }
        String password;
        try {
            password = FtpCredentials.loadPassword(context, host, user, FtpCredentials.defaultKey());
        } catch (FtpException e) {
            authorityLocks.unlock(uri.getAuthority());
            throw new IOException("Password problem.", e);
        }
        FTPClient connection1;
        if (ftps) {
            connection1 = new FTPSClient();
        } else {
            connection1 = new FTPClient();
        }
        try {
            // getPort returns -1 when the URI has no port, and then the client's own default port
            // is used.
            connection1.connect(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : connection1.getDefaultPort());
        } catch (IOException e) {
            authorityLocks.unlock(uri.getAuthority());
            throw e;
        }
        try {
            if (!connection1.login(user, password))
                throw new IOException("Login failed. " + connection1.getReplyString());
        } catch (IOException e) {
            try {
                connection1.disconnect();
            } catch (IOException ex) {
                //ignore
            }
            authorityLocks.unlock(uri.getAuthority());
            throw e;
        }
        try {
            if (ftps) {
                ((FTPSClient) connection1).execPBSZ(0);
                ((FTPSClient) connection1).execPROT("P");
            }
            // Binary type keeps file bytes unchanged, with no line-ending translation.
            connection1.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            try {
                connection1.logout();
            } catch (IOException ex) {
                //ignore
            }
            try {
                connection1.disconnect();
            } catch (IOException ex) {
                //ignore
            }
            authorityLocks.unlock(uri.getAuthority());
            throw e;
        }
        // In passive mode the client opens the data connections to the server.
        connection1.enterLocalPassiveMode();
        connections.put(uri.getAuthority(), connection1);
        return connection1;
    }
}
