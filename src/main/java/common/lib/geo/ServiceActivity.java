package common.lib.geo;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.dranovio.settings.DranoVioSettingsFragment;
import app.track.ConfirmListener;
import app.track.GeoLoggingService;
import app.track.ServiceLink;
import app.track.ServiceProvider;
import app.track.TrackExporter;
import app.track.TrackSelectListener;

import eu.brisario.photomap.pro.R;

/**
 * The logging settings screen: starts and binds the logging service and shows its settings
 * (DranoVioSettingsFragment) once the service is connected, so the settings always reach a
 * service. It answers the location permission prompt of the settings. The intent extra
 * "showDetails" shows the detailed settings (intervals, accuracy, providers) too.
 */
public abstract class ServiceActivity extends Activity
        implements ServiceProvider, TrackSelectListener, ConfirmListener {

    public static final String EXTRA_SHOW_DETAILS = "showDetails";

    private final Class<? extends Service> serviceClass;
    private ServiceLink link;
    private boolean bound;

    protected ServiceActivity(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        setTitle(R.string.title_geo_logging);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = new Intent(this, serviceClass);
        // Started as well as bound: its first start opens the point store and applies the
        // settings; it stops again on unbind while logging is off.
        startService(intent);
        link = new ServiceLink(this);
        bound = bindService(intent, link, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(link);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public GeoLoggingService getService() {
        return link == null ? null : link.getService();
    }

    @Override
    public void onTrackSelected(GeoLoggingService service) {
        if (getFragmentManager().findFragmentById(R.id.container) == null) {
            Fragment fragment = DranoVioSettingsFragment.newInstance(
                    getIntent().getBooleanExtra(EXTRA_SHOW_DETAILS, false));
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The user agreed to the location prompt: ask the system for the missing permissions.
     */
    @Override
    public void onPositiveClick() {
        TrackExporter.requestLocationPermissions(this);
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Listeners are registered only with a permission, so restart with what was granted.
        GeoLoggingService service = getService();
        if (service != null) {
            service.startLogging();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
