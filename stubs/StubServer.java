/*
 * Stand-in for the outside servers that the app calls and that can't be had here: the site's
 * banner and splash feeds with their images, the device-token registration, the scan server
 * (team login and product lookup) and the store's details page. It is a small working
 * replacement, serving the data files in stubs/data; it is not any of those servers.
 *
 * Run: java stubs/StubServer.java [port [data folder]]   (default 8089 and stubs/data; on 127.0.0.1)
 *   GET  /mobile/banners.do              the banner feed (data/banners.json)
 *   GET  /app/api/v1/android_splash      the splash feed (data/splash.json)
 *   GET  /images/NAME                    data/NAME
 *   POST /mobile/checkDevice.do          multipart device_type, device_id, device_token, token_type
 *   GET  /mobile/checkDevice.do          each device's latest registration, as JSON
 *   POST /team/login                     form apiKey, secretKey -> data.jwt, data.accessToken
 *   POST /team/scan                      Bearer token, form keys -> data.url (data/products.tsv)
 *   GET  /store/apps/details?id=PACKAGE  a store page with the version in data/store-versions.properties
 * In the data files, {base} stands for this server's address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private static final String[] PRODUCT_KEYS = {"industryKey", "teamKey", "projectKey", "productKey"};

    private final Path data;
    private final String base;
    private final HttpServer server;
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public StubServer(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/mobile/banners.do", exchange -> send(exchange, 200, "application/json", file("banners.json")));
        server.createContext("/app/api/v1/android_splash", exchange -> send(exchange, 200, "application/json", file("splash.json")));
        server.createContext("/images/", this::image);
        server.createContext("/mobile/checkDevice.do", this::checkDevice);
        server.createContext("/team/login", this::login);
        server.createContext("/team/scan", this::scan);
        server.createContext("/store/apps/details", this::store);
    }

    public String start() {
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("stub server on " + new StubServer(data, port).start());
    }

    private String file(String name) throws IOException {
        return Files.readString(data.resolve(name)).replace("{base}", base);
    }

    private void image(HttpExchange exchange) throws IOException {
        Path image = data.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
        if (!image.startsWith(data) || !Files.isRegularFile(image)) {
            send(exchange, 404, "text/plain", "no such image");
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(image));
    }

    private void checkDevice(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = multipart(exchange);
            if (form.get("device_id") == null || form.get("device_token") == null) {
                send(exchange, 400, "text/plain", "device_id and device_token are required");
                return;
            }
            devices.put(form.get("device_id"), form);
            send(exchange, 200, "text/plain", "SUCCESS|" + form.get("device_id"));
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> device : devices.values()) {
            json.append(json.length() > 1 ? "," : "").append(toJson(device));
        }
        send(exchange, 200, "application/json", json.append("]").toString());
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        if (form.getOrDefault("apiKey", "").isEmpty() || form.getOrDefault("secretKey", "").isEmpty()) {
            send(exchange, 400, "application/json", "{\"data\":null}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        Map<String, String> auth = new LinkedHashMap<>();
        auth.put("jwt", "stub." + UUID.randomUUID() + ".jwt");
        auth.put("accessToken", accessToken);
        send(exchange, 200, "application/json", "{\"data\":" + toJson(auth) + "}");
    }

    private void scan(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !accessTokens.contains(authorization.substring("Bearer ".length()))) {
            send(exchange, 401, "application/json", "{\"data\":null}");
            return;
        }
        Map<String, String> keys = form(body(exchange));
        for (String line : Files.readAllLines(data.resolve("products.tsv"))) {
            String[] columns = line.split("\t");
            if (line.startsWith("#") || columns.length != PRODUCT_KEYS.length + 1) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < PRODUCT_KEYS.length; i++) {
                matches &= columns[i].equals(keys.get(PRODUCT_KEYS[i]));
            }
            if (matches) {
                Map<String, String> product = new LinkedHashMap<>();
                product.put("url", columns[PRODUCT_KEYS.length].replace("{base}", base));
                send(exchange, 200, "application/json", "{\"data\":" + toJson(product) + "}");
                return;
            }
        }
        send(exchange, 404, "application/json", "{\"data\":null}");
    }

    private void store(HttpExchange exchange) throws IOException {
        Properties versions = new Properties();
        versions.load(new StringReader(file("store-versions.properties")));
        String packageName = query(exchange).get("id");
        String version = packageName == null ? null : versions.getProperty(packageName);
        if (version == null) {
            send(exchange, 404, "text/html", "<html><body>not found</body></html>");
            return;
        }
        send(exchange, 200, "text/html", "<html><body><h1>" + packageName + "</h1>"
                + "<div itemprop=\"softwareVersion\">" + version + "</div></body></html>");
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Reads the plain text parts of a multipart/form-data body. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return values;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        for (String part : body(exchange).split(boundary)) {
            int name = part.indexOf("name=\"");
            int content = part.indexOf("\r\n\r\n");
            if (name >= 0 && content > name) {
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(content + 4);
                values.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return values;
    }

    private static String toJson(Map<String, String> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':')
                    .append(quote(entry.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
