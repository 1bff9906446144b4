// Stand-in for the DLC server side of a dedicated server, which runs with the mod there and is not
// in this project. It answers the exchange DlcServerConnection speaks: a POST to /update/import with
// the password in the X-DLC-Password header and the JSON body {"url": ..., "fileName": ...}; it
// downloads the URL into its folder under that name and answers {"ok": true} once the file is saved,
// else {"ok": false}. It listens on 127.0.0.1 only.
// Usage: java stubs.DlcServerStub <port> <password> <folder>
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class DlcServerStub {
    private DlcServerStub() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs.DlcServerStub <port> <password> <folder>");
            System.exit(2);
        }
        Path folder = Path.of(args[2]).toAbsolutePath();
        HttpServer server = start(Integer.parseInt(args[0]), args[1], folder);
        System.out.println("DLC server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/update/import, saving into " + folder);
    }

    /** Starts the server (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port, String password, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, password, folder.toAbsolutePath().normalize());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String password, Path folder) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/update/import".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 400, false, "bad request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            return;
        }
        if (!password.equals(exchange.getRequestHeaders().getFirst("X-DLC-Password"))) {
            answer(exchange, 403, false, "refused: wrong password");
            return;
        }
        String url;
        Path target;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
            url = body.get("url").getAsString();
            target = folder.resolve(body.get("fileName").getAsString()).normalize();
        } catch (RuntimeException e) {
            answer(exchange, 400, false, "bad request: " + e);
            return;
        }
        if (!folder.equals(target.getParent())) {
            answer(exchange, 400, false, "refused: " + target + " is not directly in " + folder);
            return;
        }
        try {
            long size = fetch(url, target);
            answer(exchange, 200, true, "saved " + target + " (" + size + " bytes) from " + url);
        } catch (IOException | RuntimeException e) {
            answer(exchange, 502, false, "failed to fetch " + url + ": " + e);
        }
    }

    private static long fetch(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("http " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return Files.size(target);
        } finally {
            Files.deleteIfExists(part);
            connection.disconnect();
        }
    }

    private static void answer(HttpExchange exchange, int code, boolean ok, String log) throws IOException {
        System.out.println("[dlc-server] " + log);
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", ok);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
