package onedrive;

import android.content.SharedPreferences;

/**
 * Remembers the signed-in OneDrive account (its MSAL account id) in the given preferences, so a
 * later sign-in finds it without a prompt. Setting null forgets it, which also signs OneDrive out
 * for OneDriveAuth.getClient.
 */
public class OneDriveSession {

    private static final String KEY_ACCOUNT = "onedrive_account";

    private final SharedPreferences preferences;

    public OneDriveSession(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getAccount() {
        return preferences.getString(KEY_ACCOUNT, null);
    }

    public void setAccount(String accountId) {
        if (accountId == null)
            preferences.edit().remove(KEY_ACCOUNT).apply();
        else
            preferences.edit().putString(KEY_ACCOUNT, accountId).apply();
    }
}
