/*
 * Replacement for the download sites the app reads (twrp.me and dl.twrp.me, the ClockworkMod rom
 * manager page, goo.im, the Franco kernel server, files.example for Gapps and stock images), which
 * cannot be reached here. Under the flashify.servers setting a request for https://host/path
 * arrives as /host/path; it is answered from folder/host/path, where a run or test puts the pages
 * and files. A folder is answered with its index.html, or without one with a plain HTML listing
 * of its entries (as a web server lists a folder); anything else gets status 404.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteServer {

    private final File folder;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves folder on a free port of 127.0.0.1. */
    public SiteServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for flashify.servers, e.g. http://127.0.0.1:PORT. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths asked for so far, in order, e.g. /dl.twrp.me/hammerhead. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(folder, path);
            boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            if (inside && file.isDirectory()) {
                File index = new File(file, "index.html");
                if (index.isFile()) {
                    send(exchange, 200, "text/html", Files.readAllBytes(index.toPath()));
                } else {
                    send(exchange, 200, "text/html", listing(file));
                }
            } else if (inside && file.isFile()) {
                // Only names ending in .html get text/html, and every other file, whatever its
                // kind, is sent as application/octet-stream, where a web server would usually
                // choose the type from the file's extension.
                send(exchange, 200, file.getName().endsWith(".html") ? "text/html"
                        : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/html", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] listing(File dir) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            String entry = new File(dir, name).isDirectory() ? name + "/" : name;
            html.append("<a href=\"").append(entry).append("\">").append(entry).append("</a><br>\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
