/*
 * Base for HTTP tests. Before each test, a fresh JDK HttpServer starts on a free port and serves
 * whatever subclasses put into the two maps; after each test it is stopped. Helpers build catalog
 * JSON, release entries and minimal mod jars. release also publishes its jar at the download path,
 * so the hash and size in the catalog match the bytes actually served.
 */
package dev.tc4.updater;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Tests against a release server on 127.0.0.1 that serves {@code routes} and 302 {@code redirects}. */
abstract class ServerTest {
    final Map<String, byte[]> routes = new HashMap<>();
    final Map<String, String> redirects = new HashMap<>();
    HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, and uri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                var path = exchange.getRequestURI().getPath();
                // Redirects are checked first, so a path in both maps gets a 302 and no body.
                var body = redirects.containsKey(path) ? null : routes.get(path);
                // The Location header is sent on every response, empty when the path has no
                // redirect.
                exchange.getResponseHeaders().add("Location", redirects.getOrDefault(path, ""));
                // Length -1 tells HttpServer there is no body. Paths in neither map get 404.
                exchange.sendResponseHeaders(redirects.containsKey(path) ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    URI uri() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"); }

    void catalog(String... mods) {
        // Each call replaces the catalog, so a test can swap it between requests. Entries are raw
        // JSON strings, and "null" stands for an empty channel.
        routes.put("/api/v2/mods", ("{\"schema\": 2, \"mods\": [" + String.join(",", mods) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static String mod(String id, String stable, String testing) {
        return "{\"modid\": \"%s\", \"latest_stable\": %s, \"latest_testing\": %s}".formatted(id, stable, testing);
    }

    String release(String id, String version) throws Exception {
        // %1$s and %2$s reuse the id and version. For example, Thaumcraft 4.2.4 becomes
        // /download/files/releases/Thaumcraft/4.2.4/Thaumcraft-4.2.4.jar.
        var path = "/download/files/releases/%s/%s/%1$s-%2$s.jar".formatted(id, version);
        var jar = jar(id, version);
        routes.put(path, jar);
        return ("{\"modid\": \"%s\", \"version\": \"%s\", \"channel\": \"%s\", \"filename\": \"%1$s-%2$s.jar\","
            + " \"sha256\": \"%s\", \"size\": %d, \"url\": \"%s\"}").formatted(id, version,
            Version.parse(version).stable() ? "stable" : "testing",
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)), jar.length, path);
    }

    /**
     * The jar holds only mcmod.info, as a one-element array with modid and version. That is
     * exactly what UpdateEngine reads.
     */
    static byte[] jar(String id, String version) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mcmod.info"));
            zip.write("[{\"modid\": \"%s\", \"version\": \"%s\"}]".formatted(id, version).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @AfterEach
    void stop() { server.stop(0); }
}
