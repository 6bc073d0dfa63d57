package updateserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update server (a host for runs and tests): plain HTTP on 127.0.0.1, on a port
 * chosen at start. It serves /manifest.json, computed once at start from the APK file it is given
 * (its size and SHA-256 hex, and a url pointing at its own /app.apk), and /app.apk, that file as it
 * is when asked for. Point the app at it with the system property remote.update.manifest set to
 * manifestUrl.
 */
public final class UpdateServer implements AutoCloseable {
    public final HttpServer server;
    public final String manifestUrl;
    public final String manifest;

    private UpdateServer(HttpServer server, String manifest) {
        this.server = server;
        this.manifest = manifest;
        this.manifestUrl = base(server) + "/manifest.json";
    }

    public static UpdateServer start(java.io.File apk, long code, String version, int minSdk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String manifest = "{\"code\":" + code + ",\"version\":" + quote(version) + ",\"url\":"
                + quote(base(server) + "/app.apk") + ",\"sha256\":\"" + sha256(Files.readAllBytes(apk.toPath()))
                + "\",\"size\":" + apk.length() + ",\"channel\":\"stable\",\"notes\":\"\",\"minSdk\":" + minSdk + "}";
        server.createContext("/manifest.json", exchange -> answer(exchange, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> answer(exchange, Files.readAllBytes(apk.toPath())));
        server.start();
        return new UpdateServer(server, manifest);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
