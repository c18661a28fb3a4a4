package tiles;

import android.text.Html;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The map's own tile layers by name: "OSM" (OpenStreetMap) and "Watercolor" (Stamen Watercolor).
 * There is one provider and one tile cache per name for the whole process. The caches live under
 * java.io.tmpdir, which Android sets to the app's cache directory.
 * <p>
 * The system property "photomap.tiles.url" (for example http://127.0.0.1:8080) sends every tile
 * request to that server instead of the public tile servers, keeping the path.
 */
public final class TileProviders {

    /** The default of the setting pref_osm_max_cache_size, 50 MB. */
    private static final long DEFAULT_MAX_CACHE_SIZE = 50L * 1000000L;

    private static final Map<String, OverlayTileProvider> providers = new HashMap<>();

    private TileProviders() {
    }

    /** The provider of that name, or null for an unknown name. */
    public static synchronized OverlayTileProvider create(String name) {
        OverlayTileProvider provider = providers.get(name);
        if (provider != null)
            return provider;
        if ("OSM".equals(name)) {
            provider = new OverlayTileProvider(name, "https://tile.openstreetmap.org/{z}/{x}/{y}.png", 19,
                    Html.fromHtml("© <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"),
                    newCache(name));
        } else if ("Watercolor".equals(name)) {
            provider = new OverlayTileProvider(name,
                    "https://tiles.stadiamaps.com/tiles/stamen_watercolor/{z}/{x}/{y}.jpg", 16,
                    Html.fromHtml("Map tiles by <a href=\"https://stamen.com\">Stamen Design</a>, under"
                            + " <a href=\"https://creativecommons.org/licenses/by/3.0\">CC BY 3.0</a>."
                            + " Data © <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"),
                    newCache(name));
        } else {
            return null;
        }
        providers.put(name, provider);
        return provider;
    }

    /** Other screens name create so. */
    public static OverlayTileProvider forName(String name) {
        return create(name);
    }

    /** The tile cache of the provider of that name, or null for an unknown name. */
    public static TileCache get(String name) {
        OverlayTileProvider provider = create(name);
        return provider == null ? null : provider.getCache();
    }

    private static TileCache newCache(String name) {
        File root = new File(System.getProperty("java.io.tmpdir"), "tiles");
        return new TileCache(new File(root, name), DEFAULT_MAX_CACHE_SIZE);
    }

    /** The template with its scheme and host replaced by the photomap.tiles.url setting, if set. */
    static String serverUrl(String template) {
        String baseUrl = System.getProperty("photomap.tiles.url");
        if (baseUrl == null || baseUrl.isEmpty())
            return template;
        if (baseUrl.endsWith("/"))
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return template.replaceFirst("^https?://[^/]+", baseUrl);
    }
}
