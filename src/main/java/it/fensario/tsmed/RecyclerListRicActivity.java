/*
 * Shows a list of prescriptions passed in by the launching intent, and a search-type extra decides
 * what a tap does. The choices are: open a PDF stored on the device, download a PDF from Firebase
 * Storage into a temporary file and open that, or ask a remote SOAP service for the prescription
 * detail. A long press shares the PDF by email, but only in the local-PDF listing. A detail
 * request first goes through CreaRichiesta, which gathers credentials from shared preferences and
 * encrypts the pincode. It then goes to the InviaRichiesta task, which picks a regional or
 * national client by region code, works off the main thread and opens the detail screen with the
 * reply. The progress dialog and the xml string are activity fields shared with that task.
 */
package it.fensario.tsmed;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

public class RecyclerListRicActivity extends AppCompatActivity {

    /**
     * Target of the cloud download; every download writes the same temp.pdf, so each one
     * overwrites the last, and the success callback reads this field to find what to open.
     */
    File localfile;
    private static final String TAG = "RicetteLista";
    /**
     * Backs the adapter; click handlers index it by adapter position, so it must stay the same
     * list the adapter was built with.
     */
    List<ResponseInterrogaNreUtilizzati.Ricetta> ricette;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Filled from the launching intent's "xml" extra, and overwritten by the background task on
     * the region "010" path with the regional client's XML.
     */
    private String xml ="";
    private String TipoRicerca = "";
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the main thread, so it is
     * set before the task's result is handled.
     */
    private ProgressDialog dialog;
    /**
     * Read from the "ri" extra in every branch; its Ricette list supplies both the rows and the
     * subtitle count.
     */
    ResponseInterrogaNreUtilizzati responseInterroga;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content of the activity from a resource.
        setContentView(R.layout.activity_recycler_list_ric);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Lista Ricette");
        getSupportActionBar().setLogo(R.drawable.search2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        Intent intent =getIntent();
        if (intent!=null) {
            xml = intent.getStringExtra("xml");
            TipoRicerca= intent.getStringExtra("TipoRicerca");
            Log.i(TAG,"TipoRicerca " + TipoRicerca);
            // The caller must supply a TipoRicerca string extra, since switching on a null String
            // throws NullPointerException. Any value other than the two named cases, including an
            // empty string, falls to the default branch, which queries the detail service.
            switch (TipoRicerca) {

                case "Promemoria":
                    Log.i(TAG,"TipoRicerca->" + TipoRicerca);
                    // The "ri" extra must hold a ResponseInterrogaNreUtilizzati; the cast and the
                    // Ricette access assume it is present.
                    responseInterroga = (ResponseInterrogaNreUtilizzati) getIntent().getSerializableExtra("ri");
                    ricette = responseInterroga.Ricette;
                    getSupportActionBar().setTitle("Ricerca Pdf:");
                    getSupportActionBar().setSubtitle("Tot. Promemoria:" + responseInterroga.Ricette.size());
                    mAdapter =new AdapterRecyclerRicette(ricette,this);
                    mRecyclerView.setAdapter(mAdapter);
                    // RecyclerTouchListener turns touches into row positions, and each position is
                    // used directly as an index into ricette.
                    mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            // In this listing filepdf is treated as an absolute path on the
                            // device.
                            viewPdf(ricetta.filepdf);
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            // Sharing is gated on the search-type field, so a long press shares
                            // only in the Promemoria listing. In the other two branches the same
                            // check is false and a long press does nothing.
                            if (TipoRicerca.equals("Promemoria")) {
                                ShareViaEmailPdf(ricetta.filepdf, ricetta);
                            }
                        }
                    }));

                    break;
                case "PromemoriaOnCloud":
                    responseInterroga = (ResponseInterrogaNreUtilizzati) getIntent().getSerializableExtra("ri");
                    ricette = responseInterroga.Ricette;
                    Log.i(TAG,"TipoRicerca" + TipoRicerca);
                    getSupportActionBar().setTitle("Ricerca Pdf su TS CLoud:");
                    getSupportActionBar().setSubtitle("Totale trovati:" + responseInterroga.Ricette.size());
                    mAdapter =new AdapterRecyclerRicette(ricette,this);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            // Shows the storage path at once, because the download below finishes
                            // asynchronously.
                            Toast.makeText(getApplicationContext(), ricetta.filepdf + " is selected!", Toast.LENGTH_SHORT).show();

                            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                            // Here filepdf is a path inside the default Firebase Storage bucket,
                            // not a local file.
                            StorageReference pdfRef = storageRef.child(ricetta.filepdf);
                            try {
                                // The fixed file name inside the app-specific documents directory
                                // means only one downloaded PDF is kept at a time.
                                localfile= new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "temp.pdf");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // getFile runs asynchronously, and its listeners are called back on
                            // the main thread, so viewPdf can start an activity from onSuccess.
                            pdfRef.getFile(localfile)
                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // Successfully downloaded data to local file
                                            viewPdf(localfile.getAbsolutePath());
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                        public void onFailure(@NonNull Exception exception) {
                                     // A download error is only reported in a toast; no file is
                                     // opened.
                                     Toast.makeText(getApplicationContext(), "Errore:" + exception.getMessage().toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            if (TipoRicerca.equals("Promemoria")) {
                                ShareViaEmailPdf(ricetta.filepdf, ricetta);
                            }
                        }
                    }));
                    break;

                default:
                    responseInterroga = (ResponseInterrogaNreUtilizzati) getIntent().getSerializableExtra("ri");
                    ricette = responseInterroga.Ricette;
                    getSupportActionBar().setSubtitle("Tot. ricette:" + responseInterroga.Ricette.size());
                    mAdapter =new AdapterRecyclerRicette(ricette,this);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            // nre identifies the prescription for the detail query; CreaRichiesta
                            // turns a null or empty value into an empty string before sending.
                            CreaRichiesta(ricetta.nre);
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                            ResponseInterrogaNreUtilizzati.Ricetta ricetta= ricette.get(position);
                            if (TipoRicerca.equals("Promemoria")) {
                                ShareViaEmailPdf(ricetta.filepdf, ricetta);
                            }
                        }
                    }));

            }

            // Set once, after the adapter is attached: added and changed rows animate over 1000 ms
            // each.
            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            animator.setAddDuration(1000);
            animator.setChangeDuration(1000);

            mRecyclerView.setItemAnimator(animator);
        }
    }

    private void viewPdf(String filepdf){
        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        try {
            File fileWithinMyDir = new File(filepdf);
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.N) {
                intentUrl.setDataAndType(Uri.fromFile(fileWithinMyDir), "application/pdf");
                Log.i(TAG,"-> Panel ()RicettaPdf:" + filepdf);
            } else { // file:// is restricted
                // The content Uri is set only when the file exists; for a missing file the intent
                // is started with no data and no type.
                if (fileWithinMyDir.exists()) {
                    Uri photoURI = FileProvider.getUriForFile(RecyclerListRicActivity.this,
                            "it.fensario.tsmed.provider",
                            fileWithinMyDir);
                    Log.i(TAG,"-> Panel ()photoURI:" + photoURI.toString());
                    intentUrl.setDataAndType(photoURI, "application/pdf");
                    Log.i(TAG,"-> Panel ()setDataAndType:" + filepdf);
                    intentUrl.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentUrl.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            // ActivityNotFoundException is thrown when no installed app can handle the intent, and
            // it is the only exception caught here.
            startActivity(intentUrl);
        } catch(ActivityNotFoundException e){
            // Offers to open a store page for a PDF reader, itself through an ACTION_VIEW intent
            // on a web link.
            AlertDialog.Builder alertView = new AlertDialog.Builder(RecyclerListRicActivity.this);
            alertView.setTitle("Nessuna applicazione per visualizzare PDF installata");
            alertView.setMessage("Vuoi scaricarla dal Play Store?");
            alertView.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
                    startActivity(i);
                }
            });
            // A null listener just closes the dialog.
            alertView.setNegativeButton("No", null);
            alertView.create().show();
        }
    }

    /**
     * Shares a prescription PDF through a chooser of apps that handle ACTION_SEND. The subject
     * carries nre, and the body carries cfAssistito, codAutenticazione and a fixed footer. The
     * recipient is looked up in the patient database by cfAssistito, and the attachment is built
     * from ricetta.filepdf with the same API 24 split as viewPdf.
     */
    private void ShareViaEmailPdf(String filepdf, ResponseInterrogaNreUtilizzati.Ricetta ricetta) {
        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        try {
            String stringTesto="";
            stringTesto =  "CF assistito: " + ricetta.cfAssistito + "\n";

            String subjectTesto= "";
            subjectTesto = "Ricetta / Promemoria :" + ricetta.nre + "\n";
            stringTesto += "Codice Aut.: " + ricetta.codAutenticazione + "\n";
            stringTesto += "\n";
            stringTesto += "\n";
            stringTesto += "Stampato dall'app TS MED   .: WWW.fornitore-app.example :. " + "\n";
            Intent email = new Intent(Intent.ACTION_SEND);
            // The database is opened only for this lookup and closed right after, before any
            // intent is started.
            GestioneDBPazienti helper = new GestioneDBPazienti(RecyclerListRicActivity.this);
            helper.open();
            String mail= helper.GetEmail(ricetta.cfAssistito);
            helper.close();

            // A null address sets no EXTRA_EMAIL, so the chooser opens with no recipient filled
            // in.
            if (mail!=null) {
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
            }

            email.setType("application/pdf");

            /*email subject*/
            email.putExtra(Intent.EXTRA_SUBJECT, subjectTesto);

            /*email body*/
            email.putExtra(Intent.EXTRA_TEXT, stringTesto);
            // FLAG_ACTIVITY_NEW_TASK is set on the inner intent, which the chooser then wraps.
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File fileWithinMyDir = new File(ricetta.filepdf);
            Log.i(TAG,"-> Panel ()RicettaPdf:" + ricetta.filepdf);
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.N) {
                email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));
            } else {
                Log.i(TAG,"-> Panel ()vers>23:" + Build.VERSION.SDK_INT);
                // On API 24 or later a file that does not exist adds no attachment, and the
                // message is shared without the PDF.
                if (fileWithinMyDir.exists()) {
                    Uri photoURI = FileProvider.getUriForFile(RecyclerListRicActivity.this,
                            "it.fensario.tsmed.provider",
                            fileWithinMyDir);
                    email.setType("application/pdf");
                    email.putExtra(Intent.EXTRA_STREAM, photoURI);
                    // Only read permission is granted to the receiving app; viewPdf also grants
                    // write.
                    email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  }
            }
            // createChooser makes the user pick the sending app each time.
            startActivity(Intent.createChooser(email, "Condividi via"));
        }

        catch(Exception ex){
            // Any failure here, such as a database error or a file outside the FileProvider's
            // configured paths, is only logged; the user sees nothing.
            ex.printStackTrace();
            Log.i(TAG,"-> Panel ()getMessage:" + ex.getMessage());
        }
    }

    /**
     * Starts the detail request for one prescription number. It checks for an active network,
     * encrypts the stored pincode with a certificate's public key through RSAEncryptor, and picks
     * the test or production endpoint from the Demo preference. It then runs InviaRichiesta with
     * six strings, which doInBackground reads by index in this order: url, SOAP action, nre,
     * encrypted pincode, cfProprietario, password.
     */
    public void CreaRichiesta(String _nre)
    {
        String cfProprietario="",password="",pincode="";
        String b64pincode = "";
        RSAEncryptor rSaEncryptor = new RSAEncryptor();

        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        cfProprietario = (sharedPref.getString("CFProprietario","PROVAX00X00X000Y"));
        password= (sharedPref.getString("Password","Salve123"));
        ConnectivityManager connManager = (ConnectivityManager) RecyclerListRicActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo netInfo =  connManager.getActiveNetworkInfo();
        boolean isConnected = false;
        if ((netInfo != null) && (netInfo.isConnected()))
            isConnected = true;


        if (!isConnected){
            Toast.makeText(RecyclerListRicActivity.this,"Attivare connessione dati", Toast.LENGTH_SHORT).show();
        }else {
            try {
                Log.i(TAG, "-> CFProprietario->" + cfProprietario);
                // Turns a null nre into an empty string, so the task never receives null for it.
                if (_nre==null||_nre.isEmpty())
                {
                    _nre = "";
                }
                Log.i(TAG, "-> Numero Prescrizione->" + _nre);
                try {
                    pincode = sharedPref.getString("pincode", "1234567890");
                    // The certificate and crypto exceptions this call can throw are caught below
                    // and only printed, so no request is started when encryption fails.
                    b64pincode = RSAEncryptor.getEncryptedTextFromCertificateFile(pincode, getApplicationContext());

                    String url ="";
                    boolean demo = sharedPref.getBoolean("Demo", true);
                    // Demo defaults to true, so while the preference is unset the test endpoint is
                    // used.
                    if (demo) {
                        url = "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
                    } else {
                        url = "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
                    }
                    InviaRichiesta inviaRichiesta = new InviaRichiesta();
                    String SOAPAction = "http://visualizzaprescritto.wsdl.dem.sanita.finanze.it/VisualizzaPrescritto";
                    // An AsyncTask instance can run only once, so each tap creates a new
                    // InviaRichiesta.
                    inviaRichiesta.execute(url, SOAPAction, _nre, b64pincode, cfProprietario, password);
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            } catch (CertificateException e) {
                Log.i(TAG, "-> Ric farm.->()CertificateException ");
                e.printStackTrace();
            } catch (IOException ex) {
                Log.i(TAG, "-> Ric farm.->()IOException " + ex.getMessage());
            } catch (Exception e) {
                Toast.makeText(RecyclerListRicActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    protected void onProgressUpdate(Void... values) {

    }

    /**
     * Runs the detail query off the main thread. onPreExecute shows the progress dialog.
     * doInBackground sends the SOAP request through the client chosen by the stored region code.
     * onPostExecute dismisses the dialog and opens the detail screen for a usable reply.
     */
    public class InviaRichiesta extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            String result="";
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            try {
                // These indexes follow the order of the arguments given to execute in
                // CreaRichiesta.
                String url = params[0];
                String soapAction = params[1];
                String nre = params[2];
                String b64pincode = params[3];
                String cfProprietario = params[4];
                String password = params[5];
                // The region code defaults to "130", which falls in the national-client group
                // below.
                String CodiceRegione=(sharedPref.getString("CodRegione_list", "130"));
                String URL_ASL = "";

                Log.i(TAG,"-> WS_SendRequest_Ricetta esami->() CodiceRegione " + CodiceRegione);
                // A region code not listed, or a failed call, leaves result as "". onPostExecute
                // then reports it instead of opening the detail screen.
                switch (CodiceRegione) {
                    case "010":
                        // Region "010" reads its own sirpe_ credentials from preferences instead
                        // of the values passed in params, and it encrypts its pincode with a
                        // separate certificate file.
                        String sirpe_CFProprietario = (sharedPref.getString("sirpe_CFProprietario", "PROVAX00X00X000Y"));

                        String sirpe_Username = (sharedPref.getString("sirpe_Username", "PROVAX00X00X000Y"));
                        String sirpe_Password = (sharedPref.getString("sirpe_Password", "Salve123"));
                        String sirpe_pincode = (sharedPref.getString("sirpe_pincode", "1234567890"));
                        String b64sirpe_pincode = RSAEncryptor.getEncryptedTextFromCertificateFile(sirpe_pincode, getApplicationContext(),"PIEMONTE_PROD_PUBKEY_2020.cer");
                        String sirpe_CodiceASL = (sharedPref.getString("sirpe_CodiceASL", "204"));
                        Log.i(TAG,"->Credenziali sirpe CFProprietario" + sirpe_CFProprietario);
                        Log.i(TAG,"->Credenziali sirpe b64cfassistito");
                        URL_ASL="https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/InvioPrescritto";
                        Log.i(TAG,"->Credenziali sirpe url  " + URL_ASL);
                        // This second assignment is the endpoint actually sent to; the first value
                        // is only logged.
                        URL_ASL="https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/VisualizzaPrescritto";
                        final WS_SendRequest_SIRPE sw_SendRequest_SIRPE = new WS_SendRequest_SIRPE();
                        result = sw_SendRequest_SIRPE.SendVisualizzaRicetta(getApplicationContext(), URL_ASL, "http://visualizzaprescritto.wsdl.dem.sanita.finanze.it/VisualizzaPrescritto",
                                nre, b64sirpe_pincode, sirpe_CFProprietario, sirpe_Username, sirpe_Password);

                        Log.i(TAG,"-> WS_SendRequest_Ricetta sirpe->()resp  " + result);
                        // Stores the regional client's XML in the activity's xml field;
                        // onPostExecute hands result, not this field, to the detail screen.
                        xml = sw_SendRequest_SIRPE.getXml();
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
                        String CFProprietario = (sharedPref.getString("CFProprietario", "PROVAX00X00X000Y"));
                        String Username = (sharedPref.getString("Username", "PROVAX00X00X000Y"));
                        String Password = (sharedPref.getString("Password", "Salve123"));
                        String pincode = (sharedPref.getString("pincode", "1234567890"));
                        String CodiceASL = (sharedPref.getString("CodiceASL", "204"));
                        Log.i(TAG,"-> WS_SendRequest_Ricetta esami->() CodiceRegione " + CodiceRegione);
                        // Every region code in this group calls the national client with the url,
                        // SOAP action, nre, encrypted pincode, cfProprietario and password passed
                        // in params.
                        result  = new WS_SendRequest_TS().SendVisualizzaRicetta(url,soapAction,nre,b64pincode,cfProprietario,password);
                        Log.i(TAG,"-> WS_SendRequest_Ricetta->() xml " + xml);

                        Log.i(TAG,"-> WS_SendRequest_Ricetta->()response " + result);

                        break;
                }
            } catch (IOException | CertificateException | NoSuchPaddingException | NoSuchAlgorithmException
                    | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
                // A crypto, certificate or I/O failure is printed, and result keeps its empty
                // value.
                e.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog only while it is still on screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.i(TAG, "-> onPostExecute()Executed->" + result);
            try {
                    // Only a reply without this failure marker opens the detail screen, passed as
                    // the "xml" extra. An empty one (the call failed) is reported.
                    if (result.isEmpty()) {
                        Toast.makeText(RecyclerListRicActivity.this, "Nessuna risposta dal servizio", Toast.LENGTH_SHORT).show();
                    } else if (!result.contains("Fallito.Risposta server non valida")) {

                        Log.i(TAG, "-> GetPanel()Executed->result" + result);

                        // Each usable reply starts a new detail activity.
                        Intent myIntent = new Intent(RecyclerListRicActivity.this, DettaglioRicettaActivity.class);
                        myIntent.putExtra("xml",result);
                        startActivity(myIntent);
                    }

            }
            catch (Exception ex){

            }

        }

        @Override
        protected void onPreExecute() {

            try {
                // Built here because onPreExecute runs on the main thread before doInBackground;
                // stored in the activity field so onPostExecute can close it.
                dialog = new ProgressDialog(RecyclerListRicActivity.this);
                dialog.setMessage("Attendere...Richiesta in corso");
                dialog.show();
            }
            catch(Exception ex)
            {
                // A failure to show the dialog is reported in a toast, and the task still goes on
                // to doInBackground.
                Toast.makeText(RecyclerListRicActivity.this,ex.getMessage(), Toast.LENGTH_SHORT).show();
                switch(ex.getMessage())
                {
                    case "Nome obbligatorio":
                        break;
                    case "Cognome obbligatorio":
                        break;
                }
            }

        }
    }
}
