/*
 * Builds a serializable result object from the raw text returned for a prescription-cancellation
 * request, with all parsing done in the constructor through XMLParser and the W3C DOM. Text that
 * begins with the failure prefix is treated as a SOAP fault: the outcome code becomes "Fallito"
 * and ContentText takes the faultstring. Otherwise the constructor reads the outcome code, and for
 * two specific codes also the authentication code, date and nre. It then reads every
 * ns2:ErroreRicetta and ns2:Comunicazione element into lists and fills the two doctor-name fields.
 * The getters and setters afterwards only read or overwrite the fields.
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

/**
 * Because it implements Serializable, every object it holds must be serializable too, including
 * the nested ErroreRicetta and Comunicazione, which both implement it.
 */
public class ResponseAnnullaRicetta implements Serializable{

    private static final String TAG = "ResponseAnnullaRicetta";

    public String nre = "";
    private String codAutenticazione = "";
    public String dataCompilazione = "";
    /**
     * Despite its name, this holds the text of the codEsitoAnnullamento element, or "Fallito" for
     * a fault response, and stays "" if parsing stops before either is set.
     */
    public String codEsitoInserimento = "";
    /**
     * Codice is set only through setCodice, and Descrizione only through setDescrizione. The
     * constructor's loop declares a local named Codice, so parsing never fills this field.
     */
    private String Codice;
    private String Descrizione;

    /**
     * Filled in document order with one entry per ns2:ErroreRicetta element, in step with
     * ErroriRicetteList.
     */
    public List<ErroreRicetta> errori = new ArrayList<ErroreRicetta>();
    public List<Comunicazione> comunicazioni = new ArrayList<Comunicazione>();

    /**
     * Set from communications with codes 0199 and 0198. If several carry the same code, the last
     * one wins; if none does, the field stays "".
     */
    public String CognomeMedico = "";
    public  String NomeMedico = "";
    /**
     * Each map has the keys ErroreRicetta, codEsito, Esito and TextContent. Index i matches
     * errori.get(i), because both are appended in the same loop iteration.
     */
    private ArrayList<HashMap<String, String>> ErroriRicetteList;

    /**
     * Keeps the text that was actually parsed: either the input itself, or the input with the
     * prefix removed for a fault.
     */
    public String xml;
    public String ContentText;

    /**
     * Leaves every string at its initial value and every list empty. ErroriRicetteList is created
     * here because, unlike the other lists, it has no initializer.
     */
    public ResponseAnnullaRicetta() {
        this.ErroriRicetteList = new ArrayList<HashMap<String, String>>();
    }

