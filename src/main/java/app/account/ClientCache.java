/*
 * Hands out one Dropbox v2 client per access token, building it on first request and reusing it
 * from a static map afterwards. Each new client's request config uses an HTTP requestor that may
 * rewrite every request's scheme and host to a base URL read from a system property.
 */
package app.account;

import com.dropbox.core.DbxRequestConfig;

import com.dropbox.core.http.StandardHttpRequestor;

import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClientCache {

    private static final Map<String, DbxClientV2> clients = new HashMap<>();

    /**
     * Synchronized so two threads asking for the same token can't both miss the map and build
     * separate clients; entries are never removed, so the map grows with each distinct token.
     */
    public static synchronized DbxClientV2 getClient(final String accessToken) {
        DbxClientV2 client = clients.get(accessToken);
        if (client == null) {
            final DbxRequestConfig clientConfig = DbxRequestConfig.newBuilder("PhotoMap/9.9.9")
                    .withUserLocale(Locale.getDefault().toString())
                    .withHttpRequestor(requestor()).build();
            client = new DbxClientV2(clientConfig, accessToken);
            clients.put(accessToken, client);
        }
        return client;
    }

    /**
     * The SDK always sends to https://<Dropbox host>/. The system property "photomap.dropbox.url"
     * (for example http://127.0.0.1:8080) sends every request to that server instead.
     */
    private static StandardHttpRequestor requestor() {
        final String baseUrl = System.getProperty("photomap.dropbox.url");
        if (baseUrl == null)
            return StandardHttpRequestor.INSTANCE;
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                // The pattern matches only the leading scheme and host, so the request path and
                // query are kept and appended to the base URL.
                return super.prepRequest(url.replaceFirst("^https://[^/]+", baseUrl), headers, streaming);
            }
        };
    }
}
