package app.account;

import j4.m_2;

import k4.c_2;

import p4.a_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClientCache {

    private static final Map<String, a_2> clients = new HashMap<>();

    /**
     * Keeps one client per access token for the life of the process. Nothing here ever removes an
     * entry. The method is synchronized so concurrent callers for the same token get one shared
     * instance, not two.
     */
    public static synchronized a_2 getClient(final String accessToken) {
        a_2 client = clients.get(accessToken);
        if (client == null) {
            final m_2 clientConfig = m_2.e("PhotoMap/9.9.9")
                    .c(Locale.getDefault().toString())
                    .b(c_2.e).a();
            client = new a_2(clientConfig, accessToken);
            clients.put(accessToken, client);
        }
        return client;
    }
}
