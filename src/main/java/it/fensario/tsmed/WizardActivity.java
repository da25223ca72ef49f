/*
 * Runs a start-up check screen that reports whether credentials are set and accepted, whether the
 * regional archives pass their check, and when the service licence expires. onCreate fills the
 * views from stored preferences and the synchronous Utils checks, then posts Task1 on the
 * main-thread handler. Task1 starts a TaskPay credential check and schedules Task2, which starts a
 * TaskPay expiry lookup two seconds later. Each TaskPay makes its network call in doInBackground
 * and leaves the outcome in the activity fields task, state and CheckCredenziali, which
 * onPostExecute reads to set the matching text and icon.
 */
package it.fensario.tsmed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

public class WizardActivity extends AppCompatActivity {
    /**
     * One client serves every TaskPay request, so all calls share its connection pool and
     * settings.
     */
    final OkHttpClient client = new OkHttpClient();
    /**
     * state and task are written by doInBackground on a worker thread and read back in
     * onPostExecute. task picks which branch of onPostExecute applies, and state holds the text
     * the service returned.
     */
    String state = "";
    /**
     * Stays empty unless onCreate finds an active network; the TaskPay calls send whatever value
     * it holds when they run.
     */
    String DeviceId = "";
    /**
     * PayId and create_time are read only as query parameters of the payment confirmation call.
     */
    String PayId = "";
    String create_time = "";
    String task = "";
    /**
     * Loaded from preferences in onCreate, shown in the info panel and sent as the CF parameter of
     * the HTTP service calls.
     */
    String CFProprietario = "";
    /**
     * Carries the "code- text" result of the credential check from doInBackground to
     * onPostExecute.
     */
    String CheckCredenziali = "";
    private static final String TAG = "Wizard Activity";
    // Progress Dialog
    private ProgressDialog pDialog;

    public static final int progress_bar_type = 0;
    TextView tvVerificaArchivi, tvVerificaCred, tvVerificaServizio, tvWizardInfo;
    ImageView imgVerificaArchivi, imgVerificaCred, imgVerificaServizio;
    /**
     * Created with the activity on the main thread, so the Runnables it posts run there, which is
     * where AsyncTask.execute has to be called.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvVerificaArchivi = findViewById(R.id.textViewVerificaArchivi);
        tvVerificaCred = findViewById(R.id.textViewVerificaCredenziali);
        tvVerificaServizio = findViewById(R.id.textViewVerificaServizio);
        tvWizardInfo = findViewById(R.id.textViewWizardInfo);

        imgVerificaArchivi = findViewById(R.id.imageViewVerificaArchivi);
        imgVerificaCred = findViewById(R.id.imageViewVerificaCredenziali);
        imgVerificaServizio = findViewById(R.id.imageViewVerificaServizio);

        Utils utils_v=new Utils();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(WizardActivity.this);
        // Without a saved value the placeholder fiscal code is used, and it is shown and sent like
        // a real one.
        CFProprietario=sharedPrefs.getString("CFProprietario", "PROVAX00X00X000Y");

                // Any result other than exactly "OK" counts as a failure, and its text is shown
                // unchanged.
                String ret = utils_v.VerificaStep1(WizardActivity.this);
                String sCodRegione = sharedPrefs.getString("CodRegione_list", "130");

                // Builds the diagnostic panel line by line, each ending in a newline.
                String info="ID: "+AppInfoUtil.getDeviceId(WizardActivity.this)+"\n";
                info=info+"App Version: "+AppInfoUtil.getAppVersion(WizardActivity.this)+"\n";
                info=info+"Android Version: "+AppInfoUtil.getVersionAndroid(WizardActivity.this)+"\n";
                info=info+"Email accounts: "+AppInfoUtil.GetEmailAccounts(WizardActivity.this)+"\n";
                info=info+"CF : "+CFProprietario+"\n";
                tvWizardInfo.setText(info);


                //Verifica Credenzaili
        if(ret.equals("OK")) {
            tvVerificaCred.setText("Credenziali impostate.");
            imgVerificaCred.setImageResource(R.drawable.ic_done_black_24dp);

        }else{
            tvVerificaCred.setText(ret);
            imgVerificaCred.setImageResource(R.drawable.ic_clear_white_24dp);
        }
        // The Runnable is queued on the main looper, so Task1 runs only after onCreate returns, by
        // which time DeviceId has been set if a network was found below.
        handler.post(new Task1());



                //Verifica Archivi
                ret = utils_v.VerificaStep2(WizardActivity.this);
                Log.i(TAG, "w step2 :"+ret);

               String[] codRegResource = getResources().getStringArray(R.array.pref_CodRegione_list_titles);
               String[] codResource= getResources().getStringArray(R.array.pref_CodRegione_list_values);

               List<String> aCodReg = Arrays.asList(codRegResource);
               List<String> codValues = Arrays.asList(codResource);
               // Titles and values are parallel arrays, so the title is found by the position of
               // the stored code among the values. If the code is not among them, indexOf gives -1
               // and get throws.
               String list_desc = aCodReg.get(codValues.indexOf(sCodRegione));

        if(ret.equals("OK")) {
            tvVerificaArchivi.setText("Verifica Archivi Regione "+ list_desc +" OK");
            imgVerificaArchivi.setImageResource(R.drawable.ic_launcher_success);

        }else{
            tvVerificaArchivi.setText(ret);
            imgVerificaArchivi.setImageResource(R.drawable.ic_launcher_stop);
        }



                //Verifica Connessione
         Log.i(TAG,"w verifica connessione:");
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null test
        // must come first.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){
            DeviceId=AppInfoUtil.getDeviceId(WizardActivity.this);

            Log.i(TAG,"w verifica connessione:"+DeviceId);



        }else {

            // Offline, only the service line is changed here; the queued tasks still run later
            // with an empty DeviceId.
            Log.i(TAG,"w Rete non presente.");
            tvVerificaServizio.setText("Rete non presente.");
            imgVerificaServizio.setImageResource(R.drawable.ic_sync_black_24dp);
        }


        // setSupportActionBar above is what makes the action bar available here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * Runs on the main thread: it starts the credential check at once and queues Task2 for 2000 ms
     * later.
     */
    class Task1 implements Runnable {

