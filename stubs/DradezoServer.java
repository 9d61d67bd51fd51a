// Stand-in for the Dradezo music server, which is outside this program; not part of the war.
// Serves rest3/stream.view from MUSIC_DIR and keeps the nodes that call rest3/registerNode.view and unregisterNode.view.
// Run: java stubs/DradezoServer.java PORT MUSIC_DIR [USER PASSWORD]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DradezoServer {

    public static void main(String[] args) throws IOException {
        File musicDir = new File(args[1]);
        String user = args.length > 3 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        StringBuilder hex = new StringBuilder("enc:");
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        Set<String> nodes = new TreeSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            String p = query.getOrDefault("p", "");
            if (!user.equals(query.get("u")) || !(p.equals(password) || p.equals(hex.toString()))) {
                send(exchange, 401, "wrong username or password".getBytes());
            } else if (path.endsWith("/rest3/stream.view")) {
                File[] songs = musicDir.listFiles((dir, name) -> name.replaceFirst("\\.[^.]*$", "").equals(query.get("id")));
                if (songs == null || songs.length == 0) {
                    send(exchange, 404, "no such song".getBytes());
                } else {
                    send(exchange, 200, Files.readAllBytes(songs[0].toPath()));
                }
            } else if (path.endsWith("/rest3/registerNode.view") || path.endsWith("/rest3/unregisterNode.view")) {
                String node = query.get("c") + " " + query.get("ip");
                synchronized (nodes) {
                    if (path.endsWith("/registerNode.view") ? nodes.add(node) : nodes.remove(node)) {
                        System.out.println("registered nodes: " + nodes);
                    }
                }
                send(exchange, 200, "<dradezo-response status=\"ok\"/>".getBytes());
            } else {
                send(exchange, 404, "no such call".getBytes());
            }
        });
        server.start();
        System.out.println("Dradezo server stand-in on port " + args[0] + ", songs from " + musicDir);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
