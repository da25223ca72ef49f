/*
 * Mutable record for one patient, covering identity, dates, contacts, domicile and birthplace,
 * plus a list of codes. All fields are public and read or set directly; the list adapter shows
 * Cognome, Nome, Comune_Domicilio and Via_Domicilio.
 */
package it.fensario.tsmed;

import java.util.List;

public class Assistito {

    public String cf;
    public String CODICE_SSN;
    public String Cognome;
    public String Nome;
    public String Sesso;
    public String Stato;
    public String Cell;
    public String Email;
    public String Data_Nascita;
    public String Data_SCELTA;
    public String DATA_REVOCA;
    public String Note;
    public String Tel;
    public String Tipo_Assistito;
    /// domicilio
    public String CAP_Domicilio;
    public String Comune_Domicilio;
    public String PV_Domicilio;
    public String Civico_Domicilio;
    public String Via_Domicilio;
    /// nascita
    public String Comune_Nascita;
    public String Pv_Nascita;

    public List<String> CODICI_ESENZ;





}
