/*
 * Replacement for Box's servers (api.box.com, upload.box.com, app.box.com), which cannot be had
 * here. It answers the requests boxjavalibv2 3.2.1 makes for BoxBackup and the sign-in stand-in,
 * as they arrive under flashify.servers (http://127.0.0.1:PORT/host/path):
 *   GET  /app.box.com/api/oauth2/authorize         the login page: the user allows access and is
 *                                                  sent to redirect_uri with a one-time code
 *   POST /app.box.com/api/oauth2/token             code for tokens (grant_type=authorization_code)
 *   POST /api.box.com/oauth2/token                 new tokens for a refresh token
 *   GET  /api.box.com/2.0/folders/ID/items         a folder's items, with the fields asked
 *   POST /api.box.com/2.0/folders                  a new folder ({"name", "parent": {"id"}})
 *   POST /upload.box.com/api/2.0/files/content     a new file (multipart: metadata, filename)
 *   GET  /api.box.com/2.0/files/ID/content         a file's bytes
 *   DELETE /api.box.com/2.0/files/ID               deletes a file
 * Files and folders are kept in memory; names are unique within a folder (409 otherwise). API
 * requests need a live bearer token; a stale one gets 401 with error="invalid_token".
 */
package replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxServer {

    /** Lifetime in seconds of the access tokens handed out from now on. */
    public volatile int expiresIn = 3600;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final List<String> refreshTokens = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1000;

    private static class Item {
        String id, type, name, parent;
        byte[] content;
        long created, modified;
    }

    public BoxServer() throws IOException {
        Item root = new Item();
        root.id = "0";
        root.type = "folder";
        root.name = "All Files";
        items.put("0", root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, error(500, "internal_server_error", e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** The address to put in flashify.servers. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request so far, as "METHOD /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The id of the item reached by these names from the root, or null. */
    public synchronized String find(String... path) {
        String id = "0";
        for (String name : path) {
            Item child = child(id, name);
            if (child == null) {
                return null;
            }
            id = child.id;
        }
        return id;
    }

    public synchronized byte[] content(String id) {
        return items.get(id).content;
    }

    /** Deletes the item as someone else would, from another device. */
    public synchronized void delete(String id) {
        items.remove(id);
    }

    /** Lets every access token handed out so far run out. */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(method + " " + path);
        Matcher m;
        // Redirects at once with a fresh one-time code and shows no page to sign in or agree on,
        // where Box first shows its login and consent page; any redirect_uri is accepted as given.
        if (method.equals("GET") && path.equals("/app.box.com/api/oauth2/authorize")) {
            if (!"code".equals(query.get("response_type")) || query.get("client_id") == null) {
                send(exchange, 400, error(400, "invalid_request", "response_type and client_id needed"));
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.add(code);
            String redirect = query.getOrDefault("redirect_uri", "https://app.box.com/");
            exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?")
                    + "code=" + code + (query.containsKey("state") ? "&state=" + query.get("state") : ""));
            exchange.sendResponseHeaders(302, -1);
        } else if (method.equals("POST") && (path.equals("/app.box.com/api/oauth2/token")
                || path.equals("/api.box.com/oauth2/token"))) {
            token(exchange, form(new String(body, StandardCharsets.UTF_8)));
        } else if (!authorized(exchange)) {
            return;
        } else if (method.equals("GET") && (m = match("/api.box.com/2.0/folders/([^/]+)/items", path)) != null) {
            Item folder = items.get(m.group(1));
            if (folder == null || !folder.type.equals("folder")) {
                send(exchange, 404, error(404, "not_found", "Not Found"));
                return;
            }
            List<String> fields = query.containsKey("fields")
                    ? Arrays.asList(query.get("fields").split(",")) : Arrays.asList("name");
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            // Any limit is taken, with no upper bound, where Box caps a page at 1000 items; a
            // non-numeric offset or limit throws and ends in the 500 answer.
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            List<Map<String, Object>> entries = new ArrayList<>();
            List<Item> children = children(folder.id);
            for (Item item : children.subList(Math.min(offset, children.size()),
                    Math.min(offset + limit, children.size()))) {
                Map<String, Object> all = json(item);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", item.type);
                entry.put("id", item.id);
                for (String field : fields) {
                    if (all.containsKey(field)) {
                        entry.put(field, all.get(field));
                    }
                }
                entries.add(entry);
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("total_count", children.size());
            page.put("entries", entries);
            page.put("offset", offset);
            page.put("limit", limit);
            send(exchange, 200, page);
        } else if (method.equals("POST") && path.equals("/api.box.com/2.0/folders")) {
            Map<?, ?> request = gson.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            Map<?, ?> parent = (Map<?, ?>) request.get("parent");
            create(exchange, "folder", (String) request.get("name"),
                    parent == null ? null : (String) parent.get("id"), null, false);
        } else if (method.equals("POST") && path.equals("/upload.box.com/api/2.0/files/content")) {
            Map<String, byte[]> parts = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<?, ?> metadata = parts.containsKey("metadata")
                    ? gson.fromJson(new String(parts.get("metadata"), StandardCharsets.UTF_8), Map.class) : null;
            if (metadata == null || !parts.containsKey("filename")) {
                send(exchange, 400, error(400, "bad_request", "metadata and filename parts needed"));
                return;
            }
            Map<?, ?> parent = (Map<?, ?>) metadata.get("parent");
            create(exchange, "file", (String) metadata.get("name"),
                    parent == null ? null : (String) parent.get("id"), parts.get("filename"), true);
        } else if ((m = match("/api.box.com/2.0/files/([^/]+)(/content)?", path)) != null
                && (method.equals("GET") && m.group(2) != null || method.equals("DELETE") && m.group(2) == null)) {
            Item file = items.get(m.group(1));
            if (file == null || !file.type.equals("file")) {
                send(exchange, 404, error(404, "not_found", "Not Found"));
            } else if (method.equals("DELETE")) {
                items.remove(file.id);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // The bytes are sent straight back with 200, where Box answers this request with a
                // 302 redirect to a separate download URL.
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.content);
                }
            }
        } else {
            send(exchange, 404, error(404, "not_found", "Not Found"));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        List<String> from = "authorization_code".equals(grant) ? codes
                : "refresh_token".equals(grant) ? refreshTokens : null;
        String given = form.get("authorization_code".equals(grant) ? "code" : "refresh_token");
        // Only the presence of client_id and client_secret is checked, not their values, where Box
        // rejects credentials that do not match a registered app.
        if (form.get("client_id") == null || form.get("client_secret") == null) {
            send(exchange, 400, oauthError("invalid_client", "The client credentials are invalid"));
        } else if (from == null || !from.remove(given)) {
            send(exchange, 400, oauthError("invalid_grant", "Invalid grant"));
        } else {
            Map<String, Object> token = new LinkedHashMap<>();
            String access = UUID.randomUUID().toString().replace("-", "");
            String refresh = UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(access, System.currentTimeMillis() + expiresIn * 1000L);
            refreshTokens.add(refresh);
            token.put("access_token", access);
            token.put("expires_in", expiresIn);
            token.put("restricted_to", new ArrayList<>());
            token.put("refresh_token", refresh);
            token.put("token_type", "bearer");
            send(exchange, 200, token);
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        Long expiry = token == null ? null : accessTokens.get(token);
        if (expiry != null && expiry > System.currentTimeMillis()) {
            return true;
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", token == null ? "Bearer realm=\"Service\""
                : "Bearer realm=\"Service\", error=\"invalid_token\", "
                + "error_description=\"The access token provided is invalid.\"");
        exchange.sendResponseHeaders(401, -1);
        return false;
    }

    private void create(HttpExchange exchange, String type, String name, String parentId, byte[] content,
            boolean inCollection) throws IOException {
        Item parent = parentId == null ? null : items.get(parentId);
        if (parent == null || !parent.type.equals("folder")) {
            send(exchange, 404, error(404, "not_found", "The parent folder does not exist"));
            return;
        }
        if (name == null || name.isEmpty()) {
            send(exchange, 400, error(400, "bad_request", "A name is needed"));
            return;
        }
        if (child(parentId, name) != null) {
            send(exchange, 409, error(409, "item_name_in_use", "Item with the same name already exists"));
            return;
        }
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.type = type;
        item.name = name;
        item.parent = parentId;
        item.content = content;
        item.created = item.modified = System.currentTimeMillis() / 1000 * 1000;
        items.put(item.id, item);
        if (inCollection) {
            Map<String, Object> collection = new LinkedHashMap<>();
            collection.put("total_count", 1);
            collection.put("entries", List.of(json(item)));
            send(exchange, 201, collection);
        } else {
            send(exchange, 201, json(item));
        }
    }

    private Item child(String parentId, String name) {
        for (Item item : children(parentId)) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private List<Item> children(String parentId) {
        List<Item> children = new ArrayList<>();
        for (Item item : items.values()) {
            if (parentId.equals(item.parent)) {
                children.add(item);
            }
        }
        return children;
    }

    private Map<String, Object> json(Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", item.type);
        json.put("id", item.id);
        // sequence_id and etag stay "0" for every item, while Box changes them each time an item
        // is modified.
        json.put("sequence_id", "0");
        json.put("etag", "0");
        json.put("name", item.name);
        json.put("size", item.content != null ? item.content.length : size(item.id));
        json.put("created_at", date(item.created));
        json.put("modified_at", date(item.modified));
        Item parent = items.get(item.parent);
        if (parent != null) {
            Map<String, Object> mini = new LinkedHashMap<>();
            mini.put("type", "folder");
            mini.put("id", parent.id);
            mini.put("name", parent.name);
            json.put("parent", mini);
        }
        return json;
    }

    private long size(String folderId) {
        long size = 0;
        for (Item child : children(folderId)) {
            size += child.content != null ? child.content.length : size(child.id);
        }
        return size;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis)) + "+00:00";
    }

    private static Map<String, Object> error(int status, String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", "error");
        error.put("status", status);
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static Map<String, Object> oauthError(String error, String description) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", error);
        json.put("error_description", description);
        return json;
    }

    private void send(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (at >= -2) {
            int start = at + delimiter.length;
            if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
