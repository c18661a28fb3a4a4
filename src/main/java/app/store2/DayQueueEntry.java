/*
 * Holds one media object, the date used to sort it, and a flag passed to the folder's addLocated.
 */
package app.store2;

import media.MediaObject;

import java.util.Date;

class DayQueueEntry {

    final MediaObject file;
    final Date date;
    final boolean flagged;

    DayQueueEntry(MediaObject file, Date date, boolean flagged) {
        this.file = file;
        this.date = date;
        this.flagged = flagged;
    }
}
