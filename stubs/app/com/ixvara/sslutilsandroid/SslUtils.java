// Stand-in for the sslutils-android library's SslUtils: an SSLContext that trusts the X.509 certificate
// (PEM or DER) read from one asset of the app.
package com.ixvara.sslutilsandroid;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {

    public static SSLContext getSslContextForCertificateFile(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot trust " + assetName + ": " + e.getMessage(), e);
        }
    }
}
