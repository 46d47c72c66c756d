// Stand-in for the release server, which cannot be had here: serves /api/v2/mods computed from
// <releases dir>/<modid>/<version>/<file>.jar, and those files. Run: java stubs/ReleaseServer.java <dir> [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.StringJoiner;

public class ReleaseServer {
    public static void main(String[] args) throws IOException {
        var root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 42003;
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                var path = exchange.getRequestURI().getPath();
                var file = root.resolve(path.replaceFirst("^/download/files/releases/", "")).normalize();
                var body = path.equals("/api/v2/mods") ? catalog(root).getBytes(StandardCharsets.UTF_8)
                    : path.startsWith("/download/files/releases/") && file.startsWith(root) && Files.isRegularFile(file)
                    ? Files.readAllBytes(file) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
            } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        });
        server.start();
        System.out.println("Release server stand-in on http://127.0.0.1:" + port + "/ serving " + root);
    }

    static String catalog(Path root) throws IOException, NoSuchAlgorithmException {
        var mods = new StringJoiner(", ", "{\"schema\": 2, \"mods\": [", "]}");
        try (var ids = Files.list(root)) {
            for (var dir : ids.filter(Files::isDirectory).sorted().toList())
                mods.add("{\"modid\": \"%s\", \"name\": \"%1$s\", \"latest_stable\": %s, \"latest_testing\": %s}"
                    .formatted(dir.getFileName(), release(dir, 3), release(dir, 4)));
        }
        return mods.toString();
    }

    /** The jar of the highest version folder with this many parts, as a catalog release, or null. */
    static String release(Path dir, int parts) throws IOException, NoSuchAlgorithmException {
        Path jar;
        try (var files = Files.walk(dir, 2)) {
            jar = files.filter(f -> f.getNameCount() == dir.getNameCount() + 2 && f.toString().endsWith(".jar")
                    && f.getParent().getFileName().toString().matches("\\d+(\\.\\d+){" + (parts - 1) + "}"))
                .max(Comparator.comparing((Path f) -> Arrays.stream(f.getParent().getFileName().toString().split("\\."))
                    .mapToInt(Integer::parseInt).toArray(), Arrays::compare)).orElse(null);
        }
        if (jar == null) return "null";
        var version = jar.getParent().getFileName();
        var bytes = Files.readAllBytes(jar);
        return ("{\"modid\": \"%s\", \"version\": \"%s\", \"channel\": \"%s\", \"filename\": \"%s\", \"sha256\": \"%s\","
            + " \"size\": %d, \"url\": \"/download/files/releases/%1$s/%2$s/%4$s\"}").formatted(dir.getFileName(), version,
            parts == 3 ? "stable" : "testing", jar.getFileName(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
            bytes.length);
    }
}
