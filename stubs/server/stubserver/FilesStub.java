package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the file downloads (firebasestorage.googleapis.com): the object "stub/NAME" of the
 * addresses in stubs/firestore.properties is served from stubs/server/files/NAME (small made-up drug
 * and exam lists, tab-separated, with a header line); any other object answers 404.
 */
final class FilesStub {

    private FilesStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/v0/b/", exchange -> {
            String raw = exchange.getRequestURI().getRawPath();
            String object = URLDecoder.decode(raw.substring(raw.indexOf("/o/") + 3), StandardCharsets.UTF_8);
            File file = new File("stubs/server/files", new File(object).getName());
            if (!object.startsWith("stub/") || !file.isFile()) {
                StubServer.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found.\"}}");
                return;
            }
            StubServer.send(exchange, 200, "text/plain", Files.readAllBytes(file.toPath()));
        });
    }
}
