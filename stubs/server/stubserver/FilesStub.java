package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the file downloads (firebasestorage.googleapis.com).
 */
final class FilesStub {

    private FilesStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
    }
}
