// Stand-in for the couriers' server, which can't be had here: it takes only the location upload.
// POST /api/rider/location needs a Cookie header (else 401) and a JSON fix with numeric lat and lng
// (else 400); each fix it takes is printed and kept, and answered 204.
// Run: java stubs/CourierServer.java PORT   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CourierServer {
    private static final Pattern LAT = Pattern.compile("\"lat\"\\s*:\\s*-?\\d");
    private static final Pattern LNG = Pattern.compile("\"lng\"\\s*:\\s*-?\\d");
    static final List<String> fixes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/rider/location", CourierServer::location);
        server.start();
        System.out.println("Courier stand-in on http://127.0.0.1:" + port + "/");
    }

    static void location(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
            code = 401;
        } else if (!LAT.matcher(body).find() || !LNG.matcher(body).find()) {
            code = 400;
        } else {
            synchronized (fixes) {
                fixes.add(body);
            }
            System.out.println("fix " + fixes.size() + ": " + body);
            code = 204;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
