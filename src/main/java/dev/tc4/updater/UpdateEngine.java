/*
 * Command-line updater for a game folder. main parses the arguments and hands a ReleaseApi and a
 * console Scanner to run. run reads the updater settings and fetches the catalog, with the testing
 * channel included unless testingUpdates is NO. It then reads mcmod.info from each jar in mods to
 * find installed managed mods. For each such mod it downloads the newest newer release that the
 * configured mode admits, asking on the console when the mode is ASK, and removes the old jar.
 * Last, it installs the stable release of each installOnce id that is not yet present.
 */
package dev.tc4.updater;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public final class UpdateEngine {
    public static final Set<String> MANAGED = Set.of("Thaumcraft", "thaumcraftupdater");
    /**
     * The scan skips any id that is in both sets, so with these values it records only Thaumcraft.
     */
    public static final Set<String> EXCLUDED = Set.of("thaumcraftupdater");

    /**
     * Pairs the jar found in mods with the version its mcmod.info declares.
     */
    private record Installed(Path jar, Version version) {}

    private final ReleaseApi api;
    private final Scanner console;

    UpdateEngine(ReleaseApi api, Scanner console) {
        this.api = api;
        this.console = console;
    }

    public static void main(String[] args) {
        // Exit code 2 means bad usage and exit code 1 means an IOException from the run. Other
        // exceptions, such as a malformed URI from URI.create, are not caught here.
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: <game dir> [release server URI]");
            System.exit(2);
        }
        var server = args.length > 1 ? URI.create(args[1]) : ReleaseApi.PUBLIC_SERVER;
        try {
            new UpdateEngine(new ReleaseApi(server), new Scanner(System.in)).run(Path.of(args[0]));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    void run(Path game) throws IOException {
        var config = UpdaterConfig.read(game);
        // This flag only decides whether testing releases are fetched at all. Whether a given
        // release is taken is decided per release by config.mode.
        var catalog = api.catalog(config.testingUpdates() != UpdateMode.NO);
        var mods = game.resolve("mods");
        var installed = installed(mods);
        for (var entry : installed.entrySet()) {
            var id = entry.getKey();
            var mod = entry.getValue();
            var channels = catalog.get(id);
            // A mod the catalog does not list is skipped silently, with no output line.
            if (channels == null) continue;
            var chosen = Stream.of(channels.stable(), channels.testing()).filter(Objects::nonNull)
                .filter(release -> Version.parse(release.version()).compareTo(mod.version()) > 0)
                .sorted(Comparator.comparing((ReleaseApi.Release release) -> Version.parse(release.version())).reversed())
                .filter(release -> wanted(config.mode(mod.version(), Version.parse(release.version())), channels, mod, release))
                .findFirst().orElse(null);
            if (chosen != null) {
                install(mods, chosen);
                // The old jar is deleted only after the new one is in place. If the file names
                // match, the move has already replaced it.
                if (!mod.jar().equals(mods.resolve(chosen.filename()))) Files.delete(mod.jar());
            }
            System.out.println(chosen == null ? id + ": kept " + mod.version()
                : id + ": updated " + mod.version() + " -> " + chosen.version());
        }
        // Ids that are already installed are skipped. A missing id gets the stable release even
        // when the testing channel is enabled.
        for (var id : config.installOnce()) {
            if (installed.containsKey(id)) continue;
            var channels = catalog.get(id);
            if (channels == null || channels.stable() == null) {
                System.out.println(id + ": no stable release on the server, not installed");
                continue;
            }
            install(mods, channels.stable());
            System.out.println(id + ": installed " + channels.stable().version());
        }
    }

    private boolean wanted(UpdateMode mode, ReleaseApi.Channels channels, Installed mod, ReleaseApi.Release release) {
        // YES and NO decide at once, without reading the console.
        if (mode != UpdateMode.ASK) return mode == UpdateMode.YES;
        System.out.printf("Update %s from %s to %s? Changelog: %s [y/N] ", channels.name(), mod.version(),
            release.version(), channels.changelog());
        // When input is exhausted, the answer counts as empty, and so as a no. Accepted answers
        // are y, yes, or the YES label of UpdateMode, compared after trimming and lower-casing.
        var answer = console.hasNextLine() ? console.nextLine().trim().toLowerCase(Locale.ROOT) : "";
        return Set.of("y", "yes", "是").contains(answer);
    }

    private void install(Path mods, ReleaseApi.Release release) throws IOException {
        Files.createDirectories(mods);
        // The .part file sits beside the final jar so the move stays in one directory. A leftover
        // from an earlier interrupted run is removed first. If the download fails, the finally
        // block deletes the partial file and leaves any installed jar untouched.
        var temp = mods.resolve(release.filename() + ".part");
        Files.deleteIfExists(temp);
        try {
            api.download(release, temp);
            Files.move(temp, mods.resolve(release.filename()), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * A missing mods folder gives an empty map, so only installOnce can act. Entries keep
     * directory-listing order. If two jars declare the same managed id, the one listed later
     * overwrites the earlier one.
     */
    private static Map<String, Installed> installed(Path mods) throws IOException {
        var result = new LinkedHashMap<String, Installed>();
        if (!Files.isDirectory(mods)) return result;
        try (var jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (var jar : jars) {
                try (var zip = new ZipFile(jar.toFile())) {
                    var info = zip.getEntry("mcmod.info");
                    if (info == null) continue;
                    var reader = new InputStreamReader(zip.getInputStream(info), StandardCharsets.UTF_8);
                    // mcmod.info must be a JSON array of objects, each with a string modid and
                    // version. A missing field, a non-array root, or a version that Version.parse
                    // rejects throws a RuntimeException. The catch below then skips that whole
                    // jar.
                    for (var item : JsonParser.parseReader(reader).getAsJsonArray()) {
                        var id = item.getAsJsonObject().get("modid").getAsString();
                        if (MANAGED.contains(id) && !EXCLUDED.contains(id))
                            result.put(id, new Installed(jar, Version.parse(item.getAsJsonObject().get("version").getAsString())));
                    }
                } catch (IOException | RuntimeException e) { /* not a managed mod: left alone */ }
            }
        }
        return result;
    }
}
