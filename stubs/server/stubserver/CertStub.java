/*
 * Both the send and the search arrive on one path: each request needs Basic credentials and a PIN
 * that match accounts.properties once decrypted, else it gets a SOAP fault with status 500. A body
 * containing ricercaMalattiaRequest is a search; any other is a send. A tax code that fails to
 * decrypt is null and gives E001. Dates are compared as strings, so the order check holds only for
 * a fixed-width, year-first format. Ids count up from 2026000001.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the sickness certificate service (certservice[test].sanita.finanze.it): InviaMalattia
 * checks the doctor's Basic credentials and PIN, decrypts the worker's tax code, refuses an end date
 * before the start date and keeps each accepted certificate under a new idCertificato; RicercaMalattia
 * lists the kept certificates of the worker's tax code.
 */
final class CertStub {

    /** Accepted certificates: the request's elements by local name, plus idCertificato. */
    static final List<Map<String, String>> certificati = new CopyOnWriteArrayList<>();
    private static final AtomicLong nextId = new AtomicLong(2026000001L);

    private CertStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/CertServiceWeb/CertificatiMedici", CertStub::invioMalattia);
    }

    private static void invioMalattia(HttpExchange exchange) throws IOException {
        String request = StubServer.body(exchange);
        String[] auth = StubServer.basicAuth(exchange);
        if (auth == null || !auth[0].equals(StubServer.account("ts.cf")) || !auth[1].equals(StubServer.account("ts.password"))) {
            fault(exchange, "Credenziali non valide");
            return;
        }
        if (!StubServer.account("ts.pin").equals(StubServer.decrypt(StubServer.tag(request, "pincode")))) {
            fault(exchange, "Pincode non valido");
            return;
        }
        if (request.contains("ricercaMalattiaRequest")) {
            ricercaMalattia(exchange, StubServer.decrypt(StubServer.tag(request, "codiceFiscale")));
            return;
        }
        String cf = StubServer.decrypt(StubServer.tag(request, "codiceFiscale"));
        String inizio = StubServer.tag(request, "dataInizio");
        String fine = StubServer.tag(request, "dataFine");
        String errore = null;
        if (cf == null || !cf.matches("[A-Z0-9]{16}")) {
            errore = "Codice fiscale del lavoratore non valido";
        } else if (inizio.isEmpty() || fine.isEmpty() || fine.compareTo(inizio) < 0) {
            errore = "La data di fine prognosi e' precedente alla data di inizio";
        }
        String body;
        if (errore != null) {
            body = "<ricevutaNonOkInvioMalattia><errore><codice>E001</codice><descrizione>" + errore
                    + "</descrizione></errore></ricevutaNonOkInvioMalattia>";
        } else {
            Map<String, String> certificato = new ConcurrentHashMap<>();
            for (String name : new String[] {"codiceRegione", "codiceAsl", "cognome", "via", "civico", "cap", "comune",
                    "provincia", "dataRilascio", "dataInizio", "dataFine", "tipoCertificato", "noteDiagnosi"}) {
                certificato.put(name, StubServer.tag(request, name));
            }
            certificato.put("codiceFiscale", cf);
            String id = String.valueOf(nextId.getAndIncrement());
            certificato.put("idCertificato", id);
            certificati.add(certificato);
            body = "<ricevutaOkInvioMalattia><idCertificato>" + id + "</idCertificato><dataRicezione>"
                    + StubServer.tag(request, "dataRilascio") + "</dataRicezione></ricevutaOkInvioMalattia>";
        }
        StubServer.send(exchange, 200, "text/xml;charset=UTF-8",
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + "<ns2:invioMalattiaResponse xmlns:ns2=\"http://cert.sanita.finanze.it/\">" + body
                        + "</ns2:invioMalattiaResponse></soap:Body></soap:Envelope>");
    }

    private static void ricercaMalattia(HttpExchange exchange, String cf) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map<String, String> c : certificati)
            if (c.get("codiceFiscale").equals(cf))
                body.append("<certificato><idCertificato>").append(c.get("idCertificato")).append("</idCertificato><dataInizio>")
                        .append(c.get("dataInizio")).append("</dataInizio><dataFine>").append(c.get("dataFine")).append("</dataFine></certificato>");
        StubServer.send(exchange, 200, "text/xml;charset=UTF-8",
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + "<ns2:ricercaMalattiaResponse xmlns:ns2=\"http://cert.sanita.finanze.it/\">" + body
                        + "</ns2:ricercaMalattiaResponse></soap:Body></soap:Envelope>");
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        StubServer.send(exchange, 500, "text/xml;charset=UTF-8",
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                        + "<faultcode>soap:Client</faultcode><faultstring>" + message + "</faultstring>"
                        + "</soap:Fault></soap:Body></soap:Envelope>");
    }
}
