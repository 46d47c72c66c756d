/*
 * Static helpers that check, validate, write and hash files. They share no state, so each can be
 * called on its own and in any order.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class FilesSupport {
    static void regularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path)) throw new IOException("Not a regular file: " + path);
    }

    static void writeAtomic(Path target, byte[] data) throws IOException {
        // The temp file is created in the target's own directory so that the move stays inside one
        // directory, which ATOMIC_MOVE needs to succeed.
        var temp = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, data);
            // After a successful move, the finally block finds nothing to delete. After a failed
            // write or move, it removes the partial .tmp file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temp); }
    }

    static String filename(String name) throws IOException {
        // A name is accepted only if it ends in .jar, does not start with a dot and has no slash
        // of either kind. So "Thaumcraft-4.2.4.jar" passes, while "../x.jar" fails on its leading
        // dot and on its slash. An accepted name is returned unchanged.
        if (!name.endsWith(".jar") || name.startsWith(".") || name.contains("/") || name.contains("\\"))
            throw new IOException("Invalid release file name: " + name);
        return name;
    }

    static String sha256(Path file) throws IOException {
        try (var input = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            // Draining the stream into a null sink pushes every byte through the digest. The
            // result is 64 lower-case hex characters.
            input.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(input.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
