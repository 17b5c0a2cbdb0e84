package com.alralia.gestores;

import android.content.Context;

import com.alralia.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Firma de las peticiones al API (parametro secretKey): SHA-256 en hexadecimal de la clave de la
 * app seguida del id de la instalacion, o de la clave sola para las peticiones sin instalacion.
 */
public class ApiSigner {

    public enum AuthType {
        EspecificaCentro
    }

    private final String secret;

    public ApiSigner(AuthType authType, Context context) {
        this.secret = context.getString(R.string.clave_api);
    }

    public String hashWithSecret(int installationId) {
        return sha256(secret + installationId);
    }

    public String fixedSignature() {
        return sha256(secret);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
