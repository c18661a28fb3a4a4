/*
 * Callbacks the adapter uses when a row is tapped to open it, or long-pressed for its menu.
 */
package app.browser;

import android.app.Activity;
import android.view.View;

import folder.FolderItem;

import java.util.TimeZone;

public interface ItemActionListener {

    void openItem(Activity activity, FolderItem item);

    void showItemMenu(Activity activity, FolderItem item, boolean showAll, TimeZone timeZone, View view);
}
