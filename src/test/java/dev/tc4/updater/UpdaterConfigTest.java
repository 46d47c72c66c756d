/*
 * Tests reading config/thaumcraftupdater.toml. The cases cover defaults when no file exists,
 * migration of the old boolean keys, refusal of bad content, and how the per-version mode is
 * combined from the three settings.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static dev.tc4.updater.UpdateMode.*;
import static org.junit.jupiter.api.Assertions.*;

class UpdaterConfigTest {
    @TempDir Path game;

    /**
     * Creates the config folder if needed, then writes the given text as the settings file.
     */
    Path settings(String text) throws IOException {
        var file = Files.createDirectories(game.resolve("config")).resolve("thaumcraftupdater.toml");
        return Files.writeString(file, text);
    }

    @Test
    void firstRunWritesAndReadsDefaults() throws IOException {
        // No settings file exists yet, so the defaults must come back.
        assertEquals(new UpdaterConfig(NO, YES, NO, List.of()), UpdaterConfig.read(game));
    }

    @Test
    void legacyBooleansMigrateAndInstallOnceIsEmptiedInTheFile() throws IOException {
        // Both old keys set to true map to YES, and installOnce is read as written.
        var file = settings("includeUnstable = true\nallowMajorUpdates = true\ninstallOnce = [\"Thaumcraft\"]\n");
        assertEquals(new UpdaterConfig(YES, YES, YES, List.of("Thaumcraft")), UpdaterConfig.read(game));
        var text = Files.readString(file);
        assertFalse(text.contains("includeUnstable") || text.contains("allowMajorUpdates"), text);
        // The read rewrites the file: the old keys are replaced by testingUpdates with the YES
        // label, and installOnce is emptied. The second read keeps the modes but sees an empty
        // list.
        assertTrue(text.contains("testingUpdates = \"是\"") && text.contains("installOnce = []"), text);
        assertEquals(new UpdaterConfig(YES, YES, YES, List.of()), UpdaterConfig.read(game));
    }

    @Test
    void unknownKeyBadLabelAndNonStringEntryAreRefused() throws IOException {
        // The three texts are an unknown label, an unknown key and a non-string list entry. Each
        // must fail with the same message prefix.
        for (var text : List.of("majorUpdates = \"maybe\"", "autoUpdate = true", "installOnce = [1]")) {
            settings(text);
            var error = assertThrows(IOException.class, () -> UpdaterConfig.read(game), text);
            assertTrue(error.getMessage().startsWith("Invalid updater configuration"), error.getMessage());
        }
    }

    @Test
    void modeCombinesChannelAndMajorWithNoFirst() throws IOException {
        // Lower-case English constant names are accepted alongside the labels.
        settings("majorUpdates = \"ask\"\nstableUpdates = \"yes\"\ntestingUpdates = \"no\"\n");
        var config = UpdaterConfig.read(game);
        var installed = Version.parse("4.2.3");
        // 4.2.4 is a stable minor step, and stable YES combined with a major setting that does not
        // apply gives YES.
        assertEquals(YES, config.mode(installed, Version.parse("4.2.4")));
        assertEquals(NO, config.mode(installed, Version.parse("4.2.3.1")));
        // 4.3.0 is stable but a major step, and combining stable YES with major ASK gives ASK.
        assertEquals(ASK, config.mode(installed, Version.parse("4.3.0")));
        assertEquals(NO, config.mode(installed, Version.parse("4.3.0.1")));
    }
}
