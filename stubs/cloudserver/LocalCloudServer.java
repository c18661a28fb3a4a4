// Local stand-in for the Google Drive v3, Dropbox v2 and Microsoft Graph (OneDrive) web APIs, written
// for this project's Robolectric runs: no cloud server can be reached from this machine. It answers
// only the requests the app's cloud classes make, over the real files of one folder, on loopback.
package cloudserver;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one folder as a Google Drive ("drive/v3/..."), a Dropbox ("/2/...") and a OneDrive
 * ("/v1.0/drive/root...") on a free loopback port. Every API request must carry a bearer token
 * (any non-empty one). Items keep their ids for the life of the server, also across renames.
 * Image metadata (EXIF date and position) is read from the files, and thumbnails are scaled from
 * them, as the real services do.
 */
public class LocalCloudServer implements Closeable {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;

    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastId = 0;
    private int lastUpload = 0;

    /** An upload that arrives in parts: the item's path and the bytes so far. */
    private static final class Upload {
        final String rel;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(String rel) {
            this.rel = rel;
        }
    }

    /** A request that ends with an error answer of the API at hand. */
    private static final class ApiError extends Exception {
        final int code;
        final JSONObject body;

        ApiError(int code, JSONObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** Starts serving root on a free port of the loopback address. */
    public LocalCloudServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "LocalCloudServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        base = "http://" + host + ":" + server.getAddress().getPort();
    }

    /** The value for the Drive client's root URL (setting "pref_drive_root_url"). */
    public String getDriveRootUrl() {
        return base + "/";
    }

    /** The value for the Dropbox client's base URL (system property "photomap.dropbox.url"). */
    public String getDropboxUrl() {
        return base;
    }

    /** The value for the Graph client's service root (setting "pref_graph_service_root"). */
    public String getGraphServiceRoot() {
        return base + "/v1.0";
    }

    /** Stops answering; later calls do nothing. */
    @Override
    public synchronized void close() {
        if (executor.isShutdown())
            return;
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null)
                method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            try {
                if (path.startsWith("/drive-thumbnail/")) {
                    sendThumbnail(exchange, path.substring(17), 220, 220);
                    return;
                }
                if (path.startsWith("/graph-thumbnail/")) {
                    int size = "large".equals(query.get("size")) ? 800 : "medium".equals(query.get("size")) ? 176 : 96;
                    sendThumbnail(exchange, path.substring(17), size, size);
                    return;
                }
                if (path.startsWith("/graph-upload/")) {
                    graphUploadPart(exchange, method, path.substring(14), body);
                    return;
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Any non-empty bearer token counts as signed in here, while the real Drive,
                // Dropbox and Graph services check the token and answer 401 for one that is
                // invalid or expired.
                boolean signedIn = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
                if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files")
                        || path.startsWith("/download/drive/v3/files")) {
                    if (!signedIn)
                        throw driveError(401, "Login Required.", "required");
                    drive(exchange, method, path, query, body);
                } else if (path.startsWith("/2/")) {
                    if (!signedIn)
                        throw new ApiError(401, new JSONObject().put("error_summary", "invalid_access_token/")
                                .put("error", new JSONObject().put(".tag", "invalid_access_token")));
                    dropbox(exchange, path.substring(3), body);
                } else if (path.startsWith("/v1.0/drive/root")) {
                    if (!signedIn)
                        throw graphError(401, "InvalidAuthenticationToken", "Access token is empty.");
                    graph(exchange, method, path.substring(16), query, body);
                } else {
                    send(exchange, 404, "text/plain", ("No such resource " + path).getBytes(StandardCharsets.UTF_8));
                }
            } catch (ApiError e) {
                sendJson(exchange, e.code, e.body);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = code == 204 || code == 304 || bytes.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty)
                out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the folder ----

    private File file(String rel) {
        return rel.isEmpty() ? root : new File(root, rel);
    }

