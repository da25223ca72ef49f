package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the national prescription service's view, cancel and query endpoints
 * (demservice[test].sanita.finanze.it: demVisualizzaPrescritto, demAnnullaPrescritto,
 * demInterrogaNreUtilizzati). It answers from the prescriptions kept in Prescritto.all, with the
 * element names and prefixes the app's parsers read.
 */
final class TsRicercaStub {

    /** Header elements of a kept prescription that the view answers with. */
    static final String[] HEADER = {"cfMedico1", "codRegione", "codASLAo", "codiceAss", "cognNome", "indirizzo",
            "oscuramDati", "tipoPrescrizione", "codEsenzione", "descrizioneDiagnosi", "tipoVisita", "codAutenticazione"};

    private TsRicercaStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto", TsRicercaStub::visualizza);
        routes.put("/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto", TsRicercaStub::annulla);
        routes.put("/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati", TsRicercaStub::interroga);
    }

    private static void visualizza(HttpExchange ex) throws IOException {
        String body = request(ex, "ts", "ts.cf");
        if (body == null) return;
        Prescritto p = find("TS", body);
        String xml = "<ns2:VisualizzaPrescrittoRicevuta xmlns:ns2=\"http://visualizzaprescrittoricevuta.xsd.dem.sanita.finanze.it\">";
        if (!pinOk(body, "ts")) {
            xml += header(null, StubServer.tag(body, "nre"), "ns2:") + el("ns2:codEsitoVisualizzazione", "9999") + error("ns2:", PIN_KO);
        } else if (p == null) {
            xml += header(null, StubServer.tag(body, "nre"), "ns2:") + el("ns2:codEsitoVisualizzazione", "0001") + error("ns2:", NOT_FOUND);
        } else {
            xml += header(p, p.fields.get("nre"), "ns2:") + "<ns2:ElencoDettagliPrescrizioni>" + items(p, "") + "</ns2:ElencoDettagliPrescrizioni>"
                    + el("ns2:codEsitoVisualizzazione", "0000");
        }
        reply(ex, xml + "</ns2:VisualizzaPrescrittoRicevuta>");
    }

    private static void annulla(HttpExchange ex) throws IOException {
        String body = request(ex, "ts", "ts.cf");
        if (body == null) return;
        Prescritto p = find("TS", body);
        String refused = refusal(body, "ts", p);
        String xml = "<AnnullaPrescrittoRicevuta xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\">";
        if (refused != null) {
            xml += el("nre", StubServer.tag(body, "nre")) + el("codEsitoAnnullamento", "9999") + error("ns2:", refused);
        } else {
            xml += el("nre", p.fields.get("nre")) + el("codAutenticazione", p.fields.get("codAutenticazione"))
                    + el("dataInserimento", p.fields.get("dataInserimento")) + el("codEsitoAnnullamento", "0000");
        }
        reply(ex, xml + "</AnnullaPrescrittoRicevuta>");
    }

    private static void interroga(HttpExchange ex) throws IOException {
        String body = request(ex, "ts", "ts.cf");
        if (body == null) return;
        String xml = "<InterrogaNreUtilRicevuta xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\">";
        if (!pinOk(body, "ts")) {
            xml += el("codEsitoInterrogaNreUtilizzati", "9999") + error("ns2:", PIN_KO);
        } else {
            xml += el("codEsitoInterrogaNreUtilizzati", "0000") + "<ns2:ElencoNreUtilRecord>" + records("TS", body, "ns2:") + "</ns2:ElencoNreUtilRecord>";
        }
        reply(ex, xml + "</InterrogaNreUtilRicevuta>");
    }

    // ---- shared with SirpeRicercaStub ----

    static final String PIN_KO = "Credenziali o PIN del medico non validi";
    static final String NOT_FOUND = "Ricetta non trovata";

    /**
     * The request body when the Basic credentials are the account's (user from userKey, password
     * from account.password); otherwise answers 401 with a SOAP fault and returns null.
     */
    static String request(HttpExchange ex, String account, String userKey) throws IOException {
        String body = StubServer.body(ex);
        String[] user = StubServer.basicAuth(ex);
        if (user != null && user[0].equals(StubServer.account(userKey)) && user[1].equals(StubServer.account(account + ".password"))) {
            return body;
        }
        StubServer.send(ex, 401, "text/xml;charset=UTF-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                + "<faultstring>Autenticazione fallita: utente o password errati</faultstring></soap:Fault>"));
        return null;
    }

    /** The doctor of the request is the account's and the encrypted PIN is the account's. */
    static boolean pinOk(String body, String account) {
        return StubServer.account(account + ".cf").equals(StubServer.tag(body, "cfMedico"))
                && StubServer.account(account + ".pin").equals(StubServer.decrypt(StubServer.tag(body, "pinCode")));
    }

    /** The kept prescription of that service, with the request's NRE and doctor, or null. */
    static Prescritto find(String servizio, String body) {
        for (Prescritto p : Prescritto.all) {
            if (servizio.equals(p.fields.get("servizio")) && StubServer.tag(body, "nre").equals(p.fields.get("nre"))
                    && StubServer.tag(body, "cfMedico").equals(p.fields.get("cfMedico1"))) return p;
        }
        return null;
    }

    /** Why a cancel is refused, or null when it is done (the state moves to 4). */
    static String refusal(String body, String account, Prescritto p) {
        if (!pinOk(body, account)) return PIN_KO;
        if (p == null) return NOT_FOUND;
        synchronized (p) {
            if ("4".equals(p.fields.get("stato"))) return "Ricetta gia' annullata";
            p.fields.put("stato", "4");
        }
        return null;
    }

    /** The date a prescription was written: its dataCompilazione, else when it was accepted. */
    static String data(Prescritto p) {
        String d = p.fields.getOrDefault("dataCompilazione", "");
        return d.isEmpty() ? p.fields.getOrDefault("dataInserimento", "") : d;
    }

    /** NreUtilRecord elements of the doctor's prescriptions matching the request's filters. */
    static String records(String servizio, String body, String ns) {
        String nre = StubServer.tag(body, "nre"), cf = StubServer.tag(body, "cfAssistito"), tipo = StubServer.tag(body, "tipoPrescr");
        String dal = day(StubServer.tag(body, "dataCompilazioneRicettaDal")), al = day(StubServer.tag(body, "dataCompilazioneRicettaAl"));
        StringBuilder out = new StringBuilder();
        for (Prescritto p : Prescritto.all) {
            Map<String, String> f = p.fields;
            String d = day(data(p));
            if (!servizio.equals(f.get("servizio")) || !StubServer.tag(body, "cfMedico").equals(f.get("cfMedico1"))
                    || !nre.isEmpty() && !nre.equals(f.get("nre")) || !cf.isEmpty() && !cf.equalsIgnoreCase(f.get("codiceAss"))
                    || !tipo.isEmpty() && !tipo.equals(f.get("tipoPrescrizione"))
                    || !dal.isEmpty() && d.compareTo(dal) < 0 || !al.isEmpty() && d.compareTo(al) > 0) continue;
            out.append("<").append(ns).append("NreUtilRecord>").append(el(ns + "nre", f.get("nre")))
                    .append(el(ns + "dataCompilazioneRicetta", data(p))).append(el(ns + "tipoPrescrizione", f.get("tipoPrescrizione")))
                    .append(el(ns + "codAutenticazione", f.get("codAutenticazione"))).append(el(ns + "cfAssistito", f.get("codiceAss")))
                    .append(el(ns + "lotto", "")).append("</").append(ns).append("NreUtilRecord>");
        }
        return out.toString();
    }

    private static String day(String date) {
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    /** Header of a view reply: the kept prescription's elements, or only the asked NRE when p is null. */
    static String header(Prescritto p, String nre, String ns) {
        StringBuilder out = new StringBuilder(el(ns + "nre", nre));
        for (String name : HEADER) out.append(el(ns + name, p == null ? "" : p.fields.getOrDefault(name, "")));
        out.append(el(ns + "dataCompilazione", p == null ? "" : data(p)));
        return out.append(el(ns + "statoProcesso", p == null ? "" : p.fields.get("stato"))).toString();
    }

    /** The kept items as DettaglioPrescrizione elements, each child with the given prefix. */
    static String items(Prescritto p, String ns) {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> item : p.items) {
            out.append("<").append(ns).append("DettaglioPrescrizione>");
            for (Map.Entry<String, String> e : item.entrySet()) out.append(el(ns + e.getKey(), e.getValue()));
            out.append("</").append(ns).append("DettaglioPrescrizione>");
        }
        return out.toString();
    }

    static String error(String ns, String esito) {
        return "<ns2:ElencoErroriRicette><" + ns + "ErroreRicetta>" + el(ns + "codEsito", "9999") + el(ns + "esito", esito)
                + el(ns + "tipoErrore", "1") + "</" + ns + "ErroreRicetta></ns2:ElencoErroriRicette>";
    }

    static String el(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")) + "</" + name + ">";
    }

    static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        StubServer.send(ex, 200, "text/xml;charset=UTF-8", envelope(body));
    }
}
