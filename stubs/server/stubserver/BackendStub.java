package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import it.fensario.tsmed.RijndaelCrypt;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's backend (mytsservice.asmx on the backend hosts): the privacy consent per
 * device, the feedback mail and the licence server. Replies are ASMX strings: the XML declaration
 * and the opening string tag take 74 characters, as the code's parsers skip.
 */
public final class BackendStub {

    /** The query of every SendMailNet request accepted (Destinatario, Subject, Cc, FileAttach, Body). */
    public static final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();

    /** Consent state ("S" or "N") per device id. */
    private static final Map<String, String> policy = new ConcurrentHashMap<>();

    private BackendStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        String asmx = "/myapp/mytsservice.asmx/";
        routes.put(asmx + "GetStatoPolicy", exchange -> {
            String[] fields = message(exchange);
            reply(exchange, 200, policy.getOrDefault(fields[1], "N") + ":attivo");
        });
        routes.put(asmx + "SetStatoPolicy", exchange -> {
            String[] fields = message(exchange);
            policy.put(fields[1], fields[2]);
            reply(exchange, 200, fields[2] + ":attivo");
        });
        routes.put(asmx + "SendMailNet", exchange -> {
            Map<String, String> mail = StubServer.query(exchange);
            if (mail.getOrDefault("Destinatario", "").isEmpty()) {
                reply(exchange, 500, "Destinatario mancante");
                return;
            }
            mails.add(mail);
            reply(exchange, 200, "OK");
        });
        // The licence server: every licence has expired.
        routes.put(asmx + "GetScadenza", exchange -> reply(exchange, 200, "Scaduta:31/12/2019"));
    }

    /** The fields of the RijndaelCrypt-encrypted form field "message": token|deviceId[|S/N]. */
    private static String[] message(HttpExchange exchange) throws IOException {
        String form = StubServer.body(exchange);
        String message = URLDecoder.decode(form.substring(form.indexOf("message=") + 8), StandardCharsets.UTF_8);
        try {
            byte[] plain = RijndaelCrypt.cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(message));
            return new String(plain, StandardCharsets.UTF_8).split("\\|");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        StubServer.send(exchange, status, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org\">" + text + "</string>");
    }
}
