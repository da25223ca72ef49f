/*
 * Holds the data of a prescription request and can fill itself from an XML string: the second
 * constructor parses it into a DOM and copies the text of the first element for each inv:-prefixed
 * tag into the matching field. It then turns dataCompilazione from a timestamp into day/month/year
 * form and converts every tip:DettaglioPrescrizione element into a map appended to
 * PrescrizioneItemsList. An exception anywhere in that sequence is logged and ends the filling,
 * leaving the later fields at their defaults. The remaining getters and setters expose single
 * fields, and getXml returns the input string.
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

public class InvioRichiestaPrescrizione implements Serializable{
    private static final String TAG = "Response Ricetta Ogg";

    /**
     * No field in this class has an initialiser, so the no-argument constructor leaves every
     * String null and only PrescrizioneItemsList is non-null.
     */
    private String cfMedico1;
    public String codRegione;

    private String pinCode;
    private String nre;
    private String CFAssistito;
    private String CognNome;
    public String cognNome;
    public String AslAssistito;
    public String indirizzo;
    public String Citta;
    public String provincia;
    public String CAP;
    public String codEsenzione;
    public String nonEsente;
    public String oscuramDati;
    public String tipoPrescrizione;
    public String codDiagnosi;
    public String descrizioneDiagnosi;
    public String priorita;
    public String tipoAccesso;
    private String nonSost;
    private String descrTestoLiberoNote;
    private String codCatalogoPrescr;
    private String codGruppoEquival;
    private String descrGruppoEquival;
    private String tipoRic;
    public String dataCompilazione;
    public String provAssistito;
    public String tipoVisita;
    private String codMotivazione;
    private String codStruttura;
    private String codASLAo;
    private String codiceAss;
    private String codSpecializzazione;
    private String notaProd;
    private String quantita;
    private String motivazNote;
    PrescriptionItem[] prescrizioneItems = null;
    /**
     * One map per detail element, keyed by the child tag names with their tip: prefix;
     * getErroriRicetteList hands out this same list.
     */
    public ArrayList<HashMap<String, String>> PrescrizioneItemsList      = new ArrayList<HashMap<String, String>>();


    private String xml;

    // Costruttore di default (senza argomenti)
    public InvioRichiestaPrescrizione(){

    }

    // XML
    public InvioRichiestaPrescrizione(String xmlRicetta){

        // Assigned first, so the raw text stays reachable through getXml whatever happens during
        // parsing.
        xml                 = xmlRicetta;
        try{

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xml); // getting DOM element
            NodeList nl  = doc.getElementsByTagName("inv:InvioPrescrittoRichiesta");

            // The lookup matches the qualified name, so the inv: prefix must appear exactly as
            // written. A missing element makes item(0) null, getTextContent then throws, and the
            // catch at the end skips every assignment below.
            cfMedico1  =  doc.getElementsByTagName("inv:cfMedico1").item(0).getTextContent();
            codRegione =  doc.getElementsByTagName("inv:codRegione").item(0).getTextContent();
            codASLAo =  doc.getElementsByTagName("inv:codASLAo").item(0).getTextContent();
            // Fills the public cognNome, the field getCognNome and setCognNome work on.
            cognNome =  doc.getElementsByTagName("inv:cognNome").item(0).getTextContent();
            AslAssistito =  doc.getElementsByTagName("inv:aslAssistito").item(0).getTextContent();
            indirizzo =  doc.getElementsByTagName("inv:indirizzo").item(0).getTextContent();
            oscuramDati =  doc.getElementsByTagName("inv:oscuramDati").item(0).getTextContent();
            tipoPrescrizione =  doc.getElementsByTagName("inv:tipoPrescrizione").item(0).getTextContent();


            codEsenzione = doc.getElementsByTagName("inv:codEsenzione").item(0).getTextContent();
            nonEsente = doc.getElementsByTagName("inv:nonEsente").item(0).getTextContent();
            codDiagnosi = doc.getElementsByTagName("inv:codDiagnosi").item(0).getTextContent();
            priorita = doc.getElementsByTagName("inv:classePriorita").item(0).getTextContent();
            descrizioneDiagnosi = doc.getElementsByTagName("inv:descrizioneDiagnosi").item(0).getTextContent();
            dataCompilazione = doc.getElementsByTagName("inv:dataCompilazione").item(0).getTextContent();
            // Converts the value in place: text shaped like yyyy-MM-dd HH:mm:ss becomes dd/MM/yyyy
            // with the time dropped. When parse throws, for example on a bare date, the empty
            // catch keeps the original text and the remaining tags are still read.
            try {
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date data = formatter1.parse(dataCompilazione);
                formatter1 = new SimpleDateFormat("dd/MM/yyyy");
                dataCompilazione = formatter1.format(data);
            }
            catch (Exception e){
            }

            provAssistito = doc.getElementsByTagName("inv:provAssistito").item(0).getTextContent();
            // Reads the same first inv:codRegione element again, so codRegione keeps the value
            // assigned at the start.
            codRegione = doc.getElementsByTagName("inv:codRegione").item(0).getTextContent();


            NodeList nlDett = doc.getElementsByTagName("inv:ElencoDettagliPrescrizioni");
            // Collected from the whole document rather than from the list element found just
            // above, so detail elements anywhere in the tree are included.
            NodeList nlr =  doc.getElementsByTagName("tip:DettaglioPrescrizione");

            // loop per ogni DettaglioPrescrizione
            for (int i = 0; i < nlr.getLength(); i++) {

                // A fresh map per detail element stops entries from different items overwriting
                // each other; each value is whatever parser.getValue returns for that child tag.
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
            // Logs only the exception message; the constructor still returns normally with the
            // fields assigned before the failure.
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

    /**
     * CAP is never read by the XML constructor, so this returns null unless setCap was called.
     */
    public String getCap() {return CAP;}
    public void setCap(String CAP) {this.CAP = CAP;}

    public String getCognNome() {return cognNome;}
    public void setCognNome(String CognNome) {this.cognNome = CognNome;}

    public void setNonEsente(String nonEsente) {
        this.nonEsente = nonEsente;
    }
    public String getNonEsente() {
        return nonEsente;
    }
    public void setCodEsenzione(String codEsenzione) {
        this.codEsenzione = codEsenzione;
    }
    public String getCodEsenzione() {
        return codEsenzione;
    }
    public void setCodASLAo(String codASLAo) {
        this.codASLAo = codASLAo;
    }
    public String getCodASLAo() {
        return codASLAo;
    }
    public String getCodStruttura() { return  codStruttura; }
    public void setCodStruttura(String codStruttura) {
        this.codStruttura = codStruttura;
    }
    public void setTipoVisita(String tipoVisita) {
        this.tipoVisita = tipoVisita;
    }
    public String getTipoVisita() {
        return tipoVisita;
    }
    public void setCodDiagnosi(String codDiagnosi) {
        this.codDiagnosi = codDiagnosi;
    }
    public String getCodDiagnosi() {
        return codDiagnosi;
    }
    public void setDescrizioneDiagnosi(String descrizioneDiagnosi) {
        this.descrizioneDiagnosi = descrizioneDiagnosi;
    }
    public String getDescrizioneDiagnosi() {
        return descrizioneDiagnosi;
    }


    /**
     * Returns the array field unchanged; neither constructor assigns it, so it stays null unless
     * set through package access.
     */
    public PrescriptionItem[] getPrescriptions() {
        return prescrizioneItems;
    }

    /**
     * Returns the list filled by the constructor itself, not a copy, so a caller that edits it
     * changes this object's data.
     */
    public ArrayList<HashMap<String, String>> getErroriRicetteList() {
        return PrescrizioneItemsList;
    }
    /**
     * Null when the object came from the no-argument constructor.
     */
    public String getXml() {
        return xml;
    }


}
