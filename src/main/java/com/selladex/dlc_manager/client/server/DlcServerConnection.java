package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 与专用服务器上 DLC 服务端的连接。
 * Talks to the DLC server side of a dedicated server: a POST to http://host:port/update/import
 * with the JSON body {"url": ..., "fileName": ...} and the password in the X-DLC-Password header;
 * the server answers {"ok": true|false}.
 */
public final class DlcServerConnection {
    private static final String PASSWORD_HEADER = "X-DLC-Password";
    private static final String IMPORT_PATH = "/update/import";

    private DlcServerConnection() {
    }

    /**
     * Asks the server to fetch url and import it as fileName. True only when the server answers
     * ok; a refusal or a failure on its side gives false, a connection that cannot be made throws.
     */
    public static boolean importUpdatePackageFromUrl(DlcServerEntry entry, int timeoutMs, String url, String fileName) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        body.addProperty("fileName", fileName);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        URL endpoint = new URL("http", entry.getHost(), entry.getPort(), IMPORT_PATH);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty(PASSWORD_HEADER, entry.getPassword() == null ? "" : entry.getPassword());
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return false;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement answer = JsonParser.parseReader(reader);
                return code < 400 && answer.isJsonObject()
                        && answer.getAsJsonObject().has("ok")
                        && answer.getAsJsonObject().get("ok").getAsBoolean();
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                return false;
            }
        } finally {
            connection.disconnect();
        }
    }
}
