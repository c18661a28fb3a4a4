/*
 * Stores trips in an SQLite table where the pair (tfrom, tto) identifies each row, shared through
 * a reference-counted singleton. Trips are read back as sorted Trip lists or as TripCursors, and
 * written by insertTrip and the update methods. exportTrips and importTrips move trips through a
 * binary stream, writing and reading the fields in the same order. In update mode, insertTrip
 * keeps whichever copy has the later modified_time, which is why the update methods also set
 * modified_time to now.
 */
package eu.brisario.photomap.trips;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tripdata.TripCursor;
import tripdata.TripStartComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TripDatabase extends SQLiteOpenHelper {

  private static TripDatabase instance;
  /**
   * Counts getInstance calls not yet matched by release; each getInstance needs exactly one
   * release, since the database closes when this reaches zero.
   */
  private static int openCount;

  private TripDatabase(Context context) {
    super(context, "Trips", null, 2);
  }

  public static synchronized TripDatabase getInstance(Context context) {
    openCount++;
    if (instance == null) {
      // The application context keeps the singleton from holding on to an Activity.
      instance = new TripDatabase(context.getApplicationContext());
    }
    return instance;
  }

  public static synchronized void release() {
    openCount--;
    if (openCount == 0) {
      instance.close();
      instance = null;
    }
  }

  public void deleteTrip(long from, long to) {
    getWritableDatabase().delete("trips", "tfrom=? AND tto=?",
            new String[]{Long.toString(from), Long.toString(to)});
  }

  /**
   * Stream layout: int -1 marker, header string, int version 2, trip count, then per trip from,
   * to, a flag followed by the zone only when set, title, short and long description, and modified
   * time.
   */
  public void exportTrips(DataOutputStream os) throws IOException, ParseException {
    try (TripCursor c = queryAllTrips()) {
      os.writeInt(-1);
      os.writeUTF("PhotoMap Trips");
      os.writeInt(2);
      os.writeInt(c.getCount());
      while (c.moveToNext()) {
        os.writeLong(c.getFrom());
        os.writeLong(c.getTo());
        String timeZone = c.getTimeZone();
        if (timeZone != null) {
          os.writeBoolean(true);
          os.writeUTF(timeZone);
        } else {
          os.writeBoolean(false);
        }
        os.writeUTF(c.getTitle());
        os.writeUTF(c.getShortDescription());
        os.writeUTF(c.getLongDescription());
        os.writeLong(c.getModifiedTime());
      }
    }
  }

  public void importTrips(DataInputStream is) throws IOException {
    // The first int is either the -1 marker or, in the older format, the trip count itself; any
    // other negative value runs the loop zero times and imports nothing.
    int count = is.readInt();
    if (count == -1) {
      String content = is.readUTF();
      if (!"PhotoMap Trips".equals(content)) {
        throw new IOException("Unknown content: " + content);
      }
      int version = is.readInt();
      if (version != 2) {
        throw new IOException("Version " + version + " is unknown! Please update PhotoMap!");
      }
      int tripCount = is.readInt();
      for (int i = 0; i < tripCount; i++) {
        long from = is.readLong();
        long to = is.readLong();
        // A trip with from after to aborts the import with IOException; trips inserted before it
        // stay in the table.
        if (from > to) {
          throw new IOException("Invalid time period.");
        }

        String timeZone = null;
        boolean hasTimezone = is.readBoolean();
        if (hasTimezone) {
          timeZone = is.readUTF();
        }
        String title = is.readUTF();
        String sdescr = is.readUTF();
        String ldescr = is.readUTF();
        long time = is.readLong();

        // Update mode means an existing row with the same from and to is only overwritten when the
        // imported modified time is newer.
        insertTrip(from, to, timeZone, title, sdescr, ldescr, time, true);
      }
    } else {
      // older format without header and time zones
      for (int i = 0; i < count; i++) {
        long from = is.readLong();
        long to = is.readLong();
        if (from > to) {
          throw new IOException("Invalid time period.");
        }

        String title = is.readUTF();
        String sdescr = is.readUTF();
        String ldescr = is.readUTF();
        long time = is.readLong();

        insertTrip(from, to, null, title, sdescr, ldescr, time, true);
      }
    }
  }

  public void insertTrip(long from, long to, String timeZone, String title, String shortDescr,
                         String longDescr, long modifiedTime, boolean update) {
    ContentValues values = new ContentValues();
    values.put("tfrom", from);
    values.put("tto", to);
    if (timeZone != null) {
      values.put("timezone", timeZone);
    }
    values.put("title", title);
    values.put("sdescr", shortDescr);
    values.put("ldescr", longDescr);
    values.put("modified_time", modifiedTime);
    SQLiteDatabase db = getWritableDatabase();
    // insertOrThrow fails on the UNIQUE (tfrom, tto) constraint when the pair exists, leaving id
    // at -1; the update then applies only if the stored modified_time is older, e.g. stored 100
    // and new 200 replaces, new 50 keeps the row. A null zone is not put, so this update keeps the
    // stored zone.
    if (update) {
      long id = -1;
      try {
        id = db.insertOrThrow("trips", null, values);
      } catch (SQLiteConstraintException ignored) {
      }

      if (id == -1) {
        db.update("trips", values, "tfrom=" + from + " AND tto=" + to + " AND modified_time<" + modifiedTime, null);
      }
    } else {
      // Without update mode the conflicting row is replaced whatever its modified time.
      db.insertWithOnConflict("trips", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
  }

  /**
   * A null zone clears the column; setting modified_time to now keeps an import carrying an older
   * copy of this trip from overwriting it.
   */
  public void updateTimeZone(long from, long to, String timeZone) {
    ContentValues values = new ContentValues();
    if (timeZone == null) {
      values.putNull("timezone");
    } else {
      values.put("timezone", timeZone);
    }
    values.put("modified_time", System.currentTimeMillis());
    getWritableDatabase().updateWithOnConflict("trips", values, "tfrom=" + from + " AND tto=" + to, null, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * If the new pair already belongs to another row, CONFLICT_IGNORE skips the change and this row
   * keeps its old times.
   */
  public void updateTimes(long fromOld, long toOld, long fromNew, long toNew) {
    ContentValues values = new ContentValues();
    values.put("tfrom", fromNew);
    values.put("tto", toNew);
    values.put("modified_time", System.currentTimeMillis());
    getWritableDatabase().updateWithOnConflict("trips", values, "tfrom=" + fromOld + " AND tto=" + toOld, null, SQLiteDatabase.CONFLICT_IGNORE);
  }

  public boolean tripExists(long from, long to) {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + "trips" + " WHERE " + "tfrom" + "=" + from+ " AND " + "tto" + "=" + to, null)) {
      return cursor.getCount() > 0;
    }
  }

  public void onCreate(SQLiteDatabase db) {
    // The UNIQUE (tfrom, tto) constraint is what makes insertOrThrow fail for an existing trip and
    // lets deleteTrip and the update methods address a single row by its pair.
    db.execSQL("CREATE TABLE trips (_id INTEGER PRIMARY KEY AUTOINCREMENT, tfrom INTEGER NOT NULL, tto INTEGER NOT NULL," +
        " timezone TEXT, title TEXT NOT NULL, sdescr TEXT NOT NULL, ldescr TEXT NOT NULL, modified_time INTEGER NOT NULL, UNIQUE (tfrom,tto)" +
    " );");
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 1 tables lack the timezone column; adding it brings them to the version 2 schema
    // that onCreate builds.
    if (oldVersion <= 1 && newVersion >= 2) {
      db.execSQL("ALTER TABLE trips ADD COLUMN timezone TEXT");
    }
  }

  public List<Trip> getTrips() {
    List<Trip> trips;

    try (TripCursor cursor = queryAllTrips()) {
      trips = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        Trip trip = new Trip(cursor.getTitle(), cursor.getShortDescription(), cursor.getLongDescription(),
            cursor.getFrom(), cursor.getTo(), cursor.getTimeZone());
        trips.add(trip);
      }
    }
    Collections.sort(trips, new TripStartComparator());
    return trips;
  }

  /**
   * Returned cursors belong to the caller, who must close them, as getTrips and exportTrips do
   * with try-with-resources.
   */
  public TripCursor queryTrip(long from, long to) {
    return new TripCursor(getReadableDatabase().query("trips", null, "tfrom=? AND tto=?",
            new String[]{ Long.toString(from), Long.toString(to) }, null, null, null));
  }

  public TripCursor queryAllTrips() {
    return new TripCursor(getReadableDatabase().query("trips", null, null, null,
        null, null, "tfrom"));
  }
}