        @Override
        public void run() {

            new TaskPay().execute(new String[]{"CheckCredenziali", "MyTS", DeviceId});
            handler.postDelayed(new Task2(), 2000);

        }
    }

    /**
     * Starts the licence expiry lookup for the "MyTS" application.
     */
    class Task2 implements Runnable {

        @Override
        public void run() {

            new TaskPay().execute(new String[]{"GetScadenza", "MyTS", DeviceId});
        }
    }

    /**
     * Argument 0 selects the operation and argument 1 gives the application name to the expiry and
     * licence-type calls. The device id is taken from the DeviceId field, not from the arguments.
     */
    class TaskPay extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the payment details as query parameters of one GET request. It throws IOException
         * on any non-2xx status and otherwise returns the raw response body.
         */
        private String sendConfermaPPToServer(String task) throws IOException {
            String family = "MyTS-" + AppInfoUtil.getAppVersion(WizardActivity.this.getApplicationContext());
            String url = "https://www.myts-service.example/myapp/mytsservice.asmx/RegistraPag?IDPay="+PayId;
            url=url+"&Servizio="+family+"&DeviceID="+DeviceId+"&CF="+CFProprietario+"&DataPAg="+create_time;
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);

            return response.body().string();
        }

        /**
         * Picks the credential check by the stored region code. "010" uses its own group of
         * prefixed preferences and service, and the codes listed in the second case use the shared
         * one. Both return the outcome code and text joined by "- ". Any other code, or an
         * IOException, leaves the result empty.
         */
        private String CheckCredenziali(String CF, String pincode) throws CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
            String ret = "";
            try {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(WizardActivity.this.getApplicationContext());
                String tmpCFProprietario = sharedPrefs.getString("CFProprietario",  "PROVAX00X00X000Y");
                String sUsername = sharedPrefs.getString("Username",  "PROVAX00X00X000Y");
                String sPwd = sharedPrefs.getString("Password", "Salve123");
                String sKeystore = sharedPrefs.getString("pincode", "cf");
                String sCodRegione = sharedPrefs.getString("CodRegione_list", "130");

                Log.i(TAG, "-> CheckCredenziali" + "");

                // Region code "130" is also the default when none is stored, so an unconfigured
                // device takes the shared-service branch.
                switch (sCodRegione) {
                    case "010":
                    {
                        String sCFProprietario = sharedPrefs.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
                        String sUsernameSIRPE = sharedPrefs.getString("sirpe_Username", "PROVAX00X00X000Y");
                        String sPwdSIRPE = sharedPrefs.getString("sirpe_Password", "Salve123");


                        // The region-specific PIN is encrypted against the named certificate
                        // before it is sent.
                        String encryptedTextFromCertificateFile = RSAEncryptor.getEncryptedTextFromCertificateFile(sharedPrefs.getString("sirpe_pincode", "1234567890"),
                                WizardActivity.this.getApplicationContext(),"PIEMONTE_PROD_PUBKEY_2020.cer");
                        WS_SendRequest_SIRPE ws_sirpe=new  WS_SendRequest_SIRPE();
                        Log.i(TAG, "-> CheckCredenziali ws");
                        ret = ws_sirpe.SendInterrogazione(WizardActivity.this.getApplicationContext(),
                                "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/InterrogaNreUtilizzati",
                                "", "", encryptedTextFromCertificateFile, sCFProprietario, sUsernameSIRPE, sPwdSIRPE,
                                "", "", "010","2020-01-01 00:00:00", "2020-01-02 00:00:00","F");
                        Log.i(TAG, "-> CheckCredenziali resp" + ret);

                        ResponseInterrogaNreUtilizzati rc_resp=ws_sirpe.getResponseInterrogaNreUtilizzati(ret);
                        // Produces the "code- text" form that onPostExecute tests by prefix.
                        ret=rc_resp.getcodEsitoInterrogazione()+ "- "+ rc_resp.ContentText;

                        break;}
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
                    case "200": {
                        // Demo defaults to true, so the test endpoint is used unless the
                        // preference has been set to false.
                        boolean Demo = sharedPrefs.getBoolean("Demo", true);
                        String sWebSErviceURL = "";
                        String sWebSErviceURlDEMTest = "https://demservicetest.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";
                        String sWebSErviceURlDEMProd = "https://demservice.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";
                        if (Demo) {
                            sWebSErviceURL = sWebSErviceURlDEMTest;
                        } else {
                            sWebSErviceURL = sWebSErviceURlDEMProd;

                        }

                        String encryptedTextFromCertificateFile = RSAEncryptor.getEncryptedTextFromCertificateFile(sharedPrefs.getString("pincode", "1234567890"),
                                WizardActivity.this.getApplicationContext());
                        WS_SendRequest_TS ws_ts=new  WS_SendRequest_TS();
                        ret = ws_ts.SendInterrogazione(sWebSErviceURL,
                                "http://invioprescritto.wsdl.dem.sanita.finanze.it/InvioPrescritto", "",
                                encryptedTextFromCertificateFile, tmpCFProprietario, sPwd, "", "",
                                sCodRegione,"2020-01-01 00:00:00", "2020-01-02 00:00:00","F");

                        Log.i(TAG, "-> WS_SendRequest_Ricetta->()response " + ret);
                        //ESEGUO IL PARSING DELLA RISPOSTA
                        ResponseInterrogaNreUtilizzati rc_resp=new ResponseInterrogaNreUtilizzati(ret);
                        ret=rc_resp.getcodEsitoInterrogazione()+ "- "+ rc_resp.ContentText;
                    }
                    break;
                    // Other region codes return an empty string, which onPostExecute treats as a
                    // rejected check.
                    default:
                        break;

                }

                Log.i(TAG, "-> WS_SendRequest_Ricetta->()resp "+ ret);
            } catch (IOException e) {
                // Only IOException is handled here. The crypto and certificate exceptions
                // propagate to doInBackground, which logs them and does not set task.
                e.printStackTrace();

            }
            return ret;
        }

        /**
         * Takes the body text after its first 74 characters, removes "</string>", splits on ":"
         * and returns the second piece, or the whole remainder if there is no colon. For example a
         * remainder of "a:b" gives "b", and "a:b:c" also gives "b".
         */
        private String GetScadenza(String application, String DeviceID) throws IOException {
            String cod = "";
            String url = "https://www.myts-service.example/myapp/mytsservice.asmx/GetScadenza?Application="+application+"&DeviceID="+DeviceID+"&CF="+CFProprietario;
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response1 = client.newCall(request).execute();
            Log.i(TAG, "-> GetScadenza()code:" + response1.code());
            // The body is read before the status check so that it is logged even for error
            // statuses. string() consumes it, so it can be read only once.
            String RisGetScadenza = response1.body().string();

            Log.i(TAG, "-> Risposta()" + RisGetScadenza);
            if (!response1.isSuccessful()) throw new IOException("Unexpected code " + response1);
            // A body shorter than 74 characters makes substring throw, and doInBackground catches
            // that.
            String uri1 = RisGetScadenza.substring(74);
            uri1 = uri1.replace("</string>", "");
            String res[] = uri1.split(":");
            Log.i(TAG, "-> GetScadenza()res0" + uri1);
            if (res.length > 1)
                cod = res[1];
            else
                cod = uri1;
            return cod;

        }

        /**
         * Parses the reply exactly as GetScadenza does; only the endpoint differs.
         */
        private String GetLicenzaTipo(String application, String DeviceID, String CF) throws IOException {
            String cod = "";
            String url = "https://www.myts-service.example/myapp/mytsservice.asmx/GetLicenzaTipo?Application="+application+"&DeviceID="+DeviceID+"&CF="+CFProprietario;
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response1 = client.newCall(request).execute();
            Log.i(TAG, "-> GetLicenzaTipo()code:" + response1.code());
            String RisGetScadenza = response1.body().string();

            Log.i(TAG, "-> Risposta()" + RisGetScadenza);
            if (!response1.isSuccessful()) throw new IOException("Unexpected code " + response1);
            String uri1 = RisGetScadenza.substring(74);
            uri1 = uri1.replace("</string>", "");
            String res[] = uri1.split(":");
            Log.i(TAG, "-> GetScadenza()res0" + uri1);
            if (res.length > 1)
                cod = res[1];
            else
                cod = uri1;
            return cod;

        }



        /**
         * Runs the requested service call in a background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            String cod = "";
            Log.i(TAG, "-> doInBackground()code" + f_url[0]);
            try {
                cod = f_url[0];
                // An unrecognised operation does nothing and leaves task at its earlier value.
                switch (cod) {
                    case "sendConfermaToServer":   //Conferma PayPal asincrona
                        state=sendConfermaPPToServer(f_url[0]);
                        task = "sendConfermaToServer";
                        break;
                    case "GetScadenza": //verifica scadenza licenza

                        Log.i(TAG, "-> doInBackground()GetScadenza 0 " + f_url[0]);
                        Log.i(TAG, "-> doInBackground()GetScadenza 1  " + f_url[1]);

                        state=GetScadenza(f_url[1], DeviceId);
                        Log.i(TAG, "-> doInBackgroundGetScadenza()state"+state);
                        task = "GetScadenza";

                        break;

                    case "GetLicenzaTipo": //verifica tipo licenza

                        Log.i(TAG, "-> doInBackground()GetLicenzaTipo 0 " + f_url[0]);
                        Log.i(TAG, "-> doInBackground()GetLicenzaTipo 1  " + f_url[1]);

                        state=GetLicenzaTipo(f_url[1], DeviceId,CFProprietario);
                        Log.i(TAG, "-> doInBackgrGetLicenzaTipo()state"+state);
                        task = "GetLicenzaTipo";

                        break;
                    case "CheckCredenziali":
                        Log.i(TAG, "-> doInBackground()CheckCredenziali 0 " + f_url[0]);
                        // Both arguments are empty; the method reads everything it needs from
                        // preferences.
                        CheckCredenziali = CheckCredenziali("", "");
                        task = "CheckCredenziali";
                        break;
                }

            } catch (Exception e) {
                // Any failure ends up here. Because task is then not updated, onPostExecute acts
                // on whatever value task already held, and the initial empty value matches no
                // branch.
                Log.e("Error: ", e.getMessage());
            }

            // Results travel through the activity fields, so the value returned here is never used
            // by onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {

            // The dialog is checked for null before being dismissed.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            Log.i(TAG, "-> onPostExecute()code " + task);

            if (task.equals("GetScadenza")) {
                Date now = new Date();
                Date edate = GetDate(state);
                // GetDate returns midnight at the start of the parsed day in the default time
                // zone, so from that moment onward the licence is shown with the stop icon.
                if (now.getTime() >= edate.getTime()) {
                    tvVerificaServizio.setText("Scadenza: " + state);
                    imgVerificaServizio.setImageResource(R.drawable.ic_launcher_stop);

                } else {
                    tvVerificaServizio.setText("Scadenza: " + state);
                    imgVerificaServizio.setImageResource(R.drawable.ic_launcher_success);
                }
            }
            if (task.equals("CheckCredenziali")) {
                Log.i(TAG, "-> onPostExecute()CheckCredenziali " + CheckCredenziali);
                tvVerificaCred.setText(CheckCredenziali);
                Log.i(TAG, "-> doInBackground()CheckCredenziali 1 " + CheckCredenziali);
                // An empty result (no check made) or one starting with "9999" or "Fall" counts as
                // rejected, and anything else as accepted.
                if (CheckCredenziali.isEmpty()||CheckCredenziali.startsWith("9999")||CheckCredenziali.startsWith("Fall")) {
                    imgVerificaCred.setImageResource(R.drawable.ic_launcher_stop);
                    tvVerificaCred.setText("Credenziali Non valide \n"+CheckCredenziali);

                } else {
                    imgVerificaCred.setImageResource(R.drawable.ic_launcher_success);

                    tvVerificaCred.setText("Credenziali OK \n"+CheckCredenziali);
                }
            }

        // The raw body of the payment confirmation call is shown as returned.
        if (task.equals("sendConfermaToServer")) {
            tvVerificaServizio.setText(state);
        }
        }

        /**
         * Parses day/month/four-digit-year text separated by slashes. On a ParseException it logs
         * the error and returns null.
         */
        Date GetDate(String edate) {
            Date date = null;
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = simpleDateFormat.parse(edate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }

    }




    }
