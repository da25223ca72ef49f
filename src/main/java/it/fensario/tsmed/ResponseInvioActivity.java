/*
 * Shows the outcome of a prescription request whose response XML arrives in the launching intent,
 * parsing it with a parser picked by the stored region code and listing its errors and
 * communications. On the success codes it decodes the Base64 reminder PDF into a local file,
 * uploads that file to Firebase Storage (signing in first with stored credentials if nobody is
 * signed in) and enables view, share and print. Error lines can be mailed to a support endpoint by
 * a background HTTP GET in TaskInvio. onCreate fills shared fields such as ri, CFAssistito and
 * RicettaPdf, and the later button, menu and print handlers read them. A null RicettaPdf is what
 * blocks the buttons when no PDF was written.
 */
package it.fensario.tsmed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener so the three PDF buttons share the single onClick handler below.
 */
public class ResponseInvioActivity extends AppCompatActivity  implements View.OnClickListener{

    static final String KEY_DESCRIZIONEBREVE = "descrizionebreve";
    static final String KEY_Esito = "Esito";
    static final String KEY_codEsito = "codEsito";
    static final String KEY_tipoErrore = "tipoErrore";
    private static final String TAG = "Response Inv Act";


    Button btnpdf,btnStampa,btnshare;
    TextView tvNRE;
    TextView tvCODAUT;
    TextView tvStato,tvStatoCloud;
    TextView tvLabel1,tvLabel2;
    ImageView imgStato,imgStatoCloud;
    Context context;
    String CFAssistito,cap,citta,Prescrizioni,CFProprietario;
    String Protocollo,CodEsito,xml,CodiceRegione;

    /**
     * One HTTP client for the activity, used by TaskInvio on its background thread.
     */
    final OkHttpClient client = new OkHttpClient();
    public Menu menu;
    public MenuItem menuItem;
    LinearLayout llCloud;
    PrescrizioneErroreAdapter adapter;
    ListView listErrori;
    ResponseInvioRicetta ri;
    /**
     * Set by PutPdfOnCloud to the path it was given, which may be a "Failed:" text rather than a
     * real file.
     */
    File file;

    UploadTask uploadTask;
    StorageReference storageRef ;
    private FirebaseAuth mAuth;
    public ResponseInvioActivity() {
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Path of the current reminder PDF; null until CreaPdfRicetta succeeds or the create-PDF menu
     * item runs, and onClick refuses to act while it is null.
     */
    String RicettaPdf;
    /**
     * Filled from the ErroreCertificato extra in onCreate, then overwritten with the HTTP status
     * once a report has been sent.
     */
    String state="";
    /**
     * Never assigned in this class, so TaskInvio receives "" as its third argument.
     */
    String DeviceId="";
    String task ="";
    String Operazione="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_invio2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Esito Richiesta");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgStato=   findViewById(R.id.imageViewStatoNRF);
        imgStatoCloud=   findViewById(R.id.imageViewCLoud);
        tvStato= findViewById(R.id.textViewStatoCloud);
        tvStatoCloud= findViewById(R.id.textViewStatoCLoud);
        tvLabel1= findViewById(R.id.textViewRespInvioLabel1);
        tvLabel2= findViewById(R.id.textViewRespInvioLabel2);
        context=this;
        tvNRE=findViewById(R.id.textViewNRE);
        tvCODAUT=findViewById(R.id.textViewCodAuthRI);

        btnpdf =findViewById(R.id.buttonVisualizzaRicetta);
        btnpdf.setOnClickListener(this);
        btnshare =findViewById(R.id.buttonCondividiRicetta);
        btnshare.setOnClickListener(this);
        btnStampa =findViewById(R.id.buttonStampaRicetta);
        btnStampa.setOnClickListener(this);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("method","method");
        mFirebaseAnalytics.logEvent("login", bundle);

        // Create a storage reference from our app
        storageRef = FirebaseStorage.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        llCloud=findViewById(R.id.ll_response_act_cloud);

