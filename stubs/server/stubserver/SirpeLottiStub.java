package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the Piemonte regional NRE lot service (/REL/service/richiestaLotto).
 */
final class SirpeLottiStub {

    private SirpeLottiStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
