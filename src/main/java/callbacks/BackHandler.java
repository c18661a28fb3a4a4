package callbacks;

/**
 * A fragment that wants the Back key before its activity: handleBack returns true when it used
 * the press, false to let the activity go on with its default handling.
 */
public interface BackHandler {

    boolean handleBack();
}