        // Read here for the region code and, for region "010", the CFProprietario value.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Intent i = getIntent();
        String esitoInserimento ="";
        try {

            if (i != null) {
                Operazione = i.getStringExtra("Operazione");
                esitoInserimento = i.getStringExtra("Esito");
                CFAssistito = i.getStringExtra("CFAssistito");
                state = i.getStringExtra("ErroreCertificato");
                cap = i.getStringExtra("CAP");
                citta = i.getStringExtra("Citta");
                Prescrizioni = i.getStringExtra("Prescrizioni");

                xml = i.getStringExtra("xml");
                Log.i("Response Inv Act", "-> On create-Esito>() "+ esitoInserimento );
                getSupportActionBar().setTitle("Esito Ricetta");
                getSupportActionBar().setSubtitle(CFAssistito);



                // Defaults to "130" when the preference is unset, which lands in the first parser
                // group below.
                CodiceRegione =sharedPref.getString("CodRegione_list","130") ;
                switch (CodiceRegione){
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
                        // For this group of codes the raw XML goes straight to the
                        // ResponseInvioRicetta constructor.
                        ri = new ResponseInvioRicetta(xml);
                        Log.i("Response Inv Act", "-> On create-ri.codEsitoInserimento>() "+ ri.codEsitoInserimento );

                        break;
                    case "010":
                        // Region "010" takes another parser and is the only place CFProprietario
                        // is set; for every other region it stays null when LoadItems passes it to
                        // GetNextNREDisponibile.
                        ri = new WS_SendRequest_SIRPE().getResponseInvioRicetta(xml);
                        CFProprietario= sharedPref.getString("sirpe_CFProprietario","PROVAX00X00X000Y") ;
                }

                CodEsito = ri.codEsitoInserimento;
                Log.i("Response Inv Act", "-> On create-ri.codEsitoInserimento>() "+ ri.codEsitoInserimento );
                Log.i("Response Inv Act", "-> On create-ri.nre >() "+ ri.nre );


                Log.i("Response Inv Act", "IRP CodEsito " + CodEsito);
                // "0000" and "0001" are the only success cases; "9999" and "Fallito" show a
                // refusal, and the default case also disables the buttons but leaves the subtitle
                // as CFAssistito from earlier.
                switch (CodEsito) {
                    case "0000":
                    case "0001": //ok
                        imgStato.setImageResource(R.drawable.ic_launcher_success);
                        getSupportActionBar().setIcon(R.drawable.ic_launcher_success);
                        getSupportActionBar().setSubtitle("Operazione eseguita.");
                        tvStato.setText(CodEsito + " - " + CFAssistito);
                        tvNRE.setText(ri.nre);
                        tvCODAUT.setText(ri.getcodAutenticazione());

                        btnStampa.setEnabled(true);
                        btnStampa.setVisibility(View.VISIBLE);
                        btnpdf.setEnabled(true);
                        btnpdf.setVisibility(View.VISIBLE);
                        btnshare.setEnabled(true);
                        btnshare.setVisibility(View.VISIBLE);

                        Log.i(TAG, "RI pdfPromemoria " + ri.pdfPromemoria);
                        // Returns the file path on success or a "Failed:" text; either goes on to
                        // PutPdfOnCloud, which hides the cloud row when no file exists at that
                        // path.
                        String ret = CreaPdfRicetta(ri);
                        Log.i(TAG, "CreaPdfRicetta ret " + ret);

                        // Returns at once; the upload outcome only appears later through the
                        // storage listeners.
                        String retCloud = PutPdfOnCloud(ret);
                        Log.i(TAG, "-> PutPdfOnCloud.->() " + retCloud);


                        break;
                    case "9999":
                        imgStato.setImageResource(R.drawable.ic_launcher_stop);
                        getSupportActionBar().setIcon(R.drawable.ic_not_interested_black_24dp);
                        getSupportActionBar().setSubtitle("NON ESEGUITA");
                        tvStato.setText(CodEsito + " - " + CFAssistito);
                        tvNRE.setText("---");
                        tvCODAUT.setText("---");
                        btnStampa.setEnabled(false);
                        btnStampa.setVisibility(View.GONE);
                        btnpdf.setEnabled(false);
                        btnpdf.setVisibility(View.GONE);
                        btnshare.setEnabled(false);
                        btnshare.setVisibility(View.GONE);


                        break;
                    case "Fallito":

                        imgStato.setImageResource(R.drawable.ic_launcher_stop);
                        getSupportActionBar().setIcon(R.drawable.ic_not_interested_black_24dp);
                        getSupportActionBar().setSubtitle("NON ESEGUITA");
                        // For "Fallito" the detail text comes from the Esito extra, not from the
                        // parsed response.
                        tvStato.setText(CodEsito + " - " + esitoInserimento);
                        tvNRE.setText("---");
                        tvCODAUT.setText(esitoInserimento);
                        btnStampa.setEnabled(false);
                        btnStampa.setVisibility(View.GONE);
                        btnpdf.setEnabled(false);
                        btnpdf.setVisibility(View.GONE);
                        btnshare.setEnabled(false);
                        btnshare.setVisibility(View.GONE);

                        break;
                    default:


                        imgStato.setImageResource(R.drawable.ic_launcher_stop);
                        getSupportActionBar().setIcon(R.drawable.ic_not_interested_black_24dp);
                        tvStato.setText(CodEsito + " - " + CFAssistito);
                        tvNRE.setText("---");
                        tvCODAUT.setText(esitoInserimento);
                        btnStampa.setEnabled(false);
                        btnStampa.setVisibility(View.GONE);
                        btnpdf.setEnabled(false);
                        btnpdf.setVisibility(View.GONE);
                        btnshare.setEnabled(false);
                        btnshare.setVisibility(View.GONE);

                        break;
                }
                // Runs for every outcome, so warnings show even on success, and it may also send a
                // report to the server.
                LoadItems(ri.errori, ri.comunicazioni);
            }


            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Fixed item values, so each opening of this screen logs the same SELECT_CONTENT
            // event.
            String id = "6";
            String name = "ResponseInvio";
            String type = "image";
            Bundle bundle2 = new Bundle();
            bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

        } catch (Exception ex) {
            // Any failure above, parsing included, ends here; the screen stays with whatever views
            // were already set.
            Toast.makeText(this, "Si è verificato un errore: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i(TAG, "-> On exception " + ex.getMessage());
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Check auth on Activity start
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // mAuth is assigned in onCreate, which the lifecycle runs before onStart, so it is never
        // null here.
        if (currentUser != null) {
            // Name, email address, and profile photo Url
            String name = currentUser.getDisplayName();
            String email = currentUser.getEmail();
            Uri photoUrl = currentUser.getPhotoUrl();

            // Check if user's email is verified
            boolean emailVerified = currentUser.isEmailVerified();


        }
    }


    /**
     * Rebuilds the llErrori container: one coloured line per error, then the communications, with
     * an optional report sent to the server in between. Both lists are cast element by element, so
     * they must hold ErroreRicetta and Comunicazione objects respectively.
     */
    public void LoadItems(List lista, List comunicazioni) {
        LinearLayout linearLayout = findViewById(R.id.llErrori);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clearing first keeps a repeated call from stacking duplicate lines.
        linearLayout.removeAllViews();
        Log.i(TAG, "-> LoadItems.->()errori size " + lista.size());
        // Only set inside the error loop, so with an empty error list it stays "" and no report is
        // sent.
        String send = "";
        String corpoErrore="";
        for (int i = 0; i < lista.size(); ++i) {


            ResponseInvioRicetta.ErroreRicetta errore = (ResponseInvioRicetta.ErroreRicetta) lista.get(i);

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
             // Defaults to "SI", so reports are sent unless the preference is changed.
             send = sharedPref.getString("sendErrorToServer", "SI");
            // Every "Avviso" becomes a line break; for example "AAvvisoB" becomes "A", newline,
            // "B".
            String Errore = errore.tipoErrore.toString().replace("Avviso", "\n");

            String Esito =errore.codEsito.toString()+" - "+errore.Esito.toString();

            TextView textView = new TextView(this);
            String v [] = errore.tipoErrore.toString().split("Avviso");



             // Collects every error line for the report body built after the loop.
             corpoErrore +=  Esito + "(" + Errore  + ")" + "\n";
            if (ri.codEsitoInserimento.equals("9999")){

                // When the whole insertion is "9999" and this error is "1016", the next free NRE
                // in the local lot table is marked "jumped-1016" together with the patient code.
                if (errore.codEsito.toString().equals("1016")){
                    GestioneDBLotti gs2 = new GestioneDBLotti(getApplicationContext());
                    gs2.open();
                    String nrejumped = gs2.GetNextNREDisponibile(CodiceRegione,CFProprietario);
                    gs2.aggiornaStato(nrejumped,"jumped-"+errore.codEsito.toString(),CFAssistito);
                    gs2.close();
                    Log.i(TAG,"-> Errore()archivia()->"+nrejumped + " "+Esito);
                }
            }


            // The single "|" still evaluates both tests; either code gives a green line, all
            // others red, all at 20sp.
            if ( errore.codEsito.equals("1273") |  errore.codEsito.equals("0000")   ){
                textView.setTextColor(Color.parseColor("#008000"));    // if warning  green colored
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            } else {
                textView.setTextColor(Color.RED);                    //error or rejection are red
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


            }


            textView.setText(Esito + " (" + Errore  + ")");
            linearLayout.addView(textView);
        }

        // The report lists the error lines, then the patient code, doctor name, result code and
        // the Prescrizioni extra.
        if (send.equals("SI")){
            String msg = corpoErrore;
            msg+= CFAssistito + "\n";
            msg+= ri.CognomeMedico + " " + ri.NomeMedico+ "\n";
            msg+= "Esito inserimento: " + CodEsito+ "\n";
            msg+= "Prescrizioni:\n " + Prescrizioni+ "\n";
            // Runs off the main thread; the third argument is not read by TaskInvio.
            new TaskInvio().execute("sendSegnalazioneToServer", msg,DeviceId);
        }

        ResponseInvioRicetta.Comunicazione comunicazione ;
        for (int j =0; j < comunicazioni.size();j++){
            comunicazione = (ResponseInvioRicetta.Comunicazione) comunicazioni.get(j);

            String coms = comunicazione.Messaggio.toString();

            TextView textView2 = new TextView(this);

            textView2.setText(coms);
            textView2.setTextColor(getResources().getColor( R.color.colorPrimaryDark));
            // Codes "0198" and "0199" are dropped from the list; every other communication is
            // shown in colorPrimaryDark.
            if (!comunicazione.Codice.equals("0198") && !comunicazione.Codice.equals("0199") ) {
                linearLayout.addView(textView2);
            }
        }
    }


    /**
     * Background task whose first argument names the action; only "sendSegnalazioneToServer" does
     * network work.
     */
    class TaskInvio extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String ... args) {

