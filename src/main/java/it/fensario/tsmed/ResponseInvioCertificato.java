/*
 * Turns the raw text returned for a certificate submission into a serializable result, parsing it
 * in the constructor with XMLParser and the W3C DOM. Text that begins with the failure prefix is a
 * SOAP fault: its faultstring goes to ErroreCertificato and the code becomes "Fallito". Otherwise
 * the code takes the full text of the ns2:invioMalattiaResponse element, and the last descrizione
 * element sets ErroreCertificato. The idCertificato value becomes IDProtocollo only when a
 * ricevutaOkInvioMalattia element is present. Any exception sets the code to "9999".
 */
package it.fensario.tsmed;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseInvioCertificato implements Serializable{

    private static final String TAG = "Response Certificato ";

    /**
     * Stays "" unless both the receipt element and idCertificato are found.
     */
    public String IDProtocollo = "";
    public String dataRicezione = "";
    private String Codice;
    private String Descrizione;
    private String codice;

    /**
     * Holds the joined text of ns2:invioMalattiaResponse, "Fallito" for a fault, or "9999" after
     * any exception. The catch overwrites either of the first two.
     */
    private String codEsitoInserimento = "";
    /**
     * Holds the last descrizione text or the faultstring. A value set before an exception survives
     * it, so it can be non-empty even when the code is "9999".
     */
    public String ErroreCertificato = "";
    public List<ErroreRicetta> errori = new ArrayList<ErroreRicetta>();
    public List<ResponseInvioRicetta.Comunicazione> comunicazioni = new ArrayList<ResponseInvioRicetta.Comunicazione>();
    private ArrayList<HashMap<String, String>> ErroriRicetteList;
    private String xml;

    public String ContentText;

    /**
     * There is no no-argument constructor here, so every instance comes from parsing a response
     * string. A null input makes startsWith throw, which the catch turns into code "9999".
     */
    public ResponseInvioCertificato(String xml) {

        XMLParser parser = new XMLParser();
        Document doc;

        this.ErroriRicetteList = new ArrayList<HashMap<String, String>>();

        try {
            Log.i(TAG, "-> ResponseInvioCertificato()  Avvio():->");
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                // 34 is the length of the tested prefix, so parsing starts right after it.
                this.xml = xml.substring(34); // strip the failure prefix, keep the SOAP fault
                doc = parser.getDomElement(this.xml);
                this.codEsitoInserimento = "Fallito";
                ErroreCertificato = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                Log.i(TAG, "-> onPostExecute():->" + this.xml);
            }
            else {
                Log.i(TAG, "-> ResponseInvioCertificato()  else():->");

                this.xml = xml;
                doc = parser.getDomElement(xml); // getting DOM element
                // getTextContent joins the text of every descendant, so this holds the whole
                // response body flattened rather than a single code.
                this.codEsitoInserimento = doc.getElementsByTagName("ns2:invioMalattiaResponse").item(0).getTextContent();
                Log.i(TAG, "->ns2:invioMalattiaResponse():->" + this.codEsitoInserimento);

                NodeList nl1 = doc.getElementsByTagName("descrizione");
                for (int i = 0; i < nl1.getLength(); i++) { // the last descrizione node wins
                    Element Elementdescrizione = (Element) nl1.item(i);
                    Log.i(TAG, "-> Esito ricevutaNonOk->" + i + " " + Elementdescrizione.getTextContent());
                    Log.i(TAG, "-> Esito ErroreRicetta->" + i + " " + ErroreCertificato);
                    ErroreCertificato = Elementdescrizione.getTextContent();
                    Log.i(TAG, "->  ErroreCertificato->" + i + " " + ErroreCertificato);
                }

                // throws when the receipt is missing, which marks the response as failed
                doc.getElementsByTagName("ricevutaOkInvioMalattia").item(0).getTextContent();
                Log.i(TAG, "-> doc.ricevutaOkInvioMalattia():->" + this.codEsitoInserimento);

                // Reached only if the receipt check above did not throw. A missing idCertificato
                // still throws, and the catch then replaces the code with "9999".
                this.IDProtocollo = doc.getElementsByTagName("idCertificato").item(0).getTextContent();
                Log.i(TAG, "-> doc.IDProtocollo():->" + this.IDProtocollo);

            }

        } catch (Exception e) {
            Log.i(TAG, "-> ResponseIvioCertificato()Ecc ->" + e.getMessage());

            // Also reached when a fault lacks a faultstring, in which case "Fallito" is replaced
            // with "9999". IDProtocollo and ErroreCertificato keep whatever they held.
            this.codEsitoInserimento = "9999";
        }
    }

    public void setDescrizione(String name)
    {
        Descrizione = name;
    }

    public String getDescrizione(){
        return Descrizione;
    }

    public void setCodice(String name)
    {
        Codice = name;
    }

    public String getCodice(){
        return Codice;
    }

    public void setcodEsitoInserimento(String name)
    {
        codEsitoInserimento = name;
    }

    public String getcodEsitoInserimento()
    {
        return codEsitoInserimento;
    }

    public ArrayList<HashMap<String, String>>getErroriRicetteList()  {
        return ErroriRicetteList;
    }

    public String getXml() {
        return xml;
    }

    public class ErroreRicetta {
        public String codEsito;
        public String Esito;
        public String progPresc;
        public String tipoErrore;

        public ErroreRicetta(){

        }

        public ErroreRicetta(String codEsito, String Esito,  String progPresc, String tipoErrore) {
            this.codEsito = codEsito;
            this.Esito = Esito;
            this.progPresc = progPresc;
            this.tipoErrore = tipoErrore;
        }
    }

    public class Comunicazione {
        public String Codice;
        public String Messaggio;

        public Comunicazione(){

        }

        public Comunicazione(String Codice, String Messaggio) {
            this.Codice = Codice;
            this.Messaggio = Messaggio;
        }
    }
}
