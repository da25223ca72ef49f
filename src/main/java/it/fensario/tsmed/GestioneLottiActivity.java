/*
 * Shows the current NRE lot from the local lot database for the region and owner tax code chosen
 * in preferences, and lets the user request a new lot or skip the next NRE. AggiornaGui reads the
 * row that GetNREDisponibili returns, fills the form, and sets the progress bar to used NREs out
 * of available plus used. The request button asks for confirmation, signs in to Firebase with
 * stored credentials, and then runs InviaRichiesta. InviaRichiesta calls the web service picked by
 * CodRegione_list and, on success, stores the new lot locally and in the cloud before refreshing
 * the view. The skip button marks nextNRE, which the last refresh set.
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageReference;

/**
 * One onClick serves both buttons and tells them apart by view id.
 */
public class GestioneLottiActivity extends AppCompatActivity
        implements View.OnClickListener {
    static final String TAG = "GestioneLottiActivity";

    /**
     * These fields are filled by AggiornaGui from the row it reads, and the user does not type
     * into them to drive any request.
     */
    EditText edtCodReg,edtRagLotto,edtCodLotto,edtIdent,edtNRE,edtCFLotto;
    Button btnReq,btnupd;
    /**
     * AggiornaGui replaces this on every refresh and closes it before returning.
     */
    GestioneDBLotti dbl;
    TextView tvDispo,tvUsed;
    /**
     * AggiornaGui sets this only when it finds a row, so after a refresh with no rows it keeps the
     * NRE from the previous refresh.
     */
    String nextNRE="";
    private FirebaseAuth mAuth;
    /**
     * onPreExecute creates this dialog and onPostExecute dismisses it, so onPostExecute relies on
     * onPreExecute having run first.
     */
    private ProgressDialog dialog;
    ProgressBar pb;
    StorageReference storageRef;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_gestione_lotti_n_r_e);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle( " Gestione Lotti NRE" );
        getSupportActionBar().setLogo(R.drawable.ic_view_agenda_white_24dp );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        btnReq = findViewById(R.id.buttonRichiediLotto);
        btnReq.setOnClickListener( this );

        btnupd = findViewById(R.id.buttonRichiediLotto2);
        btnupd.setOnClickListener( this );


        edtCodReg = findViewById( R.id.editTextCodReg );


        edtRagLotto = findViewById( R.id.editTextRagLotto );

        edtIdent = findViewById( R.id.editTextIdentificativoLotto );

        edtNRE = findViewById( R.id.editTextNextNRE );

        edtCFLotto = findViewById( R.id.editTextCFLotto );

        edtCodLotto = findViewById(R.id.editTextCodLotto );

        pb = findViewById(R.id.progressBarNRE);

        tvDispo=findViewById(R.id.textViewNREDispo);
        tvUsed=findViewById(R.id.textViewNREUsati);

        // This is the starting range before any lot is shown; AggiornaGui replaces it with
        // available plus used.
        pb.setMax(1000);

        // setMin exists only from API 26, and older versions keep a fixed minimum of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pb.setMin( 0 );
        }

        // [START initialize_auth]
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]

        AggiornaGui();
    }

    /**
     * The email and password arguments are overwritten by the stored "cloud_email" and
     * "cloud_password" preferences, which default to empty. Sign-in runs asynchronously and the
     * lot request starts once it has finished, whatever its outcome. The returned user is read
     * right away, before the listener fires, so it is whatever session is current at call time.
     */
    public FirebaseUser GetUserCloud( String email,String password,Context context )
    {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        {
            email = myPreferences.getString("cloud_email", "");
            password = myPreferences.getString("cloud_password", "");
            Log.i(TAG, "signInWithEmail:" + email);
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(GestioneLottiActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success
                                Log.i(TAG, "signInWithEmail:success");
                            }
                            new InviaRichiesta().execute();
                        }
                    });
        }
    return mAuth.getCurrentUser();
    }
    /**
     * Reads the region and owner code from preferences on each call, so a change in settings shows
     * up at the next refresh; it always returns an empty string.
     */
    private String AggiornaGui()
    {
        //ROUTINE DI STAMPA BARRA PROGRESSO
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String codReg = myPreferences.getString("CodRegione_list", "130");
        String cfprop = myPreferences.getString("CFProprietario", "PROVAX00X00X000Y");
        // Only region 010 takes its owner code from sirpe_CFProprietario; 130 and any other code
        // keep CFProprietario, so the 130 case repeats the value read just above.
        switch (codReg) {
            case "130":
                cfprop = myPreferences.getString("CFProprietario", "PROVAX00X00X000Y");
                break;
            case "010": //piemonte
                cfprop = myPreferences.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
                break;
        }

        Log.i(TAG, "AggiornaGui ");
        dbl =new GestioneDBLotti(this);
        dbl.open();
        // The count for all lots of this owner is only logged, while the counters shown below are
        // per lot.
        Log.i(TAG, "AggiornaGui getCount " + (int) dbl.GetAllNREAvailableCounter(cfprop) );

        Cursor c;
        c = dbl.GetNREDisponibili(codReg, cfprop); //recupero nre da utilizzare x quella regione
        Log.i(TAG, "AggiornaGui get disponibili "+ c.getCount());
        //controllo se ci sono disponibili
        if (c.getCount() > 0) {
            Log.i(TAG, "AggiornaGui  " + c.getCount());
            //Stampo la strutturainterna


        edtCodLotto.setText(c.getString(c.getColumnIndexOrThrow("codLotto")));
        edtIdent.setText(c.getString(c.getColumnIndexOrThrow("identificativoLotto")));
        edtCodReg.setText(c.getString(c.getColumnIndexOrThrow("codRegione")));
        edtRagLotto.setText(c.getString(c.getColumnIndexOrThrow("codRagLotto")));
        nextNRE = c.getString(c.getColumnIndexOrThrow("NRE"));
        edtNRE.setText(nextNRE);
        edtCFLotto.setText(c.getString(c.getColumnIndexOrThrow("cfMedico")));

        Long dispo = 0L;
        // Both counters use the codLotto of the shown row, so they describe that lot only.
        dispo = dbl.GetAllNREAvailableInLotto( c.getString(c.getColumnIndexOrThrow("codLotto")) );
            Log.i(TAG, "AggiornaGui nreDispo " + dispo);
        long used = dbl.GetAllNREUsedCounterInLotto(c.getString(c.getColumnIndexOrThrow("codLotto")));

        tvDispo.setText(String.valueOf(dispo));
        tvUsed.setText(String.valueOf(used));

        // Worked example: with 700 available and 300 used, the max becomes 1000 and the progress
        // 300, so the bar is 30% full.
        pb.setMax((int) (dispo + used));
        pb.setProgress((int) used);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pb.setMin( 0 );
        }

            if (dispo > 0) {
                btnReq.setEnabled(true);
            } else {
                btnReq.setEnabled(true);

            }
        }else{
            Log.i(TAG, "AggiornaGui else " + c.getCount());
        }
        // dbl is closed here; the skip and lot handlers open their own instances.
        dbl.close();
    return "";
    }
    @Override
    public void onClick(View view) {

        Log.i(TAG, "AggiornaGui click ");

        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String codReg = myPreferences.getString("CodRegione_list", "130");
        String cfprop = myPreferences.getString("CFProprietario", "PROVAX00X00X000Y");

       // This repeats AggiornaGui's region choice, so the owner code in the dialog matches the one
       // the view was built with.
       switch ( codReg.toString() ) {
            case "130":
                cfprop = myPreferences.getString("CFProprietario", "PROVAX00X00X000Y");
                break;
            case "010": //piemonte
                cfprop = myPreferences.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
                break;
        }
        switch (view.getId()) {
            // The work happens in the positive-button listener after onClick has returned; onClick
            // itself only opens the dialog.
            case R.id.buttonRichiediLotto: {
                //alert di ok
                String messaggio = "Vuoi richiedere un lotto per \n" + "la regione " + codReg.toString() + "\n";
                messaggio += "e Codice fiscale " + cfprop + "\n";

                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( messaggio );
                builder.setTitle( "Confermi la richiesta di un Lotto?" );
                // Back and outside touches do not close the dialog, so the user must answer Si or
                // No.
                builder.setCancelable( false );
                builder.setPositiveButton(
                        "Si",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The arguments are ignored. Credentials come from preferences.
                                // The lot request starts once this sign-in has finished, so the reply's lot
                                // is copied to the signed-in user's cloud.
                                GetUserCloud("", "", GestioneLottiActivity.this);

                            }
                        } );

                builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed by the button itself.
                    }
                } );

                AlertDialog alertDialog = builder.create();
                // Show the Alert Dialog box
                alertDialog.show();
                break;
            }
            case R.id.buttonRichiediLotto2: {
                Log.i(TAG, "-> CFProprietario2 "+cfprop);
                //alert di ok
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( "Attenzione non sar\u00e0 possibile recuperarlo." );
                builder.setTitle( "Vuoi saltare il prossimo NRE?" );
                builder.setCancelable( false );
                builder.setPositiveButton(
                        "Si",
                        new DialogInterface.OnClickListener() {
                            // This builds its own GestioneDBLotti on the application context,
                            // because the activity's dbl is already closed by the last refresh.
                            public void onClick(DialogInterface dialog, int id) {
                                // Marks the next NRE as skipped and refreshes the view

                                GestioneDBLotti dbl = new GestioneDBLotti(getApplicationContext());//inizializzo la classe del dbmanager per avere i metodi

                                dbl.open();

                                // The NRE marked is the one captured at the last refresh, not one
                                // re-read from the database now.
                                dbl.aggiornaStato(nextNRE, "jumped", "");
                                dbl.close();
                                // The cloud copy moves the same skipped NRE to used.
                                if (mAuth.getCurrentUser() != null)
                                    dbl.aggiornaStatoNREOnCloud(mAuth.getCurrentUser(), nextNRE, "");
                                // After the refresh, the next available NRE becomes nextNRE and
                                // the counters include the skipped one.
                                AggiornaGui();
                            }
                        } );

                builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed by the button itself.
                    }
                } );

                AlertDialog alertDialog = builder.create();
                // Show the Alert Dialog box
                alertDialog.show();
                break;
            }
            default:
                break;
        }
        Log.i(TAG, "->on click AggiornaGui ");
    }

    protected void onProgressUpdate(Void... values) {
    }


    /**
     * Runs onPreExecute, doInBackground and onPostExecute in that order; it is started with no
     * arguments, so arg0 is unused and empty.
     */
    private class InviaRichiesta extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {

            final String NAMESPACE = "http://invioprescritto.wsdl.dem.sanita.finanze.it/InvioPrescritto";

            // This stays empty if the region matches neither case, and it keeps what it held when
            // an exception is caught.
            String response = "";
            SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String codReg = myPreferences.getString("CodRegione_list", "130");

            Log.i(TAG, "-> WS_SendRequest_Ricetta->()sistema_per_ricette " + myPreferences.getString("sistema_per_ricette", ""));
            try {
                // Region 130 sends an empty username; only 010 reads one from preferences.
                String username = "";

                switch ( codReg.toString() ) {
                    case "130":
                        //1-Preparazione dei dati in ingresso
                        String baseurl = "https://demservicetest.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";
                        // Demo defaults to true, so the first URL is used unless the preference is
                        // explicitly false.
                        if (!myPreferences.getBoolean("Demo", true))
                        {
                            baseurl = "https://demservice.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";
                        }
                        // The stored pin is encrypted with the certificate before it goes into the
                        // request.
                        String pinencrypted = RSAEncryptor.getEncryptedTextFromCertificateFile(myPreferences.getString("pincode", "1234567890"), getApplicationContext() );
                        WS_SendRequest_TS sw = new WS_SendRequest_TS();
                        response = sw.SendInterrogazione(
                                baseurl,
                                NAMESPACE,
                                username,
                                pinencrypted,
                                "",
                                "",
                                "",
                                "",
                                codReg,
                                "2020-01-01 00:00:00",
                                "2020-01-02 00:00:00",
                                "F"
                        );
                        Log.i( TAG, "-> WS_SendRequest_Ricetta->()response " + response );
                        ResponseInterrogaNreUtilizzati resp = new ResponseInterrogaNreUtilizzati( response );
                        // For 130 the result becomes outcome code, dash and content text, and
                        // onPostExecute only shows a toast for this region without parsing it.
                        response = resp.getcodEsitoInterrogazione() + "- " + resp.ContentText;

                        break;
                    case "010": //piemonte

                        String strwsUrl = "https://svc-sanita-internet.reteunitaria.piemonte.it/REL/service/richiestaLotto";
                        username = myPreferences.getString("sirpe_Username", "PROVAX00X00X000Y");
                        String pw = myPreferences.getString("sirpe_Password", "Salve123");
                        String cfprop = myPreferences.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
                        RSAEncryptor.getEncryptedTextFromCertificateFile(myPreferences.getString("pincode", "1234567890"), getApplicationContext(),"PIEMONTE_PROD_PUBKEY_2020.cer"  );

                        // The 1000 that onPostExecute loads into the local and cloud stores
                        // matches this single request.
                        int richiedilotto = 1; //solo 1 che vuol dire 1000
                        WS_SendRequest_SIRPE sw2 = new WS_SendRequest_SIRPE();
                        Log.i( TAG, "-> SendRichiestaLottiNRE " + "sirpe" );
                        response = sw2.SendRichiestaLottiNRE(
                                getApplicationContext(),
                                strwsUrl,
                                "http://lottorichiesta.wsdl.nre.mirsac.sanita.finanze.it/LottoRichiesta",
                                codReg,
                                String.valueOf(richiedilotto),
                                cfprop,
                                username,
                                pw
                        );
                        Log.i( TAG, "-> SendRichiestaLottiNRE resp" + response );

                        break;
                }



            } catch (Exception e) {
                Log.i(TAG, "-> Richiesta Lotto Exception ->" + e.getMessage());
                e.printStackTrace();
            }
            return  response;
        }

    /**
     * This runs on the UI thread, so toasts, database writes and the refresh happen there.
     */
    @Override
    protected void onPostExecute(String result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.i(TAG, "-> onPostExecute()Executed->" + result );
        try {

            SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext());
            String codReg = myPreferences.getString( "CodRegione_list", "130" );
            WS_SendRequest_SIRPE sh = new WS_SendRequest_SIRPE();

            switch ( codReg.toString() ) {
                case "130":
                    Toast.makeText( GestioneLottiActivity.this, "Funzione non implementata per la regione selezionata", Toast.LENGTH_SHORT ).show();

                    break;
                case "010": //piemonte
                    String cfprop = myPreferences.getString( "sirpe_CFProprietario", "PROVAX00X00X000Y" );
                    // Only region 010 parses the reply into a lot; CodEsito "00" decides between
                    // storing it and showing the error.
                    ResponseRichiestaLotti rel = sh.getResponseRichiestaLotti( result );

                    if (rel.CodEsito.equals( "00" )) //ok
                    {
                        // A fresh database instance is opened and closed around the local insert.
                        GestioneDBLotti dbl=new GestioneDBLotti(getApplicationContext());//inizializzo la classe del dbmanager per avere i metodi
                        dbl.open();
                        dbl.CaricaLottoSuDB(
                                rel.CodRegione,
                                rel.CodRagLotto,
                                rel.CodLotto,
                                rel.IdentificativoLotto,
                                cfprop,
                                1000
                        );
                        dbl.close();
                        // The cloud copy goes to whichever user is signed in when the reply
                        // arrives, which is normally the session GetUserCloud just opened.
                        dbl.CaricaLottoSuCloud(mAuth.getCurrentUser(), rel.CodRegione, rel.CodRagLotto, rel.CodLotto, rel.IdentificativoLotto, cfprop, 1000);
                    } else {
                        Toast.makeText( GestioneLottiActivity.this, "Errore " + rel.codEsitoInterrogazione + " - " + rel.ContentText, Toast.LENGTH_SHORT ).show();
                    }
                    break;
            }
            // The refresh runs for both regions, but any exception thrown above jumps to the catch
            // and skips it without any message.
            AggiornaGui();
        } catch (Exception ex) {

        }
    }



/**
 * This runs on the UI thread before doInBackground, so the dialog is showing while the network
 * call is in progress.
 */
@Override
protected void onPreExecute() {
    try {
        dialog = new ProgressDialog(GestioneLottiActivity.this);
        dialog.setMessage("Attendere...Richiesta in corso");
        dialog.show();
    } catch (Exception ex) {
        Toast.makeText(GestioneLottiActivity.this,  ex.getMessage(), Toast.LENGTH_SHORT).show();
        switch (ex.getMessage()) {
            case "Nome obbligatorio": {
        }
        case "Cognome obbligatorio": {
        }
    }
    }
}
    }

}
