/*
 * Builds a JSON object holding a display name and an access token under the keys displayName and
 * accessToken.
 */
package app.account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountJson {

    public static JSONObject buildAccountJson(final String userName, final String accessToken) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("displayName", userName);
        json.put("accessToken", accessToken);
        return json;
    }
}
