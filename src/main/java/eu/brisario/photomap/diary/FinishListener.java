package eu.brisario.photomap.diary;

/**
 * A screen that a dialog closes once its work is done (the backup import screens).
 */
public interface FinishListener {
    void close();
}
