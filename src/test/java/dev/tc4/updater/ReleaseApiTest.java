/*
 * Tests ReleaseApi against the local server from ServerTest. The tests cover which catalog entries
 * survive, which catalogs are refused outright, and how far downloads may follow redirects.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ReleaseApiTest extends ServerTest {
    @TempDir Path dir;

    @Test
    void catalogKeepsManagedModsAndLatestPrefersNewerTesting() throws Exception {
        var api = new ReleaseApi(uri());
        // Three mods are served. The assertions expect only Thaumcraft to remain, with Baubles and
        // thaumcraftupdater dropped.
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), release("Thaumcraft", "4.2.4.1")),
            mod("thaumcraftupdater", release("thaumcraftupdater", "0.2.2"), "null"),
            mod("Baubles", release("Baubles", "1.0.1"), "null"));
        assertEquals(Set.of("Thaumcraft"), api.catalog(true).keySet());
        assertEquals("4.2.4.1", api.latest(true).get("Thaumcraft").version());
        assertEquals("4.2.4", api.latest(false).get("Thaumcraft").version());
        // String.replace inserts the false deployment_allowed flag into every JSON object, mod and
        // release alike. The catalog is then expected to be empty rather than refused.
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), "null").replace("{", "{\"deployment_allowed\": false, "));
        assertEquals(Map.of(), api.catalog(true));
    }

    @Test
    void catalogIsRefusedWhole() throws Exception {
        var api = new ReleaseApi(uri());
        var good = release("Thaumcraft", "4.2.4");
        // Each key is a catalog that breaks one rule, and each value is the expected message
        // prefix. The cases are a repeated modid, a stable release in the testing slot, a size of
        // 0, a URL under another mod's folder, and a version 4.2.x that cannot be parsed.
        var refusals = Map.of(
            mod("Thaumcraft", good, "null") + "," + mod("Thaumcraft", "null", "null"), "Duplicate API mod ID",
            mod("Thaumcraft", "null", good), "Release identity/channel mismatch",
            mod("Thaumcraft", good.replaceAll("\"size\": \\d+", "\"size\": 0"), "null"), "Invalid release hash/size",
            mod("Thaumcraft", good.replace("releases/Thaumcraft/", "releases/Baubles/"), "null"), "Invalid release download path",
            mod("Thaumcraft", good.replace("4.2.4\"", "4.2.x\""), "null"), "Malformed release API response");
        for (var refusal : refusals.entrySet()) {
            catalog(refusal.getKey());
            // One bad entry fails the whole catalog call with an IOException, rather than just
            // dropping that entry.
            var error = assertThrows(IOException.class, () -> api.catalog(true));
            assertTrue(error.getMessage().startsWith(refusal.getValue()), error.getMessage());
        }
        // Schema 1 instead of 2 must be refused with exactly this message.
        routes.put("/api/v2/mods", "{\"schema\": 1, \"mods\": []}".getBytes());
        assertEquals("Unsupported release API schema", assertThrows(IOException.class, () -> api.catalog(true)).getMessage());
    }

    @Test
    void downloadFollowsRedirectsOnlyWithinTheServer() throws Exception {
        var api = new ReleaseApi(uri());
        catalog(mod("Thaumcraft", release("Thaumcraft", "4.2.4"), "null"));
        var release = api.catalog(false).get("Thaumcraft").stable();
        // The release's bytes are copied to /mirror.jar, and its path is made to answer 302 with a
        // relative Location on the same server. The download must follow it and yield the full
        // size.
        routes.put("/mirror.jar", routes.get(release.url().getPath()));
        redirects.put(release.url().getPath(), "/mirror.jar");
        api.download(release, dir.resolve("a.jar"));
        assertEquals(release.size(), Files.size(dir.resolve("a.jar")));
        // Same port, but the host name is localhost instead of 127.0.0.1. This redirect must be
        // refused.
        redirects.put(release.url().getPath(), "http://localhost:" + uri().getPort() + "/mirror.jar");
        var error = assertThrows(IOException.class, () -> api.download(release, dir.resolve("b.jar")));
        assertTrue(error.getMessage().startsWith("Refusing download outside"), error.getMessage());
    }
}
