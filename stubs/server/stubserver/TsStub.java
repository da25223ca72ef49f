package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the national prescription service (demservice[test].sanita.finanze.it):
 * demInvioPrescritto checks the Basic credentials and the PIN against the doctor account, refuses a
 * request with no items or a bad patient tax code, assigns the NRE, keeps the prescription in
 * Prescritto.all (state 3) and returns a PDF reminder. SirpeStub's send shares this code.
 */
final class TsStub {

    private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis() % 1000000000L);

    private TsStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/DemRicettaPrescrittoServicesWeb/services/demInvioPrescritto", exchange -> invio(exchange, false));
    }

    /**
     * The send of both services. National: Basic user is the doctor's tax code, the NRE is made
     * here, the reply is unprefixed. Regional: Basic user is the SIRPE user, the NRE sent must be
     * one the lots handed out to that doctor and not used yet, the reply uses the "ns4:" prefix.
     */
    static void invio(HttpExchange exchange, boolean regionale) throws IOException {
        String acc = regionale ? "sirpe" : "ts";
        String p = regionale ? "ns4:" : "";
        String[] auth = StubServer.basicAuth(exchange);
        if (auth == null || !auth[0].equals(StubServer.account(acc + (regionale ? ".username" : ".cf")))
                || !auth[1].equals(StubServer.account(acc + ".password"))) {
            StubServer.send(exchange, 401, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Autenticazione fallita</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }
        Prescritto pr = new Prescritto();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d;
        try {
            d = f.newDocumentBuilder().parse(new InputSource(new StringReader(StubServer.body(exchange))));
        } catch (Exception e) {
            throw new IOException(e);
        }
        Node root = d.getElementsByTagNameNS("*", "InvioPrescrittoRichiesta").item(0);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !n.getLocalName().equals("ElencoDettagliPrescrizioni"))
                pr.fields.put(n.getLocalName(), n.getTextContent().trim());
        NodeList det = d.getElementsByTagNameNS("*", "DettaglioPrescrizione");
        for (int i = 0; i < det.getLength(); i++) {
            Map<String, String> item = new LinkedHashMap<>();
            for (Node n = det.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) item.put(n.getLocalName(), n.getTextContent().trim());
            pr.items.add(item);
        }
        String cf = StubServer.decrypt(pr.fields.getOrDefault("codiceAss", ""));
        String nre = pr.fields.getOrDefault("nre", "");
        String errore = null;
        if (!StubServer.account(acc + ".pin").equals(StubServer.decrypt(pr.fields.getOrDefault("pinCode", ""))))
            errore = "5001;Pincode non valido";
        else if (!StubServer.account(acc + ".cf").equals(pr.fields.get("cfMedico1")))
            errore = "5002;Codice fiscale del medico non corrispondente alle credenziali";
        else if (cf == null || !cf.matches("[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z]"))
            errore = "5003;Codice fiscale dell'assistito non valido";
        else if (pr.items.isEmpty())
            errore = "5004;Nessuna prescrizione presente";
        else if (regionale && (!pr.fields.get("cfMedico1").equals(StubServer.handedOutNre.get(nre))
                || Prescritto.all.stream().anyMatch(x -> nre.equals(x.fields.get("nre")))))
            errore = "1016;NRE non assegnato al medico o gia' utilizzato";
        String reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + p + "InvioPrescrittoRicevuta xmlns"
                + (regionale ? ":ns4" : "") + "=\"http://invioprescrittoricevuta.xsd.dem.sanita.finanze.it\" xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\">";
        if (errore != null) {
            reply += el(p, "codEsitoInserimento", "9999") + "<" + p + "ElencoErroriRicette><ns2:ErroreRicetta>"
                    + el("ns2:", "codEsito", errore.split(";")[0]) + el("ns2:", "esito", errore.split(";")[1])
                    + el("ns2:", "tipoErrore", "Errore") + "</ns2:ErroreRicetta></" + p + "ElencoErroriRicette>";
        } else {
            pr.fields.put("servizio", regionale ? "SIRPE" : "TS");
            pr.fields.put("nre", regionale ? nre : pr.fields.get("codRegione") + "A0" + String.format("%010d", counter.incrementAndGet()));
            pr.fields.put("codAutenticazione", String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)));
            pr.fields.put("dataInserimento", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            pr.fields.put("stato", "3");
            pr.fields.put("codiceAss", cf);
            Prescritto.all.add(pr);
            reply += el(p, "nre", pr.fields.get("nre")) + el(p, "codAutenticazione", pr.fields.get("codAutenticazione"))
                    + el(p, "dataInserimento", pr.fields.get("dataInserimento")) + el(p, "codEsitoInserimento", "0000")
                    + el(p, "pdfPromemoria", promemoria(pr));
        }
        StubServer.send(exchange, 200, "text/xml;charset=UTF-8", reply + "</" + p + "InvioPrescrittoRicevuta></soap:Body></soap:Envelope>");
    }

    static String el(String prefix, String name, String text) {
        return "<" + prefix + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + prefix + name + ">";
    }

    /** The reminder PDF (NRE, patient, items), Base64. */
    static String promemoria(Prescritto pr) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("RICETTA ELETTRONICA - PROMEMORIA PER L'ASSISTITO");
        lines.add("NRE: " + pr.fields.get("nre") + "   Codice autenticazione: " + pr.fields.get("codAutenticazione"));
        lines.add("Assistito: " + pr.fields.get("cognNome") + " - " + pr.fields.get("codiceAss"));
        lines.add("Medico: " + pr.fields.get("cfMedico1") + "   Data: " + pr.fields.get("dataInserimento"));
        for (Map<String, String> item : pr.items)
            lines.add(item.get("codProdPrest") + " - " + item.get("descrProdPrest") + "   quantita' " + item.get("quantita"));
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(PDRectangle.A5.getHeight(), PDRectangle.A5.getWidth()));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 10);
                cs.setLeading(16);
                cs.newLineAtOffset(30, page.getMediaBox().getHeight() - 40);
                for (String line : lines) {
                    cs.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }
}