    /** "a//b/" and "/a/b" both give "a/b"; ".." is refused. */
    private static String normalize(String path) throws ApiError {
        StringBuilder rel = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals(".."))
                throw new ApiError(400, new JSONObject());
            if (rel.length() > 0)
                rel.append('/');
            rel.append(part);
        }
        return rel.toString();
    }

    private static String parentOf(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash);
    }

    private static String child(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    private synchronized String idOf(String rel) {
        if (rel.isEmpty())
            return "root";
        String id = ids.get(rel);
        if (id == null) {
            id = String.format(Locale.ROOT, "i%08d", ++lastId);
            ids.put(rel, id);
            paths.put(id, rel);
        }
        return id;
    }

    /** The path of the item with this id, or null when it is unknown or gone from the folder. */
    private synchronized String pathOf(String id) {
        String rel = "root".equals(id) ? "" : paths.get(id);
        return rel != null && file(rel).exists() ? rel : null;
    }

    /** Moves the item on disk; it and everything below keep their ids. */
    private synchronized void move(String from, String to) throws IOException {
        Files.move(file(from).toPath(), file(to).toPath());
        for (String rel : new ArrayList<>(ids.keySet())) {
            if (rel.equals(from) || rel.startsWith(from + "/")) {
                String id = ids.remove(rel);
                String moved = to + rel.substring(from.length());
                ids.put(moved, id);
                paths.put(id, moved);
            }
        }
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        Files.delete(file.toPath());
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The items directly in a folder, sorted by name. */
    private List<String> children(String folder) {
        List<String> list = new ArrayList<>();
        String[] names = file(folder).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names)
                list.add(child(folder, name));
        }
        return list;
    }

    /** Every item below a folder, depth first. */
    private void walk(String folder, List<String> into) {
        for (String rel : children(folder)) {
            into.add(rel);
            if (file(rel).isDirectory())
                walk(rel, into);
        }
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static String isoTime(long millis, boolean withMillis) {
        SimpleDateFormat format = new SimpleDateFormat(withMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static long parseIsoTime(String text) throws ApiError {
        try {
            return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, new JSONObject());
        }
    }

    private static long createdTime(File file) throws IOException {
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
    }

    /** What a camera wrote into the photo: its EXIF date ("yyyy:MM:dd HH:mm:ss") and position. */
    private static final class PhotoInfo {
        String time;
        GeoLocation location;

        /** The EXIF date, read as UTC since it carries no zone. */
        Long takenMillis() {
            if (time == null)
                return null;
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(time).getTime();
            } catch (ParseException e) {
                return null;
            }
        }
    }

    private static PhotoInfo photoInfo(File file) {
        PhotoInfo info = new PhotoInfo();
        if (!mimeType(file.getName()).startsWith("image/"))
            return info;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exif != null)
                info.time = exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
            GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            if (gps != null)
                info.location = gps.getGeoLocation();
        } catch (Exception e) {
            // no readable metadata
        }
        return info;
    }

    /** The photo scaled to fit the box, as JPEG, or null when it is no readable image. */
    private static byte[] thumbnail(File file, int width, int height) throws IOException {
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null)
            return null;
        double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, w, h, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    private void sendThumbnail(HttpExchange exchange, String id, int width, int height) throws IOException {
        String rel = pathOf(id);
        byte[] bytes = rel == null ? null : thumbnail(file(rel), width, height);
        if (bytes == null)
            send(exchange, 404, "text/plain", "No thumbnail.".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "image/jpeg", bytes);
    }

    /**
     * Evaluates a query of atoms joined by "and", "or" and parentheses, as Drive's "q" and
     * Graph's "$filter" are written; the atoms are the API's own.
     */
    private static final class BooleanQuery {
        private final List<String> tokens = new ArrayList<>();
        private final Predicate<String> atom;
        private int pos = 0;

        BooleanQuery(String text, Predicate<String> atom) {
            this.atom = atom;
            List<String> words = new ArrayList<>();
            StringBuilder word = new StringBuilder();
            boolean quoted = false;
            for (char c : text.toCharArray()) {
                if (c == '\'')
                    quoted = !quoted;
                if (!quoted && (c == '(' || c == ')' || Character.isWhitespace(c))) {
                    if (word.length() > 0)
                        words.add(word.toString());
                    word.setLength(0);
                    if (c == '(' || c == ')')
                        words.add(String.valueOf(c));
                } else
                    word.append(c);
            }
            if (word.length() > 0)
                words.add(word.toString());
            boolean lastAtom = false;
            for (String w : words) {
                boolean keyword = w.equals("(") || w.equals(")") || w.equalsIgnoreCase("and") || w.equalsIgnoreCase("or");
                if (!keyword && lastAtom)
                    tokens.set(tokens.size() - 1, tokens.get(tokens.size() - 1) + " " + w);
                else
                    tokens.add(w);
                lastAtom = !keyword;
            }
        }

        boolean matches() {
            pos = 0;
            boolean value = or();
            if (pos != tokens.size())
                throw new IllegalArgumentException("Invalid query.");
            return value;
        }

        private boolean or() {
            boolean value = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                value |= and();
            }
            return value;
        }

        private boolean and() {
            boolean value = unit();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                value &= unit();
            }
            return value;
        }

        private boolean unit() {
            if (pos >= tokens.size())
                throw new IllegalArgumentException("Invalid query.");
            String token = tokens.get(pos++);
            if (token.equals("(")) {
                boolean value = or();
                if (pos >= tokens.size() || !tokens.get(pos++).equals(")"))
                    throw new IllegalArgumentException("Invalid query.");
                return value;
            }
            return atom.test(token);
        }
    }

    /**
     * Keeps the fields a mask names, as in Drive's "fields": "a,b(c,d),e/f" keeps a, the c and d
     * of b, and the f of e.
     */
    private static Object applyMask(Object value, String mask) throws JSONException {
        if (mask == null)
            return value;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray masked = new JSONArray();
            for (int i = 0; i < array.length(); i++)
                masked.put(applyMask(array.get(i), mask));
            return masked;
        }
        if (!(value instanceof JSONObject))
            return value;
        Map<String, String> fields = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= mask.length(); i++) {
            char c = i < mask.length() ? mask.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                String part = mask.substring(start, i).trim();
                start = i + 1;
                if (part.isEmpty())
                    continue;
                String name, sub;
                int paren = part.indexOf('('), slash = part.indexOf('/');
                if (paren >= 0 && (slash < 0 || paren < slash)) {
                    name = part.substring(0, paren);
                    sub = part.substring(paren + 1, part.length() - 1);
                } else if (slash >= 0) {
                    name = part.substring(0, slash);
                    sub = part.substring(slash + 1);
                } else {
                    name = part;
                    sub = null;
                }
                if (fields.containsKey(name)) {
                    String old = fields.get(name);
                    fields.put(name, old == null || sub == null ? null : old + "," + sub);
                } else
                    fields.put(name, sub);
            }
        }
        JSONObject object = (JSONObject) value;
        JSONObject masked = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet())
            if (object.has(field.getKey()))
                masked.put(field.getKey(), applyMask(object.get(field.getKey()), field.getValue()));
        return masked;
    }

    // ---- Google Drive v3 ----

    private static ApiError driveError(int code, String message, String reason) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
        return new ApiError(code, new JSONObject().put("error", error));
    }

    private String drivePath(String id) throws ApiError, JSONException {
        String rel = pathOf(id);
        if (rel == null)
            throw driveError(404, "File not found: " + id + ".", "notFound");
        return rel;
    }

    private JSONObject driveFile(String rel) throws IOException, JSONException {
        File file = file(rel);
        boolean folder = file.isDirectory();
        String mime = folder ? FOLDER_MIME : mimeType(file.getName());
        JSONObject json = new JSONObject().put("kind", "drive#file").put("id", idOf(rel))
                .put("name", rel.isEmpty() ? "My Drive" : file.getName()).put("mimeType", mime).put("trashed", false)
                .put("createdTime", isoTime(createdTime(file), true)).put("modifiedTime", isoTime(file.lastModified(), true));
        if (!rel.isEmpty())
            json.put("parents", new JSONArray().put(idOf(parentOf(rel))));
        if (!folder)
            json.put("size", String.valueOf(file.length()));
        if (mime.startsWith("image/")) {
            // Here only images get a thumbnailLink, and it needs no token; the real Drive also
            // gives thumbnail links for videos and other files.
            json.put("thumbnailLink", base + "/drive-thumbnail/" + idOf(rel));
            PhotoInfo info = photoInfo(file);
            JSONObject meta = new JSONObject();
            if (info.time != null)
                meta.put("time", info.time);
            if (info.location != null)
                meta.put("location", new JSONObject().put("latitude", info.location.getLatitude())
                        .put("longitude", info.location.getLongitude()));
            json.put("imageMediaMetadata", meta);
        }
        return json;
    }

    private boolean driveMatches(String rel, String atom) {
        File file = file(rel);
        String mime = file.isDirectory() ? FOLDER_MIME : mimeType(file.getName());
        Matcher m = Pattern.compile("mimeType\\s*(=|!=|contains)\\s*'(.*)'").matcher(atom);
        if (m.matches())
            return m.group(1).equals("contains") ? mime.contains(m.group(2)) : mime.equals(m.group(2)) == m.group(1).equals("=");
        m = Pattern.compile("'(.*)'\\s+in\\s+parents").matcher(atom);
        if (m.matches())
            return idOf(parentOf(rel)).equals(m.group(1));
        m = Pattern.compile("trashed\\s*=\\s*(true|false)").matcher(atom);
        // No item is ever trashed here, so trashed = false matches every item and trashed = true
        // none; the real Drive keeps trashed items and lists them for trashed = true.
        if (m.matches())
            return m.group(1).equals("false");
        // Only mimeType, in parents and trashed terms are understood here; other q terms the real
        // Drive accepts, such as name contains, give 400.
        throw new IllegalArgumentException("Invalid query term " + atom);
    }

    private void drive(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body)
            throws IOException, ApiError, JSONException {
        // Media downloads go to "/download/drive/v3/files/<id>?alt=media", media uploads to "/upload/...".
        boolean upload = path.startsWith("/upload/");
        String rest = path.substring(path.indexOf("/files") + 6);
        String id = rest.startsWith("/") ? URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8) : null;
        String fields = query.get("fields");
        // Only resumable media uploads are served; uploadType=media and multipart, which the real
        // Drive supports, fall through to the 400 at the end.
        if (upload && id != null && "resumable".equals(query.get("uploadType"))) {
            driveUpload(exchange, method, id, query, body);
        } else if (!upload && id == null && method.equals("GET")) {
            // files.list
            String q = query.get("q");
            List<String> all = new ArrayList<>();
            walk("", all);
            List<String> found = new ArrayList<>();
            for (String rel : all) {
                try {
                    if (q == null || new BooleanQuery(q, atom -> driveMatches(rel, atom)).matches())
                        found.add(rel);
                } catch (IllegalArgumentException e) {
                    throw driveError(400, "Invalid Value", "invalid");
                }
            }
            int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
            // The page token here is a plain item offset, where the real Drive hands out opaque
            // tokens; pageSize has no upper bound here, while Drive caps it at 1000.
            int from = query.containsKey("pageToken") && !query.get("pageToken").isEmpty() ? Integer.parseInt(query.get("pageToken")) : 0;
            JSONArray files = new JSONArray();
            for (int i = from; i < Math.min(found.size(), from + size); i++)
                files.put(driveFile(found.get(i)));
            JSONObject list = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", files);
            if (from + size < found.size())
                list.put("nextPageToken", String.valueOf(from + size));
            sendJson(exchange, 200, (JSONObject) applyMask(list, fields != null ? fields : "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)"));
        } else if (!upload && id == null && method.equals("POST")) {
            // files.create, metadata only: an empty file or a folder
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String parent = "";
            JSONArray parents = meta.optJSONArray("parents");
            if (parents != null && parents.length() > 0)
                parent = drivePath(parents.getString(0));
            String rel = child(parent, normalize(meta.getString("name")));
            synchronized (this) {
                // A name already taken in the folder gives 409 here, whereas the real Drive allows
                // several items of the same name in one folder.
                if (file(rel).exists())
                    throw driveError(409, "A file named " + meta.getString("name") + " already exists in this folder.", "duplicate");
                if (FOLDER_MIME.equals(meta.optString("mimeType")))
                    file(rel).mkdirs();
                else
                    write(file(rel), new byte[0]);
            }
            sendJson(exchange, 200, (JSONObject) applyMask(driveFile(rel), fields != null ? fields : "kind,id,name,mimeType"));
        } else if (!upload && id != null && method.equals("GET")) {
            String rel = drivePath(id);
            if ("media".equals(query.get("alt"))) {
                if (file(rel).isDirectory())
                    throw driveError(403, "Only files with binary content can be downloaded.", "fileNotDownloadable");
                send(exchange, 200, mimeType(rel), Files.readAllBytes(file(rel).toPath()));
            } else
                sendJson(exchange, 200, (JSONObject) applyMask(driveFile(rel), fields != null ? fields : "kind,id,name,mimeType"));
        } else if (!upload && id != null && method.equals("PATCH")) {
            // addParents and removeParents are not read here, so an update never moves an item to
            // another folder as the real Drive does.
            String rel = updateDriveMetadata(drivePath(id), body);
            sendJson(exchange, 200, (JSONObject) applyMask(driveFile(rel), fields != null ? fields : "kind,id,name,mimeType"));
        } else if (!upload && id != null && method.equals("DELETE")) {
            String rel = drivePath(id);
            if (rel.isEmpty())
                throw driveError(403, "The root folder cannot be deleted.", "insufficientFilePermissions");
            synchronized (this) {
                deleteTree(file(rel));
            }
            send(exchange, 204, null, new byte[0]);
        } else
            throw driveError(400, "Unsupported request " + method + " " + path, "badRequest");
    }

    /** Applies a name or modifiedTime from an update's metadata; returns the item's new path. */
    private String updateDriveMetadata(String rel, byte[] body) throws IOException, ApiError, JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject meta = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (meta.has("name") && !rel.isEmpty() && !meta.getString("name").equals(file(rel).getName())) {
            String renamed = child(parentOf(rel), normalize(meta.getString("name")));
            synchronized (this) {
                // Renaming onto a taken name also gives 409 here, where the real Drive would
                // rename.
                if (file(renamed).exists())
                    throw driveError(409, "A file named " + meta.getString("name") + " already exists in this folder.", "duplicate");
                move(rel, renamed);
            }
            rel = renamed;
        }
        if (meta.has("modifiedTime"))
            file(rel).setLastModified(parseIsoTime(meta.getString("modifiedTime")));
        return rel;
    }

    /**
     * A resumable media upload: the first request (with the metadata) opens a session at the
     * Location it answers; the content follows in PUTs with Content-Range.
     */
    private void driveUpload(HttpExchange exchange, String method, String id, Map<String, String> query, byte[] body)
            throws IOException, ApiError, JSONException {
        String session = query.get("upload_id");
        if (session == null) {
            String rel = updateDriveMetadata(drivePath(id), body);
            if (file(rel).isDirectory())
                throw driveError(403, "A folder has no content.", "fileNotDownloadable");
            synchronized (this) {
                session = String.valueOf(++lastUpload);
                uploads.put("drive" + session, new Upload(rel));
            }
            exchange.getResponseHeaders().set("Location", base + "/upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + session);
            send(exchange, 200, null, new byte[0]);
            return;
        }
        Upload upload;
        synchronized (this) {
            upload = uploads.get("drive" + session);
        }
        if (upload == null)
            throw driveError(404, "No such upload.", "notFound");
        Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != upload.bytes.size()))
            throw driveError(400, "Bad Content-Range.", "badContent");
        upload.bytes.write(body);
        if (m.group(3).equals("*") || Long.parseLong(m.group(3)) > upload.bytes.size()) {
            if (upload.bytes.size() > 0)
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            send(exchange, 308, null, new byte[0]);
            return;
        }
        synchronized (this) {
            uploads.remove("drive" + session);
            write(file(upload.rel), upload.bytes.toByteArray());
        }
        sendJson(exchange, 200, (JSONObject) applyMask(driveFile(upload.rel), query.getOrDefault("fields", "kind,id,name,mimeType")));
    }

    // ---- Dropbox v2 ----

    private static ApiError dropboxError(String summary, JSONObject error) {
        try {
            return new ApiError(409, new JSONObject().put("error_summary", summary).put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    /** A union value as the SDK writes it: "name" or {".tag": "name", ...}. */
    private static String tagOf(Object value) throws JSONException {
        return value instanceof JSONObject ? ((JSONObject) value).getString(".tag") : String.valueOf(value);
    }

    /** The folder path of a Dropbox path ("" or "/a/b"); lookup errors use the given tag. */
    private String dropboxPath(String path, String errorTag, boolean mustExist) throws ApiError, JSONException {
        if (!path.isEmpty() && !path.startsWith("/"))
            throw dropboxError(errorTag + "/malformed_path/", tag(errorTag).put(errorTag, tag("malformed_path")));
        // Lookups go through the file system, so letter case matters as the disk decides; real
        // Dropbox paths are case-insensitive.
        String rel = normalize(path);
        if (mustExist && !file(rel).exists())
            throw dropboxError(errorTag + "/not_found/", tag(errorTag).put(errorTag, tag("not_found")));
        return rel;
    }

    private JSONObject dropboxMetadata(String rel, boolean mediaInfo) throws JSONException {
        File file = file(rel);
        String display = "/" + rel;
        JSONObject json = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + idOf(rel)).put("path_lower", display.toLowerCase(Locale.ROOT)).put("path_display", display);
        if (file.isDirectory())
            return json;
        String modified = isoTime(file.lastModified(), false);
        // rev here is the modification time in hex and content_hash is absent; real file metadata
        // has an opaque rev and a content_hash.
        json.put("client_modified", modified).put("server_modified", modified)
                .put("rev", String.format(Locale.ROOT, "%015x", file.lastModified())).put("size", file.length())
                .put("is_downloadable", true);
        String mime = mimeType(file.getName());
        if (mediaInfo && (mime.startsWith("image/") || mime.startsWith("video/"))) {
            JSONObject media = tag(mime.startsWith("image/") ? "photo" : "video");
            PhotoInfo info = photoInfo(file);
            if (info.takenMillis() != null)
                media.put("time_taken", isoTime(info.takenMillis(), false));
            if (info.location != null)
                media.put("location", new JSONObject().put("latitude", info.location.getLatitude())
                        .put("longitude", info.location.getLongitude()));
            json.put("media_info", tag("metadata").put("metadata", media));
        }
        return json;
    }

    private JSONObject dropboxPage(String rel, boolean mediaInfo, int from, int limit) throws JSONException {
        List<String> entries = children(rel);
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(entries.size(), from + limit); i++)
            list.put(dropboxMetadata(entries.get(i), mediaInfo));
        String cursor = new JSONObject().put("path", rel).put("from", from + limit).put("limit", limit).put("media", mediaInfo).toString();
        return new JSONObject().put("entries", list).put("has_more", from + limit < entries.size())
                .put("cursor", Base64.getUrlEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
    }

    private void dropbox(HttpExchange exchange, String route, byte[] body) throws IOException, ApiError, JSONException {
        String headerArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String text = headerArg != null ? headerArg : new String(body, StandardCharsets.UTF_8).trim();
        JSONObject arg = text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
        switch (route) {
            case "users/get_current_account": {
                // A fixed account built from the folder's name, not a signed-in user as the real
                // call returns.
                JSONObject name = new JSONObject().put("given_name", root.getName()).put("surname", "")
                        .put("familiar_name", root.getName()).put("display_name", root.getName())
                        .put("abbreviated_name", root.getName().substring(0, 1).toUpperCase(Locale.ROOT));
                sendJson(exchange, 200, new JSONObject().put("account_id", "dbid:" + String.format(Locale.ROOT, "%035d", 1))
                        .put("name", name).put("email", "photos@localhost").put("email_verified", true).put("disabled", false)
                        .put("locale", "en").put("referral_link", "http://localhost/referral").put("is_paired", false)
                        .put("account_type", tag("basic"))
                        .put("root_info", tag("user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
                return;
            }
            case "files/list_folder": {
                // recursive and include_deleted are ignored here; the real list_folder can list a
                // whole tree and deleted entries.
                String rel = dropboxPath(arg.getString("path"), "path", true);
                if (!file(rel).isDirectory())
                    throw dropboxError("path/not_folder/", tag("path").put("path", tag("not_folder")));
                sendJson(exchange, 200, dropboxPage(rel, arg.optBoolean("include_media_info"), 0, arg.optInt("limit", 500)));
                return;
            }
            case "files/list_folder/continue": {
                // The cursor only holds the next offset into the folder as it is now, so a
                // continue after the last page gives an empty page; the real continue also reports
                // changes made since the cursor, deletions included.
                JSONObject cursor = new JSONObject(new String(Base64.getUrlDecoder().decode(arg.getString("cursor")), StandardCharsets.UTF_8));
                sendJson(exchange, 200, dropboxPage(cursor.getString("path"), cursor.getBoolean("media"), cursor.getInt("from"), cursor.getInt("limit")));
                return;
            }
            case "files/get_metadata": {
                String rel = dropboxPath(arg.getString("path"), "path", true);
                if (rel.isEmpty())
                    throw dropboxError("path/malformed_path/", tag("path").put("path", tag("malformed_path")));
                sendJson(exchange, 200, dropboxMetadata(rel, arg.optBoolean("include_media_info")));
                return;
            }
            case "files/download": {
                String rel = dropboxPath(arg.getString("path"), "path", true);
                if (file(rel).isDirectory())
                    throw dropboxError("path/not_file/", tag("path").put("path", tag("not_file")));
                byte[] bytes = Files.readAllBytes(file(rel).toPath());
                exchange.getResponseHeaders().set("Dropbox-API-Result", dropboxMetadata(rel, false).toString());
                String range = exchange.getRequestHeaders().getFirst("Range");
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
                if (range != null && m.matches()) {
                    int from = (int) Math.min(bytes.length, Long.parseLong(m.group(1)));
                    int to = m.group(2).isEmpty() ? bytes.length : (int) Math.min(bytes.length, Long.parseLong(m.group(2)) + 1);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + bytes.length);
                    send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(bytes, from, to));
                } else
                    send(exchange, 200, "application/octet-stream", bytes);
                return;
            }
            case "files/get_thumbnail": {
                String rel = dropboxPath(arg.getString("path"), "path", true);
                // format and mode are ignored here: the thumbnail is always a JPEG scaled to fit
                // inside the box, while the real API can also send PNG and honours the mode.
                Matcher m = Pattern.compile("w(\\d+)h(\\d+)").matcher(arg.has("size") ? tagOf(arg.get("size")) : "w64h64");
                byte[] bytes = m.matches() ? thumbnail(file(rel), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
                if (bytes == null)
                    throw dropboxError("unsupported_image/", tag("unsupported_image"));
                exchange.getResponseHeaders().set("Dropbox-API-Result", dropboxMetadata(rel, false).toString());
                send(exchange, 200, "application/octet-stream", bytes);
                return;
            }
            case "files/upload": {
                String rel = dropboxPath(arg.getString("path"), "path", false);
                // Only add and overwrite are told apart: update with a rev, or autorename, still
                // gives a conflict for an existing file, whereas the real API overwrites on a
                // matching rev or picks a new name.
                String mode = arg.has("mode") ? tagOf(arg.get("mode")) : "add";
                synchronized (this) {
                    if (rel.isEmpty() || file(rel).isDirectory() || (file(rel).exists() && !mode.equals("overwrite")))
                        throw dropboxError("path/conflict/file/", tag("path").put("reason", tag("conflict").put("conflict", tag("file")))
                                .put("upload_session_id", ""));
                    write(file(rel), body);
                }
                if (arg.has("client_modified"))
                    file(rel).setLastModified(parseIsoTime(arg.getString("client_modified")));
                JSONObject metadata = dropboxMetadata(rel, false);
                metadata.remove(".tag");
                sendJson(exchange, 200, metadata);
                return;
            }
            case "files/delete_v2": {
                String rel = dropboxPath(arg.getString("path"), "path_lookup", true);
                JSONObject metadata = dropboxMetadata(rel, false);
                synchronized (this) {
                    deleteTree(file(rel));
                }
                sendJson(exchange, 200, new JSONObject().put("metadata", metadata));
                return;
            }
            case "files/move_v2": {
                String from = dropboxPath(arg.getString("from_path"), "from_lookup", true);
                String to = dropboxPath(arg.getString("to_path"), "to", false);
                synchronized (this) {
                    if (file(to).exists())
                        throw dropboxError("to/conflict/file/", tag("to").put("to", tag("conflict").put("conflict", tag("file"))));
                    file(to).getParentFile().mkdirs();
                    move(from, to);
                }
                sendJson(exchange, 200, new JSONObject().put("metadata", dropboxMetadata(to, false)));
                return;
            }
            case "files/create_folder_v2": {
                String rel = dropboxPath(arg.getString("path"), "path", false);
                synchronized (this) {
                    if (file(rel).exists())
                        throw dropboxError("path/conflict/folder/", tag("path").put("path", tag("conflict").put("conflict", tag("folder"))));
                    file(rel).mkdirs();
                }
                JSONObject metadata = dropboxMetadata(rel, false);
                metadata.remove(".tag");
                sendJson(exchange, 200, new JSONObject().put("metadata", metadata));
                return;
            }
            default:
                send(exchange, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Microsoft Graph (OneDrive) ----

    private static ApiError graphError(int code, String errorCode, String message) throws JSONException {
        return new ApiError(code, new JSONObject().put("error", new JSONObject().put("code", errorCode).put("message", message)));
    }

    private JSONObject graphItem(String rel) throws IOException, JSONException {
        File file = file(rel);
        // Items here carry no eTag, cTag, webUrl or fileSystemInfo, which real Graph items
        // include.
        JSONObject json = new JSONObject().put("id", idOf(rel)).put("name", rel.isEmpty() ? "root" : file.getName())
                .put("createdDateTime", isoTime(createdTime(file), false))
                .put("lastModifiedDateTime", isoTime(file.lastModified(), false));
        if (!rel.isEmpty()) {
            String parent = parentOf(rel);
            json.put("parentReference", new JSONObject().put("driveId", "local").put("id", idOf(parent))
                    .put("path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent)));
        }
        if (file.isDirectory()) {
            String[] names = file.list();
            return json.put("size", 0).put("folder", new JSONObject().put("childCount", names == null ? 0 : names.length));
        }
        String mime = mimeType(file.getName());
        json.put("size", file.length()).put("file", new JSONObject().put("mimeType", mime));
        if (mime.startsWith("video/"))
            json.put("video", new JSONObject());
        if (mime.startsWith("image/")) {
            json.put("image", new JSONObject());
            PhotoInfo info = photoInfo(file);
            if (info.takenMillis() != null)
                json.put("photo", new JSONObject().put("takenDateTime", isoTime(info.takenMillis(), false)));
            if (info.location != null)
                json.put("location", new JSONObject().put("latitude", info.location.getLatitude())
                        .put("longitude", info.location.getLongitude()));
        }
        return json;
    }

    private static JSONObject select(JSONObject item, Map<String, String> query) throws JSONException {
        String select = query.containsKey("$select") ? query.get("$select") : query.get("select");
        return select == null ? item : (JSONObject) applyMask(item, "id," + select);
    }

    private static boolean graphMatches(JSONObject item, String atom) {
        Matcher m = Pattern.compile("(\\w+) (eq|ne) null").matcher(atom);
        if (!m.matches())
            throw new IllegalArgumentException("Invalid filter term " + atom);
        return item.has(m.group(1)) == m.group(2).equals("ne");
    }

    /** rest: "" or "/children" for the root, or ":<encoded path>:" and then "", "/children"... */
    private void graph(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body)
            throws IOException, ApiError, JSONException {
        String rel = "";
        if (rest.startsWith(":")) {
            int end = rest.indexOf(':', 1);
            if (end < 0)
                throw graphError(400, "invalidRequest", "Invalid path.");
            rel = normalize(URLDecoder.decode(rest.substring(1, end), StandardCharsets.UTF_8));
            rest = rest.substring(end + 1);
        }
        File file = file(rel);
        boolean writes = (rest.equals("/content") && method.equals("PUT")) || rest.equals("/createUploadSession");
        if (!file.exists() && !writes)
            throw graphError(404, "itemNotFound", "The resource could not be found.");
        switch (method + " " + rest) {
            case "GET ":
                sendJson(exchange, 200, select(graphItem(rel), query));
                return;
            case "GET /children": {
                if (!file.isDirectory())
                    throw graphError(400, "invalidRequest", "The item is no folder.");
                String filter = query.containsKey("$filter") ? query.get("$filter") : query.get("filter");
                List<JSONObject> items = new ArrayList<>();
                for (String childRel : children(rel)) {
                    JSONObject item = graphItem(childRel);
                    try {
                        if (filter == null || new BooleanQuery(filter, atom -> graphMatches(item, atom)).matches())
                            items.add(select(item, query));
                    } catch (IllegalArgumentException e) {
                        throw graphError(400, "invalidRequest", "Invalid filter clause.");
                    }
                }
                int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : 200;
                // $skiptoken here is a plain item offset; the real service's skip tokens are
                // opaque.
                int from = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
                JSONObject page = new JSONObject().put("value", new JSONArray(items.subList(Math.min(from, items.size()), Math.min(items.size(), from + top))));
                if (from + top < items.size()) {
                    StringBuilder next = new StringBuilder(base + exchange.getRequestURI().getRawPath() + "?$skiptoken=" + (from + top));
                    for (Map.Entry<String, String> param : query.entrySet())
                        if (!param.getKey().equals("$skiptoken"))
                            next.append('&').append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8).replace("%24", "$"))
                                    .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
                    page.put("@odata.nextLink", next.toString());
                }
                sendJson(exchange, 200, page);
                return;
            }
            case "POST /children": {
                JSONObject item = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // @microsoft.graph.conflictBehavior is not read here, so a taken name always gives
                // 409; the real service can also rename or replace.
                String created = child(rel, normalize(item.getString("name")));
                synchronized (this) {
                    if (file(created).exists())
                        throw graphError(409, "nameAlreadyExists", "An item with this name already exists.");
                    if (item.has("folder"))
                        file(created).mkdirs();
                    else
                        write(file(created), new byte[0]);
                }
                sendJson(exchange, 201, graphItem(created));
                return;
            }
            case "GET /content":
                if (file.isDirectory())
                    throw graphError(400, "invalidRequest", "A folder has no content.");
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            case "PUT /content": {
                boolean existed;
                synchronized (this) {
                    if (rel.isEmpty() || file.isDirectory())
                        throw graphError(409, "nameAlreadyExists", "A folder has this name.");
                    existed = file.exists();
                    write(file, body);
                }
                sendJson(exchange, existed ? 200 : 201, graphItem(rel));
                return;
            }
            case "POST /createUploadSession": {
                String session;
                synchronized (this) {
                    if (rel.isEmpty() || file.isDirectory())
                        throw graphError(409, "nameAlreadyExists", "A folder has this name.");
                    session = String.valueOf(++lastUpload);
                    uploads.put("graph" + session, new Upload(rel));
                }
                sendJson(exchange, 200, new JSONObject().put("uploadUrl", base + "/graph-upload/" + session)
                        .put("expirationDateTime", isoTime(System.currentTimeMillis() + 3600000L, false))
                        .put("nextExpectedRanges", new JSONArray().put("0-")));
                return;
            }
            case "GET /thumbnails": {
                JSONArray sets = new JSONArray();
                // Only images get a thumbnail set here; the real service also makes thumbnails for
                // videos.
                if (mimeType(file.getName()).startsWith("image/") && file.isFile()) {
                    JSONObject set = new JSONObject().put("id", "0");
                    for (String size : new String[] {"small", "medium", "large"})
                        set.put(size, new JSONObject().put("url", base + "/graph-thumbnail/" + idOf(rel) + "?size=" + size));
                    sets.put(set);
                }
                sendJson(exchange, 200, new JSONObject().put("value", sets));
                return;
            }
            case "PATCH ": {
                JSONObject item = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // Only name and lastModifiedDateTime are applied here; a parentReference, which
                // the real service uses to move the item into another folder, is ignored.
                if (item.has("name") && !rel.isEmpty() && !item.getString("name").equals(file.getName())) {
                    String renamed = child(parentOf(rel), normalize(item.getString("name")));
                    synchronized (this) {
                        if (file(renamed).exists())
                            throw graphError(409, "nameAlreadyExists", "An item with this name already exists.");
                        move(rel, renamed);
                    }
                    rel = renamed;
                }
                if (item.has("lastModifiedDateTime"))
                    file(rel).setLastModified(parseIsoTime(item.getString("lastModifiedDateTime")));
                sendJson(exchange, 200, graphItem(rel));
                return;
            }
            case "DELETE ":
                if (rel.isEmpty())
                    throw graphError(403, "accessDenied", "The root cannot be deleted.");
                synchronized (this) {
                    deleteTree(file);
                }
                send(exchange, 204, null, new byte[0]);
                return;
            default:
                throw graphError(400, "invalidRequest", "Unsupported request " + method + " " + rest);
        }
    }

    /** A part of an upload session: PUT with Content-Range, or DELETE to cancel it. */
    private void graphUploadPart(HttpExchange exchange, String method, String session, byte[] body)
            throws IOException, ApiError, JSONException {
        Upload upload;
        synchronized (this) {
            upload = method.equals("DELETE") ? uploads.remove("graph" + session) : uploads.get("graph" + session);
        }
        if (upload == null)
            throw graphError(404, "itemNotFound", "No such upload session.");
        if (method.equals("DELETE")) {
            send(exchange, 204, null, new byte[0]);
            return;
        }
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches() || Long.parseLong(m.group(1)) != upload.bytes.size())
            throw graphError(416, "invalidRange", "The fragment does not follow the bytes received.");
        upload.bytes.write(body);
        if (upload.bytes.size() < Long.parseLong(m.group(3))) {
            sendJson(exchange, 202, new JSONObject().put("expirationDateTime", isoTime(System.currentTimeMillis() + 3600000L, false))
                    .put("nextExpectedRanges", new JSONArray().put(upload.bytes.size() + "-")));
            return;
        }
        boolean existed;
        synchronized (this) {
            uploads.remove("graph" + session);
            existed = file(upload.rel).exists();
            write(file(upload.rel), upload.bytes.toByteArray());
        }
        sendJson(exchange, existed ? 200 : 201, graphItem(upload.rel));
    }
}
