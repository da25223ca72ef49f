package stubserver;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric shadow) for android.net.SSLCertificateSocketFactory, whose sockets need
 * the device's native TLS: on this host it hands out the JVM's default SSLSocketFactory.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}
