package it.fensario.tsmed;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding of the messages sent to the backend, Base64 without line breaks.
 * Key: SHA-256 of PASSPHRASE; IV: MD5 of PASSPHRASE. The backend decrypts with cipher(DECRYPT_MODE).
 */
public class RijndaelCrypt {

    public static final String PASSPHRASE = "it.fensario.tsmed.backend";

    public RijndaelCrypt() {
    }

    public static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] p = PASSPHRASE.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(p), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(p)));
        return c;
    }

    public String encrypt(byte[] text) throws IOException {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
