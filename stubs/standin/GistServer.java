// Stand-in for a GitHub Enterprise server's gist API (POST /api/v3/gists, GET /api/v3/gists/{id}), to
// which the Publish Gist settings' enterprise URL points (e.g. http://127.0.0.1:PORT). It keeps each
// gist it is sent, answers with the JSON the egit client reads (id, html_url, files, owner when a
// token was sent), and shows the stored files as plain text at the gist's html_url.
// Manual run: java -cp 'target/charles-1.0-SNAPSHOT.jar:target/lib/*' standin.GistServer [port]
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a local imitation of the gist create and fetch API, storing each posted gist in memory
 * under a sequential 32-digit hex id. Unlike GitHub, which answers an unauthenticated create with
 * 401, this accepts posts without a token and simply leaves out owner. When a token is sent, the
 * owner login is made from the token's hash rather than taken from a real account. The html_url
 * serves the stored files as plain text instead of an HTML page.
 */
public final class GistServer {
    private final HttpServer server;
    private final Map<String, JsonObject> gists = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private GistServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GistServer start(int port) throws IOException {
        return new GistServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The stored gists by id, as the JSON the stand-in answered with.
     */
    public Map<String, JsonObject> getGists() {
        return gists;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/api/v3/gists")) {
            JsonObject gist;
            try {
                gist = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, "application/json", "{\"message\":\"Problems parsing JSON\"}");
                return;
            }
            String id = String.format("%032x", nextId.getAndIncrement());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String owner = authorization != null && authorization.startsWith("token ") ? "user-" + Integer.toHexString(authorization.substring(6).hashCode()) : null;
            gist.addProperty("id", id);
            gist.addProperty("url", getBaseUrl() + "/api/v3/gists/" + id);
            gist.addProperty("html_url", getBaseUrl() + "/gist/" + (owner != null ? owner + "/" : "") + id);
            gist.addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            if (owner != null) {
                JsonObject user = new JsonObject();
                user.addProperty("login", owner);
                gist.add("owner", user);
            }
            if (gist.has("files")) {
                for (Map.Entry<String, JsonElement> file : gist.getAsJsonObject("files").entrySet()) {
                    JsonObject content = file.getValue().getAsJsonObject();
                    content.addProperty("filename", file.getKey());
                    content.addProperty("size", content.has("content") ? content.get("content").getAsString().getBytes(StandardCharsets.UTF_8).length : 0);
                }
            }
            gists.put(id, gist);
            send(exchange, 201, "application/json; charset=utf-8", gist.toString());
        } else if (method.equals("GET") && path.startsWith("/api/v3/gists/") && gists.containsKey(path.substring(14))) {
            send(exchange, 200, "application/json; charset=utf-8", gists.get(path.substring(14)).toString());
        } else if (method.equals("GET") && path.startsWith("/gist/") && gists.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
            StringBuilder page = new StringBuilder();
            JsonObject gist = gists.get(path.substring(path.lastIndexOf('/') + 1));
            if (gist.has("description")) {
                page.append(gist.get("description").getAsString()).append("\n\n");
            }
            if (gist.has("files")) {
                for (Map.Entry<String, JsonElement> file : gist.getAsJsonObject("files").entrySet()) {
                    JsonElement content = file.getValue().getAsJsonObject().get("content");
                    page.append("==> ").append(file.getKey()).append("\n").append(content == null ? "" : content.getAsString()).append("\n\n");
                }
            }
            send(exchange, 200, "text/plain; charset=utf-8", page.toString());
        } else {
            send(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GistServer gistServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Gist stand-in: set Publish Gist Settings > enterprise URL to " + gistServer.getBaseUrl());
    }
}
