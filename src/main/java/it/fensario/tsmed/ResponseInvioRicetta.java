/*
 * Turns the XML reply to a prescription submission into public fields and lists that callers read
 * directly. The constructor takes one of two paths. A reply prefixed with the server-failure
 * marker is stripped and only its SOAP faultstring is kept. Any other reply is parsed for its
 * result code, the fields that code calls for, the receipt text, and then every ErroreRicetta and
 * Comunicazione element in document order. Any exception during parsing is logged and swallowed,
 * so the object keeps the fields filled before the failure and the rest keep their initial values.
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

public class ResponseInvioRicetta implements Serializable {
    private static final String TAG = "Response Invio Ricetta";

    public String xml;
    public String ContentText; //testo ottenuto quando invio un ricetta
    public String nre = "";
    public String codAutenticazione = "";

    public String dataInserimento = ""; //dataInserimento
    private String Descrizione;
    public String Codice;
    private double amount;
    public String  codEsitoInserimento="";
    public String pdfPromemoria = "";
    public String CognomeMedico="";
    public String NomeMedico="";
    /**
     * Not filled by either constructor; stays null unless assigned from outside.
     */
    public PrescriptionItem prescrizioni[];
    /**
     * Filled in step with ErroriRicetteList, one entry per error element, so index i in both lists
     * refers to the same element.
     */
    public List<ErroreRicetta> errori = new ArrayList<ErroreRicetta>();  //lista x comunicare errori
    public List<Comunicazione> comunicazioni = new ArrayList<Comunicazione>();  //lista x mostrare messaggi medico
    /**
     * Each map has the keys ErroreRicetta, codEsito, Esito and TextContent; TextContent is the
     * joined text of the whole error element.
     */
    public ArrayList<HashMap<String, String>> ErroriRicetteList = new ArrayList<HashMap<String, String>>();

    /*
    <codEsitoInserimento>0000</codEsitoInserimento>
    <nre>NREIETW180L6TXJV</nre>
    <codAutenticazione>104785aaaabbb</codAutenticazione>
    <dataInserimento>01/08/2016 13:43:42</dataInserimento>
    <pdfPromemoria>JVBERi0xLjQKJcOkw7zDtsOfCjIgMCBvYmoKPDwvTGVuZ3...==</pdfPromemoria>
    <!--Optional:-->

    <codEsitoInserimento>0001</codEsitoInserimento>
    <codErrore>0068</codErrore>
    <dataInserimento>01/08/2016 13:43:42</dataInserimento>
    <descrizione>Il prescritto non presenta dato anagrafico valido</descrizione>

    <codEsitoInserimento>9999</codEsitoInserimento>
    <errore>Errore generico</errore>
    */
    public static class ErroreRicetta implements Serializable{
        public String codEsito;
        public String Esito;
        public String progPresc;
        public String tipoErrore;
        /**
         * The no-argument constructor leaves all four fields null.
         */
        public ErroreRicetta(){
        }
        public ErroreRicetta(String codEsito,String Esito,String progPresc,String tipoErrore){
            this.codEsito=codEsito;
            this.Esito=Esito;
            this.progPresc=progPresc;
            this.tipoErrore=tipoErrore;
        }
    }

    public static class Comunicazione implements Serializable{
        public String Codice;
        public String Messaggio;
        public Comunicazione(){
        }
        public Comunicazione(String Codice,String Messaggio){
            this.Codice=Codice;
            this.Messaggio=Messaggio;
        }
    }

    /**
     * Leaves every field at its initializer, so codEsitoInserimento is "" and both lists are empty
     * rather than null.
     */
    public ResponseInvioRicetta(){


    }

    public ResponseInvioRicetta(String xml)
    {
        XMLParser parser = new XMLParser();
        Document doc;

            try {
                // The marker is 34 characters long, so substring(34) keeps exactly the text after
                // it; a null xml throws here and is caught below, leaving every initial value.
                if(xml.startsWith("Fallito.Risposta server non valida")) {
                    this.xml=xml.substring(34);
                    doc = parser.getDomElement(this.xml); // getting DOM element
                    // Set before the faultstring lookup, so the result code reads "Fallito" even
                    // when no faultstring element exists and the next lines throw.
                    codEsitoInserimento = "Fallito";
                    Log.i(TAG, "-> onPostExecute()  doc.xml():->" + this.xml);
                    NodeList nl = doc.getElementsByTagName("faultstring");
                    ContentText = nl.item(0).getTextContent();

                }
                else{
                    // Stored before parsing, so getXml returns the raw reply even if every later
                    // step fails.
                    this.xml=xml;
                    doc = parser.getDomElement(xml); // getting DOM element
                    // A reply without codEsitoInserimento throws here, leaving the code "" and
                    // skipping the switch, the receipt text and both loops.
                    codEsitoInserimento=doc.getElementsByTagName("codEsitoInserimento").item(0).getTextContent();


                 // A code outside the three cases reads no extra fields; "9999" likewise reads
                 // nothing and leaves nre, codAutenticazione, dataInserimento and pdfPromemoria as
                 // "".
                 switch (codEsitoInserimento)
                    {
                        case "0000":
                            // On success all four tags are required: the first missing one throws,
                            // and the later fields and both lists stay empty.
                            codAutenticazione=doc.getElementsByTagName("codAutenticazione").item(0).getTextContent();
                            dataInserimento=doc.getElementsByTagName("dataInserimento").item(0).getTextContent();
                            nre=doc.getElementsByTagName("nre").item(0).getTextContent();
                            pdfPromemoria=doc.getElementsByTagName("pdfPromemoria").item(0).getTextContent();
                            Log.i(TAG, "ResponseInvioRicetta-> pdfPromemoria:" + pdfPromemoria);
                            Log.i(TAG, "ResponseInvioRicetta-> codEsitoInserimento()" + codEsitoInserimento);
                            break;
                        case "9999": //esito fallito
                            break;
                        case "0001": //esito fallito
                            // A "0001" reply may lack any of these four tags; an absent one
                            // reads as "" and the error and message loops below still run.
                            codAutenticazione=parser.getValue(doc.getDocumentElement(), "codAutenticazione");
                            dataInserimento=parser.getValue(doc.getDocumentElement(), "dataInserimento");
                            nre=parser.getValue(doc.getDocumentElement(), "nre");
                            pdfPromemoria=parser.getValue(doc.getDocumentElement(), "pdfPromemoria");
                            Log.i(TAG, "ResponseInvioRicetta-> pdfPromemoria:" + pdfPromemoria);
                            Log.i(TAG, "ResponseInvioRicetta-> codAutenticazione()" + codAutenticazione);
                            break;
                    }

                    // If no InvioPrescrittoRicevuta element exists this throws, and neither the
                    // error loop nor the message loop runs.
                    ContentText = doc.getElementsByTagName("InvioPrescrittoRicevuta").item(0).getTextContent();

                    // Tag names are matched with their ns2: prefix exactly as written, so an error
                    // element carrying another prefix is not found.
                    NodeList nl = doc.getElementsByTagName("ns2:ErroreRicetta");

                    /*
                     <ErroreRicetta>
                     <codEsito>1</codEsito>S
                     <esito>In data prescrizione il medico soffre di sospensione cautelare</esito>
                     <progPresc>000001</progPresc>
                     <tipoErrore>1</tipoErrore>
                    </ErroreRicetta>
                    */
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Children are read through getValue on this element, so the values come
                        // from inside the current error and not from the whole document.
                        Element e = (Element) nl.item(i);
                        String codEsito = "",Esito="",tipoErrore="",ErroreRicetta="";
                        ErroreRicetta=parser.getValue(e, "ns2:ErroreRicetta");
                        codEsito=parser.getValue(e, "ns2:codEsito");
                        Esito=parser.getValue(e, "ns2:esito");
                        tipoErrore=parser.getValue(e, "ns2:tipoErrore");
                          map.put("ErroreRicetta", ErroreRicetta);
                            map.put("codEsito", codEsito);
                            map.put("Esito", Esito);
                            map.put("TextContent", e.getTextContent());
                            // progPresc goes only into the record, not into the map.
                            ErroreRicetta erroreRicetta=new ErroreRicetta(codEsito,Esito,parser.getValue(e, "ns2:progPresc"),tipoErrore);
                            errori.add(erroreRicetta);
                            ErroriRicetteList.add(map);


                    }

                    //visualizzazione medico x ricetta
                    NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                    for (int i = 0; i < nlComunicazioni.getLength(); i++)
                    {
                        Element e = (Element) nlComunicazioni.item(i);
                        String codice=parser.getValue(e, "ns2:codice");
                        String messaggio=parser.getValue(e, "ns2:messaggio");
                        // Codes 0199 and 0198 fill the surname and first name by dropping a fixed
                        // prefix of 15 and 12 characters. A shorter message throws
                        // StringIndexOutOfBoundsException, which ends the loop through the outer
                        // catch and loses this and later messages.
                        if (codice.equals("0199")) {
                            this.CognomeMedico=messaggio.substring(15);
                        }
                        if (codice.equals("0198")) {
                            this.NomeMedico=messaggio.substring(12);
                        }
                        // Every message, including 0199 and 0198, is also kept whole in
                        // comunicazioni.
                        Comunicazione comunicazione=new Comunicazione(codice,messaggio);
                        comunicazioni.add(comunicazione);

                    }

                }

            } catch (Exception e) {
                // Only the message is logged; the caller gets a partly filled object, with no sign
                // of the failure other than fields left at their initial values.
                Log.i(TAG, "ResponseInvioRicetta-> exc:" + e.getMessage());
            }


    }

    public void setNRE(String nre)
    {
        this.nre=nre;
    }
    public String getNRE()
    {
        return this.nre;
    }

    public void setcodAutenticazione(String codAutenticazione)
    {
        this.codAutenticazione=codAutenticazione;
    }

    public String getcodAutenticazione()
    {
        return this.codAutenticazione;
    }

    public void setdataInserimento(String dataInserimento)
    {
        this.dataInserimento =dataInserimento;
    }

    public String getcodEsitoInserimento()
    {
        return this.codEsitoInserimento;
    }

    public String getdataInserimento()
    {
        return this.dataInserimento;
    }

    public void setDescrizione(String Descrizione)
    {
        this.Descrizione =Descrizione;
    }

    public String getDescrizione()
    {
        return this.Descrizione;
    }
    public void setCodice(String Codice)
    {
        this.Codice =Codice;
    }

    public String getCodice()
    {
        return this.Codice;
    }
    public void setcodEsitoInserimento(String codEsitoInserimento)
    {
        this.codEsitoInserimento =codEsitoInserimento;
    }

    /**
     * Returns the live list, so changes made by the caller show in this object.
     */
    public ArrayList<HashMap<String, String>> getErroriRicetteList()
    {
        return this.ErroriRicetteList;
    }

    public String getXml()
    {
        return this.xml;
    }



}
