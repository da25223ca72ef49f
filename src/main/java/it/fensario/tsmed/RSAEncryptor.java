/*
 * Encrypts a short string with the RSA public key of an X.509 certificate read from the app assets
 * and returns the ciphertext as Base64. Both two-argument methods delegate with the default
 * certificate, while callers for other regions pass their own certificate name to the
 * three-argument form.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

/**
 * Encrypts pincode and CF with the public key of a certificate in the assets
 * (RSA/ECB/PKCS1Padding), Base64 without line breaks.
 */
public class RSAEncryptor {

    public static final String CERT_SANITEL = "SanitelCF.cer";

    public RSAEncryptor() {
    }

    public static String getEncryptedTextFromCertificateFile(String text, Context context)
            throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return getEncryptedTextFromCertificateFile(text, context, CERT_SANITEL);
    }

    // The certificate service (INPS sick notes) uses the same Sanitel certificate.
    public static String getEncryptedTextFromCertificateINPSFile(String text, Context context)
            throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return getEncryptedTextFromCertificateFile(text, context, CERT_SANITEL);
    }

    public static String getEncryptedTextFromCertificateFile(String text, Context context, String assetCertName)
            throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey key;
        // Try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (InputStream in = context.getAssets().open(assetCertName)) {
            key = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        } catch (java.security.cert.CertificateException e) {
            // The checked certificate error is rethrown as the javax type that the throws clause
            // declares; only its message is kept.
            throw new CertificateException(e.getMessage());
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The text is encoded as UTF-8 before encryption. With PKCS#1 v1.5 padding the input must
        // stay at least 11 bytes shorter than the key modulus, and the random padding makes the
        // same text encrypt differently on each call.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
