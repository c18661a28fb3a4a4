package app.rating;

/**
 * Implemented by an activity that wants to hear when a prompt shown by LaunchPromptHelper is
 * closed by one of its buttons.
 */
public interface PromptListener {

    /**
     * @param tag the adID the prompt was shown with
     */
    void onPromptDismissed(String tag);
}
