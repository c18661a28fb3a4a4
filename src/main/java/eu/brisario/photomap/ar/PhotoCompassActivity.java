/*
 * Hosts the AR fragment for one folder and switches to the map or grid view of the same folder
 * from its menu. The folder comes from the intent extra and is handed both to the fragment and to
 * the next activity. A GET_CONTENT request is passed on with result forwarding, so the chosen
 * result returns to the original caller. Each permission answer recreates the fragment, and the
 * camera answer chains into the location request.
 */
package eu.brisario.photomap.ar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.filelist.ObjectFolder;

import theme.ThemeHelper;

import compat.PermissionCompat;

import eu.brisario.photomap.PhotoGridActivity;
import eu.brisario.photomap.PhotoMapActivity;
import eu.brisario.photomap.pro.R;

public class PhotoCompassActivity extends AppCompatActivity {

    private ObjectFolder objectFolder;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window is
        // created.
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        objectFolder = (ObjectFolder) getIntent().getSerializableExtra("objectFolder");

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ARFragment.newInstance(objectFolder))
                    .commit();
        }

        // Camera (code 1) and location (code 2) are requested separately, location after the
        // camera's answer. The fragment is recreated whenever either is granted, so it starts
        // with the new permission.
        if (PermissionCompat.checkPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else if (PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(objectFolder.getTitle());

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_photo_compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_map) {
            final Intent intent = new Intent(this, PhotoMapActivity.class);
            // The cast selects the Parcelable overload of putExtra, while this activity reads the
            // folder back as a Serializable.
            intent.putExtra("objectFolder", (Parcelable) objectFolder);

            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // FLAG_ACTIVITY_FORWARD_RESULT sends the new activity's result to this activity's
                // caller, and finish then removes this screen from the chain.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }

            startActivity(intent);

            finish();

            return true;
        }

        if (id == R.id.menu_tiles) {
            final Intent intent = new Intent(this, PhotoGridActivity.class);
            intent.putExtra("objectFolder", (Parcelable) objectFolder);

            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }

            startActivity(intent);

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the AR entry as the current view.
        menu.findItem(R.id.menu_ar).setChecked(true);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2: {
                // An empty result array means the request was cancelled, so the fragment is left
                // as it is.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final ObjectFolder objectFolder = (ObjectFolder) getIntent().getSerializableExtra("objectFolder");

                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, ARFragment.newInstance(objectFolder))
                            .commit();

                }
                // After the camera answer, whether granted or denied, location is requested next
                // if it is still missing.
                if (requestCode == 1
                        && PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                }
                return;
            }
        }
    }
}
