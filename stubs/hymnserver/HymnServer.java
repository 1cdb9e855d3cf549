/*
 * Stand-in for the hymn server (files.example), which can't be had here. It serves one folder:
 * any path ending in hymnes.xml gets a list made from the folder's mp3 files,
 * <hymne country="ID" url="..."/> with ID the file's name without ".mp3", and any other path the
 * file of the folder with its last path segment's name, with its Content-Length, or 404. It takes
 * requests sent to it as a proxy ("GET http://files.example/..."), so the app's URLs stay as they
 * are: point the shared HTTP client at it with the system properties proxyHost/proxyPort and
 * SharedHttpClient.checkSetProxy().
 *
 * Run alone: java -cp target/classes hymnserver.HymnServer FOLDER PORT
 */
package hymnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HymnServer {
    private final File folder;
    private final HttpServer server;

    /** Port 0 takes a free port; see getPort. */
    public HymnServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            if (name.equals("hymnes.xml")) {
                body = hymnList(uri).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            } else {
                File file = new File(folder, name);
                if (name.isEmpty() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    /** Each hymn's URL sits beside hymnes.xml, on the host that the request names. */
    private String hymnList(URI requestUri) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<hymnes>\n");
        File[] files = folder.listFiles((dir, fileName) -> fileName.endsWith(".mp3"));
        if (files != null) {
            for (File file : files) {
                String id = file.getName().substring(0, file.getName().length() - 4);
                xml.append("<hymne country=\"").append(id).append("\" url=\"")
                        .append(requestUri.resolve(file.getName())).append("\"/>\n");
            }
        }
        return xml.append("</hymnes>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        HymnServer hymnServer = new HymnServer(new File(args[0]), Integer.parseInt(args[1]));
        hymnServer.start();
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + hymnServer.getPort());
    }
}
