/*
 * Stand-in for the family's web server (http://server.example/whereismybaby/), which can't be had here.
 * It does the server's side in memory: createKid.php hands out a serial it never gave before,
 * registerKid.php records the name and password of a handed-out serial not yet registered ("1", else "0"),
 * rename.php records the new name of a registered serial ("1", else "0").
 * It listens on 127.0.0.1 port 80; stubs/hosts points server.example there (-Djdk.net.hosts.file=stubs/hosts).
 * Start it by hand with: java stubs/KidServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KidServer {

    public final List<String> handedOut = new ArrayList<>();
    public final Map<String, String> names = new HashMap<>();
    public final Map<String, String> passwords = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    HttpServer server;

    public KidServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/whereismybaby/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                byte[] body = answer(uri).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String answer(String uri) {
        requests.add(uri);
        String page = uri.replaceAll("^/whereismybaby/|\\?.*$", "");
        Map<String, String> query = new HashMap<>();
        if (uri.contains("?"))
            for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        String serial = query.get("serial");
        String result = "0";
        if (page.equals("createKid.php")) {
            result = String.format("%08d", handedOut.size() + 1);
            handedOut.add(result);
        } else if (page.equals("registerKid.php") && handedOut.contains(serial) && !names.containsKey(serial)) {
            names.put(serial, query.get("name"));
            passwords.put(serial, query.get("password"));
            result = "1";
        } else if (page.equals("rename.php") && names.containsKey(serial)) {
            names.put(serial, query.get("name"));
            result = "1";
        }
        System.out.println(uri + " -> " + result);
        return result;
    }

    public static void main(String[] args) throws IOException {
        new KidServer().start();
    }
}
