/*
 * Replacement for Google Drive's v2 REST server (www.googleapis.com/drive/v2 and its upload
 * address), which cannot be had here. It answers the requests the served Drive client
 * (google-api-services-drive v2-rev393-1.25.0) makes for DriveBackupProvider: files.list with the
 * app's q filters, files.insert of a folder, resumable media upload in chunks, files.get, the
 * downloadUrl it hands out, and files.delete. Files are kept for real, per account: the bearer
 * token "token-NAME" that the Play services stand-in (GoogleAuthUtil) makes is account NAME's.
 *
 * Reached through the flashify.servers setting: the client asks for
 * /www.googleapis.com/drive/v2/... and, the upload address being built from the root URL's host,
 * for /upload/drive/v2/files.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String HOST = "/www.googleapis.com";
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(title|mimeType|trashed) (=|!=) "
                    + "(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(and\\b|$)");

    /** A file or folder as Drive keeps it. */
    public static class Entry {
        public String id, title, mimeType, parent;
        public long created;
        public byte[] content;
        /** How many upload requests carried the content. */
        public int chunks;
    }

    private static class Upload {
        Entry entry;
        long length;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final HttpServer server;
    private final String base;
    private final AtomicLong ids = new AtomicLong();
    /** Account name to its files by id. */
    private final Map<String, Map<String, Entry>> accounts = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the flashify.servers setting. */
    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The account's files and folders (a copy). */
    public synchronized List<Entry> files(String account) {
        return new ArrayList<>(store(account).values());
    }

    /** Puts a file as another device would have uploaded it. */
    public synchronized Entry put(String account, String parent, String title, byte[] content) {
        Entry entry = newEntry(title, "application/octet-stream", parent);
        entry.content = content;
        store(account).put(entry.id, entry);
        return entry;
    }

    private Map<String, Entry> store(String account) {
        return accounts.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    private Entry newEntry(String title, String mimeType, String parent) {
        Entry entry = new Entry();
        entry.id = "f" + ids.incrementAndGet();
        entry.title = title;
        entry.mimeType = mimeType;
        entry.parent = parent;
        entry.created = System.currentTimeMillis();
        return entry;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token of the form token-NAME is accepted and names the account, with
            // nothing else checked; Drive itself validates the OAuth token and answers 401 only
            // when that fails.
            if (auth == null || !auth.startsWith("Bearer token-")) {
                send(exchange, 401, error(401, "Invalid Credentials"));
                return;
            }
            String account = auth.substring("Bearer token-".length());
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith(HOST + "/")) {
                path = path.substring(HOST.length());
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = body(exchange);
            synchronized (this) {
                route(exchange, account, method, path, query, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange exchange, String account, String method, String path,
            Map<String, String> query, byte[] body) throws IOException {
        Map<String, Entry> files = store(account);
        // All matching files come back in one response, because maxResults and pageToken are
        // ignored and no nextPageToken is ever given, unlike Drive's paged files.list.
        if (path.equals("/drive/v2/files") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (Entry entry : files.values()) {
                if (matches(entry, query.get("q"))) {
                    items.add(json(entry));
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.add("items", items);
            send(exchange, 200, list);
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            Entry entry = fromMetadata(body);
            entry.content = new byte[0];
            files.put(entry.id, entry);
            send(exchange, 200, json(entry));
        } else if (path.equals("/upload/drive/v2/files") && "resumable".equals(query.get("uploadType"))
                && method.equals("POST")) {
            Upload upload = new Upload();
            upload.entry = fromMetadata(body);
            upload.length = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
            String id = "u" + ids.incrementAndGet();
            uploads.put(id, upload);
            exchange.getResponseHeaders().set("Location",
                    base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, null);
        } else if (path.equals("/upload/drive/v2/files") && uploads.containsKey(query.get("upload_id"))
                && method.equals("PUT")) {
            Upload upload = uploads.get(query.get("upload_id"));
            // Content-Range: "bytes FIRST-LAST/TOTAL", or "bytes */TOTAL" to ask how much arrived.
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            Matcher m = Pattern.compile("bytes (\\d+)-\\d+/\\d+").matcher(range);
            if (m.matches() && Long.parseLong(m.group(1)) == upload.received.size()) {
                upload.received.write(body);
                upload.entry.chunks++;
            }
            if (upload.received.size() < upload.length) {
                if (upload.received.size() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
                }
                send(exchange, 308, null);
                return;
            }
            uploads.remove(query.get("upload_id"));
            upload.entry.content = upload.received.toByteArray();
            files.put(upload.entry.id, upload.entry);
            send(exchange, 200, json(upload.entry));
        } else if (path.startsWith("/drive/v2/files/") && files.containsKey(path.substring(16))) {
            Entry entry = files.get(path.substring(16));
            if (method.equals("DELETE")) {
                // Only this entry is removed, so the children of a deleted folder stay in the
                // store under their old parent id; Drive's files.delete also deletes the
                // descendants of a folder.
                files.remove(entry.id);
                send(exchange, 204, null);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", entry.mimeType);
                exchange.sendResponseHeaders(200, entry.content.length == 0 ? -1 : entry.content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(entry.content);
                }
            } else if (method.equals("GET")) {
                send(exchange, 200, json(entry));
            } else {
                send(exchange, 405, error(405, "Method not allowed"));
            }
        } else if (path.startsWith("/drive/v2/files/")) {
            send(exchange, 404, error(404, "File not found: " + path.substring(16)));
        } else {
            send(exchange, 404, error(404, "Not Found"));
        }
    }

    private Entry fromMetadata(byte[] body) {
        JsonObject meta = body.length == 0 ? new JsonObject()
                : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String parent = "root";
        // The parent id is stored as given and never checked against existing folders, whereas
        // Drive refuses an insert whose parent does not exist.
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0) {
            parent = meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
        }
        return newEntry(meta.has("title") ? meta.get("title").getAsString() : "Untitled",
                meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream",
                parent);
    }

    /** Drive's query language, as far as the app writes it: clauses joined by "and". */
    private static boolean matches(Entry entry, String q) {
        // Only "in parents" clauses and = or != on title, mimeType and trashed, joined by "and",
        // are understood; "or", "not", "contains" and other fields throw, and the caller turns
        // that into a 400, although Drive accepts all of them.
        if (q == null) {
            return true;
        }
        Matcher m = CLAUSE.matcher(q);
        int at = 0;
        boolean all = true;
        while (at < q.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("Invalid query: " + q);
            }
            at = m.end();
            if (m.group(1) != null) {
                all &= unquote(m.group(1)).equals(entry.parent);
                continue;
            }
            String value = m.group(4) != null ? unquote(m.group(4)) : m.group(5);
            String actual = m.group(2).equals("title") ? entry.title
                    : m.group(2).equals("mimeType") ? entry.mimeType : "false";
            all &= m.group(3).equals("=") == value.equals(actual);
        }
        return all;
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private JsonObject json(Entry entry) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", entry.id);
        file.addProperty("title", entry.title);
        file.addProperty("mimeType", entry.mimeType);
        file.addProperty("createdDate", Instant.ofEpochMilli(entry.created).toString());
        JsonArray parents = new JsonArray();
        JsonObject parent = new JsonObject();
        parent.addProperty("id", entry.parent);
        parents.add(parent);
        file.add("parents", parents);
        if (!FOLDER.equals(entry.mimeType)) {
            file.addProperty("fileSize", String.valueOf(entry.content.length));
            file.addProperty("downloadUrl", base + HOST + "/drive/v2/files/" + entry.id + "?alt=media");
        }
        return file;
    }

    /**
     * Error bodies carry only code and message, without the errors array of domain and reason that
     * Drive's own error responses include.
     */
    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
