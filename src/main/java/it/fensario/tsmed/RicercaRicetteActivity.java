/*
 * Offers three lists of prescriptions for a tax code: a query to the region's web service over a
 * date range, the reminder PDFs in a local folder, and the reminder PDFs under the user's cloud
 * storage folder. The query runs in an AsyncTask with a progress dialog and opens one of two list
 * screens on success, or an alert on failure. The two reminder paths build a
 * ResponseInterrogaNreUtilizzati from file names through aggiungi and open the same list screen
 * through apriLista.
 */
package it.fensario.tsmed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Searches the doctor's prescriptions of a patient (extra "CFAssistito") over a date range on the
 * service of the region in the settings, or lists the reminder PDFs saved here or on the cloud, and opens the lists.
 */
public class RicercaRicetteActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RicercaRicette";
    EditText etDal, etAl, etCF;
    Spinner spTipo;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the query task.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricerca_ricette);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Ricerca Ricette");
        getSupportActionBar().setLogo(R.drawable.search2);
        etDal = findViewById(R.id.editTextRR_Dal);
        etAl = findViewById(R.id.editTextRR_Al);
        etCF = findViewById(R.id.editTextRR_CF);
        spTipo = findViewById(R.id.spinnerRR_Tipo);
        // A missing extra passes null, which leaves the field empty.
        etCF.setText(getIntent().getStringExtra("CFAssistito"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        etAl.setText(sdf.format(c.getTime()));
        // The range defaults to the last month ending today; Calendar clamps the day, so the end
        // of a long month steps back to the last day of the shorter one.
        c.add(Calendar.MONTH, -1);
        etDal.setText(sdf.format(c.getTime()));
        findViewById(R.id.buttonRR_Cerca).setOnClickListener(this);
        findViewById(R.id.buttonRR_Lista).setOnClickListener(this);
        findViewById(R.id.buttonRR_Promemoria).setOnClickListener(this);
        findViewById(R.id.buttonRR_PromemoriaCloud).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRR_Promemoria:
                ListaPromemoria();
                break;
            case R.id.buttonRR_PromemoriaCloud:
                ListaPromemoriaOnCloud();
                break;
            // Both query buttons share this path and differ only in the list screen opened on
            // success; the parameters are start, end, type and tax code, in the order
            // doInBackground reads them.
            default:
                // The senders expect "yyyy-MM-dd 00:00:00".
                new InviaRichiesta(v.getId() == R.id.buttonRR_Lista ? ListaIntRicetteActivity.class : RecyclerListRicActivity.class)
                        .execute(etDal.getText().toString().trim() + " 00:00:00", etAl.getText().toString().trim() + " 00:00:00",
                                spTipo.getSelectedItem().toString(), etCF.getText().toString().trim().toUpperCase());
                break;
        }
    }

    /** One Ricetta per RIC_<CF>_<NRE>.pdf saved in TS_repository/Prescrizioni (of the patient, if given). */
    void ListaPromemoria() {
        ResponseInterrogaNreUtilizzati ri = new ResponseInterrogaNreUtilizzati();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // listFiles returns null when the folder is missing or unreadable, and the list then opens
        // empty.
        File[] files = new File(QuickstartPreferences.GetDirectoryPrescrizioniPdf2(getApplicationContext())).listFiles();
        if (files != null) {
            for (File f : files) {
                // The file's modification time is used as the prescription date.
                aggiungi(ri, f.getName(), sdf.format(new Date(f.lastModified())), f.getAbsolutePath());
            }
        }
        apriLista(ri, "Promemoria");
    }

    /** Adds a Ricetta for a RIC_<CF>_<NRE>.pdf name of the patient in the CF field (any patient if empty). */
    void aggiungi(ResponseInterrogaNreUtilizzati ri, String nome, String data, String filepdf) {
        String cf = etCF.getText().toString().trim().toUpperCase();
        // Splitting on underscores and dots turns "RIC_X_Y.pdf" into [RIC, X, Y, pdf], so X is the
        // tax code and Y the NRE. A name with any extra underscore or dot has more than four parts
        // and is skipped.
        String[] parti = nome.split("[_.]");
        if (parti.length == 4 && parti[0].equals("RIC") && parti[3].equals("pdf") && (cf.isEmpty() || parti[1].equals(cf))) {
            ri.Ricette.add(new ResponseInterrogaNreUtilizzati.Ricetta(parti[2], data, "", parti[1], filepdf));
        }
    }

    void apriLista(ResponseInterrogaNreUtilizzati ri, String tipoRicerca) {
        Intent i = new Intent(this, RecyclerListRicActivity.class);
        i.putExtra("ri", ri);
        // The list screen receives the source as TipoRicerca: Promemoria, PromemoriaOnCloud or
        // Interrogazione in this class.
        i.putExtra("TipoRicerca", tipoRicerca);
        startActivity(i);
    }

    /**
     * The reminders the signed-in user saved on the cloud (users/<uid>/<date>/RIC_<CF>_<NRE>.pdf), filepdf
     * their storage path; signs in with the saved cloud account first when nobody is.
     */
    void ListaPromemoriaOnCloud() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // After a successful sign-in the method calls itself again, now finds a user and goes on
        // to the listing; a failed sign-in only shows a toast.
        if (mAuth.getCurrentUser() == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mAuth.signInWithEmailAndPassword(sharedPref.getString("cloud_email", ""), sharedPref.getString("cloud_password", ""))
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful())
                                ListaPromemoriaOnCloud();
                            else
                                Toast.makeText(getApplicationContext(), "Login cloud fallito: configurare Account cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
            return;
        }
        // The counter starts at 1 for the root listing that is about to start.
        ListaCloud(FirebaseStorage.getInstance().getReference().child("users/" + mAuth.getCurrentUser().getUid()),
                new ResponseInterrogaNreUtilizzati(), new int[]{1});
    }

    /** Adds the reminders under ref and its folders to ri; the last listing to finish opens the list. */
    void ListaCloud(final StorageReference ref, final ResponseInterrogaNreUtilizzati ri, final int[] inCorso) {
        // Listeners registered with the activity run on the main thread, so the shared counter is
        // only touched from one thread.
        ref.listAll().addOnCompleteListener(this, new OnCompleteListener<ListResult>() {
            @Override
            public void onComplete(@NonNull Task<ListResult> task) {
                if (task.isSuccessful()) {
                    for (StorageReference cartella : task.getResult().getPrefixes()) {
                        // Each subfolder is counted before its listing starts, so the counter
                        // cannot reach zero while listings are still pending.
                        inCorso[0]++;
                        ListaCloud(cartella, ri, inCorso);
                    }
                    for (StorageReference f : task.getResult().getItems()) {
                        // The name of the containing folder is used as the date, and the storage
                        // path as filepdf.
                        aggiungi(ri, f.getName(), ref.getName(), f.getPath());
                    }
                }
                // Every completion, failed ones included, decrements once. A root with two folders
                // goes from 1 to 3 and then 2 when the root finishes, then to 1 and 0 as the
                // folders finish, and only the last completion opens the list.
                if (--inCorso[0] == 0) {
                    apriLista(ri, "PromemoriaOnCloud");
                }
            }
        });
    }

    /** InterrogaNreUtilizzati on the national service, or the regional one for region 010. */
    public class InviaRichiesta extends AsyncTask<String, Void, String> {

        final Class<?> lista;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        String CodiceRegione;
        /**
         * Holds the exception message when the query throws; it is shown after the outcome in the
         * failure alert.
         */
        String errore = "";

        InviaRichiesta(Class<?> lista) {
            this.lista = lista;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(RicercaRicetteActivity.this);
            dialog.setMessage("Attendere...Richiesta in corso");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            CodiceRegione = sharedPref.getString("CodRegione_list", "130");
            try {
                // Region 010 goes to the regional service with its own certificate and credentials
                // and uses the production endpoint; the Demo flag only picks the national
                // endpoint.
                if (CodiceRegione.equals("010")) {
                    String b64pin = RSAEncryptor.getEncryptedTextFromCertificateFile(sharedPref.getString("sirpe_pincode", "1234567890"),
                            getApplicationContext(), "PIEMONTE_PROD_PUBKEY_2020.cer");
                    return new WS_SendRequest_SIRPE().SendInterrogazione(getApplicationContext(), WS_SendRequest_SIRPE.SIRPE_InterrogaNREUtilizzati_prod,
                            "", "", b64pin, sharedPref.getString("sirpe_CFProprietario", ""), sharedPref.getString("sirpe_Username", ""),
                            sharedPref.getString("sirpe_Password", ""), "", params[3], CodiceRegione, params[0], params[1], params[2]);
                }
                String url = sharedPref.getBoolean("Demo", true) ? WS_SendRequest_TS.endPointInterrogaNREUtilizzati_test : WS_SendRequest_TS.endPointInterrogaNREUtilizzati_prod;
                // The two-argument call uses the default certificate.
                String b64pin = RSAEncryptor.getEncryptedTextFromCertificateFile(sharedPref.getString("pincode", "1234567890"), getApplicationContext());
                return new WS_SendRequest_TS().SendInterrogazione(url, "http://interroganreassociati.wsdl.dem.sanita.finanze.it/InterrogaNreUtilizzati",
                        "", b64pin, sharedPref.getString("CFProprietario", ""), sharedPref.getString("Password", ""), "", params[3],
                        CodiceRegione, params[0], params[1], params[2]);
            } catch (Exception e) {
                Log.i(TAG, "-> InterrogaNreUtilizzati " + e);
                errore = String.valueOf(e.getMessage());
                // On failure the empty result still reaches onPostExecute, which parses it and
                // shows the alert.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            ResponseInterrogaNreUtilizzati ri = CodiceRegione.equals("010")
                    ? new WS_SendRequest_SIRPE().getResponseInterrogaNreUtilizzati(result) : new ResponseInterrogaNreUtilizzati(result);
            // Only outcome code 0000 opens the list, passing both the raw reply and the parsed
            // response.
            if (ri.getcodEsitoInterrogazione().equals("0000")) {
                Intent i = new Intent(RicercaRicetteActivity.this, lista);
                i.putExtra("xml", result);
                i.putExtra("ri", ri);
                i.putExtra("TipoRicerca", "Interrogazione");
                startActivity(i);
                return;
            }
            // The alert lists the outcome code, the service text when present and any exception
            // message, then each per-prescription error outcome on its own line.
            String msg = "Esito: " + ri.getcodEsitoInterrogazione() + "\n" + (ri.ContentText == null ? "" : ri.ContentText + "\n") + errore;
            for (ResponseInterrogaNreUtilizzati.ErroreRicetta e : ri.errori) {
                msg += e.Esito + "\n";
            }
            new AlertDialog.Builder(RicercaRicetteActivity.this).setTitle("Ricerca non riuscita").setMessage(msg)
                    .setPositiveButton("OK", null).show();
        }
    }
}
