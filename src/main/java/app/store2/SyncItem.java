/*
 * Holds one item of an account: its URI, title, date, pinned and hidden flags, and a geo point.
 * The fields are package-visible, set by the constructor and left mutable.
 */
package app.store2;

import android.net.Uri;

import java.util.Date;

import app.nodes.Account;

import geo.GeoPoint;

public class SyncItem {
    Account account;
    Uri uri;
    String title;
    Date date;
    boolean isPinned;
    boolean isHidden;

    GeoPoint source;

    public SyncItem(Account account, Uri uri, String title, Date date, boolean isPinned, boolean isHidden, GeoPoint source){
        this.account = account;
        this.uri = uri;
        this.title = title;
        this.date = date;
        this.isPinned = isPinned;
        this.isHidden = isHidden;
        this.source = source;
    }
}
