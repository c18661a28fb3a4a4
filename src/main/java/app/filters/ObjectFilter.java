package app.filters;

import cursor.MediaCursor;

/**
 * A test on object rows that SQL cannot express. The store reads the columns the filter needs and
 * keeps the rows that match.
 */
public interface ObjectFilter {

    boolean matches(MediaCursor row);
}
