/*
 * Its only constructor accepts a d_2 account and keeps no state.
 */
package app.store;

import p4.d_2;

public class StoreHolder {

    public StoreHolder(final d_2 account) {
    }
}
