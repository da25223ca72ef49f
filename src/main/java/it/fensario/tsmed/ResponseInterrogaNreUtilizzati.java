/*
 * Parses the response to a query for used prescription numbers into a serializable object, with
 * all the work done in the constructor through XMLParser and the W3C DOM. Text that begins with
 * the failure prefix is treated as a SOAP fault, giving code "9999" and the faultstring in
 * ContentText. Otherwise the constructor reads the outcome code and turns each ns2:NreUtilRecord
 * into a Ricetta in Ricette. Each ns2:ErroreRicetta becomes an entry in both errori and
 * ErroriRicetteList, and each ns2:Comunicazione becomes an entry in comunicazioni. Codes 0199 and
 * 0198 also set the doctor's surname and name. The nested classes are plain holders filled through
 * their constructors.
 */
package it.fensario.tsmed;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serializable requires the nested Ricetta, ErroreRicetta and Comunicazione objects kept in its
 * lists to be serializable as well, and all three implement it.
 */
public class ResponseInterrogaNreUtilizzati implements Serializable{

    private static final String TAG = "Response Ricetta Ogg";

    /**
     * The constructor never sets nre, codAutenticazione or dataInserimento. The record loop uses
     * locals with the same names, so per-record values live only in Ricette, and these fields
     * change only through their setters.
     */
    public String nre = "";
    public String codAutenticazione = "";
    public String dataInserimento = "";
    /**
     * Holds the text of codEsitoInterrogaNreUtilizzati, or "9999" for a fault, and stays "" if
     * parsing fails before either is set.
     */
    public String codEsitoInterrogazione = "";
    public String Codice;
    public String Descrizione;
    private String codice;
    private String messaggio;
    private String ErroreRicetta;
    public String CognomeMedico = "";
    public  String NomeMedico = "";

    public List<ErroreRicetta> errori = new ArrayList<ErroreRicetta>();
    public List<Comunicazione> comunicazioni = new ArrayList<Comunicazione>();
    /**
     * Holds one Ricetta per ns2:NreUtilRecord, in document order; the list is empty when the
     * response has none.
     */
    public List<Ricetta> Ricette = new ArrayList<Ricetta>();
    /**
     * Maps with the keys ErroreRicetta, codEsito, Esito and TextContent. The list is index-aligned
     * with errori because both are appended in the same iteration.
     */
    public ArrayList<HashMap<String, String>> ErroriRicetteList;

    public String xml;
    public String ContentText;

    /**
     * Leaves all strings at their initial values and all lists empty; only ErroriRicetteList lacks
     * an initializer and is created here.
     */
    public ResponseInterrogaNreUtilizzati() {
        this.ErroriRicetteList = new ArrayList<HashMap<String, String>>();
    }

