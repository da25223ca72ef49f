/*
 * Collects a patient tax code, prescription items and options, then sends an encrypted
 * prescription request from a background task and opens the result screen. Patient details come
 * from the local registry in CaricaPaziente and are held in fields that the task reads while
 * building the request. Each item picked in a search screen returns through onActivityResult, is
 * appended to items and is listed on screen. Invia reloads the patient, encrypts PIN and tax code
 * with the region's certificate and passes nine strings to InviaRichiesta, whose switch on the
 * region code picks the sender.
 */
package it.fensario.tsmed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * New prescription for one patient (extras CFId and CFAssistito, either may be absent): items come
 * from the drug picker (the exam picker in NuovaRicettaEsamiActivity), the request goes to Sistema TS
 * or, for region 010, to SIRPE, and ResponseInvioActivity shows the reply.
 */
public class NuovaRicettaFarmacologicaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Nuova Ricetta";
    /**
     * SOAP action header sent with every submission, by both senders.
     */
    static final String SOAPAction_Invio = "http://invioprescritto.wsdl.dem.sanita.finanze.it/InvioPrescritto";

    /**
     * Set by the subclass constructor, so it already holds its value when onCreate reads it for
     * the title, the exam panel and the picker choice.
     */
    boolean esami = false;
    EditText etCF, etQta, etEsenzione, etDiagnosi;
    CheckBox cbOscura;
    Spinner spPriorita, spAccesso;
    TextView tvPaziente;
    LinearLayout llItems;
    /**
     * Items in the order they were added; the task copies them into an array at send time.
     */
    ArrayList<PrescriptionItem> items = new ArrayList<>();
    /**
     * Patient fields shared by CaricaPaziente, the send task and the result intent; they start
     * empty, and CaricaPaziente only overwrites them when it finds a row.
     */
    String CFAssistito = "", cognNome = "", indirizzo = "", cap = "", citta = "", provincia = "", aslAss = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuova_ricetta);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(esami ? "Nuova ricetta esami" : "Nuova ricetta farmaci");

        etCF = findViewById(R.id.editTextNR_CF);
        etQta = findViewById(R.id.editTextNR_Qta);
        etEsenzione = findViewById(R.id.editTextNR_Esenzione);
        etDiagnosi = findViewById(R.id.editTextNR_Diagnosi);
        cbOscura = findViewById(R.id.checkBoxNR_Oscura);
        spPriorita = findViewById(R.id.spinnerNR_Priorita);
        spAccesso = findViewById(R.id.spinnerNR_Accesso);
        tvPaziente = findViewById(R.id.textViewNR_Paziente);
        llItems = findViewById(R.id.llNR_Items);
        findViewById(R.id.llNR_Esami).setVisibility(esami ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonNR_Aggiungi).setOnClickListener(this);
        findViewById(R.id.buttonNR_Invia).setOnClickListener(this);

        String cf = getIntent().getStringExtra("CFAssistito");
        if (cf != null) {
            etCF.setText(cf);
            // A tax code passed in by the caller is locked so that the request goes to that
            // patient.
            etCF.setEnabled(false);
            CaricaPaziente(cf);
        }
    }

    /** Name, address and ASL of the patient with this CF from the local registry ("" if absent). */
    void CaricaPaziente(String cf) {
        GestioneDBPazienti db = new GestioneDBPazienti(this);
        db.open();
        Cursor c = db.ottieniPaziente(cf);
        if (c.getCount() > 0) {
            cognNome = col(c, "Cognome") + " " + col(c, "Nome");
            // The house number is appended and the result trimmed, so a missing civico leaves no
            // trailing space.
            indirizzo = (col(c, "Indirizzo") + " " + col(c, "civico")).trim();
            cap = col(c, "CAP");
            citta = col(c, "Citta");
            provincia = col(c, "Provincia");
            aslAss = col(c, "AslAss");
            tvPaziente.setText(cognNome);
        }
        c.close();
        db.close();
    }

    static String col(Cursor c, String name) {
        // A column name missing from the cursor makes getColumnIndexOrThrow throw; a null value
        // becomes an empty string.
        String v = c.getString(c.getColumnIndexOrThrow(name));
        return v == null ? "" : v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNR_Aggiungi:
                Intent picker = new Intent(this, esami ? RicercaEsami.class : RicercaFarmaciActivity.class);
                // Any OK result is treated as a picked item, because the request code is not
                // checked on return.
                startActivityForResult(picker, 1);
                break;
            case R.id.buttonNR_Invia:
                Invia();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        // The leading zero turns an empty field into 0 and leaves digits unchanged: "3" is parsed
        // as "03", which is 3.
        int qta = Integer.parseInt("0" + etQta.getText().toString().trim());
        PrescriptionItem item;
        // Exams store in note1 the access type chosen at the moment the item is added. Drugs take
        // the package description, equivalence group code and note from the drug picker, with an
        // empty non-substitutability reason.
        if (esami)
            item = new PrescriptionItem(data.getStringExtra("DESCRIZIONE"), data.getStringExtra("CODICE"),
                    data.getStringExtra("CODICE_REGIONE"), qta, scelta(spAccesso), "", "");
        else
            item = new PrescriptionItem(data.getStringExtra("confezione"), data.getStringExtra("CODICE"),
                    data.getStringExtra("CodGrEquiv"), qta, data.getStringExtra("Note1"), "",
                    data.getStringExtra("Descrizione_Gruppo_Equivalenza"));
        items.add(item);
        TextView row = new TextView(this);
        row.setText(item.codicePrestazione + " - " + item.Descrizione + " x" + item.qta);
        llItems.addView(row);
    }

    /** The code before " - " of a spinner's chosen entry. */
    static String scelta(Spinner s) {
        // Only the text before the first space is kept: an entry "X - text" gives "X", and an
        // entry without spaces is returned whole.
        return s.getSelectedItem().toString().split(" ")[0];
    }

    void Invia() {
        // The field is normalized and the patient reloaded here, because the code may have been
        // typed after onCreate.
        CFAssistito = etCF.getText().toString().trim().toUpperCase();
        CaricaPaziente(CFAssistito);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String regione = sp.getString("CodRegione_list", "130");
        // Region 010 uses its own certificate and PIN preference; every other region uses the
        // default certificate and "pincode".
        boolean sirpe = regione.equals("010");
        String cert = sirpe ? "PIEMONTE_PROD_PUBKEY_2020.cer" : "SanitelCF.cer";
        try {
            String b64pin = RSAEncryptor.getEncryptedTextFromCertificateFile(sp.getString(sirpe ? "sirpe_pincode" : "pincode", "1234567890"), getApplicationContext(), cert);
            String b64cf = RSAEncryptor.getEncryptedTextFromCertificateFile(CFAssistito, getApplicationContext(), cert);
            String esenzione = etEsenzione.getText().toString().trim();
            // The parameter order is the one InviaRichiesta indexes: nonEsente is "1" only when no
            // exemption was typed, and oscuramento is "1" when the box is checked.
            new InviaRichiesta().execute(regione, b64pin, b64cf, esenzione, esenzione.isEmpty() ? "1" : "",
                    etDiagnosi.getText().toString().trim(), cbOscura.isChecked() ? "1" : "0", scelta(spPriorita), scelta(spAccesso));
        } catch (Exception e) {
            // An encryption error stops the send before any task is started.
            Toast.makeText(this, "Si è verificato un errore: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the request: params are region, encrypted PIN, encrypted patient CF, exemption,
     * nonEsente, diagnosis, oscuramento, priority, access type. For region 010 the NRE comes from
     * the local lots and, once the service accepted it, is marked used there.
     */
    class InviaRichiesta extends AsyncTask<String, Void, String> {
        /**
         * When the region matches no case, esito and ri both stay null, and onPostExecute uses
         * that pair to tell an unsent request from a failed one.
         */
        String xmlRichiesta = "", esito = null;
        ResponseInvioRicetta ri;

        @Override
        protected String doInBackground(String... p) {
            String result = "";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Demo defaults to true, so the test endpoints are used until the setting is turned
            // off.
            boolean demo = sp.getBoolean("Demo", true);
            // The same timestamp is sent in the request and, for region 010, recorded together
            // with the used NRE.
            String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // The items are copied when the task runs, so an item added afterwards is not sent.
            PrescriptionItem[] arr = items.toArray(new PrescriptionItem[0]);
            try {
                switch (p[0]) {
                    case "010":
                        WS_SendRequest_SIRPE st = new WS_SendRequest_SIRPE();
                        String url = demo ? WS_SendRequest_SIRPE.SIRPE_InvioPrescrizione_test : WS_SendRequest_SIRPE.SIRPE_InvioPrescrizione_prod;
                        String cfMedico = sp.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
                        String user = sp.getString("sirpe_Username", "PROVAX00X00X000Y");
                        String pwd = sp.getString("sirpe_Password", "Salve123");
                        String asl = sp.getString("sirpe_CodiceASL", "204");
                        // Exam requests also carry the access type p[8] and the priority p[7], in
                        // that order.
                        if (esami)
                            result = st.SendRicettaEsami(getApplicationContext(), url, SOAPAction_Invio, p[2], p[1], cfMedico, user, pwd, p[0], asl, "", "",
                                    cognNome, indirizzo, p[6], p[3], p[4], p[5], data, arr, CFAssistito, provincia, aslAss, p[8], p[7]);
                        else
                            result = st.SendRicettaFarmacologica(getApplicationContext(), url, SOAPAction_Invio, p[2], p[1], cfMedico, user, pwd, p[0], asl, "", "",
                                    cognNome, indirizzo, p[6], p[3], p[4], p[5], data, arr, CFAssistito, provincia, aslAss);
                        xmlRichiesta = st.getXml();
                        ri = st.getResponseInvioRicetta(result);
                        if (!ri.getNRE().isEmpty()) {
                            GestioneDBLotti db = new GestioneDBLotti(getApplicationContext());
                            db.open();
                            // Passes the patient tax code and the request timestamp along with the
                            // returned NRE.
                            db.aggiornaStato(ri.getNRE(), CFAssistito, data);
                            db.close();
                        }
                        break;
                    case "020":
                    case "070":
                    case "090":
                    case "100":
                    case "110":
                    case "120":
                    case "130":
                    case "140":
                    case "150":
                    case "170":
                    case "180":
                    case "190":
                    case "200":
                        WS_SendRequest_TS wt = new WS_SendRequest_TS();
                        String urlTS = demo ? WS_SendRequest_TS.endPointInvioPrescrizione_test : WS_SendRequest_TS.endPointInvioPrescrizione_prod;
                        String cfProprietario = sp.getString("CFProprietario", "PROVAX00X00X000Y");
                        String password = sp.getString("Password", "Salve123");
                        String codiceASL = sp.getString("CodiceASL", "204");
                        // In this branch the plain tax code argument is empty, so the patient is
                        // sent only as the encrypted p[2].
                        if (esami)
                            result = wt.SendRicettaEsami(urlTS, SOAPAction_Invio, p[2], p[1], cfProprietario, password, p[0], codiceASL, "", "",
                                    cognNome, indirizzo, p[6], p[3], p[4], p[5], data, arr, "", provincia, aslAss, p[8], p[7]);
                        else
                            result = wt.SendRicettaFarmacologica(getApplicationContext(), urlTS, SOAPAction_Invio, p[2], p[1], cfProprietario, password, p[0], codiceASL, "", "",
                                    cognNome, indirizzo, p[6], p[3], p[4], p[5], data, arr, "", provincia, aslAss);
                        xmlRichiesta = wt.getXml();
                        // The reply is parsed by the generic response class, while region 010 uses
                        // the sender's own parser.
                        ri = new ResponseInvioRicetta(result);
                        break;
                }
            } catch (Exception e) {
                Log.i(TAG, "-> InviaRichiesta " + e);
                // String.valueOf turns a null message into the text "null", so esito is non-null
                // after any exception and the result screen still opens.
                esito = String.valueOf(e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (esito == null && ri == null) {
                // a region that neither service takes: nothing was sent
                Toast.makeText(NuovaRicettaFarmacologicaActivity.this, "Invio non previsto per la regione impostata", Toast.LENGTH_LONG).show();
                return;
            }
            if (esito == null && ri != null)
                esito = ri.codEsitoInserimento.equals("Fallito") ? ri.ContentText : ri.codEsitoInserimento;
            Intent i = new Intent(NuovaRicettaFarmacologicaActivity.this, ResponseInvioActivity.class);
            // After an exception, result is still the empty string set at the start of
            // doInBackground.
            i.putExtra("xml", result);
            i.putExtra("CFAssistito", CFAssistito);
            i.putExtra("Esito", esito);
            i.putExtra("Operazione", esami ? "Esami" : "Farmaci");
            i.putExtra("Prescrizioni", xmlRichiesta);
            i.putExtra("CAP", cap);
            i.putExtra("Citta", citta);
            startActivity(i);
        }
    }
}
