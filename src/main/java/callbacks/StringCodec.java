package callbacks;

import java.io.IOException;

/**
 * Hears the outcome of setting a player's data source: set, or failed with the error.
 */
public interface StringCodec {

    void onSourceSet();

    void onFailure(IOException ex);
}
