/*
 * Holds the data of a certificate request: patient and address strings, diagnosis, dates, two
 * flags and a list of detail items. Callers either set the public fields and setters one by one,
 * or pass an XML string to the second constructor. That constructor parses the string into a DOM
 * and copies the text of the first element with each expected tag name into the matching field. It
 * then rewrites the release date into day/month/year form and turns each tip:DettaglioPrescrizione
 * element into a map appended to PrescrizioneItemsList.
 */
package it.fensario.tsmed;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvioRichiestaMalattia implements Serializable{
    private static final String TAG = "Invio Malattia Ogg";

    /**
     * The String fields from here through rep_provincia start empty, while agevolazioni and the
     * fields declared after it stay null until assigned, so an unfilled value may be either empty
     * or null depending on the field.
     */
    public String cognNome="";
    public String CFAssistito="";
    public String ana_Cognome="";
    public String ana_Nome="";
    public String ana_DataNascita="";
    public String ana_LuogoNascita="";
    public String res_indirizzo="";
    public String res_civico="";
    public String res_comune="";
    public String res_cap="";
    public String res_provincia="";
    public String indirizzo="";
    public String Citta="";
    public String provincia="";
    public String civico="";
    public String codDiagnosi="";
    public String noteDiagnosi="";
    public String dataRilascio="";
    public String dataCompilazione="";
    public String tipoCertificato="";
    public String tipoPrescrizione="";
    public String visita="";
    public String dataInizio="";
    public String dataFine="";
    public String Protocollo="";
    public String cap="";
    public String rep_cognome="";
    public String rep_indirizzo="";
    public String rep_civico="";
    public String rep_cap="";
    public String rep_comune="";
    public String rep_provincia="";
    /**
     * Filled through Boolean.parseBoolean, so it is true only when the element text is "true" in
     * any letter case; any other text gives false.
     */
    public boolean giornataLavorata;
    public boolean trauma;
    public String agevolazioni;


    private String ruoloMedico;
    private String cfMedico1;
    public String codRegione;
    private String pinCode;
    private String nre;

    public String nonEsente;

    private String codCatalogoPrescr;
    private String tipoRic;
    private String codStruttura;
    private String codASLAo;
    private String codiceAss;
    private String codSpecializzazione;
    private String notaProd;
    private String quantita;
    PrescriptionItem[] prescrizioneItems = null;
    /**
     * Holds one map per detail element, keyed by the prefixed child tag names such as
     * "tip:quantita". The list is created with the object and the constructor only appends to it.
     */
    public ArrayList<HashMap<String, String>> PrescrizioneItemsList      = new ArrayList<HashMap<String, String>>();


    /**
     * Keeps the exact string given to the parsing constructor, even when parsing fails partway.
     */
    private String xml;
    public InvioRichiestaMalattia(){

    }

    public InvioRichiestaMalattia(String irm){

        // Stored before the try block, so getXml returns the input even if every lookup below
        // fails.
        xml                 = irm;
        try{

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xml); // getting DOM element
            NodeList nl  = doc.getElementsByTagName("cert:invioMalattiaRequest");

            // getElementsByTagName matches the tag name as written, prefix included, so these
            // unprefixed names find only elements written without a prefix. If a tag is absent,
            // item(0) is null and getTextContent throws, which skips every later assignment and
            // the detail loop.
            codRegione  = doc.getElementsByTagName("codiceRegione").item(0).getTextContent();  // item(n) - 0 based
            codASLAo    = doc.getElementsByTagName("codiceAsl").item(0).getTextContent();
            indirizzo   = doc.getElementsByTagName("via").item(0).getTextContent();
            civico      = doc.getElementsByTagName("civico").item(0).getTextContent();
            cap         = doc.getElementsByTagName("cap").item(0).getTextContent();
            // When the document holds several cognome elements, only the first in document order
            // ends up in cognNome.
            cognNome    = doc.getElementsByTagName("cognome").item(0).getTextContent();

            dataRilascio = doc.getElementsByTagName("dataRilascio").item(0).getTextContent();
            dataInizio = doc.getElementsByTagName("dataInizio").item(0).getTextContent();
            dataFine = doc.getElementsByTagName("dataFine").item(0).getTextContent();

            noteDiagnosi = doc.getElementsByTagName("noteDiagnosi").item(0).getTextContent();
            giornataLavorata = Boolean.parseBoolean(doc.getElementsByTagName("giornataLavorata").item(0).getTextContent());
            trauma = Boolean.parseBoolean(doc.getElementsByTagName("trauma").item(0).getTextContent());
            agevolazioni  = doc.getElementsByTagName("agevolazioni").item(0).getTextContent();
            ruoloMedico  = doc.getElementsByTagName("ruoloMedico").item(0).getTextContent();
            tipoCertificato  = doc.getElementsByTagName("tipoCertificato").item(0).getTextContent();
            visita  = doc.getElementsByTagName("visita").item(0).getTextContent();
            // Rewrites the release timestamp in place: text in the form yyyy-MM-dd HH:mm:ss
            // becomes dd/MM/yyyy and the time is dropped. If parse throws, for instance on a value
            // with no time part, the empty catch keeps the text as read and parsing goes on.
            try {
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date data = formatter1.parse(dataRilascio);
                formatter1 = new SimpleDateFormat("dd/MM/yyyy");
                dataRilascio = formatter1.format(data);
            }
            catch (Exception e){
            }


            NodeList nlDett = doc.getElementsByTagName("inv:ElencoDettagliPrescrizioni");
            // Searches the whole document rather than inside the elements named above, so detail
            // elements are collected wherever they appear.
            NodeList nlr =  doc.getElementsByTagName("tip:DettaglioPrescrizione");

            // loop per ogni DettaglioPrescrizione
            for (int i = 0; i < nlr.getLength(); i++) {

                // A new map for each element keeps the items apart; each value is whatever
                // parser.getValue returns for that child tag.
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nlr.item(i);

                map.put("tip:codProdPrest", parser.getValue(e,"tip:codProdPrest"));
                map.put("tip:descrProdPrest", parser.getValue(e,"tip:descrProdPrest"));
                map.put("tip:codGruppoEquival" , parser.getValue(e, "tip:codGruppoEquival"));
                map.put("tip:descrGruppoEquival" , parser.getValue(e, "tip:descrGruppoEquival"));
                map.put("tip:testoLibero" , parser.getValue(e, "tip:testoLibero"));
                map.put("tip:descrTestoLiberoNote" , parser.getValue(e, "tip:descrTestoLiberoNote"));
                map.put("tip:nonSost" , parser.getValue(e, "tip:nonSost"));
                map.put("tip:codMotivazione" , parser.getValue(e, "tip:codMotivazione"));
                map.put("tip:notaProd" , parser.getValue(e, "tip:notaProd"));
                map.put("tip:quantita" , parser.getValue(e, "tip:quantita"));

                PrescrizioneItemsList.add(map);
            }



        }catch (Exception e){
            // Only the message is logged; the object is still built and keeps every field assigned
            // before the exception.
            Log.i(TAG, "->Ecc InvioRichiestaPrescrizione->" + e.getMessage());
        }


    }


    public String getPinCode() {
        return pinCode;
    }
    public void setPinCode(String pinCode) {
       this.pinCode = pinCode;
    }
    public String getCfMedico1() {
        return cfMedico1;
    }
    public void setCfMedico1(String cfMedico1) {
        this.cfMedico1 = cfMedico1;
    }
    public String getCodRegione() {
        return codRegione;
    }
    public void setCodRegione(String codRegione) {
        this.codRegione = codRegione;
    }
    public String getProvincia() {return provincia;}
    public void setProvincia(String provincia) { this.provincia = provincia;}
    public String getCitta() {
        return Citta;
    }
    public void setCitta(String Citta) {this.Citta = Citta;}
 public void setNonEsente(String nonEsente) {
        this.nonEsente = nonEsente;
    }
    public String getNonEsente() {
        return nonEsente;
    }
    public void setProtocollo(String protocollo) {
        Protocollo = protocollo;
    }
    public String getProtocollo() {
        return Protocollo;
    }

    public void setCodASLAo(String codASLAo) {
        this.codASLAo = codASLAo;
    }
    public String getCodASLAo() {
        return codASLAo;
    }
    public String getCodStruttura() {
        return  codStruttura;
    }
    public void setCodStruttura(String codStruttura) {
        this.codStruttura = codStruttura;
    }
    public void setTipoCertificato(String tipoCertificato) {this.tipoCertificato = tipoCertificato;}
    public String getTipoCertificato() {
        return tipoCertificato;
    }

    public void setCodDiagnosi(String codDiagnosi) {
        this.codDiagnosi = codDiagnosi;
    }
    public String getCodDiagnosi() {
        return codDiagnosi;
    }

    /**
     * Returns the array field as it stands; neither constructor assigns it, so it is null unless
     * set through its package-level access.
     */
    public PrescriptionItem[] getPrescriptions() {
        return prescrizioneItems;
    }

    /**
     * Returns the same list the constructor filled, not a copy, so changes made by the caller show
     * up in this object.
     */
    public ArrayList<HashMap<String, String>> getErroriRicetteList() {
        return PrescrizioneItemsList;
    }
    /**
     * Null for objects built with the no-argument constructor.
     */
    public String getXml() {
        return xml;
    }


}
