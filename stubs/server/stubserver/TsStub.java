package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the national prescription service (demservice[test].sanita.finanze.it).
 */
final class TsStub {

    private TsStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
