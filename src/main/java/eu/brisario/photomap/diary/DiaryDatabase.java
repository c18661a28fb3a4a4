/*
 * Stores diary entries, one row per day, in a SQLite table keyed by a unique day string, with a
 * last-modified time. A single shared instance is handed out under a reference count: each
 * getInstance must be matched by one release, and the last release closes the database. Entries
 * can be saved with a plain replace or with a newest-wins merge used when importing. The entries
 * can be exported to a versioned binary stream, read back from it or from an older format, or
 * written out as readable text.
 */
package eu.brisario.photomap.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import diary.DayCursor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.TimeZone;

import dates.DateFormats;

public class DiaryDatabase extends SQLiteOpenHelper {

    /**
     * Shared by getInstance and release under the class lock; instance is non-null only while
     * openCount is above zero.
     */
    private static int openCount = 0;
    private static DiaryDatabase instance;

    private Context context;

    /**
     * Database file "Diary" at schema version 1; the table is created in onCreate.
     */
    private DiaryDatabase(Context context) {
        super(context, "Diary", null, 1);
        this.context = context;
    }

    /**
     * Releases one reference; the database is closed when the last one is released.
     */
    public static synchronized void release() {
        // When the count drops to zero, the helper is closed and dropped, so the next getInstance
        // opens a fresh one.
        openCount--;
        if (openCount == 0) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized DiaryDatabase getInstance(Context context) {
        openCount++;
        if (instance == null) {
            // Keeps the application context, so the shared instance does not hold on to an
            // activity.
            instance = new DiaryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the stream written by exportData, or an older format, and merges rows in through
     * saveEntry with softConstrain true. A leading -1 means the newer format, which needs the
     * marker and version 2; any other leading int is the row count of the legacy format. For
     * example, a stream starting with 3 is read as three legacy rows.
     */
    public void importData(DataInputStream inputStream) throws IOException {
        // The default time zone turns legacy timestamps into day strings; a different zone could
        // map an entry to a neighbouring day.
        DateFormat isoFormat = DateFormats.getDayFormat(TimeZone.getDefault());

        int version = inputStream.readInt();
        if (version == -1) {
            String marker = inputStream.readUTF();
            if ("PhotoMap Diary".equals(marker)) {
                version = inputStream.readInt();
                if (version == 2) {
                    int rows = inputStream.readInt();
                    for (int i = 0; i < rows; i++) {
                        String day = inputStream.readUTF();
                        String text = inputStream.readUTF();
                        long modifiedTime = inputStream.readLong();
                        saveEntry(day, text, modifiedTime, true);
                    }
                } else {
                    throw new IOException("Version " + version + " is unknown! Please update PhotoMap!");
                }
            } else {
                throw new IOException("Unknown content: " + marker);
            }
        } else {
            // Legacy format: the first int is the row count and days are stored as timestamps
            int rows = version;
            for (int i = 0; i < rows; i++) {
                long time = inputStream.readLong();
                String text = inputStream.readUTF();
                long modifiedTime = inputStream.readLong();
                saveEntry(isoFormat.format(time), text, modifiedTime, true);
            }
        }
    }

    /**
     * With softConstrain true, it tries an insert. If UNIQUE(day) rejects it, it updates the row
     * only when the stored modified_time is older. For example, a stored time of 100 is
     * overwritten by 200, but left alone for 50. With softConstrain false, CONFLICT_REPLACE
     * removes any existing row for the day and inserts the new values.
     */
    public void saveEntry(String day, String text, long modifiedTime, boolean softConstrain) {
        ContentValues values = new ContentValues();
        values.put("day", day);
        values.put("text", text);
        values.put("modified_time", modifiedTime);

        SQLiteDatabase db = getWritableDatabase();
        if (softConstrain) {
            long id;
            try {
                id = db.insertOrThrow("days", null, values);
            } catch (SQLiteConstraintException e) {
                id = -1;
            }
            // Existing day: overwrite only if the stored entry is older
            if (id == -1) {
                // The day is bound as an argument; the timestamp is a long appended to the SQL as
                // a number.
                String selection = "day=? AND " +
                        "modified_time" + "<" + modifiedTime;
                db.update("days", values, selection, new String[]{day});
            }
        } else {
            getWritableDatabase().insertWithOnConflict("days", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Writes the format that importData reads in its newer branch: -1, the marker, version 2, a
     * row count, then day, text and modified time for each row in day order.
     */
    public void exportData(DataOutputStream outputStream) throws IOException {
        outputStream.writeInt(-1);
        outputStream.writeUTF("PhotoMap Diary");
        outputStream.writeInt(2);

        try (DayCursor diaryCursor = queryAll()) {
            // The count comes before the rows so the reader knows how many records follow.
            outputStream.writeInt(diaryCursor.getCount());
            while (diaryCursor.moveToNext()) {
                outputStream.writeUTF(diaryCursor.getDay());
                outputStream.writeUTF(diaryCursor.getText());
                outputStream.writeLong(diaryCursor.getModifiedTime());
            }
        }
    }

    /**
     * Writes each entry as a long date line followed by its text. A day string that fails to parse
     * throws ParseException and stops the export; the cursor is still closed in the finally block.
     */
    public void exportText(PrintWriter writer) throws ParseException {
        DateFormat isoFormat = DateFormats.getDayFormat(TimeZone.getDefault());
        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        DayCursor diaryCursor = queryAll();
        try {
            while (diaryCursor.moveToNext()) {
                writer.println(longDateFormat.format(isoFormat.parse(diaryCursor.getDay())));
                writer.println(diaryCursor.getText());
            }
        } finally {
            diaryCursor.close();
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(day) is what makes insertOrThrow fail for an existing day in saveEntry.
        db.execSQL("CREATE TABLE days (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "day TEXT NOT NULL, " +
                "text TEXT NOT NULL, " +
                "modified_time INTEGER NOT NULL, " +
                "UNIQUE (day) " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public DayCursor queryAll() {
        Cursor dbCursor = getReadableDatabase().query("days",
                null,
                null,
                null,
                null,
                null,
                "day");
        return new DayCursor(dbCursor);
    }

    public DayCursor queryDay(String day) {
        SQLiteDatabase database = getReadableDatabase();
        // Returns at most one row, because day is unique.
        Cursor dbCursor = database.query("days", null, "day=?", new String[]{day}, null, null, null);
        return new DayCursor(dbCursor);
    }

    public void deleteDay(String day) {
        getWritableDatabase().delete("days", "day=?", new String[]{day});
    }
}