            try {

                switch (args[0]) {
                    case "sendSegnalazioneToServer":
                        // Writes the activity fields state and task from the worker thread.
                        state = this.sendSegnalazioneToServer(args[1]);
                        task = "sendSegnalazioneToServer";
                        break;
                    case "GetScadenza":
                        task = "GetScadenza";
                        break;
                }
            } catch (Exception ex) {
                Log.e("Error: ", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(String... values) {

        }



        /**
         * Sends the message as a GET to the mail service, with recipient, subject, copy,
         * attachment and body as query parameters.
         */
        private String sendSegnalazioneToServer(String mex) throws IOException {
            String to = "";
            String CC = "";
            String baseurl = "https://www.service.example/myapp/mytsservice.asmx/SendMailNet?";
            Utils u = new Utils();

            String att = "";
            // Subject and body both carry the app version and device id from AppInfoUtil; the body
            // then adds the message and the two Utils check results.
            String Subject = "Segnalazione_from_" + "TSMed-" + AppInfoUtil.getAppVersion(getApplicationContext()) + AppInfoUtil.getDeviceId(getApplicationContext());
            String Body = ("Segnalazione from " + "TSMed-" + AppInfoUtil.getAppVersion(getApplicationContext()) + " ("  + AppInfoUtil.getDeviceId(getApplicationContext())+ ")\n");
            try {
                Body += "Messaggio :" + mex + "\n";
                Body += "VerificaStep1: " + u.VerificaStep1(getApplicationContext()) + "\n";
                Body += "VerificaStep2: " + u.VerificaStep2(getApplicationContext()) + "\n";

                to = "support@mail.example";
                CC = "support@mail.example";
                att = "";

                // Parameters are appended in a fixed order, with Body always last.
                baseurl += "Destinatario=" + to;
                baseurl += "&Subject=" + Subject;
                baseurl += "&Cc=" + CC;
                baseurl += "&FileAttach=" + att;

                try {
                    // Only Body goes through URLEncoder; the other parameters are appended as they
                    // are.
                    Body =  URLEncoder.encode(Body, "UTF-8");
                    baseurl +="&Body=" + Body;
                } catch (UnsupportedEncodingException e) {
                }
            }catch (Exception ex)
            {
                Log.i(TAG,"-> Send ()ex:" + ex.getMessage());
                Log.i(TAG,"-> Send ()Body:" + Body);
            }


            Request request = new Request.Builder()
                    .url(baseurl)
                    .build();

            // A blocking call, which is allowed because this runs in doInBackground.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // Returns the status as text, for example "200".
            return String.valueOf (response.code());

        }

    }

    /**
     * Decodes the Base64 pdfPromemoria of the response and writes it as
     * RIC_<CFAssistito>_<NRE>.pdf in the Pdf2 directory. It returns the full path, or "Failed:"
     * plus the exception message, and it sets RicettaPdf only on success.
     */
    public String CreaPdfRicetta(ResponseInvioRicetta ri){

        String ret = "";
        try {
            byte[] decoded = null;

            // java.util.Base64 exists only from API 26; older devices use the Android decoder with
            // DEFAULT flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decoded = Base64.getDecoder().decode(ri.pdfPromemoria.getBytes("UTF-8"));
            }
            else {
                decoded = android.util.Base64.decode(ri.pdfPromemoria, android.util.Base64.DEFAULT);
            }

            String directory = QuickstartPreferences.GetDirectoryPrescrizioniPdf2(getApplicationContext());
            // For a patient code X and NRE Y this gives "RIC_X_Y.pdf" inside the directory.
            String pdfName2 = "RIC_" + CFAssistito + "_" + ri.getNRE() + ".pdf";
            Log.i(TAG, "RI:pdfName2" + pdfName2);

            String pdfName = directory + "/" + pdfName2;
            Log.i(TAG, "RI:pdfName" + pdfName);
            // The stream truncates any earlier file with the same name, and try-with-resources
            // closes it even when write fails.
            try (FileOutputStream fos = new FileOutputStream(pdfName))
            {
                fos.write(decoded);
            }
            ret = pdfName;
            RicettaPdf = ret;

        }catch(Exception ex){
            ret = "Failed:" + ex.getMessage().toString();
        }

        return ret;
    }

