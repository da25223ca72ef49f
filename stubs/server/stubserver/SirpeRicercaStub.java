/*
 * Each handler reads the body through TsRicercaStub.request with the regional account keys and
 * stops when that gives null; view and cancel then look up a SIRPE prescription with
 * TsRicercaStub.find. Result codes: 0000 success, 0001 not found, 9999 refused. Error blocks take
 * prefix ns2 in view and query, ns3 in cancel.
 */
package stubserver;

import static stubserver.TsRicercaStub.el;
import static stubserver.TsRicercaStub.error;
import static stubserver.TsRicercaStub.header;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the Piemonte regional prescription service's view, cancel and query endpoints
 * (/DEM/Prescritto/VisualizzaPrescritto, AnnullaPrescritto, InterrogaNreUtilizzati). It answers
 * from the prescriptions kept in Prescritto.all, with the element names and prefixes the app's
 * regional parsers read.
 */
final class SirpeRicercaStub {

    private static final String NS = " xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\" xmlns:ns3=\"http://dettaglio.xsd.dem.sanita.finanze.it\"";

    private SirpeRicercaStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/DEM/Prescritto/VisualizzaPrescritto", SirpeRicercaStub::visualizza);
        routes.put("/DEM/Prescritto/AnnullaPrescritto", SirpeRicercaStub::annulla);
        routes.put("/DEM/Prescritto/InterrogaNreUtilizzati", SirpeRicercaStub::interroga);
    }

    private static void visualizza(HttpExchange ex) throws IOException {
        String body = TsRicercaStub.request(ex, "sirpe", "sirpe.username");
        if (body == null) return;
        Prescritto p = TsRicercaStub.find("SIRPE", body);
        String xml = "<ns2:VisualizzaPrescrittoRicevuta" + NS + ">";
        if (!TsRicercaStub.pinOk(body, "sirpe")) {
            xml += header(null, StubServer.tag(body, "nre"), "ns2:") + el("ns2:codEsitoVisualizzazione", "9999") + error("ns2:", TsRicercaStub.PIN_KO);
        } else if (p == null) {
            xml += header(null, StubServer.tag(body, "nre"), "ns2:") + el("ns2:codEsitoVisualizzazione", "0001") + error("ns2:", TsRicercaStub.NOT_FOUND);
        } else {
            xml += header(p, p.fields.get("nre"), "ns2:") + "<ns2:ElencoDettagliPrescrizioni>" + TsRicercaStub.items(p, "ns3:")
                    + "</ns2:ElencoDettagliPrescrizioni>" + el("ns2:codEsitoVisualizzazione", "0000");
        }
        TsRicercaStub.reply(ex, xml + "</ns2:VisualizzaPrescrittoRicevuta>");
    }

    private static void annulla(HttpExchange ex) throws IOException {
        String body = TsRicercaStub.request(ex, "sirpe", "sirpe.username");
        if (body == null) return;
        Prescritto p = TsRicercaStub.find("SIRPE", body);
        String refused = TsRicercaStub.refusal(body, "sirpe", p);
        String xml = "<ns2:AnnullaPrescrittoRicevuta" + NS + ">";
        if (refused != null) {
            xml += el("ns2:nre", StubServer.tag(body, "nre")) + el("ns2:codEsitoAnnullamento", "9999") + error("ns3:", refused);
        } else {
            xml += el("ns2:nre", p.fields.get("nre")) + el("ns2:dataCompilazione", TsRicercaStub.data(p)) + el("ns2:codEsitoAnnullamento", "0000");
        }
        TsRicercaStub.reply(ex, xml + "</ns2:AnnullaPrescrittoRicevuta>");
    }

    private static void interroga(HttpExchange ex) throws IOException {
        String body = TsRicercaStub.request(ex, "sirpe", "sirpe.username");
        if (body == null) return;
        String xml = "<ns2:InterrogaNreUtilRicevuta" + NS + ">";
        if (!TsRicercaStub.pinOk(body, "sirpe")) {
            xml += el("ns2:codEsitoInterrogaNreUtilizzati", "9999") + error("ns2:", TsRicercaStub.PIN_KO);
        } else {
            xml += el("ns2:codEsitoInterrogaNreUtilizzati", "0000") + "<ns3:ElencoNreUtilRecord>"
                    + TsRicercaStub.records("SIRPE", body, "ns3:") + "</ns3:ElencoNreUtilRecord>";
        }
        TsRicercaStub.reply(ex, xml + "</ns2:InterrogaNreUtilRicevuta>");
    }
}
