package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Piemonte regional NRE lot service (/REL/service/richiestaLotto): each request of a
 * known doctor gets a new lot of 1000 NREs, remembered in StubServer.handedOutNre with that doctor's
 * tax code. A request without valid credentials or the doctor's tax code gets a SOAP fault.
 */
final class SirpeLottiStub {

    private static final AtomicInteger lastLot = new AtomicInteger();

    private SirpeLottiStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/REL/service/richiestaLotto", exchange -> {
            String xml = StubServer.body(exchange);
            String[] user = StubServer.basicAuth(exchange);
            String cf = StubServer.tag(xml, "CFMedico");
            if (user == null || !user[0].equals(StubServer.account("sirpe.username"))
                    || !user[1].equals(StubServer.account("sirpe.password"))
                    || !cf.equals(StubServer.account("sirpe.cf"))) {
                StubServer.send(exchange, 500, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                        + "<faultstring>Credenziali o codice fiscale del medico non validi</faultstring>"
                        + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
                return;
            }
            String region = StubServer.tag(xml, "CodRegione");
            String ident = StubServer.tag(xml, "IdentificativoLotto");
            String lot = String.format("%07d", lastLot.incrementAndGet());
            // The app builds each NRE as region + grouping + identifier + lot + 3-digit progressive.
            for (int i = 0; i < 1000; i++) {
                StubServer.handedOutNre.put(region + "A" + ident + lot + String.format("%03d", i), cf);
            }
            StubServer.send(exchange, 200, "text/xml;charset=UTF-8", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soapenv:Body><ns2:LottoRicevuta xmlns:ns2=\"http://lottoricevuta.xsd.nre.mirsac.sanita.finanze.it\">"
                    + "<ns2:CodEsito>00</ns2:CodEsito><ns2:CodRegione>" + region + "</ns2:CodRegione>"
                    + "<ns2:CodRagLotto>A</ns2:CodRagLotto><ns2:IdentificativoLotto>" + ident + "</ns2:IdentificativoLotto>"
                    + "<ns2:CodLotto>" + lot + "</ns2:CodLotto></ns2:LottoRicevuta></soapenv:Body></soapenv:Envelope>");
        });
    }
}
