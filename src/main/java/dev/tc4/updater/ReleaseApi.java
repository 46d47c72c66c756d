/*
 * Fetches the release server's mod catalog over HTTP, checks each entry, and downloads release
 * jars with size, time and hash limits. catalog pulls the JSON listing through transfer, keeps
 * only mods in UpdateEngine.MANAGED and not in UpdateEngine.EXCLUDED, and turns each channel entry
 * into a Release via release. latest then picks the newer of the stable and testing builds for
 * each mod. download streams a chosen Release into a new file through the same transfer, which
 * refuses any URI, redirect targets included, whose scheme, host or port differs from the
 * configured server.
 */
package dev.tc4.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ReleaseApi {
    public static final URI PUBLIC_SERVER = URI.create("https://releases.example:42003/");

    /**
     * One checked downloadable jar; sha256 is stored lower-case, and url has already passed the
     * origin and path checks in release.
     */
    public record Release(String modid, String version, String filename, String sha256, long size, URI url) {}

    public record Channels(String name, URI changelog, Release stable, Release testing) {}

    private final URI server;
    private final int timeoutMillis;

    /**
     * Upper bound on a declared release size, and so on any jar download: 128 MiB, or 134,217,728
     * bytes.
     */
    private static final long MAX_JAR = 128L * 1024 * 1024;

    /**
     * The default read timeout is 10 seconds, and transfer caps the connect timeout at 5 seconds.
     */
    public ReleaseApi(URI server) { this(server, 10_000); }

    ReleaseApi(URI server, int timeoutMillis) {
        this.server = server;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns one Release per mod in catalog order. The testing build wins only when it compares
     * strictly newer than stable, so equal versions keep stable, and mods with neither build are
     * left out. With includeUnstable false, testing is always null, so only stable builds come
     * back.
     */
    public Map<String, Release> latest(boolean includeUnstable) throws IOException {
        var result = new LinkedHashMap<String, Release>();
        catalog(includeUnstable).forEach((id, channels) -> {
            Release latest = channels.stable();
            if (channels.testing() != null
                    && (latest == null || Version.parse(channels.testing().version).compareTo(Version.parse(latest.version)) > 0))
                latest = channels.testing();
            if (latest != null) result.put(id, latest);
        });
        return result;
    }

    public Map<String, Channels> catalog(boolean includeTesting) throws IOException {
        var data = new ByteArrayOutputStream();
        // The listing is buffered in memory with a 4 MiB cap and a 20-second overall budget.
        transfer(server.resolve("/api/v2/mods"), data, 4L * 1024 * 1024, Duration.ofSeconds(20));
        try {
            var root = JsonParser.parseString(data.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 2) throw new IOException("Unsupported release API schema");
            var releases = new LinkedHashMap<String, Channels>();
            var seen = new HashSet<String>();
            for (var item : root.getAsJsonArray("mods")) {
                var mod = item.getAsJsonObject();
                var id = mod.get("modid").getAsString();
                // Duplicates are rejected before the managed filter runs, so even a duplicated
                // unmanaged mod fails the whole catalog.
                if (!seen.add(id)) throw new IOException("Duplicate API mod ID: " + id);
                if (!UpdateEngine.MANAGED.contains(id) || UpdateEngine.EXCLUDED.contains(id)) continue;
                // A missing deployment_allowed flag counts as allowed.
                if (mod.has("deployment_allowed") && !mod.get("deployment_allowed").getAsBoolean()) continue;
                var stable = release(mod.get("latest_stable"), id, true);
                var testing = includeTesting ? release(mod.get("latest_testing"), id, false) : null;
                var name = mod.has("name") ? mod.get("name").getAsString() : id;
                releases.put(id, new Channels(name, server.resolve("/docs/changelogs/" + id + ".md"), stable, testing));
            }
            return releases;
        } catch (RuntimeException e) {
            throw new IOException("Malformed release API response", e);
        }
    }

    /**
     * Returns null when the channel is absent or JSON null. Otherwise the row's modid must equal
     * id, the stability from Version.parse must match the channel being read, and the channel
     * string must be "stable" or "testing" to agree with it.
     */
    private Release release(JsonElement element, String id, boolean stable) throws IOException {
        if (element == null || element.isJsonNull()) return null;
        var row = element.getAsJsonObject();
        var version = row.get("version").getAsString();
        if (!id.equals(row.get("modid").getAsString())
                || Version.parse(version).stable() != stable
                || !(stable ? "stable" : "testing").equals(row.get("channel").getAsString()))
            throw new IOException("Release identity/channel mismatch: " + id);
        var filename = FilesSupport.filename(row.get("filename").getAsString());
        var hash = row.get("sha256").getAsString();
        // longValueExact throws for fractional or out-of-range sizes.
        var size = row.get("size").getAsBigDecimal().longValueExact();
        // The hash must be exactly 64 hex characters, and the size must lie between 1 and MAX_JAR
        // bytes.
        if (!hash.matches("[a-fA-F0-9]{64}") || size <= 0 || size > MAX_JAR)
            throw new IOException("Invalid release hash/size");
        // Relative URLs resolve against the server, and requireOrigin holds absolute ones to the
        // same origin.
        var uri = server.resolve(row.get("url").getAsString());
        requireOrigin(uri);
        // Requiring the URI to equal its normalized form rejects "." and ".." segments, so the
        // releases/<id>/ prefix check cannot be escaped.
        if (!uri.normalize().equals(uri) || !uri.getPath().startsWith("/download/files/releases/" + id + "/")
                || !uri.getPath().endsWith("/" + filename))
            throw new IOException("Invalid release download path");
        return new Release(id, version, filename, hash.toLowerCase(Locale.ROOT), size, uri);
    }

    /**
     * CREATE_NEW makes this throw if destination already exists. The byte count must equal the
     * declared size exactly, and transfer already stops above it. The SHA-256 is compared with the
     * lower-cased hash only after the stream is closed.
     */
    public void download(Release release, Path destination) throws IOException {
        try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
            long count = transfer(release.url, output, release.size, Duration.ofSeconds(90));
            if (count != release.size) throw new IOException("Truncated download for " + release.modid);
        }
        if (!FilesSupport.sha256(destination).equals(release.sha256))
            throw new IOException("SHA-256 mismatch for " + release.modid);
        // Forces content and metadata to storage before returning.
        try (FileChannel channel = FileChannel.open(destination, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * getPort is -1 when no port is written, so an explicit default port and an omitted one count
     * as different origins.
     */
    private void requireOrigin(URI uri) throws IOException {
        if (!Objects.equals(server.getScheme(), uri.getScheme())
                || !Objects.equals(server.getHost(), uri.getHost())
                || server.getPort() != uri.getPort() || uri.getRawUserInfo() != null
                || uri.getFragment() != null)
            throw new IOException("Refusing download outside the release server: " + uri);
    }

    /**
     * Returns the number of bytes written. The loop makes at most four requests, so at most three
     * redirects are followed, and a fourth redirect ends in the "too many" exception. The deadline
     * spans every hop.
     */
    private long transfer(URI uri, OutputStream output, long limit, Duration budget) throws IOException {
        long deadline = System.nanoTime() + budget.toNanos();
        for (int redirects = 0; redirects < 4; redirects++) {
            // Checked on every hop, so a redirect to another origin is refused before any
            // connection is made.
            requireOrigin(uri);
            var connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(Math.min(timeoutMillis, 5000));
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "ThaumcraftUpdater/0.2.1.2");
            // Identity encoding keeps the received byte count comparable to Content-Length and the
            // declared size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307
                        || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Redirect without Location");
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Release server returned HTTP " + status);
                // An unknown Content-Length (-1) passes this check; the streaming check below
                // still enforces the limit.
                if (connection.getContentLengthLong() > limit) throw new IOException("Response exceeds expected size");
                try (InputStream input = connection.getInputStream()) {
                    long total = 0; byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // Checked before writing, so output never gets more than limit bytes. The
                        // deadline is tested only after a read returns, so a stalled read is
                        // bounded by the read timeout instead.
                        if (total > limit || System.nanoTime() > deadline)
                            throw new IOException("Download size/time limit exceeded");
                        output.write(buffer, 0, count);
                    }
                    return total;
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many release server redirects");
    }
}
