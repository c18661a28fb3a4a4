/*
 * Ties the shared service activity to DranoVioService and applies the app theme before the base
 * onCreate builds the screen.
 */
package eu.brisario.photomap.dranovio;

import android.os.Bundle;

import common.lib.geo.ServiceActivity;
import theme.ThemeHelper;

public class ImportGeoFilesActivity extends ServiceActivity {

    public ImportGeoFilesActivity() {
        super(DranoVioService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

}
