package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A prescription kept by the stand-in prescription services (national and regional): the send
 * stores it, the view, query and cancel endpoints answer from it.
 */
public final class Prescritto {

    /** Every prescription the stand-in services accepted, in order. */
    public static final List<Prescritto> all = new CopyOnWriteArrayList<>();

    /**
     * The request's elements by local name (cfMedico1, codiceAss, tipoPrescrizione, ...), plus the
     * service's own: servizio ("TS" or "SIRPE"), nre, codAutenticazione, dataInserimento, stato.
     */
    public final Map<String, String> fields = new ConcurrentHashMap<>();

    /** Each item's elements by local name (codProdPrest, descrProdPrest, quantita, ...). */
    public final List<Map<String, String>> items = new CopyOnWriteArrayList<>();
}