    /**
     * The raw text is parsed once before the try, so anything that first parse throws reaches the
     * caller. Inside the try, any exception, such as item(0) returning null for a missing element,
     * ends parsing silently and keeps whatever was filled so far.
     */
    public ResponseInterrogaNreUtilizzati(String xml) {

        this.xml = xml;
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml);
        this.ErroriRicetteList = new ArrayList<HashMap<String, String>>();
        try
        {
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                // 34 is the length of the tested prefix, so the fault body is re-parsed from the
                // character after it, replacing the document built above.
                this.xml = xml.substring(34); // strip the failure prefix, keep the SOAP fault
                doc = parser.getDomElement(this.xml);
                codEsitoInterrogazione = "9999";
                // If faultstring is missing, ContentText stays null while the code is already
                // "9999".
                ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
            }
            else
            {
                // Any code is accepted here: 0000 only adds a log line. The record, error and
                // communication lists are built whatever the value is.
                codEsitoInterrogazione = doc.getElementsByTagName("codEsitoInterrogaNreUtilizzati").item(0).getTextContent();
                if (codEsitoInterrogazione.equals("0000")) {

                    Log.i(TAG, "onPostExecuteInterrogazione-> codEsitoInterrogazione()" + codEsitoInterrogazione);
                }

                // The ns2 prefix must appear literally, because getElementsByTagName compares
                // qualified names. Records written with another prefix would leave Ricette empty.
                NodeList nl = doc.getElementsByTagName("ns2:NreUtilRecord");
                Log.i(TAG, "onPostExecute-> ElencoNreUtilRecord.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    Element e = (Element) nl.item(i);
                    // These locals shadow the fields nre and codAutenticazione, so their values go
                    // only into the new Ricetta.
                    String nre = parser.getValue(e, "ns2:nre");
                    String dataCompilazioneRicetta = parser.getValue(e, "ns2:dataCompilazioneRicetta");
                    String tipoPrescrizione = parser.getValue(e, "ns2:tipoPrescrizione");
                    String codAutenticazione = parser.getValue(e, "ns2:codAutenticazione");
                    String cfAssistito = parser.getValue(e, "ns2:cfAssistito");
                    String lotto = parser.getValue(e, "ns2:lotto");

                    Log.i(TAG, "onPostExecute-> ElencoNreUtilRecord.nre()" + nre + "- " + cfAssistito + "- " + dataCompilazioneRicetta);


                    // Uses the six-argument constructor, whose order puts tipoPrescrizione before
                    // codAutenticazione. Since every argument is a String, a swapped order would
                    // compile and silently store values in the wrong fields.
                    Ricetta ris = new Ricetta(nre, dataCompilazioneRicetta, tipoPrescrizione, codAutenticazione, cfAssistito, lotto);
                    this.Ricette.add(ris);
                }

                // Same extraction as for records: one ErroreRicetta object and one map per
                // element, both appended in the same pass.
                NodeList nl1 = doc.getElementsByTagName("ns2:ErroreRicetta");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl1.getLength());
                for (int i = 0; i < nl1.getLength(); i++) {

                    HashMap<String, String> map = new HashMap<String, String>();

                    Element e = (Element) nl1.item(i);
                    Log.i(TAG, "-> onPostExecute()ErroreRicetta->" + i + " " + parser.getValue(e, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> onPostExecute()codEsito->" + i + " " + parser.getValue(e, "ns2:codEsito"));
                    Log.i(TAG, "-> onPostExecute()Esito->" + i + " " + parser.getValue(e, "ns2:esito"));
                    Log.i(TAG, "-> onPostExecute()Esito getTextContent->" + i + " " + e.getTextContent());

                    String erroreRicetta = parser.getValue(e, "ns2:ErroreRicetta");
                    String codEsito = parser.getValue(e, "ns2:codEsito");
                    String Esito = parser.getValue(e, "ns2:esito");
                    map.put("ErroreRicetta", erroreRicetta);
                    map.put("codEsito", codEsito);
                    map.put("Esito", Esito);
                    map.put("TextContent", e.getTextContent());
                    // progPresc and tipoErrore reach only the ErroreRicetta object; the map keeps
                    // the element's whole TextContent instead.
                    ErroreRicetta errore = new ErroreRicetta(codEsito, Esito, parser.getValue(e, "ns2:progPresc"), parser.getValue(e, "ns2:tipoErrore"));
                    this.errori.add(errore);
                    this.ErroriRicetteList.add(map);
                }

                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element e = (Element) nlComunicazioni.item(i);
                    String Codice = parser.getValue(e, "ns2:codice");
                    String Messaggio = parser.getValue(e, "ns2:messaggio");

                    // The surname and name come from dropping the first 15 and 12 characters of
                    // the message. A shorter message throws, ending the loop, so that
                    // communication and all later ones are missing from the list.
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

    public String getcodAutenticazione(){
        return codAutenticazione;
    }

    public void setdataInserimento(String name)
    {
        dataInserimento = name;
    }

    public String getdataInserimento(){return dataInserimento;}

    public void setDescrizione(String name)
    {
        Descrizione = name;
    }

    public String getDescrizione(){
        return Descrizione;
    }

    public void setcodEsitoInterrogazione(String name)
    {
        codEsitoInterrogazione = name;
    }

    public String getcodEsitoInterrogazione()
    {
        return codEsitoInterrogazione;
    }

    public void setCodice(String name)
    {
        Codice = name;
    }

    public String getCodice(){
        return Codice;
    }

    /**
     * Returns the public field itself, not a copy, so edits through either path affect the same
     * list.
     */
    public ArrayList<HashMap<String, String>>getErroriRicetteList()  {
        return ErroriRicetteList;
    }

    public String getXml() {
        return xml;
    }

    public static class ErroreRicetta implements java.io.Serializable {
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

    public static class Comunicazione implements java.io.Serializable {
        public String Codice;
        public String Messaggio;

        public Comunicazione(){

        }

        public Comunicazione(String Codice, String Messaggio) {
            this.Codice = Codice;
            this.Messaggio = Messaggio;
        }
    }

    /**
     * Plain holder for one used-prescription record. Which fields are filled depends on the
     * constructor used; the rest stay null.
     */
    public static class Ricetta implements java.io.Serializable {
        public String    nre;
        public String    dataCompilazioneRicetta;
        public String    codAutenticazione;
        public String    cfAssistito;
        /**
         * Set only by the five-argument constructor; the parsing loop never fills it.
         */
        public String filepdf;
        public String    tipoPrescrizione;
        public String    lotto;


        public Ricetta(){

        }

        // only nre, dataCompilazioneRicetta and cfAssistito are stored
        public Ricetta(String nre, String dataCompilazioneRicetta, Date dataScadenza,  String cfAssistito, String codAutenticazione, String filepdf, String lotto) {

            this.nre                    = nre;
            this.dataCompilazioneRicetta    = dataCompilazioneRicetta;
            this.cfAssistito            = cfAssistito;

        }

        /**
         * Sets filepdf and codAutenticazione but leaves tipoPrescrizione and lotto null. As in the
         * six-argument form, codAutenticazione comes before cfAssistito.
         */
        public Ricetta(String nre, String dataCompilazioneRicetta, String codAutenticazione,  String cfAssistito, String filepdf) {

            this.nre                    = nre;
            this.dataCompilazioneRicetta    = dataCompilazioneRicetta;
            this.codAutenticazione       = codAutenticazione;
            this.cfAssistito            = cfAssistito;
            this.filepdf                = filepdf;

        }

        /**
         * The form the parser uses, which sets every field except filepdf.
         */
        public Ricetta(String nre, String dataCompilazioneRicetta, String tipoPrescrizione, String codAutenticazione,  String cfAssistito, String lotto) {

            this.nre                    = nre;
            this.dataCompilazioneRicetta    = dataCompilazioneRicetta;
            this.tipoPrescrizione       = tipoPrescrizione;
            this.codAutenticazione       = codAutenticazione;
            this.cfAssistito            = cfAssistito;
            this.lotto                  = lotto;
        }
    }
}
