/*
 * Immutable value key made of a media object, a date and two flags, for use in hash-based
 * collections. Two keys are equal only when all four fields match.
 */
package app.store2;

import java.util.Date;

import media.MediaObject;

class GroupKey {
  final MediaObject file;
  final Date date;
  final boolean flagged;
  final boolean selected;

  GroupKey(MediaObject file, Date date, boolean flagged, boolean selected) {
    this.file = file;
    this.date = date;
    this.flagged = flagged;
    this.selected = selected;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || GroupKey.class != o.getClass()) return false;

    GroupKey groupKey = (GroupKey) o;

    if (flagged != groupKey.flagged) return false;
    if (selected != groupKey.selected) return false;
    if (!file.equals(groupKey.file)) return false;
    return date.equals(groupKey.date);

  }

  @Override
  public int hashCode() {
    // Mixes the fields with the usual multiply-by-31 scheme, in the same order that equals
    // compares them. The file and date must be non-null, because both methods dereference them.
    int result = file.hashCode();
    result = 31 * result + date.hashCode();
    result = 31 * result + (flagged ? 1 : 0);
    result = 31 * result + (selected ? 1 : 0);
    return result;
  }
}
