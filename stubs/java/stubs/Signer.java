// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// Signer: checks the secretKey parameter the app sends, as hex(SHA-256(secret + id))
// for per-installation requests or hex(SHA-256(secret)) for requests without one.
// The secret is the text of <stubs.dir>/data/secret.txt.
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Signer {
    private Signer() {
    }

    /** The shared secret, read from the data dir (surrounding whitespace dropped). */
    public static String secret() {
        try {
            return Files.readString(ApiServer.dataDir().resolve("secret.txt"), StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The key the app would send: hex(SHA-256(secret + id)), or hex(SHA-256(secret)) when id is null or empty. */
    public static String sign(String idInstalacion) {
        String id = idInstalacion == null ? "" : idInstalacion;
        return sha256Hex(secret() + id);
    }

    /** True if secretKey is the fixed form, or the per-installation form for the given id (when given). */
    public static boolean valid(String secretKey, String idInstalacion) {
        if (secretKey == null || secretKey.isEmpty()) {
            return false;
        }
        if (secretKey.equalsIgnoreCase(sign(null))) {
            return true;
        }
        return idInstalacion != null && !idInstalacion.isEmpty()
                && secretKey.equalsIgnoreCase(sign(idInstalacion));
    }

    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
