/*
 * Manages two local archives, medicines (table Farmaci) and exam services (table Esami), by
 * showing their row counts and replacing their rows from tab-separated text files read over HTTP.
 * onCreate counts rows and asks Firestore for the file URLs. The callback in ReadURLArchivi stores
 * them in urlFarmaci and urlEsami, which the update buttons read when confirmed and hand to
 * UpDateTask. UpDateTask clears and refills a table on a background thread while publishing a
 * percentage, then calls aggiornaGUI on the UI thread to redraw the counts. An intent with
 * operation "updateall" makes the Firestore callback launch both imports in one task.
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own buttons through the single onClick below, which dispatches on the view id, so
 * each button must be registered with setOnClickListener(this).
 */
public class GestioneArchiviActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GestioneArch";
    TextView tvArchivioFarmaci;
    TextView tvVersFarmaci;
    Button btnAggFarmaci;
    Button btnDownloadFarmaci;
    TextView tvArchivioEsami;
    Button btnDownloadPrestazioni;
    Button btnAggPrestazioni;
    TextView tvVersEsami;
    Button buttonCKUpdate;
    /**
     * Download file variable
     */
    public String urlFarmaci="";
    /**
     * Starts empty and is overwritten by the ReadURLArchivi callback with the current region's
     * file URL, or with null when the document lacks that field; the update paths skip the exam
     * import only on null.
     */
    public String urlEsami="";

    /**
     * Set by UpDateTask.doInBackground to the operation name it was given, so it holds the last
     * operation started.
     */
    String taskName = "";
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as Task2 from Task1, run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Passed as the first argument of every UpDateTask; the download tasks' onPostExecute checks
     * whether it is empty to enable the medicines button.
     */
    private static String file_Farmaci ="";
    private static String file_Esami ="";
    /**
     * Filled by onCreateDialog and used by the download tasks' progress callbacks; UpDateTask
     * keeps its own dialog with the same name instead.
     */
    private ProgressDialog pDialog;

    // Progress dialog type (0 - for Horizontal progress bar)
    public static final int progress_bar_type = 0;
    /**
     * Source of GetPreference and SetPreference, through which the stored archive dates and URLs
     * are read and written.
     */
    Utils util = new Utils();
    final OkHttpClient client = new OkHttpClient();

    final ArrayList<HashMap<String, String>> versList = new ArrayList<>();

    // Firestore instance variable
    FirebaseFirestore db;
    /**
     * Static, so the value written by a GetFromFirebase listener outlives this activity instance
     * and is shared by all of them.
     */
    private static String GetreturnValue = "";
    private static final String NAME_KEY = "Name";
    private static final String EMAIL_KEY = "Email";
    private static final String PHONE_KEY = "Phone";

    /**
     * Plain holder for a medicines URL and an exams URL, with a no-argument constructor and
     * getters so it can be filled field by field or all at once.
     */
    public class Configurazione {
        public String Url_farmaci;
        public String Url_esami;
        /**
         * Costruttore
         */
        public Configurazione() {}
        /**
         * Stores both URLs as given, with no checks for null or format.
         */
        public Configurazione(String url_farmaci,
                                       String url_esami) {
            this.Url_farmaci = url_farmaci;
            this.Url_esami = url_esami;

        }

        public String getUrlFarmaci() {
            return Url_farmaci;
        }

        public String getUrlEsami() {
            return Url_esami;
        }
    }


    /**
     * Builds the screen, shows the current counts, starts the asynchronous URL fetch and, when the
     * launching intent asks for it, the full update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_archivi);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // before.
        getSupportActionBar().setIcon(R.drawable.baseline_storage_white_24);
        getSupportActionBar().setTitle(" Gestione Archivi");
        getSupportActionBar().setSubtitle(" vers. 4.1");

        // Firestore
        db = FirebaseFirestore.getInstance();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /*--------- get Current Farmaci Version -------*/
        tvArchivioFarmaci=findViewById(R.id.textViewArchivioFarmaci);
        tvVersFarmaci  = findViewById(R.id.textViewVersioneFarmaci);
        // A preference value containing "Non presente" marks a missing medicines archive; either
        // text set here is replaced a few lines below by the row count.
        if (util.GetPreference(getApplicationContext(), "dataFarmaciLoc").contains("Non presente")) {
            tvVersFarmaci.setText("");
        } else {
            tvVersFarmaci.setText("Versione attuale: " + util.GetPreference(getApplicationContext(), "dataFarmaciLoc"));
        }
        /*--------- get Current version Esami -------*/
        tvVersEsami= findViewById(R.id.textViewVersionePrestazioni);
        // The exams label chosen here is also replaced, by aggiornaGUI at the end of the counting
        // block.
        if (util.GetPreference(getApplicationContext(), "dataEsamiLoc").contains("Non presente")) {
            tvVersEsami.setText("Versione attuale: 01-10-2014");
        } else {
            tvVersEsami.setText("Versione attuale: " + util.GetPreference(getApplicationContext(), "dataEsamiLoc"));
        }
        /*--------- get Farnaci Count -------*/
        GestioneDBFarmaci2 dbFarmaci = new GestioneDBFarmaci2(this.getApplicationContext());
        // createDataBase runs before open so the database exists before it is counted; the Esami
        // database in aggiornaGUI is opened without this step.
        dbFarmaci.createDataBase();
        dbFarmaci.open();
        long FarmaciCount = dbFarmaci.GetAllRecordsCounter("Farmaci");
        tvVersFarmaci.setText(FarmaciCount+" farmaci presenti");
        dbFarmaci.close();
        // Rewrites both labels, so the exams label ends up showing region and row count rather
        // than the stored date.
        aggiornaGUI();

        /*--------- Handle buttonAggDBTitoli -------*/
        btnAggFarmaci  = findViewById(R.id.buttonAggDBFarmaci);
        btnAggFarmaci.setOnClickListener(this);
       // A fixed storage URL serves as the medicines URL until the Firestore callback replaces it,
       // so a confirm pressed before that callback uses this value.
       urlFarmaci=   "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/supporto%2FFileFarmaci_29-03-2019.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        // Logs GetreturnValue, which stays empty unless a GetFromFirebase listener has already
        // delivered a value.
        Log.i(TAG, "urlFarmaci on create: "+GetreturnValue);
        Log.i(TAG, "urlEsami on create1: "+urlEsami+GetreturnValue);
        // Only starts the Firestore read; urlFarmaci and urlEsami change later, when its callback
        // runs on the main thread.
        ReadURLArchivi("");
        // Calling ReadURLArchivi inside the log issues a second Firestore read, and the logged
        // return is the urlEsami value from before either callback.
        Log.i(TAG, "urlEsami on create2 ReadURLEsami: "+urlEsami+ReadURLArchivi(""));
        /*--------- Handle buttonAggDBPrestazioni -------*/
        btnAggPrestazioni  = findViewById(R.id.buttonAggDBPrestazioni);
        btnAggPrestazioni.setOnClickListener(this);
        buttonCKUpdate  = findViewById(R.id.buttonCKUpdate);
        buttonCKUpdate.setOnClickListener(this);

        //*---Verifica chiamata update da intent -------*/

        Intent myIntent = getIntent();
        // Only an intent extra "operation" equal to "updateall" triggers the automatic update; a
        // missing extra or any other value does nothing.
        if (myIntent != null) {
            String operazione = myIntent.getStringExtra("operation");
            if (operazione != null) {
                if (operazione.equals("updateall")){
                    UpdateAll();
                }
            }
        }

    }

    /**
     * Starts the unattended update: with an active connection it re-reads the Firestore document
     * with "Save", whose callback launches UpDateTask for both archives. Without a connection
     * nothing happens and no message is shown; the return value is null on every path.
     */
    public String UpdateAll() {

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Log.i(TAG, "UpdateAll->: "+urlEsami);
            Log.i(TAG, "UpdateAll->urlFarmaci: "+urlFarmaci);
            ReadURLArchivi("Save");
        }
        return null;
    }

    /**
     * Showing Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Operazione in corso...attendere");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Turns the stored region code into its display name through two parallel resource arrays,
     * values and titles, matched by index. Example: the default code "130" found at index i of the
     * values array returns title i. A code not in the array gives indexOf -1, get throws, and the
     * catch returns "".
     */
    public String getCurrentRegione() {
        String sRegioneDesc = "";
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String CurrentRegion = sharedPref.getString("CodRegione_list", "130");
            Log.i(TAG, "w aggiornaGUI :" + CurrentRegion);

            Resources res = getResources();
            List<String> listCodRegioni = Arrays.asList(res.getStringArray(R.array.pref_CodRegione_list_values));
            List<String> listRegioni = Arrays.asList(res.getStringArray(R.array.pref_CodRegione_list_titles));
            sRegioneDesc = listRegioni.get(listCodRegioni.indexOf(CurrentRegion));
        } catch (Exception e) {
        }
        return sRegioneDesc;
    }

    /**
     * Runs on the UI thread from onCreate and from UpDateTask.onPostExecute; it opens both
     * databases, counts Farmaci and Esami rows, writes the medicines count and the region plus
     * exams count, then closes both.
     */
    public void aggiornaGUI() {
        String RegioneDesc = getCurrentRegione();
        // Aggiorna UI
        /*--------- get current version Farmaci -------*/
        GestioneDBFarmaci2 dbFarmaci = new GestioneDBFarmaci2(this.getApplicationContext());
        dbFarmaci.createDataBase();
        dbFarmaci.open();
        long FarmaciCount = dbFarmaci.GetAllRecordsCounter("Farmaci");
        tvVersFarmaci.setText(FarmaciCount + " farmaci presenti");
        /*--------- get current version  Esami -------*/
        GestioneDBEsami2 dbEsami = new GestioneDBEsami2(this.getApplicationContext());
        dbEsami.open();
        long EsamiCount = dbEsami.GetAllRecordsCounter("Esami");
        tvVersEsami.setText("Regione " + RegioneDesc + "\n" + EsamiCount + " esami presenti");
        dbFarmaci.close();
        dbEsami.close();
    }

    /**
     * Checks the active network first; with no connection every button only shows the toast. Each
     * update button then asks for confirmation, and only "Si" starts an UpDateTask, reading the
     * URL field at that moment.
     */
    @Override
    public void onClick(View v) {

        // Ottiene le preferenze utente dai setting utente
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());


        // ------ Verifica connessione informazioni
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {

            switch (v.getId()) {
                /*--------- Scarica archivio Farmaci -------*/
                case R.id.buttonAggDBFarmaci: {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("L'aggiornamento può richiedere alcuni minuti: ");
                    alertDialogBuilder.setTitle("Confermi Aggiornamento Archivio?");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog,int id){
                            Log.i(TAG, "Avvio download file_Farmaci" + file_Farmaci);
                            Log.i(TAG, "Avvio download urlFarmaci" + urlFarmaci);
                            // urlFarmaci is read when "Si" is pressed, so it is the fixed URL from
                            // onCreate or the one delivered by the latest Firestore callback.
                            new UpDateTask().execute(file_Farmaci, "UpdateFarmaci",urlFarmaci);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog,int id){
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                }

                /*--------- Scarica archivio Prestazioni -------*/
                case R.id.buttonAggDBPrestazioni: {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("L'aggiornamento può richiedere alcuni minuti: ");
                    alertDialogBuilder.setTitle("Confermi Aggiornamento Prestazioni regione " + getCurrentRegione() + "?");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog,int id){
                           // If the Firestore callback has not arrived yet, urlEsami is still "",
                           // which is not null; new URL("") then throws before the Esami rows are
                           // deleted, so the table keeps its rows.
                           new UpDateTask().execute(file_Esami, "UpdateEsami",urlEsami);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog,int id){
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                }

                /*--------- CK Update -------*/
                case R.id.buttonCKUpdate: {
                    // This button only logs the exam URL currently held.
                    Log.i(TAG, "urlEsami: "+urlEsami );
                    break;
                }

                default:
                    break;
            }
        } else {
            //ERRORE
            String msg = "Attivare connessione dati";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, msg, duration);
            toast.show();

        }
    }


    /**
     * Attaches a Firestore snapshot listener to PhoneBook/Contacts that logs errors and otherwise
     * only calls exists, discarding the answer; the listener stays registered after this method
     * returns.
     */
    private void addRealtimeUpdate() {
        final DocumentReference docRef = db.collection("PhoneBook").document("Contacts");
        docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("ERROR", e.getMessage());
                    return;
                }

                if (snapshot != null) {
                    snapshot.exists();
                }
            }
        });
    }

    /**
     * Deletes PhoneBook/Contacts and shows a toast on success; no failure listener is attached, so
     * a failed delete shows nothing.
     */
    private void DeleteData() {
        DocumentReference docRef = db.collection("PhoneBook").document("Contacts");
        docRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(GestioneArchiviActivity.this, "Data deleted !", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends three separate update writes, one per field, and only the last one reports success. A
     * Firestore update on a document that does not exist fails, and these failures are not
     * observed.
     */
    private void UpdateData() {
        DocumentReference docRef = db.collection("PhoneBook").document("Contacts");
        docRef.update("Name", "Alex Sample");
        docRef.update("Email", "alex.sample@mail.example");
        docRef.update("Phone", "555-0100").addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(GestioneArchiviActivity.this, "Updated Successfully", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the same document as ReadURLArchivi and writes two region fields and the Phone field
     * into the medicines label; a field missing from the document appears as the text "null".
     */
    private void ReadSingleContact() {

        db.collection("ElenchiPrestazioni").document("cS7MMeRsTJfRE021otjX").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "onComplete: ");
                            DocumentSnapshot document = task.getResult();

                            StringBuilder fields = new StringBuilder("");
                            fields.append("Calabria: ").append(document.get("url_file_esami_calabria"));
                            fields.append("\nEmail: ").append(document.get("url_file_esami_basilicata"));
                            fields.append("\nPhone: ").append(document.get(PHONE_KEY));
                            Log.i(TAG, "onComplete2: "+fields.toString());
                            tvVersFarmaci.setText(fields.toString());

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }




    /**
     * Starts an asynchronous Firestore read of the document holding the file URLs and chooses the
     * field by the region code stored under CodRegione_list. Example: code "170" selects
     * url_file_esami_basilicata, whose value becomes urlEsami. With cmd "Save" the callback starts
     * UpDateTask for both archives; any other cmd only refreshes the two fields. cmd must not be
     * null, because equals is called on it.
     */
    public String ReadURLArchivi(final String cmd) {
        db.collection("ElenchiPrestazioni").document("cS7MMeRsTJfRE021otjX").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "onComplete: ");

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GestioneArchiviActivity.this.getApplicationContext());
                            String CurrentRegion = sharedPref.getString("CodRegione_list", "130");
                            // For a region code missing from the switch, keyURL keeps the stored
                            // url_file_esami preference value and that value is used as the field
                            // name.
                            String keyURL = sharedPref.getString("url_file_esami", "");
                            switch (CurrentRegion) {
                                case "010":
                                    keyURL = "url_file_esami_piemonte";
                                    break;
                                case "020":
                                    keyURL = "url_file_esami_valledaosta";
                                    break;
                                case "030":
                                    keyURL = "url_file_esami_lombardia";
                                    break;
                                case "041":
                                    keyURL = "url_file_esami_bolzano";
                                    break;
                                case "042":
                                    keyURL = "url_file_esami_trento";
                                    break;
                                case "050":
                                    keyURL = "url_file_esami_veneto";
                                    break;
                                case "060":
                                    keyURL = "url_file_esami_friuli";
                                    break;
                                case "070":
                                    keyURL = "url_file_esami_liguria";
                                    break;
                                case "080":
                                    keyURL = "url_file_esami_emiliaromagna";
                                    break;
                                case "090":
                                    keyURL = "url_file_esami_toscana";
                                    break;
                                case "100":
                                    keyURL = "url_file_esami_umbria";
                                    break;
                                case "110":
                                    keyURL = "url_file_esami_marche";
                                    break;
                                case "120":
                                    keyURL = "url_file_esami_lazio";
                                    break;
                                case "130":
                                    keyURL = "url_file_esami_abruzzo";
                                    break;
                                case "140":
                                    keyURL = "url_file_esami_molise";
                                    break;
                                case "150":
                                    keyURL = "url_file_esami_campania";
                                    break;
                                case "160":
                                    keyURL = "url_file_esami_puglia";
                                    break;
                                case "170":
                                    keyURL = "url_file_esami_basilicata";
                                    break;
                                case "180":
                                    keyURL = "url_file_esami_calabria";
                                    break;
                                case "190":
                                    keyURL = "url_file_esami_sicilia";
                                    break;
                                case "200":
                                    keyURL = "url_file_esami_sardegna";
                                    break;
                                default:
                                    break;
                            }
                            DocumentSnapshot document = task.getResult();
                            // A missing region field leaves urlEsami null, so no Esami update
                            // runs. The document must contain url_file_farmaci: a missing field
                            // makes get return null, and toString then throws inside the callback.
                            urlEsami = document.get(keyURL) == null ? null : document.get(keyURL).toString();
                            Log.i(TAG, "onComplete2:urlEsami " + urlEsami);
                            urlFarmaci = document.get("url_file_farmaci").toString();
                            Log.i(TAG, "onComplete2:urlFarmaci " + urlFarmaci);
                            // Only the "Save" command from UpdateAll reaches here; the empty
                            // command from onCreate just stores the URLs.
                            if (cmd.equals("Save")){
                                 Log.i(TAG, "onComplete: Save");
                                 // Four arguments: the "updateAll" branch reads the medicines URL
                                 // from index 2 and the exams URL from index 3.
                                 new UpDateTask().execute(file_Esami, "updateAll",urlFarmaci,urlEsami);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
        // The callback has not run when this line executes, so the value returned is urlEsami as
        // it was before the read.
        return urlEsami;
    }

    /**
     * Attaches a Realtime Database value listener at the given path and returns at once, so the
     * result is whatever GetreturnValue held before, not this path's value. The listener stays
     * registered and overwrites the shared static field on every change; getValue(String.class)
     * expects the stored value to be a string.
     */
    String GetFromFirebase(String fireBaseUrl) {
        try {
            DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference(fireBaseUrl);
            rootReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    GetreturnValue = snapshot.getValue(String.class);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            return GetreturnValue;
        } catch (Exception e) {
            return GetreturnValue;
        }
    }


    /**
     * Background import. Arguments: [0] a file name kept in FileOrigine, [1] the operation
     * "UpdateFarmaci", "UpdateEsami" or "updateAll", [2] the first URL, and for "updateAll" [3]
     * the exams URL. Progress values are percentages for the dialog.
     */
    class UpDateTask extends AsyncTask<String, Integer, Void> {

        //---avvio visualizzazione barra avanzamento---
        ProgressDialog pDialog;
        /**
         * alertDialog and the three Date fields are only written in onPreExecute; nothing in this
         * class reads them afterwards.
         */
        AlertDialog alertDialog;
        String FileOrigine;
        String urlFarmaci;
        String urlEsami;
        Date dateFarmaci;
        Date dateFarmaciloc;
        Date dateEsami;


        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it stays
         * up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(GestioneArchiviActivity.this);
            pDialog.setMessage("Operazione in corso...attendere");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
            //converte
            dateFarmaci = dateFarmaciloc = convertStringToDate(util.GetPreference(getApplicationContext(), "dataFarmaciLoc"));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... param) {
            FileOrigine = param[0];
            // This writes the activity's taskName field from the background thread.
            taskName = param[1];

            // Any other operation name throws from the background thread; onPostExecute then does
            // not run, so the dialog is not dismissed here.
            switch (taskName) {
                case "UpdateFarmaci":
                    // ----------------------TAB FARMACI------------------------//
                    //----LEGGE FILE DA SERVER E SALVA NELLA TABELLA SQL-------//

                    urlFarmaci = param[2];
                    Log.i(TAG, "UpdateFarmaci1  UrlFarmaci :" + urlFarmaci);
                     if (urlFarmaci != null) {
                        // The URL is saved before the download, so it stays stored even when the
                        // import that follows fails.
                        util.SetPreference(getApplicationContext(), "url_file_farmaci", urlFarmaci);

                        String fileName = urlFarmaci.substring( urlFarmaci.lastIndexOf('/')+1, urlFarmaci.length() );
                        Log.i(TAG, "UpdateFarmaci  fileName :" + fileName);
                        GestioneDBFarmaci2 db = new GestioneDBFarmaci2(getApplicationContext());
                            db.open();
                            // The rows are deleted only once the file answers (see
                            // UpdateTableFarmaciFromUrl), so a failed connection keeps them.
                            UpdateTableFarmaciFromUrl(urlFarmaci, db);
                            db.close();
                        }
                    break;

                case "UpdateEsami":
                    urlEsami = param[2];
                    Log.i(TAG, "UpdateEsami  UrlEsami :" + urlEsami);

                    // Only null skips the import; an empty URL still reaches
                    // UpdateTableEsamiFromUrl, where it fails before any row is deleted.
                    if (urlEsami != null){
                        util.SetPreference(getApplicationContext(), "url_file_esami", urlEsami);
                        GestioneDBEsami2 db = new GestioneDBEsami2(getApplicationContext());
                        db.open();
                        UpdateTableEsamiFromUrl(urlEsami,db);
                        db.close();
                    }
                    break;

                // Imports medicines first and then exams, one after the other on the same
                // background thread, each with its own database opened and closed; a null URL
                // skips only its own half.
                case "updateAll":
                    urlFarmaci = param[2];
                    Log.i(TAG, "updateAll  UrlFarmaci :" + urlFarmaci);
                    if (urlFarmaci != null) {
                        util.SetPreference(getApplicationContext(), "url_file_farmaci", urlFarmaci);
                        GestioneDBFarmaci2 db = new GestioneDBFarmaci2(getApplicationContext());
                        db.open();
                        UpdateTableFarmaciFromUrl(urlFarmaci, db);
                        db.close();
                    }
                    urlEsami = param[3];
                    Log.i(TAG, "updateAll  UrlEsami :" + urlEsami);
                    if (urlEsami != null){
                        util.SetPreference(getApplicationContext(), "url_file_esami", urlEsami);
                        GestioneDBEsami2 db = new GestioneDBEsami2(getApplicationContext());
                        db.open();
                        UpdateTableEsamiFromUrl(urlEsami,db);
                        db.close();
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + taskName);
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread for each publishProgress call from the import methods.
            pDialog.setProgress(progress[0]);
        }

        /**
         * Opens one connection only to read the content length and a second one to stream the
         * data. The old rows are deleted once the header line is read, so a download that fails
         * before that keeps them. Returns "Imported:" followed by the number of rows inserted. Any
         * exception ends the import silently, keeping the rows inserted so far.
         */
        public String UpdateTableFarmaciFromUrl(String UrlFile, GestioneDBFarmaci2 db) {
            int conta = 0;
            try {
                URLConnection connection;
                connection = new URL(UrlFile).openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length, giving negative
                // percentages. A length of 0 makes the progress division throw ArithmeticException
                // after the rows have been deleted, and the outer catch then ends the import.
                int fileLength = connection.getContentLength();
                // A second request opens the stream that is actually read; the first connection
                // was used only for the length.
                InputStream input = new URL(UrlFile).openStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                String line = "";
                long total = 0;
                // The first line is a header and is skipped. An empty file makes readLine return
                // null, and the resulting exception ends the import with 0 rows, the old ones kept.
                String[] colums = reader.readLine().split("\t");
                db.CancellaAllRecords("Farmaci");
                try {
                    while ((line = reader.readLine()) != null) {
                        // Progress counts characters of each line without its line terminator, so
                        // it ends below 100: ten 99-character lines in a 1000-byte file sum to
                        // 990, that is 99%.
                        int lenght = line.length();

                        colums = line.split("\t");
                        // Lines with fewer than 12 tab fields are skipped and not counted, though
                        // their length still adds to the progress; the first field is inserted
                        // without trim.
                        if (colums.length >= 12) {
                            db.inserisciFarmaco(colums[0], colums[1].trim(), colums[2].trim(), colums[3].trim(), colums[4].trim(), colums[5].trim(), colums[6].trim(), colums[7].trim(), colums[8].trim(), colums[9].trim(), colums[10].trim(), colums[11].trim());
                            conta++;
                        }
                        total += lenght;
                        publishProgress((int) ((total * 100) / fileLength));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "UpdateTableFarmaci IOException:5 " + e.getMessage());
                }
            } catch (Exception e) {
            }
            return "Imported:" + conta;
        }


        /**
         * Follows the same scheme as UpdateTableFarmaciFromUrl for the Esami table: length from a
         * first connection, data from a second, header skipped, all rows deleted after it, then
         * one row inserted per line with at least 9 tab fields, every field trimmed. Returns
         * "Imported:" plus the number of rows inserted; a failure before the delete keeps the old
         * rows.
         */
        public String UpdateTableEsamiFromUrl(String UrlFile, GestioneDBEsami2 db) {

            int conta = 0;
            try {
                long total = 0;
                String line = "";
                Log.i(TAG, "UrlFile FileTXT " + UrlFile);
                URLConnection connection;
                connection = new URL(UrlFile).openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream input = new URL(UrlFile).openStream();
                Log.i(TAG, "UpdateTableEsami 1 ");
                BufferedReader oReader = new BufferedReader(new InputStreamReader(input));
                //Legge intestazione File
                oReader.readLine().split("\t");
                db.CancellaAllRecords("Esami");
                try {
                    while ((line = oReader.readLine()) != null) {
                        int lenght = line.length();
                        String[] colums = line.split("\t");
                        // Logs the field count of each line, which shows why a line was skipped
                        // when it has fewer than 9 fields.
                        Log.i(TAG, "colums.length: " + colums.length);
                        if (colums.length >= 9) {
                            db.inserisciEsame(colums[0].trim(), colums[1].trim(), colums[2].trim(), colums[3].trim(), colums[4].trim(), colums[5].trim(), colums[6].trim(), colums[7].trim(), colums[8].trim());
                            conta++;
                        }
                        total += lenght;
                        // Same progress rule as the medicines import: characters without line
                        // terminators, divided by the declared length.
                        publishProgress((int) ((total * 100) / fileLength));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "IOException:esami " + e.getMessage());
                }
            } catch (Exception e) {
            }
            return "Imported:" + conta;
        }


        /**
         * Copies the URL's bytes into the file at the path given as the second argument,
         * publishing a percentage after each chunk of up to 1024 bytes. Example: with a declared
         * length of 2048, the first full chunk reports 50. Returns "OK" after flushing and
         * closing, or "" when any exception is logged.
         */
        private String downloadFile(String fileUrl, String directory) {
            String risposta = "";
            try {
                int count;
                URL url = new URL(fileUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream
                OutputStream output = new FileOutputStream(directory);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                //close stream
                output.close();
                input.close();
                return "OK";
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return risposta;
        }

        /**
         * Parses a dd-MM-yyyy date and returns null on any failure, including a null input.
         * SimpleDateFormat is lenient by default, so "31-02-2019" rolls over into March instead of
         * failing.
         */
        public Date convertStringToDate(String indate) {
            Date dateReturn = null;
            DateFormat ftdate = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALIAN);
            try {
                dateReturn = ftdate.parse(indate);
            } catch (Exception E) {
            }
            return dateReturn;
        }


        /**
         * Runs on the UI thread after a normal doInBackground return: it dismisses the dialog and
         * redraws both counts, whether the imports inserted rows or not.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            aggiornaGUI();
            super.onPostExecute(result);

        }

    }

    /**
     * Background Async Task to download file with url connection
     * */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            // showDialog builds the dialog through onCreateDialog only on its first use for this
            // id; later calls reuse that same dialog, which pDialog still refers to.
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            // f_url[0] is the source URL and f_url[1] the output file path; both are required, and
            // a failure is only logged.
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream
                OutputStream output = new FileOutputStream(f_url[1]);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/fileLength));
                    // Each chunk is written after its progress is published, so the reported
                    // percentage can run ahead of the bytes on disk by one chunk.
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                //close stream
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            // Runs even after a failed download, since doInBackground returns null in both cases.
            TextView tv = findViewById(R.id.textViewStatoGestioneArchivi);

            if (!(file_Farmaci.isEmpty())) {
                //---stampa su etichetta il nome del file da scaricare----//
                btnAggFarmaci.setEnabled(true);
                tv.setText("Fine download: "+file_Farmaci);
            }

            // When both names are non-empty, this second setText replaces the first and the label
            // shows only the exams file.
            if (!(file_Esami.isEmpty())) {
                //---stampa su etichetta il nome del file da scaricare----//
                btnAggPrestazioni.setEnabled(true);
                 tv.setText("Fine download: "+file_Esami);
            }
        }

    }

    /**
     * Repeats DownloadFileFromURL step for step: the same dialog through showDialog, the same
     * chunked copy to f_url[1] and the same end-of-download label rules.
     */
    class DownloadFileFromURLFireBase extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares dialog id 0, and so the same cached dialog, with DownloadFileFromURL.
            showDialog(progress_bar_type);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            // Returns null after success and after failure alike, so onPostExecute cannot tell
            // them apart.
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream
                OutputStream output = new FileOutputStream(f_url[1]);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/fileLength));
                    // Data goes out in chunks of up to 1024 bytes read from an 8192-byte buffered
                    // stream.
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                //close stream
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            TextView tv = findViewById(R.id.textViewStatoGestioneArchivi);

            // Both checks read the static file-name fields, so the label depends on them and not
            // on the URL that was downloaded.
            if (!(file_Farmaci.isEmpty())) {
                //---stampa su etichetta il nome del file da scaricare----//
                btnAggFarmaci.setEnabled(true);
                tv.setText("Fine download: "+file_Farmaci);
            }

            // With both names set, the exams name overwrites the medicines name on the label.
            if (!(file_Esami.isEmpty())) {
                //---stampa su etichetta il nome del file da scaricare----//
                btnAggPrestazioni.setEnabled(true);
                tv.setText("Fine download: "+file_Esami);
            }
        }

    }

    /**
     * Starts the exams import with the urlEsami held at run time, then posts Task2 to run 5
     * seconds later on the main thread. AsyncTask.execute runs tasks one at a time on its default
     * serial executor, so Task2's import waits for this one to end.
     */
    class Task1 implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "Task1->: " + urlEsami);
            new UpDateTask().execute(file_Esami, "UpdateEsami", urlEsami);
            handler.postDelayed(new GestioneArchiviActivity.Task2(), 5000L);

        }
    }

    /**
     * Starts the medicines import with the urlFarmaci held when it runs, not when Task1 scheduled
     * it.
     */
    class Task2 implements Runnable {
        @Override
        public void run() {
            new UpDateTask().execute(file_Farmaci, "UpdateFarmaci", urlFarmaci);

        }
    }
}
