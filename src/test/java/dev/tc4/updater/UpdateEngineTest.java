/*
 * Runs UpdateEngine end to end in a temporary game folder against the server from ServerTest. Each
 * case checks which jars remain in mods afterwards.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Scanner;

import static org.junit.jupiter.api.Assertions.*;

class UpdateEngineTest extends ServerTest {
    @TempDir Path game;

    /**
     * Writes the settings file and an unmanaged Baubles jar, which must always survive. It
     * optionally adds a Thaumcraft jar named after the installed version, runs one pass, and
     * returns the sorted file names in mods.
     */
    List<String> pass(String settings, String installed, String answers) throws IOException {
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("thaumcraftupdater.toml"), settings);
        var mods = Files.createDirectories(game.resolve("mods"));
        Files.write(mods.resolve("Baubles.jar"), jar("Baubles", "1.0.0"));
        if (installed != null) Files.write(mods.resolve("Thaumcraft-" + installed + ".jar"), jar("Thaumcraft", installed));
        // The answers string stands in for the console. An empty string makes every prompt read as
        // a no.
        new UpdateEngine(new ReleaseApi(uri()), new Scanner(answers)).run(game);
        return mods();
    }

    List<String> mods() throws IOException {
        try (var files = Files.list(game.resolve("mods"))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void updatesToTheNewestReleaseUnderYes() throws Exception {
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), release("Thaumcraft", "4.2.4.1")));
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.2.4.1.jar"), pass("testingUpdates = \"是\"\ninstallOnce = [\"Thaumcraft\"]", "4.2.3", ""));
    }

    @Test
    void askTakesOnlyAYesAndMajorUnderNoWins() throws Exception {
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.3.0"), "null"));
        // The jump from 4.2 to 4.3 is major, and majorUpdates is left at its default, so the
        // combined mode is NO. The y answer is never read.
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.2.3.jar"), pass("stableUpdates = \"询问\"", "4.2.3", "y\n"));
        // Stable stays at its default, and combining it with the major ASK gives ASK. The answer n
        // declines, while the YES label on the next line is accepted.
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.2.3.jar"), pass("majorUpdates = \"询问\"", "4.2.3", "n\n"));
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.3.0.jar"), pass("majorUpdates = \"询问\"", "4.2.3", "是\n"));
    }

    @Test
    void installOnceInstallsTheMissingModAndIsEmptied() throws Exception {
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), release("Thaumcraft", "4.2.4.1")));
        // With no Thaumcraft present, the stable 4.2.4 is installed even though testing is YES.
        // Missing is not on the server, so it is only reported.
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.2.4.jar"), pass("testingUpdates = \"是\"\ninstallOnce = [\"Thaumcraft\", \"Missing\"]", null, ""));
        // The run's first read of the settings has already emptied installOnce in the file.
        assertEquals(List.of(), UpdaterConfig.read(game).installOnce());
    }

    @Test
    void failedDownloadLeavesTheInstalledJar() throws Exception {
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), "null"));
        // Flips the lowest bit of the first served byte after the catalog hash was computed, so
        // the download's SHA-256 check must fail.
        routes.get("/download/files/releases/Thaumcraft/4.2.4/Thaumcraft-4.2.4.jar")[0] ^= 1;
        assertEquals("SHA-256 mismatch for Thaumcraft", assertThrows(IOException.class, () -> pass("", "4.2.3", "")).getMessage());
        // The old jar stays, and no .part file remains.
        assertEquals(List.of("Baubles.jar", "Thaumcraft-4.2.3.jar"), mods());
    }
}
