package it.fensario.tsmed;

import java.io.Serializable;

/**
 * One line of a prescription: drug or exam code, descriptions, quantity and notes.
 */
public class PrescriptionItem implements Serializable {

    public String Descrizione = "";
    public String codicePrestazione = "";
    // drugs: equivalence group code; exams: catalogue code
    public String codicePrestazione2 = "";
    public String DescrizioneGruppoEquivalente = "";
    // non-substitutability reason code ("" = substitutable)
    public String Prescrizione1 = "";
    // drugs: nota AIFA; exams: access type
    public String note1 = "";
    public int qta;

    public PrescriptionItem(String descrizione, String codicePrestazione, String codicePrestazione2, int qta,
                            String note1, String prescrizione1, String descrizioneGruppoEquivalente) {
        this.Descrizione = nn(descrizione);
        this.codicePrestazione = nn(codicePrestazione);
        this.codicePrestazione2 = nn(codicePrestazione2);
        this.qta = qta;
        this.note1 = nn(note1);
        this.Prescrizione1 = nn(prescrizione1);
        this.DescrizioneGruppoEquivalente = nn(descrizioneGruppoEquivalente);
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
