package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the app's backend (mytsservice.asmx on the backend hosts, push registration).
 */
final class BackendStub {

    private BackendStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
