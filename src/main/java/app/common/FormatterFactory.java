package app.common;

import app.timeago.RelativeTimeFormatter;

/**
 * Makes the formatters of dates relative to now.
 */
public class FormatterFactory {

    public static RelativeTimeFormatter create() {
        return new RelativeTimeFormatter();
    }
}
