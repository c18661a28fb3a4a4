package app.errors;

/**
 * A stored server password could not be saved, loaded or removed (FTP and SMB credentials).
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
