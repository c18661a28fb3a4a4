package app.track;

/**
 * Interface for receiving messages from the confirm dialog
 */
public interface ConfirmListener
{
    /**
     * Implemented by the host activity of ConfirmDialog, which checks for it at click time.
     */
    void onPositiveClick();
    void onNegativeClick();
}
