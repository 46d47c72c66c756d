/*
 * Holds the updater's update modes for major, stable and testing releases, plus a one-shot install
 * list, loaded from config/thaumcraftupdater.toml under the game directory. read writes a
 * commented default file when none exists, then clears a non-empty installOnce on disk so one run
 * consumes the request. It then rejects unknown keys, maps the older boolean keys includeUnstable
 * and allowMajorUpdates onto modes, and rewrites the file in the current layout when a key was
 * missing or legacy. mode picks the setting for an installed/candidate version pair.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

public record UpdaterConfig(UpdateMode majorUpdates, UpdateMode stableUpdates,
                            UpdateMode testingUpdates, List<String> installOnce) {
    /**
     * Copies installOnce into an unmodifiable list; a null list or a null entry throws here.
     */
    public UpdaterConfig { installOnce = List.copyOf(installOnce); }

    /**
     * Mirrors the legacy booleans: stable updates are always YES and installOnce is empty.
     */
    public UpdaterConfig(boolean unstable, boolean major) {
        this(major ? UpdateMode.YES : UpdateMode.NO, UpdateMode.YES,
            unstable ? UpdateMode.YES : UpdateMode.NO, List.of());
    }

    /**
     * Compares the second version component. When it matches, only the channel setting applies,
     * chosen by the candidate's stability. When it differs, for example second components 2 and 3,
     * the channel mode is combined with majorUpdates.
     */
    public UpdateMode mode(Version installed, Version candidate) {
        var channel = candidate.stable() ? stableUpdates : testingUpdates;
        return candidate.parts().get(1).equals(installed.parts().get(1))
            ? channel : UpdateMode.combine(channel, majorUpdates);
    }

    public static UpdaterConfig read(Path game) throws IOException {
        var file = game.resolve("config/thaumcraftupdater.toml");
        // The default is written with CREATE_NEW, so a file that appears in the meantime makes
        // this throw instead of being overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, """
                # 取值：是 / 否 / 询问；也接受 yes / no / ask。
                # 是否更新大版本（第二段 x 变化）；与通道同时适用，否优先。
                majorUpdates = "否"
                # 是否更新稳定版（三段版本）。
                stableUpdates = "是"
                # 是否更新测试版（四段版本）。
                testingUpdates = "否"

                # 一次性安装缺失模组，仅最新稳定版；运行即清空。
                installOnce = []
                """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        FilesSupport.regularFile(file);
        // Unchecked failures from parsing, UpdateMode.parse or the key checks are rethrown as
        // IOException naming the file.
        try {
            var parsed = new TomlParser().parse(Files.readString(file, StandardCharsets.UTF_8));
            Object requested = parsed.getOrElse("installOnce", List.of());
            // The list is emptied on disk before the other checks run, so the request is consumed
            // even if later settings prove invalid; a non-list value is reset too. The values read
            // earlier are still the ones returned.
            if (parsed.contains("installOnce") && (!(requested instanceof List<?> values) || !values.isEmpty())) {
                parsed.set("installOnce", List.of());
                FilesSupport.writeAtomic(file, new TomlWriter().writeToString(parsed).getBytes(StandardCharsets.UTF_8));
            }
            var allowed = Set.of("majorUpdates", "stableUpdates", "testingUpdates",
                "installOnce", "includeUnstable", "allowMajorUpdates");
            // Both legacy keys stay allowed so that older files can be migrated.
            if (!allowed.containsAll(parsed.valueMap().keySet()) || !(requested instanceof List<?> values)
                    || values.stream().anyMatch(value -> !(value instanceof String)))
                throw new IllegalArgumentException("Invalid updater settings/installOnce list");
            boolean legacyTesting = legacyBoolean(parsed.get("includeUnstable"));
            boolean legacyMajor = legacyBoolean(parsed.get("allowMajorUpdates"));
            var major = parsed.contains("majorUpdates")
                ? UpdateMode.parse(parsed.get("majorUpdates"))
                : legacyMajor ? UpdateMode.YES : UpdateMode.NO;
            var stable = parsed.contains("stableUpdates") ? UpdateMode.parse(parsed.get("stableUpdates")) : UpdateMode.YES;
            var testing = parsed.contains("testingUpdates") ? UpdateMode.parse(parsed.get("testingUpdates"))
                : legacyTesting ? UpdateMode.YES : UpdateMode.NO;
            // Rewrites whenever a legacy key exists or a current key is missing, leaving only the
            // current keys and their comments; modes are written back through label().
            boolean migrate = parsed.contains("includeUnstable") || parsed.contains("allowMajorUpdates")
                || !parsed.contains("majorUpdates") || !parsed.contains("stableUpdates")
                || !parsed.contains("testingUpdates") || !parsed.contains("installOnce");
            if (migrate) {
                parsed.remove("includeUnstable");
                parsed.remove("allowMajorUpdates");
                parsed.set("majorUpdates", major.label());
                parsed.set("stableUpdates", stable.label());
                parsed.set("testingUpdates", testing.label());
                parsed.set("installOnce", List.of());
                parsed.setComment("majorUpdates", "是否更新 x 变化的大版本：是 / 否 / 询问。与稳定/测试通道同时适用，否优先。");
                parsed.setComment("stableUpdates", "是否更新三段稳定版：是 / 否 / 询问。");
                parsed.setComment("testingUpdates", "是否更新四段测试版：是 / 否 / 询问。");
                parsed.setComment("installOnce", "一次性安装缺失的系列 modid，只选最新稳定版；运行即清空。");
                FilesSupport.writeAtomic(file, new TomlWriter().writeToString(parsed).getBytes(StandardCharsets.UTF_8));
            }
            // distinct drops repeated modids but keeps the order they were first seen in.
            return new UpdaterConfig(major, stable, testing,
                values.stream().map(String.class::cast).distinct().toList());
        } catch (RuntimeException e) { throw new IOException("Invalid updater configuration: " + file, e); }
    }

    /**
     * Accepts only an absent key (false) or a real boolean; a string such as "true" throws.
     */
    private static boolean legacyBoolean(Object value) throws IOException {
        if (value == null) return false;
        if (value instanceof Boolean result) return result;
        throw new IOException("Legacy updater option must be true/false");
    }
}
