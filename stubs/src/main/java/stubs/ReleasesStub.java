// Stand-in for the releases host that DlcPackReleaseUpdateService asks for a repository's releases
// (run the game with -Ddlc_manager.githubApiUrl=http://127.0.0.1:<port>). Not part of the mod.
// Usage: ReleasesStub <port> <folder>. <folder>/releases.json is an array of releases
// {tag_name, name, body, draft, assets: ["file name", ...]}; each asset whose file is in <folder>
// is listed with a browser_download_url at this server, which serves that file.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ReleasesStub {
    private static final Gson GSON = new Gson();

    private ReleasesStub() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ReleasesStub <port> <folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("releases stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, server.getAddress().getPort());
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder, int port) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        // "/repos/{owner}/{repo}/releases" splits into "", "repos", owner, repo, "releases".
        if (parts.length == 5 && parts[1].equals("repos") && parts[4].equals("releases")) {
            byte[] body = GSON.toJson(listReleases(folder, port)).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", body);
            return;
        }
        if (parts.length == 3 && parts[1].equals("files") && isPlainName(parts[2])
                && Files.isRegularFile(folder.resolve(parts[2]))) {
            sendFile(exchange, folder.resolve(parts[2]));
            return;
        }
        // GitHub's not-found answer is a JSON object with a message, not plain text.
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray listReleases(Path folder, int port) throws IOException {
        JsonArray out = new JsonArray();
        Path file = folder.resolve("releases.json");
        if (!Files.isRegularFile(file)) {
            return out;
        }
        JsonElement root = JsonParser.parseString(Files.readString(file));
        if (!root.isJsonArray()) {
            return out;
        }
        for (JsonElement element : root.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject described = element.getAsJsonObject();
            JsonObject release = new JsonObject();
            // Only these four keys are kept, so fields GitHub also sends, such as id, prerelease
            // and published_at, are absent; drafts are listed to every caller, while GitHub shows
            // them only to callers with push access.
            for (String key : new String[] {"tag_name", "name", "body", "draft"}) {
                if (described.has(key)) {
                    release.add(key, described.get(key));
                }
            }
            JsonArray assets = new JsonArray();
            if (described.has("assets") && described.get("assets").isJsonArray()) {
                for (JsonElement nameElement : described.getAsJsonArray("assets")) {
                    String name = nameElement.getAsString();
                    if (!isPlainName(name) || !Files.isRegularFile(folder.resolve(name))) {
                        continue;
                    }
                    JsonObject asset = new JsonObject();
                    asset.addProperty("name", name);
                    // This link serves the file from this server at once, while GitHub's download
                    // link answers with a redirect to the stored file.
                    asset.addProperty("browser_download_url", "http://127.0.0.1:" + port + "/files/"
                            + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
                    assets.add(asset);
                }
            }
            release.add("assets", assets);
            out.add(release);
        }
        return out;
    }

    private static boolean isPlainName(String name) {
        return name != null && !name.isBlank() && !name.contains("/") && !name.contains("\\")
                && !name.equals(".") && !name.equals("..");
    }

    /** Serves a file whole, or one "Range: bytes=a-b" part of it. */
    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring(6).split("-", -1);
            try {
                if (bounds[0].isEmpty()) {
                    start = Math.max(0, size - Long.parseLong(bounds[1]));
                } else {
                    start = Long.parseLong(bounds[0]);
                    if (!bounds[1].isEmpty()) {
                        end = Math.min(end, Long.parseLong(bounds[1]));
                    }
                }
            } catch (NumberFormatException e) {
                start = size;
            }
            if (start >= size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