    /**
     * An exception from a missing element (NodeList.item(0) returns null, so getTextContent
     * throws) or from a null input is swallowed by the empty catch. The object then keeps whatever
     * was filled before the failing step, and the caller gets no signal beyond values left empty
     * or null.
     */
    public ResponseAnnullaRicetta(String xml) {
        XMLParser parser = new XMLParser();

        Document doc;
        this.ErroriRicetteList = new ArrayList<HashMap<String, String>>();
        String Esito;
        String erroreRicetta;

        try
        {
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                // 34 is exactly the length of "Fallito.Risposta server non valida", so the parse
                // starts at the first character after it.
                this.xml = xml.substring(34); // strip the failure prefix, keep the SOAP fault
                doc = parser.getDomElement(this.xml);
                codEsitoInserimento = "Fallito";
                Log.i("ResponseAnnullaRicetta", "-> onPostExecute()  doc.xml():->" + this.xml);
                // If the fault has no faultstring element, the exception leaves ContentText null,
                // while codEsitoInserimento has already been set to "Fallito".
                ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                Log.i("ResponseAnnullaRicetta", "-> onPostExecute()  doc.getTextContent():->" + this.xml);
            }
            else
            {
                this.xml = xml;
                doc = parser.getDomElement(this.xml);
                // Read first because its value decides which success fields are extracted. If this
                // element is missing, parsing ends here and every list stays empty.
                codEsitoInserimento = doc.getElementsByTagName("codEsitoAnnullamento").item(0).getTextContent();

                // Codes 0001 and 0000 run identical extraction. Any other code skips it and leaves
                // nre, codAutenticazione and dataCompilazione at "", but errors and communications
                // are still collected below.
                if (codEsitoInserimento.equals("0001")) {

                    codAutenticazione   = doc.getElementsByTagName("codAutenticazione").item(0).getTextContent();
                    // dataCompilazione is filled from the dataInserimento element.
                    dataCompilazione    = doc.getElementsByTagName("dataInserimento").item(0).getTextContent();
                    nre                 = doc.getElementsByTagName("nre").item(0).getTextContent();

                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> codEsitoAnnullamento()" + codEsitoInserimento);
                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> codAutenticazione()" + codAutenticazione);
                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> dataInserimento()" + dataCompilazione);
                }
                    else if (codEsitoInserimento.equals("0000")) {

                    codAutenticazione   = doc.getElementsByTagName("codAutenticazione").item(0).getTextContent();
                    dataCompilazione    = doc.getElementsByTagName("dataInserimento").item(0).getTextContent();
                    nre                 = doc.getElementsByTagName("nre").item(0).getTextContent();

                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> codEsitoInserimento()" + codEsitoInserimento);
                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> codAutenticazione()" + codAutenticazione);
                    Log.i(TAG, "onPostExecuteInvioPrescrittoRicevuta-> dataInserimento()" + dataCompilazione);
                }

                // getTextContent joins the text of every descendant of the first
                // AnnullaPrescrittoRicevuta element, so ContentText is a flat dump of the whole
                // body rather than a single value.
                ContentText = doc.getElementsByTagName("AnnullaPrescrittoRicevuta").item(0).getTextContent();

                // DOM getElementsByTagName matches the qualified tag name, so this finds elements
                // only when the response uses the literal ns2 prefix. Any other prefix yields an
                // empty list without an error.
                NodeList nl = doc.getElementsByTagName("ns2:ErroreRicetta");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    HashMap<String, String> map = new HashMap<String, String>();

                    Element e = (Element) nl.item(i);
                    Log.i(TAG, "-> onPostExecute()ErroreRicetta->" + i + " " + parser.getValue(e, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> onPostExecute()codEsito->" + i + " " + parser.getValue(e, "ns2:codEsito"));
                    Log.i(TAG, "-> onPostExecute()Esito->" + i + " " + parser.getValue(e, "ns2:esito"));
                    Log.i(TAG, "-> onPostExecute()Esito getTextContent->" + i + " " + e.getTextContent());


                    erroreRicetta = parser.getValue(e, "ns2:ErroreRicetta");
                    String codEsito = parser.getValue(e, "ns2:codEsito");
                    Esito = parser.getValue(e, "ns2:esito");
                    map.put("ErroreRicetta", erroreRicetta);
                    map.put("codEsito", codEsito);
                    map.put("Esito", Esito);
                    map.put("TextContent", e.getTextContent());
                    // progPresc and tipoErrore go only into the ErroreRicetta object; the map
                    // stores the element's raw TextContent instead.
                    ErroreRicetta errore = new ErroreRicetta(codEsito, Esito, parser.getValue(e, "ns2:progPresc"), parser.getValue(e, "ns2:tipoErrore"));
                    errori.add(errore);
                    ErroriRicetteList.add(map);
                }

                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element e = (Element) nlComunicazioni.item(i);
                    String Codice = parser.getValue(e, "ns2:codice");
                    String Messaggio = parser.getValue(e, "ns2:messaggio");

                    // The name is taken by dropping a fixed number of leading characters: 15 here
                    // and 12 below. A shorter message throws, which ends the loop, so later
                    // communications are left out of the list.
                    if(Codice.equals("0199"))
                        this.CognomeMedico = Messaggio.substring(15);

                    if(Codice.equals("0198"))
                        this.NomeMedico = Messaggio.substring(12);

                    Comunicazione comu = new Comunicazione(Codice, Messaggio);
                    this.comunicazioni.add(comu);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public void setNRE(String name)
    {
        nre = name;
    }

    public String getNRE()
    {
        return nre;
    }

    public void setcodAutenticazione(String name)
    {
        codAutenticazione = name;
    }

    public String getcodAutenticazione()
    {
        return codAutenticazione;
    }

    public void setdataCompilazione(String name)
    {
        dataCompilazione = name;
    }

    public String getdataCompilazione()
    {
        return dataCompilazione;
    }

    public void setDescrizione(String name)
    {
        Descrizione = name;
    }

    public String getDescrizione()
    {
        return Descrizione;
    }

    public void setCodice(String name)
    {
        Codice = name;
    }

    public String getCodice()
    {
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

    /**
     * Returns the field itself, so changes the caller makes to the list appear in this object.
     */
    public ArrayList<HashMap<String, String>> getErroriRicetteList() {
        return ErroriRicetteList;
    }

    public String getXml() {
        return xml;
    }

    public static class ErroreRicetta implements Serializable {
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

    public static class Comunicazione implements Serializable {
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