    /**
     * Signs in with the stored cloud email and password when nobody is signed in, then uploads the
     * PDF at the given path.
     * It returns "OK" whether the upload started, was skipped or is still pending. The upload
     * result only reaches the UI through the listeners.
     */
    public String PutPdfOnCloud(String ret){

        // A "Failed:" text from CreaPdfRicetta becomes a path that does not exist, so the upload
        // branch is skipped.
        file = new File(ret);
        try
        {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults to true, so uploads happen unless the preference is turned off.
            Boolean autoSave = sharedPref.getBoolean("AutoSaveOnCloud",true);

            String cloud_email = sharedPref.getString("cloud_email","");
            String cloud_password = sharedPref.getString("cloud_password","");

            // With nobody signed in, the upload waits for this sign-in and runs again once it succeeds.
            if (mAuth.getCurrentUser() == null) {
                mAuth.signInWithEmailAndPassword(cloud_email, cloud_password)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // Sign in success, update UI with the signed-in user's information
                                    Log.d(TAG, "signInWithEmail:success");
                                    FirebaseUser user = mAuth.getCurrentUser();
                                    // A user is now signed in, so the repeated call skips the
                                    // sign-in branch and goes to the upload check.
                                    PutPdfOnCloud(ret);
                                } else {
                                    // If sign in fails, display a message to the user.
                                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                                    Toast.makeText(ResponseInvioActivity.this, "Authentication failed.",
                                            Toast.LENGTH_SHORT).show();
                                    // A failed sign-in hides the cloud row and nothing is
                                    // uploaded.
                                    llCloud.setVisibility(View.GONE);
                                }



                            }
                        });
                return "OK";
            }

            FirebaseUser user = mAuth.getCurrentUser();
            Log.i(TAG, "before :user id "+ (user != null ? user.getEmail() : null));


            // Upload needs all three: the file on disk, auto-save on and a signed-in user;
            // otherwise the cloud row is hidden.
            if (file.exists() && autoSave && (user != null)) {

                llCloud=findViewById(R.id.ll_response_act_cloud);
                Uri fileUri = Uri.fromFile(this.file);


                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String currentDateandTime = sdf.format(new Date());
                StorageReference pdfRef = storageRef.child("users/" + mAuth.getCurrentUser().getUid()+ "/" + currentDateandTime + "/"+ fileUri.getLastPathSegment());
                uploadTask = pdfRef.putFile(fileUri);

                // Register observers to listen for when the upload is done or if it fails
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        Log.i(TAG, "RI:pdfName fallito :"+exception.getMessage());
                        tvStatoCloud.setText("Errore durante il salvataggio nel Cloud:\n" +  exception.getMessage());
                        tvStatoCloud.setTextColor(Color.RED);

                        imgStatoCloud.setImageResource(R.drawable.ic_cloud_off);


                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // taskSnapshot.getMetadata() contains file metadata such as the name.
                        Log.i(TAG, "RI:pdfName salvato nel Cloud:"+taskSnapshot.getMetadata().getName());
                        Toast.makeText(ResponseInvioActivity.this,  "Salvato nel Cloud:\n"+taskSnapshot.getMetadata().getName(), Toast.LENGTH_SHORT).show();
                        tvStatoCloud.setText(taskSnapshot.getMetadata().getName());
                        imgStatoCloud.setImageResource(R.drawable.ic_cloud_done);
                    }
                });



            }else{

                llCloud.setVisibility(View.GONE);
            }
            return "OK";
        }
        catch (Exception ex)
        {
            // Reached for example if getCurrentUser() or the storage calls throw.
            return "Fallito:" + ex.getMessage().toString();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_response_invio, menu);
        // Kept so other code in the class can reach the inflated menu.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The two share items open the share chooser; create PDF draws the reminder from the sent
        // request (extra Prescrizioni). Any other item, including Home/Up, goes back.
        switch (item.getItemId()) {

            case R.id.action_condividatiricetta:
            case R.id.action_condivipdfricetta:
                // RicettaPdf may still be null here; ShareViaEmailPdf then fails inside its own
                // try and only logs.
                ShareViaEmailPdf(RicettaPdf,Operazione);
                break;

            case R.id.action_creapdf_ricetta:
                // Rebuilds the request from the Prescrizioni extra and adds the cap and citta
                // extras before drawing the PDF.
                InvioRichiestaPrescrizione irp = new InvioRichiestaPrescrizione(Prescrizioni);
                irp.setCap(cap);
                irp.setCitta(citta);
                irp.setProvincia(irp.provAssistito);
                // Replaces RicettaPdf, so the buttons afterwards use this newly drawn file instead
                // of the decoded reminder.
                RicettaPdf = PDFCreator.CreaRicettaPDFfromApi(QuickstartPreferences.GetDirectoryPrescrizioniPdf(this), CFAssistito, ri, irp, this);
                viewPdf(RicettaPdf);
                break;


            default:
                onBackPressed();
                break;

        }
        // Returning true for every item, including Home/Up, marks the event as handled here.
        return true;
    }

    @Override
    public void onClick(View v) {

        // Guards all three buttons, since each one needs a file path.
        if (RicettaPdf == null) {
            Toast.makeText(this, "Promemoria PDF non disponibile", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.buttonVisualizzaRicetta:
                Log.i(TAG, "-> Click ()RicettaPdf:"+RicettaPdf);
                viewPdf(RicettaPdf);
                break;
            case R.id.buttonCondividiRicetta:
                ShareViaEmailPdf(RicettaPdf,Operazione);
                break;

            case R.id.buttonStampaRicetta:
                // Print reads the file when the print framework calls onWrite, not at this point.
                Print(new File(RicettaPdf));
                break;
        }
    }


    /**
     * Prints an existing PDF by copying its bytes to the print service; paper size, orientation
     * and colour come from preferences.
     */
    void Print( File pdFile) {
        // PrintManager and PrintDocumentAdapter exist only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " " + pdFile.getName();

            PrintDocumentAdapter pda = new PrintDocumentAdapter()
            {
                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal, WriteResultCallback callback
                ) {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        input = new FileInputStream(pdFile);
                        output = new FileOutputStream(destination.getFileDescriptor());

                        // Copies in 1 KB chunks until read returns -1 at the end of the file.
                        byte[] temp = new byte[1024];
                        int read;

                        while ((read = input.read(temp)) > 0) {
                            output.write(temp, 0, read);
                        }
                        // The file is passed through as is, so every page is reported as written.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    }
                    catch (FileNotFoundException e) {
                        // missing file: nothing is written
                    }
                    catch (Exception e) {
                        // write errors are ignored
                    }
                    finally {
                        try {
                            if (input != null) input.close();
                            if (output != null) output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    // Reports one page and content changed (true) without reading the PDF; the
                    // actual pages come from the copied bytes.
                    PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Name of file").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build();
                    callback.onLayoutFinished(pdi, true);
                }
            };

            PrintAttributes.Builder pdb = new PrintAttributes.Builder();
            pdb.build();

            PrintAttributes.MediaSize ms = null;


            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults are A5, landscape and colour: "Verticale" alone gives portrait, and colour
            // is used only when Colore equals "Colore".
            String formato = sharedPref.getString("formato_promemoria", "A5");
            String ori =sharedPref.getString("Orientamento", "Orizzontale");
            String col =sharedPref.getString("Colore", "Colore");

            // Monochrome unless an A4 or A5 branch below switches it to colour.
            int c = PrintAttributes.COLOR_MODE_MONOCHROME;
            // Example: formato "A4", ori "Verticale", col "Colore" gives ISO A4 portrait in
            // colour; any other formato leaves ms null and c monochrome.
            switch (formato) {
                case "A4":


                    ms=null;
                        if(ori.equals("Verticale"))
                            ms =  PrintAttributes.MediaSize.ISO_A4.asPortrait();
                        else
                            ms=  PrintAttributes.MediaSize.ISO_A4.asLandscape();



                    if (col.equals("Colore")) c=PrintAttributes.COLOR_MODE_COLOR ;
                    break;
                case "A5":

                    ms=null;
                    if(ori.equals("Verticale"))
                        ms =  PrintAttributes.MediaSize.ISO_A5.asPortrait();
                    else
                        ms=  PrintAttributes.MediaSize.ISO_A5.asLandscape();

                    if (col.equals("Colore")) c=PrintAttributes.COLOR_MODE_COLOR ;
                    break;

                default:
                    break;
            }

            // Passes 200x200 dpi and no margins as starting attributes; the user can still change
            // them in the system print dialog.
            printManager.print(jobName, pda,
                        new PrintAttributes.Builder()
                                .setMediaSize(ms)
                                .setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 200, 200))
                                .setColorMode(c)
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
                );


        }
        else {
                Toast.makeText(this, "Funzione di stampa non supportata per questa versione di android. ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the PDF in an external viewer and offers a store page for a PDF reader when no app can
     * handle it.
     */
    private void viewPdf(String filePath) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);

        try {


            File file = new File(filePath);


            // Before API 24 a plain file Uri is passed; from API 24 the file goes through the
            // FileProvider authority below, since file Uris can no longer be shared.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                sendIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
            } else {
                if(file.exists())
                {
                    Uri photoURI = FileProvider.getUriForFile(this,"it.fensario.tsmed.provider",file);

                    sendIntent.setDataAndType(photoURI, "application/pdf");

                    // The grant flags let the receiving app open the content Uri without its own
                    // storage permission.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }


            this.startActivity(sendIntent);

        }
        catch (ActivityNotFoundException ex) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Nessuna applicazione per visualizzare PDF installata");
            dialog.setMessage("Vuoi scaricarla dal Play Store?");
            dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // open the PDF reader page on the Play Store
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("No", null);
            dialog.create().show();
        }

    }

    /**
     * Opens the share chooser with the PDF attached plus the patient code, NRE and authentication
     * code in the text, addressed to the patient's stored email when there is one.
     */
    private void ShareViaEmailPdf(String filePath,String Operazione) {

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        try {
            // The body is built step by step: patient code, NRE, authentication code, two blank
            // lines, then the app's store link.
            String Body3 = "CF assistito: " + CFAssistito + "\n";
            String Subject = "Ricetta Dematerializzata :" + CFAssistito +" - " +"\n";
            String Body2 = Body3 + "Codice NRE: " + ri.getNRE()+"\n";
            String Body = Body2 + "Codice Autenticazione: " + ri.getcodAutenticazione()+"\n";
            String Body1 = Body + "\n";
            Body = Body1 + "\n";
           Body+="Stampato dall'app TS Med   https://play.google.com/store/apps/details?id=it.fensario.tsmed \n";

            Intent email;


             email = new Intent(Intent.ACTION_SEND);

            // The recipient comes from the local patient database, looked up by CFAssistito.
            GestioneDBPazienti gs = new GestioneDBPazienti(this);
            gs.open();
            String assEmail =  gs.GetEmail(CFAssistito);

            Log.i(TAG, "-> Panel ()email:"+assEmail);
            gs.close();

            email.setType("application/pdf");
            // With no stored email the chooser still opens, just without a preset recipient.
            if (assEmail != null){
                String[] s = {assEmail};
                email.putExtra(android.content.Intent.EXTRA_EMAIL, s);
                Log.i(TAG, "-> Panel ()email:"+assEmail);
            }

            email.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject  );

            email.putExtra(android.content.Intent.EXTRA_TEXT, Body);
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Both callers pass RicettaPdf as filePath, so reading the field here gives the same
            // file.
            File file = new File(RicettaPdf);
            String authority;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            else
            {

                if(file.exists())
                {
                    authority = "it.fensario.tsmed.provider";


                    // The authority must match the one viewPdf uses and the provider declared for
                    // the app, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,authority ,file);

                    email.setType("application/pdf");
                    email.putExtra(Intent.EXTRA_STREAM, photoURI);
                    email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                }
            }


            // The chooser lets the user pick any app that accepts a PDF send, not only email
            // clients.
            startActivity(Intent.createChooser(email, "Condividi via"));


        }
        catch (Exception e) {
            // Any failure, including a null RicettaPdf, is only logged and nothing is shown to the
            // user.
            e.printStackTrace();
            Log.i(TAG, "-> Panel ()getMessage:"+e.getMessage());
                    }

    }

}
