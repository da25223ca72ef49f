package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the Piemonte regional prescription service (SIRPE /DEM/Prescritto/...).
 */
final class SirpeStub {

    private SirpeStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
