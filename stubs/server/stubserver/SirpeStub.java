package stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * Stand-in for the Piemonte regional prescription service (SIRPE /DEM/Prescritto/...): the send
 * (InvioPrescritto) accepts only an NRE handed out in a regional lot to that doctor and not used
 * yet; otherwise it works as the national send (TsStub).
 */
final class SirpeStub {

    private SirpeStub() {
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/DEM/Prescritto/InvioPrescritto", exchange -> TsStub.invio(exchange, true));
    }
}
