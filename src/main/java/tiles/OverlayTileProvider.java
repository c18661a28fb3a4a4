package tiles;

import android.text.Spanned;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tiles from a web tile server (x, y and zoom in the URL, 256 px images), kept in a TileCache. A
 * cached tile is used for a week before it is loaded again; when the server cannot be reached, an
 * older cached tile is still shown.
 */
public class OverlayTileProvider implements TileProvider {

    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    private static final int TILE_SIZE = 256;

    private final String name;
    private final String urlTemplate;
    private final int maxZoom;
    private final Spanned attribution;
    private final TileCache cache;

    OverlayTileProvider(String name, String urlTemplate, int maxZoom, Spanned attribution, TileCache cache) {
        this.name = name;
        this.urlTemplate = urlTemplate;
        this.maxZoom = maxZoom;
        this.attribution = attribution;
        this.cache = cache;
    }

    /** The credit line the tiles must be shown with, with its links. */
    public Spanned getAttribution() {
        return attribution;
    }

    TileCache getCache() {
        return cache;
    }

    /** The address of one tile. */
    String getTileUrl(int x, int y, int zoom) {
        return TileProviders.serverUrl(urlTemplate)
                .replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y));
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (zoom < 0 || zoom > maxZoom || y < 0 || y >= (1 << zoom))
            return NO_TILE;
        x = Math.floorMod(x, 1 << zoom);
        String key = name + "/" + zoom + "/" + x + "/" + y;
        byte[] cached = cache.read(key);
        if (cached != null && !cache.isExpired(key, MAX_AGE))
            return new Tile(TILE_SIZE, TILE_SIZE, cached);
        try {
            byte[] data = download(getTileUrl(x, y, zoom));
            if (data == null)
                return cached != null ? new Tile(TILE_SIZE, TILE_SIZE, cached) : NO_TILE;
            cache.store(key, data);
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        } catch (IOException e) {
            // No connection: an old tile is better than none, and null asks the map to try again.
            return cached != null ? new Tile(TILE_SIZE, TILE_SIZE, cached) : null;
        }
    }

    /** The tile image, or null when the server has none (HTTP 404 or 204). */
    private static byte[] download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Tile servers turn away requests that do not name their application.
            connection.setRequestProperty("User-Agent", "PhotoMap for Android");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_NO_CONTENT)
                return null;
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + address);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
