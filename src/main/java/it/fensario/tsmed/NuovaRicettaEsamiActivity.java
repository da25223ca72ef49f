package it.fensario.tsmed;

/**
 * New exam prescription: the drug prescription screen with the exam picker, priority and access
 * type.
 */
public class NuovaRicettaEsamiActivity extends NuovaRicettaFarmacologicaActivity {
    public NuovaRicettaEsamiActivity() {
        esami = true;
    }
}
