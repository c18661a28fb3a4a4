/*
 * Shows and edits the diary text for one day, which is passed as the "day" string extra. On
 * creation it loads that day's row and fills both a read-only text view and a hidden editor. It
 * enters edit mode at once when the day is empty, or when editing was active before recreation.
 * Edit mode is a contextual action mode that swaps the scroll view for the editor. Closing the
 * mode saves the text, or deletes the day if the text is empty. The day string is also shown as a
 * localized long date in the action bar and in the action mode.
 */
package eu.brisario.photomap.diary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.AppPreferences;

import diary.DayCursor;

import eu.brisario.photomap.pro.R;

import theme.ThemeHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import dates.DateFormats;

public class DayActivity extends AppCompatActivity {
    /**
     * Non-null only while edit mode is open. onSaveInstanceState stores whether it is set, so a
     * rotation reopens the editor.
     */
    private ActionMode actionMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_day);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The same string is the database key and the input to formatTitle.
        String day = (String) getIntent().getSerializableExtra("day");
        actionBar.setTitle(formatTitle(day));

        // Edit right away when the day has no text yet
        boolean startEdit = true;
        // True only if the previous instance saved that it was editing.
        boolean restoreEdit = savedInstanceState != null && savedInstanceState.getBoolean("actionMode", false);
        // getInstance and the release below form a pair; the cursor is closed before the release,
        // so the shared database is still open while the cursor is in use.
        DayCursor cursor = DiaryDatabase.getInstance(this).queryDay(day);
        if (cursor.moveToFirst()) {
            String text = cursor.getText();
            ((TextView)findViewById(R.id.text)).setText(text);
            ((EditText)findViewById(R.id.editText)).setText(text);
            // A day with text opens read-only unless editing is being restored. A missing row or
            // empty text leaves startEdit true; for example, a new day opens straight into the
            // editor.
            if (!text.isEmpty()) {
                startEdit = restoreEdit;
            }
        }
        cursor.close();
        DiaryDatabase.release();

        if (startEdit) {
            startEditMode();
        }

    }

    private void startEditMode() {

        // Leaving the action mode, by its done button or by back, is what triggers the save in
        // onDestroyActionMode.
        startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                findViewById(R.id.editText).requestFocus();

                getMenuInflater().inflate(R.menu.activity_day_edit, menu);
                String day = (String) getIntent().getSerializableExtra("day");
                mode.setTitle(formatTitle(day));

                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears focus and hides the soft keyboard before the editor is hidden, so the
                // keyboard does not stay up over the read-only view.
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                EditText editText = (EditText) findViewById(R.id.editText);
                editText.setVisibility(View.GONE);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                String text = editText.getText().toString();
                String day = (String) getIntent().getSerializableExtra("day");
                // An empty text removes the day's entry
                if (text.isEmpty()) {
                    DiaryDatabase.getInstance(getApplicationContext()).deleteDay(day);
                } else {
                    // softConstrain false means the row for this day is replaced outright, stamped
                    // with the current time.
                    DiaryDatabase.getInstance(getApplicationContext()).saveEntry(day, text, new Date().getTime(), false);
                }
                // Balances the getInstance calls just above, so the reference count returns to its
                // earlier value.
                DiaryDatabase.release();
                ((TextView)findViewById(R.id.text)).setText(text);
                // Cleared so that a later onSaveInstanceState records that no editing is in
                // progress.
                actionMode = null;
            }
        });
    }

    /**
     * Parses the day string with the day format in the time zone from preferences, then formats it
     * as the system's long date in that same zone, so the shown date does not shift by a day. An
     * unparseable day gives an empty title.
     */
    private String formatTitle(String day) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        TimeZone timeZone = AppPreferences.getTimeZone(preferences);
        DateFormat isoFormat = DateFormats.getDayFormat(timeZone);
        Date date;
        try {
            date = isoFormat.parse(day);
        } catch (ParseException e) {
            return "";
        }

        java.text.DateFormat dateFormatSystem = android.text.format.DateFormat.getLongDateFormat(this);
        dateFormatSystem.setTimeZone(timeZone);

        return dateFormatSystem.format(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Reopens the editor on demand; the event still goes on to super afterwards.
        if (id == R.id.menu_edit) {
            startEditMode();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("actionMode", actionMode != null);
        super.onSaveInstanceState(outState);
    }
}
