package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server for the fixed https hosts the code calls (the national prescription and certificate
 * services, the Piemonte regional service, the backend and the file downloads), none of which can be
 * reached here. stubs/hosts maps those names to this machine; the server answers https on port 443
 * (and 1444, the regional test gateway's port) with one self-signed certificate for every host
 * (stubs/server/stubs.p12). The app's asset certificates are that certificate, so the PINs and tax
 * codes the app encrypts for the services can be decrypted here. Each area's endpoints live in their
 * own class and register themselves by path.
 */
public final class StubServer {

    /** NRE handed out in regional lots, with the doctor's tax code they were handed to. */
    public static final Map<String, String> handedOutNre = new ConcurrentHashMap<>();

    private static final List<HttpsServer> servers = new ArrayList<>();
    private static PrivateKey privateKey;
    private static Properties accounts;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/stubs.p12")) {
            keyStore.load(in, password);
        }
        privateKey = (PrivateKey) keyStore.getKey("stub", password);
        accounts = new Properties();
        try (InputStream in = new FileInputStream("stubs/server/accounts.properties")) {
            accounts.load(in);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Map<String, HttpHandler> routes = new HashMap<>();
        TsStub.register(routes);
        SirpeStub.register(routes);
        TsRicercaStub.register(routes);
        SirpeRicercaStub.register(routes);
        SirpeLottiStub.register(routes);
        CertStub.register(routes);
        BackendStub.register(routes);
        FilesStub.register(routes);
        // Each Robolectric sandbox (class loader) has its own copy of this class and its state:
        // the one that starts last takes the ports over from the one before.
        Object before = System.getProperties().get(StubServer.class.getName());
        if (before instanceof Runnable) ((Runnable) before).run();
        String bind = System.getProperty("stubs.bind", "127.0.0.1");
        for (int port : new int[] {443, 1444}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                server.createContext(route.getKey(), exchange -> {
                    try {
                        route.getValue().handle(exchange);
                    } catch (Exception e) {
                        e.printStackTrace();
                        send(exchange, 500, "text/plain", String.valueOf(e));
                    } finally {
                        exchange.close();
                    }
                });
            }
            server.start();
            servers.add(server);
        }
        Runnable stop = () -> servers.forEach(server -> server.stop(0));
        System.getProperties().put(StubServer.class.getName(), stop);
    }

    /** The doctor accounts the services know (stubs/server/accounts.properties). */
    public static String account(String key) {
        return accounts.getProperty(key);
    }

    /** Decrypts what the app encrypted with the asset certificate (RSA PKCS#1, Base64). */
    public static String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** user and password of a Basic Authorization header, or null. */
    public static String[] basicAuth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.trim().startsWith("Basic ")) return null;
        String pair = new String(Base64.getMimeDecoder().decode(header.trim().substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Text of the first element with that local name, whatever its prefix, or "" . */
    public static String tag(String xml, String localName) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Texts of every element with that local name, whatever its prefix. */
    public static List<String> tags(String xml, String localName) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">",
                Pattern.DOTALL).matcher(xml);
        while (m.find()) values.add(m.group(1).trim());
        return values;
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
