package callbacks;

/**
 * Hears the buffering of a media source: shown when a read has to wait, the bytes cached so far,
 * and hidden when the read can go on.
 */
public interface ProgressListener {

    void showProgress();

    void setProgress(int progress, int max);

    void hideProgress();
}
