package it.fensario.tsmed;

/**
 * ritorna i risultati una classe asyncrona
 */
public interface AsyncResponse {

    void processFinish(String outputResponse);


}
