/*
 * Opens the country-name or place-name editing dialog for a set of media objects, prefilled with
 * the name they all share. Both methods look up each object in the object store and take the name
 * of the first object found. They clear that name to null as soon as another object's name
 * differs. The store instance is released before the dialog is shown.
 */
package app.util;

import cursor.MediaCursor;
import app.backup.CountryNameDialogFragment;
import app.backup.PlaceNameDialog;
import media.MediaObject;
import app.store2.ObjectStore;

import android.app.FragmentManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class NameDialogs {
    public static void showCountryNameDialog(
            Context context,
            FragmentManager fragmentManager,
            Collection<MediaObject> objects) {
        ObjectStore objectStore = ObjectStore.getInstance(context);
        boolean first = true;
        String country = null;
        // Objects with no stored row are skipped, and an empty collection or one with no rows
        // leaves country null. For example, France and France give France, while France and Spain
        // give null.
        for (MediaObject object : objects) {
            MediaCursor cursor = objectStore.queryObjectById(object);
            if (cursor.moveToFirst()) {
                if (first) {
                    country = cursor.getCountryName();
                    first = false;
                } else {
                    if (!Objects.equals(country, cursor.getCountryName())) {
                        // The cursor is closed here because break skips the close call after this
                        // block.
                        cursor.close();
                        country = null;
                        break;
                    }
                }
            }
            cursor.close();
        }
        ObjectStore.release();
        CountryNameDialogFragment.newInstance(new ArrayList<MediaObject>(objects), country)
                .show(fragmentManager, "Set Country Name Dialog");
    }

    public static void showPlaceNameDialog(
            Context context,
            FragmentManager fragmentManager,
            Collection<MediaObject> objects) {
        ObjectStore objectStore = ObjectStore.getInstance(context);
        boolean first = true;
        String place = null;
        for (MediaObject object : objects) {
            MediaCursor cursor = objectStore.queryObjectById(object);
            if (cursor.moveToFirst()) {
                if (first) {
                    place = cursor.getPlaceName();
                    first = false;
                } else {
                    // Objects.equals counts two null place names as equal, so objects that all
                    // lack a name keep null without breaking out of the loop.
                    if (!Objects.equals(place, cursor.getPlaceName())) {
                        cursor.close();
                        place = null;
                        break;
                    }
                }
            }
            cursor.close();
        }
        ObjectStore.release();
        PlaceNameDialog.newInstance(new ArrayList<MediaObject>(objects), place)
                .show(fragmentManager, "Set Place Name Dialog");
    }
}
