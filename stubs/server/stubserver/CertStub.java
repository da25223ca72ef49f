package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the sickness certificate service (certservice[test].sanita.finanze.it).
 */
final class CertStub {

    private CertStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
