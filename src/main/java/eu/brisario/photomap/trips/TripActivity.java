/*
 * Shows one trip and lets the user edit its title and descriptions inline and its start and end
 * through date and time pickers, writing each change to TripDatabase at once. Trip is immutable,
 * so every edit replaces the trip field with a new instance and then redraws all views through
 * showTrip, which also rebinds the click handlers. A trip not yet stored is inserted on its first
 * date or time change. For a stored trip, a range change updates the row found by the old range
 * and then reloads it by the new one. Each database use pairs TripDatabase.getInstance with
 * TripDatabase.release.
 */
package eu.brisario.photomap.trips;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import eu.brisario.photomap.pro.R;

import app.util.AppPreferences;
import app.util.TimeZones;

import tripdata.DeleteTripDialog;
import tripdata.TripCursor;
import tripdata.TripDeleteListener;

import theme.ThemeHelper;


import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TripActivity extends AppCompatActivity implements TripDeleteListener {

    /**
     * Current trip; set in onCreate and replaced after each accepted edit, never changed in place.
     */
    private Trip trip = null;
    /**
     * Non-null only while an inline text edit is open; onSaveInstanceState reads it to keep the
     * editor across recreation.
     */
    private ActionMode actionMode = null;
    /**
     * Zone from the app preferences, used when a trip has no zone id of its own.
     */
    private TimeZone defaultTimeZone;

    /**
     * Opens inline editing of one text field. field is "title", "shortDescr" or "longDescr", and
     * text is the starting content. Nothing is stored until the action mode ends, when
     * onDestroyActionMode compares and saves the text.
     */
    private void startEditing(String field, String text) {
        startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The tag carries the field name so onSaveInstanceState can record which field was
                // open.
                mode.setTag(field);
                // The scroll view and the edit text take turns on screen; the trip view is hidden
                // while editing.
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                ((EditText)findViewById(R.id.editText)).setText(text);
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                findViewById(R.id.editText).requestFocus();
                getMenuInflater().inflate(R.menu.activity_day_edit, menu);
                mode.setTitle(trip.getTitle());
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Returning false leaves menu item clicks unhandled here; editing ends only when
                // the action mode closes.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears focus and hides the soft keyboard before the edit text is hidden, so the
                // keyboard does not stay up over the trip view.
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                EditText editText = findViewById(R.id.editText);
                editText.setVisibility(View.GONE);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                String newText = editText.getText().toString();
                // Only the field named by the tag is checked, and unchanged text leaves the
                // database untouched.
                boolean isDirty = false;
                if (field.equals("title") && !newText.equals(trip.getTitle())) {
                    ((TextView)findViewById(R.id.title)).setText(newText);
                    isDirty = true;
                } else if (field.equals("shortDescr") && !newText.equals(trip.getShortDescr())) {
                    ((TextView)findViewById(R.id.shortDescr)).setText(newText);
                    isDirty = true;
                } else if (field.equals("longDescr") && !newText.equals(trip.getLongDescr())) {
                    ((TextView)findViewById(R.id.longDescr)).setText(newText);
                    isDirty = true;
                }
                if (isDirty) {
                    // Copies every value from the old trip and swaps in the new text for the
                    // edited field only; this constructor marks the trip as stored.
                    trip = new Trip(field.equals("title")?newText:trip.getTitle(), field.equals("shortDescr")?newText:trip.getShortDescr(), field.equals("longDescr")?newText:trip.getLongDescr(), trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), trip.getTimeZoneId());
                    saveTrip(trip);
                    showTrip(trip);
                }

                // Cleared last so a later onSaveInstanceState does not record a closed editor.
                actionMode = null;
            }
        });
    }

    /**
     * A null zone id falls back to the preferred zone; TimeZone.getTimeZone returns GMT for an id
     * it does not recognize.
     */
    private TimeZone getTripTimeZone(Trip trip) {
        return trip.getTimeZoneId() == null?defaultTimeZone:TimeZone.getTimeZone(trip.getTimeZoneId());
    }

    private void onTitleClick(View v) {
        startEditing("title", (String)((TextView)v).getText());
    }

    private void onShortDescrClick(View v) {
        startEditing("shortDescr", (String)((TextView)v).getText());
    }

    private void onLongDescrClick(View v) {
        startEditing("longDescr", (String)((TextView)v).getText());
    }

    private void onFromDateClick(View v) {
        showFromDatePicker();
    }

    private void onFromTimeClick(View v) {
        showFromTimePicker();
    }

    private void onToDateClick(View v) {
        showToDatePicker();
    }

    private void onToTimeClick(View v) {
        showToTimePicker();

    }

    /**
     * Looks up the trip by its start and end, and returns null when the cursor is empty. The
     * cursor is closed before the database is released.
     */
    private Trip loadTrip(long from, long to) {
        TripCursor c = TripDatabase.getInstance(this).queryTrip(from, to);
        Trip t = null;
        if (c.moveToFirst()) {
            t = new Trip(c.getTitle(), c.getShortDescr(), c.getLongDescr(), c.getStartMillis(), c.getEndMillis(), c.getTimeZoneId());
        }
        c.close();
        TripDatabase.release();
        return t;
    }

    /**
     * Inserts the trip with all its fields, followed by the current wall-clock time and false as
     * the last two arguments.
     */
    private void saveTrip(Trip trip) {
        TripDatabase.getInstance(getApplicationContext()).insertTrip(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), trip.getTimeZoneId(), trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(), System.currentTimeMillis(), false);
        TripDatabase.release();
    }

    /**
     * Fills every view from the trip and sets their click handlers again. Dates and times are
     * formatted in the trip's zone, so they match what the pickers show.
     */
    private void showTrip(Trip trip) {
        final TripActivity activity = this;

        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setTitle(trip.getTitle());
        TextView text = findViewById(R.id.title);
        text.setText(trip.getTitle());
        text.setOnClickListener(v -> activity.onTitleClick(v));
        text = findViewById(R.id.shortDescr);
        text.setText(trip.getShortDescr());
        text.setOnClickListener(v -> activity.onShortDescrClick(v));
        text = findViewById(R.id.longDescr);
        text.setText(trip.getLongDescr());
        text.setOnClickListener(v -> activity.onLongDescrClick(v));
        TimeZone timeZone = getTripTimeZone(trip);
        // The date and time formats follow the device's locale settings; setting the zone on them
        // shows trip-local time rather than device time.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        df.setTimeZone(timeZone);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
        tf.setTimeZone(timeZone);
        Button b = findViewById(R.id.fromDate);
        b.setText(df.format(trip.getDateRange().getStartMillis()));
        b.setOnClickListener(v -> activity.onFromDateClick(v));
        // The trip has one zone, so both ends of the range show the same short zone name.
        String timeZoneShortName = TimeZones.getShortZoneName(timeZone);
        ((TextView)findViewById(R.id.fromTimeZone)).setText(timeZoneShortName);
        ((TextView)findViewById(R.id.toTimeZone)).setText(timeZoneShortName);
        b = findViewById(R.id.fromTime);
        b.setText(tf.format(trip.getDateRange().getStartMillis()));
        b.setOnClickListener(v -> activity.onFromTimeClick(v));
        b = findViewById(R.id.toDate);
        b.setText(df.format(trip.getDateRange().getEndMillis()));
        b.setOnClickListener(v -> activity.onToDateClick(v));
        b = findViewById(R.id.toTime);
        b.setText(tf.format(trip.getDateRange().getEndMillis()));
        b.setOnClickListener(v -> activity.onToTimeClick(v));
    }

    /**
     * Opens a date picker seeded with the start date in the trip's zone, and a picked date keeps
     * the start's time of day. Example: start 10 March 09:00, end 12 March 18:00. Picking 11 March
     * gives 11 March 09:00 and is stored. Picking 13 March gives 13 March 09:00, which is after
     * the end and is dropped without a message.
     */
    public void showFromDatePicker() {
        Calendar calendar = new GregorianCalendar(getTripTimeZone(this.trip));
        calendar.setTime(new Date(this.trip.getDateRange().getStartMillis()));
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Picking the date already set does nothing.
                if (year != calendar.get(Calendar.YEAR) || month != calendar.get(Calendar.MONTH) || dayOfMonth != calendar.get(Calendar.DAY_OF_MONTH)) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (calendar.getTimeInMillis() > trip.getDateRange().getEndMillis())
                        return;
                    // A not-yet-stored trip is inserted with the new start; the full constructor
                    // marks it stored, so later changes take the update branch.
                    if (trip.isNew()) {
                        trip = new Trip(trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(), calendar.getTimeInMillis(), trip.getDateRange().getEndMillis(), trip.getTimeZoneId());
                        saveTrip(trip);
                    } else {
                        // The old start and end identify the row and the new pair replaces them;
                        // the trip is then read back by the new range.
                        TripDatabase.getInstance(getApplicationContext()).updateTimes(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), calendar.getTimeInMillis(), trip.getDateRange().getEndMillis());
                        TripDatabase.release();
                        trip = loadTrip(calendar.getTimeInMillis(), trip.getDateRange().getEndMillis());
                    }
                    showTrip(trip);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time picker seeded with the start time in the trip's zone; the date part of
     * the start is kept.
     */
    public void showFromTimePicker() {
        Calendar calendar = new GregorianCalendar(getTripTimeZone(this.trip));
        calendar.setTime(new Date(this.trip.getDateRange().getStartMillis()));

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute are compared, so picking the same hour and minute leaves
                // the stored start's seconds unchanged.
                if (hourOfDay != calendar.get(Calendar.HOUR_OF_DAY) || minute != calendar.get(Calendar.MINUTE)) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // Seconds and milliseconds are zeroed, so a changed start lands on a whole
                    // minute. For example, 09:15:42 picked as 09:30 becomes 09:30:00.000.
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // A start after the end is dropped silently; a start equal to the end is
                    // allowed.
                    if (calendar.getTimeInMillis() > trip.getDateRange().getEndMillis())
                        return;
                    if (trip.isNew()) {
                        trip = new Trip(trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(), calendar.getTimeInMillis(), trip.getDateRange().getEndMillis(), trip.getTimeZoneId());
                        saveTrip(trip);
                    } else {
                        TripDatabase.getInstance(getApplicationContext()).updateTimes(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), calendar.getTimeInMillis(), trip.getDateRange().getEndMillis());
                        TripDatabase.release();
                        trip = loadTrip(calendar.getTimeInMillis(), trip.getDateRange().getEndMillis());
                    }
                    showTrip(trip);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        timePickerDialog.show();

    }

    /**
     * Works like showFromDatePicker, but for the end: it keeps the end's time of day, refuses an
     * end before the start and allows one equal to it.
     */
    public void showToDatePicker() {
        Calendar calendar = new GregorianCalendar(getTripTimeZone(this.trip));
        calendar.setTime(new Date(this.trip.getDateRange().getEndMillis()));
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (year != calendar.get(Calendar.YEAR) || month != calendar.get(Calendar.MONTH) || dayOfMonth != calendar.get(Calendar.DAY_OF_MONTH)) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (trip.getDateRange().getStartMillis() > calendar.getTimeInMillis())
                        return;
                    if (trip.isNew()) {
                        trip = new Trip(trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(), trip.getDateRange().getStartMillis(), calendar.getTimeInMillis(), trip.getTimeZoneId());
                        saveTrip(trip);
                    } else {
                        // The start stays as it is; only the end of the row's range moves before
                        // the trip is reloaded by the new range.
                        TripDatabase.getInstance(getApplicationContext()).updateTimes(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), trip.getDateRange().getStartMillis(), calendar.getTimeInMillis());
                        TripDatabase.release();
                        trip = loadTrip(trip.getDateRange().getStartMillis(), calendar.getTimeInMillis());
                    }
                    showTrip(trip);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Works like showFromTimePicker, but for the end, with the same whole-minute rounding and the
     * same check against the start.
     */
    public void showToTimePicker() {
        Calendar calendar = new GregorianCalendar(getTripTimeZone(this.trip));
        calendar.setTime(new Date(this.trip.getDateRange().getEndMillis()));

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay != calendar.get(Calendar.HOUR_OF_DAY) || minute != calendar.get(Calendar.MINUTE)) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (trip.getDateRange().getStartMillis() > calendar.getTimeInMillis())
                        return;
                    if (trip.isNew()) {
                        trip = new Trip(trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(), trip.getDateRange().getStartMillis(), calendar.getTimeInMillis(), trip.getTimeZoneId());
                        saveTrip(trip);
                    } else {
                        TripDatabase.getInstance(getApplicationContext()).updateTimes(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), trip.getDateRange().getStartMillis(), calendar.getTimeInMillis());
                        TripDatabase.release();
                        trip = loadTrip(trip.getDateRange().getStartMillis(), calendar.getTimeInMillis());
                    }
                    showTrip(trip);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        timePickerDialog.show();

    }

    /**
     * Closes the activity once the trip has been deleted, since nothing is left to show.
     */
    @Override
    public void onTripDeleted() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the layout is set, so it is in
        // effect when the views are inflated.
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Read once per creation; a later preference change shows only after the activity is
        // recreated.
        this.defaultTimeZone = AppPreferences.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));

        // On a fresh start, the intent's "trip" extra supplies the range to look up, and a stored
        // row, when found, replaces it with the database values. If no row is found, a trip marked
        // as stored ends the activity, while a new trip keeps the copy from the intent.
        if (savedInstanceState == null) {
            trip = (Trip) getIntent().getSerializableExtra("trip");
            TripCursor c = TripDatabase.getInstance(this).queryTrip(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis());
            if (c.moveToFirst()) {
                trip = new Trip(c.getTitle(), c.getShortDescr(), c.getLongDescr(), c.getStartMillis(), c.getEndMillis(), c.getTimeZoneId());
            } else if (!trip.isNew()) {
                finish();
            }
            c.close();
            TripDatabase.release();
        } else {
            // After recreation the saved trip is used without a database read, and an editor that
            // was open is reopened with its unsaved text.
            trip = (Trip) savedInstanceState.getSerializable("trip");
            String actionMode = savedInstanceState.getString("actionMode");
            if (actionMode != null) {
                startEditing(actionMode, savedInstanceState.getString("editText"));
            }
        }

        showTrip(trip);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_trip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_delete) {
            Trip trip = this.trip;
            // The dialog is given the trip's range to identify the row and is shown under the tag
            // "Delete Trip".
            DeleteTripDialog.create(trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis()).show(getFragmentManager(),"Delete Trip");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Edit state is saved only while an editor is open, under the keys onCreate reads back.
        if (actionMode != null) {
            outState.putString("actionMode", (String) actionMode.getTag());
            outState.putString("editText", ((EditText)findViewById(R.id.editText)).getText().toString());
        }
        // The saved trip takes its texts from the on-screen views and its range and zone from the
        // trip field; this constructor marks the trip as stored.
        outState.putSerializable("trip", new Trip(((TextView)findViewById(R.id.title)).getText().toString(), ((TextView)findViewById(R.id.shortDescr)).getText().toString(), ((TextView)findViewById(R.id.longDescr)).getText().toString(), trip.getDateRange().getStartMillis(), trip.getDateRange().getEndMillis(), trip.getTimeZoneId()));
        super.onSaveInstanceState(outState);
    }

}
