/*
 * Reads the XML reply to a prescription lookup into public header fields, a list of prescribed
 * items, and lists of errors and messages for the doctor. The constructor parses the reply once
 * and reads each header tag only when it is present, so absent tags leave fields at their initial
 * values. Line items are built according to the prescription type read earlier, so the header must
 * be read first. A static table, filled once at class load, turns a status code into its
 * description through getStatoRicetta. Any exception in the main reading path is logged and stops
 * all later steps.
 */
package it.fensario.tsmed;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseVisualizzaRicetta implements Serializable {
    private static final String TAG = "ResponseVisRicetta";
    public  String ContentText;
    public String nre="";
    public String codAutenticazione="";
    public String cognNome="";
    /**
     * Unlike most header fields these three start as null, so a reply without the tag leaves them
     * null rather than "".
     */
    public String cfMedico1;
    public String codASLAo;
    public String codRegione;
    public String indirizzo="";
    public String tipoPrescrizione="";
    public String codEsenzione="";
    public String descrizioneDiagnosi="";
    public String dataCompilazione="";
    public String oscuramDati="";
    public String tipoVisita="";
    public String statoProcesso="";
    /**
     * Filled from the reply; the switch in the constructor takes the same path for every value.
     */
    public String codEsitoVisualizzazione="";
    public String CognomeMedico="";
    public String NomeMedico="";

    public String dataInserimento=""; //dataInserimento
    private String Descrizione;
    private String Codice;
    private double amount;
    /**
     * Not set by the constructor; only the setter changes it.
     */
    public String  codEsitoInterrogazione="";
    /**
     * Shared by every instance and read only through getStatoRicetta.
     */
    private static final Map<String, String> map = new HashMap<>();
    public String xml;
    public List<ErroreRicetta> errori = new ArrayList<ErroreRicetta>();
    public List<Comunicazione> comunicazioni = new ArrayList<Comunicazione>();
    /**
     * One item per DettaglioPrescrizione element whose prescription type is F or P, in document
     * order.
     */
    public List<PrescriptionItem> Prescriptions = new ArrayList<PrescriptionItem>();
    /**
     * Kept in step with errori: the i-th map and the i-th record come from the same error element.
     */
    private  ArrayList<HashMap<String, String>> ErroriRicetteList = new ArrayList<HashMap<String, String>>();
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
    //stati ricetta
    static{
        // Keys are unpadded decimal strings from "1" to "10".
        map.put("1", "Lotto non associato");
        map.put("2", "Lotto associato");
        map.put("3", "Ricetta da erogare");
        map.put("4", "Ricetta annullata dal Prescrittore");
        map.put("5", "Ricetta in corso");
        map.put("6", "Ricetta sospesa");
        map.put("7", "Singola prescrizione erogata");
        map.put("8", "Ricetta erogata");
        map.put("9", "Ricetta annullata");
        map.put("10", "Ricetta scaduta");
    }
    /*
     <Esito>
     <codEsito>1</codEsito>
     <esito>In data prescrizione il medico soffre di sospensione cautelare</esito>
     <progPresc>000001</progPresc>
     <tipoErrore>1</tipoErrore>
     </Esito>
      */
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
     * Leaves every field at its initializer, with empty lists and null for the three fields that
     * have no initializer.
     */
    public ResponseVisualizzaRicetta(){
    }

    public ResponseVisualizzaRicetta(String xml)
    {
        this.xml=xml;
        Document doc;
        XMLParser parser = new XMLParser();
        // Parsing runs outside the try, so anything getDomElement throws reaches the caller. If it
        // returns null instead, the first lookup below throws and is caught, leaving every field
        // at its initial value.
        doc = parser.getDomElement(xml); // getting DOM element

        try{

            // A missing header tag is skipped and its field keeps its initial value.
            if (doc.getElementsByTagName("ns2:nre").item(0) != null)
                nre=doc.getElementsByTagName("ns2:nre").item(0).getTextContent();
            // Example: "2016-08-01 13:43:42" parses and is stored as written, while "01/08/2016
            // 13:43:42" throws ParseException and dataCompilazione stays "". The original string
            // is stored, not the parsed Date. SimpleDateFormat.parse need not consume the whole
            // text, so a value with extra trailing characters is also accepted.
            if (doc.getElementsByTagName("ns2:dataCompilazione").item(0) != null) {
                String dataString = doc.getElementsByTagName("ns2:dataCompilazione").item(0).getTextContent();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // la data viene accettata solo se ha il formato atteso
                    sdf.parse(dataString);
                    this.dataCompilazione=dataString ;
                    Log.i(TAG, "-> onPostExecute() ns2:dataCompilazione()dataCompilazione:->" + this.dataCompilazione);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.i(TAG, "-> onPostExecute() ns2:dataCompilazione()ParseException:->" + e.getMessage());
                }

            }
            // Only cognNome, codEsenzione, descrizioneDiagnosi and oscuramDati have their own try.
            try {
                if (doc.getElementsByTagName("ns2:cognNome").item(0) != null) {
                    cognNome=doc.getElementsByTagName("ns2:cognNome").item(0).getTextContent();
                }
            }catch (Exception exPar){    }
            // From here through tipoPrescrizione there is no local try, so a failure ends the
            // whole read at the outer catch.
            if (doc.getElementsByTagName("ns2:cfMedico1").item(0) != null) {
                cfMedico1=doc.getElementsByTagName("ns2:cfMedico1").item(0).getTextContent();
            }
            if (doc.getElementsByTagName("ns2:codASLAo").item(0) != null) {
                codASLAo=doc.getElementsByTagName("ns2:codASLAo").item(0).getTextContent();
            }
            if (doc.getElementsByTagName("ns2:codRegione").item(0) != null) {
                codRegione=doc.getElementsByTagName("ns2:codRegione").item(0).getTextContent();
            }
            // Must be read before the item loop, which chooses how to read each item from it; if
            // the tag is absent it stays "" and no items are added.
            if (doc.getElementsByTagName("ns2:tipoPrescrizione").item(0) != null) {
                tipoPrescrizione=doc.getElementsByTagName("ns2:tipoPrescrizione").item(0).getTextContent();
            }

            try {

                if (doc.getElementsByTagName("ns2:codEsenzione").item(0) != null) {
                    codEsenzione = doc.getElementsByTagName("ns2:codEsenzione").item(0).getTextContent();
                }
            }catch (Exception exPar){}

            try {

                if (doc.getElementsByTagName("ns2:descrizioneDiagnosi").item(0) != null) {
                    descrizioneDiagnosi = doc.getElementsByTagName("ns2:descrizioneDiagnosi").item(0).getTextContent();
                }
            }catch (Exception exPar){}
            if (doc.getElementsByTagName("ns2:tipoVisita").item(0) != null) {
                tipoVisita = doc.getElementsByTagName("ns2:tipoVisita").item(0).getTextContent();
            }
            if (doc.getElementsByTagName("ns2:statoProcesso").item(0) != null) {
                statoProcesso=doc.getElementsByTagName("ns2:statoProcesso").item(0).getTextContent();
            }
            if (doc.getElementsByTagName("ns2:codAutenticazione").item(0) != null) {
                codAutenticazione=doc.getElementsByTagName("ns2:codAutenticazione").item(0).getTextContent();
            }
            if (doc.getElementsByTagName("ns2:codEsitoVisualizzazione").item(0) != null) {
                codEsitoVisualizzazione=doc.getElementsByTagName("ns2:codEsitoVisualizzazione").item(0).getTextContent();
            }
            try {
                // No presence check here: a missing tag throws a NullPointerException, caught
                // right here, and oscuramDati stays "".
                oscuramDati = doc.getElementsByTagName("ns2:oscuramDati").item(0).getTextContent();
            }catch (Exception eOscu){}

            // Each case only breaks, so parsing goes on the same way for every result code,
            // including codes not listed.
            switch(codEsitoVisualizzazione)
            {

                case "0000": //ricetta trovata
                    break;
                case "0001": //ricetta non trovata
                    break;
                case "9999": //errore esecuzione transazione
                    break;
            }

            // Looked up without the ns2: prefix used for the header tags; each child value is read
            // inside the current item element.
            NodeList nl = doc.getElementsByTagName("DettaglioPrescrizione");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);

                switch(tipoPrescrizione)
                {
                    // For type F the description falls back to descrProdPrest when
                    // descrGruppoEquival is empty, as in the sample below, and notaProd goes in
                    // the fifth argument.
                    case "F":
                        //elementSFTM --> Sistema FarmaciT-M
                        String codProdPrest=parser.getValue(e, "codProdPrest");
                        String descrGruppoEquival=parser.getValue(e, "descrGruppoEquival");
                        String codGruppoEquival=parser.getValue(e, "codGruppoEquival");
                        String notaProd=parser.getValue(e, "notaProd");
                        // An empty or non-integer quantita throws NumberFormatException. The outer
                        // catch then ends the read, so later items, errors and messages are lost.
                        int quantita=Integer.parseInt(parser.getValue(e, "quantita"));
                        String descrProdPrest=parser.getValue(e, "descrProdPrest");
                        PrescriptionItem prescription =new PrescriptionItem(descrGruppoEquival.isEmpty() ? descrProdPrest : descrGruppoEquival,codProdPrest, codGruppoEquival,quantita,notaProd,"","descrizione2");
                        Prescriptions.add(prescription);
                        break;
                    // For type P the description is always descrProdPrest, the third argument is
                    // codCatalogoPrescr, and tipoAccesso takes the place of notaProd.
                    case "P":
                        String codProdPrest1=parser.getValue(e, "codProdPrest");
                        String descrProdPrest1=parser.getValue(e, "descrProdPrest");
                        String codCatalogoPrescr1=parser.getValue(e, "codCatalogoPrescr");
                        String tipoAccesso=parser.getValue(e, "tipoAccesso");
                        int quantita1=Integer.parseInt(parser.getValue(e, "quantita"));
                        PrescriptionItem prescription1 =new PrescriptionItem(descrProdPrest1,codProdPrest1, codCatalogoPrescr1,quantita1,tipoAccesso,"","descrizione2");
                        Prescriptions.add(prescription1);
                        break;
                }

             /*   <DettaglioPrescrizione>
                <codGruppoEquival/>
                <codProdPrest>91666</codProdPrest>
                <descrGruppoEquival/>
                <descrProdPrest>E-10ALPHA 10 COMPRESSE </descrProdPrest>
                <notaProd>DM 1</notaProd>
                <quantita>1</quantita>
                </DettaglioPrescrizione>*/


            }


            // Matched with its ns2: prefix, unlike DettaglioPrescrizione.
            NodeList nlErrori = doc.getElementsByTagName("ns2:ErroreRicetta");
            Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nlErrori.getLength());
            for (int i = 0; i < nlErrori.getLength(); i++) {
                // This local map hides the static status table for the rest of the loop body.
                HashMap<String, String> map = new HashMap<String, String>();
                Element elErrore = (Element) nlErrori.item(i);
                    Log.i(TAG, "-> ElencoErroriRicette()ErroreRicetta->" + i + " " + parser.getValue(elErrore, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> ElencoErroriRicette()codEsito->" + i + " " + parser.getValue(elErrore, "ns2:codEsito"));
                    Log.i(TAG, "-> ElencoErroriRicette()Esito->" + i + " " + parser.getValue(elErrore, "ns2:esito"));
                Log.i(TAG, "-> ElencoErroriRicette()Esito getTextContent->" + i + " " + elErrore.getTextContent());
                String ErroreRicetta=parser.getValue(elErrore, "ns2:ErroreRicetta");
                String codEsito=parser.getValue(elErrore, "ns2:codEsito");
                String Esito=parser.getValue(elErrore, "ns2:esito");
                    map.put("ErroreRicetta", ErroreRicetta);
                    map.put("codEsito", codEsito);
                    map.put("Esito", Esito);
                    map.put("TextContent", elErrore.getTextContent());
                    // progPresc and tipoErrore go only into the record, not into the map.
                    ErroreRicetta erroreRicetta = new ErroreRicetta(codEsito, Esito, parser.getValue(elErrore, "ns2:progPresc"), parser.getValue(elErrore, "ns2:tipoErrore"));
                    errori.add(erroreRicetta);
                    ErroriRicetteList.add(map);

            }

            //visualizzazione medico x ricetta
            NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
            Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
            for (int i = 0; i < nlComunicazioni.getLength(); i++)
            {
                Element e = (Element) nlComunicazioni.item(i);
                String codice=parser.getValue(e, "ns2:codice");
                String messaggio=parser.getValue(e, "ns2:messaggio");
                // Codes 0199 and 0198 fill the surname and first name by dropping a fixed prefix
                // of 15 and 12 characters. A shorter message throws, and the outer catch drops
                // this and all later messages.
                if (codice.equals("0199")) {
                    this.CognomeMedico=messaggio.substring(15);
                }
                if (codice.equals("0198")) {
                    this.NomeMedico=messaggio.substring(12);
                }
                Comunicazione comunicazione=new Comunicazione(codice,messaggio);
                comunicazioni.add(comunicazione);

            }


    } catch (Exception e) {
        // Only the message is logged; fields and lists keep what was filled before the failure.
        Log.i(TAG, "onPostExecute->Exception nl.visualizza ric()" + e.getMessage());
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

    public void setcodEsitoInterrogazione(String codEsitoInterrogazione)
    {
        this.codEsitoInterrogazione =codEsitoInterrogazione;
    }

    public String getcodEsitoInterrogazione()
    {
        return this.codEsitoInterrogazione;
    }
    public void setCodice(String Codice)
    {
        this.Codice =Codice;
    }

    public String getCodice()
    {
        return this.Codice;
    }

    /**
     * Maps a status code to its description; "" for an unknown code, including padded forms such
     * as "01".
     */
    public String getStatoRicetta(String Codice)
    {
        String statoS="";
        try {
              // HashMap accepts a null key, so a null Codice finds nothing and returns "".
              // Example: "8" returns "Ricetta erogata".
              if (map.containsKey(Codice)) statoS= map.get(Codice);
        }catch(Exception eM){}
        return statoS;
    }
    public ArrayList<HashMap<String, String>> getErroriRicetteList()
    {
        // Returns the live list, not a copy, so changes made by the caller show in this object.
        return this.ErroriRicetteList;
    }
    public String getXml()
    {
        return this.xml;
    }


}
