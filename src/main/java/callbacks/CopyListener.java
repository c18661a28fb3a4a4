package callbacks;

/**
 * Hears a copy: the total length first, then the running count of bytes copied after each write
 * (false asks to cancel), and the end with the cancel flag.
 */
public interface CopyListener {

    void onStart(long totalBytes);

    boolean onProgress(long copiedBytes);

    void onFinish(boolean cancelled);
}
