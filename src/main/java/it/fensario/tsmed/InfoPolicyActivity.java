/*
 * Shows the privacy policy page in a WebView and lets the user accept or revoke it, keeping the
 * on-screen status in step with a remote service. When a network is connected, onCreate starts a
 * TaskPolicy that only reads the current status. Each button first asks for confirmation, then
 * starts a TaskPolicy that sends "S" or "N" and reads the status back. The task field selects the
 * branch doInBackground takes, and the shared response field carries the parsed status to
 * onPostExecute, which sets the label and icon and enables only the opposite button.
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfoPolicyActivity extends AppCompatActivity implements View.OnClickListener {

    final OkHttpClient client = new OkHttpClient();
    /**
     * Raw XML body of the last server reply. It is written on the background thread and returned
     * from doInBackground.
     */
    String state = "";
    /**
     * Parsed status that passes from doInBackground to onPostExecute. After a mapped reply it is
     * "S" or "N"; otherwise it holds the reply text or its earlier value.
     */
    String response = "";
    String DeviceId = "";
    String PayId = "";
    String create_time = "";
    /**
     * Selects the doInBackground branch, so it must be set before each execute call, as onCreate
     * and both confirmation handlers do.
     */
    String task = "";
    private static final String TAG = "Policy Activity";
    Button btnAccetta, btnRevoca;
    TextView tvStatoPrivacy;
    ImageView imageViewCkPolicy;
    private ProgressDialog pDialog;
    public static final int progress_bar_type = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_policy);
        getSupportActionBar().setTitle(" TS Med");
        getSupportActionBar().setSubtitle(" Gestione Privacy Policy ");
        getSupportActionBar().setLogo(R.drawable.ic_launcher_logo);
        tvStatoPrivacy = findViewById(R.id.textViewStatoPrivacy);
        imageViewCkPolicy = findViewById(R.id.imageViewCkPolicy);
        btnAccetta = findViewById(R.id.buttonAccettoPrivacy);btnAccetta.setOnClickListener(this);
        btnRevoca = findViewById(R.id.buttonRevocoPrivacy);btnRevoca.setOnClickListener(this);
        WebView myWebView = findViewById(R.id.webviewPrivacy);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl("https://www.vendor.example/myapp/myts/policyTSMed.htm");
        ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no connected network, only a message is shown and no request is made, so the status
        // views stay as the layout defines them.
        if (networkInfo != null && networkInfo.isConnected()){
            DeviceId = AppInfoUtil.getDeviceId(this);
            task= "GetStatoPolicy";
            String token = FirebaseInstanceId.getInstance().getToken();
            // The first argument is only logged. The token travels as code[1], which the status
            // read receives as its first argument.
            new TaskPolicy().execute("GetStatoPolicy",token,DeviceId);
        }else{
            tvStatoPrivacy.setText("Rete non presente.");
        }

    }

    @Override
    public void onClick(View v) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // The connection is checked on each click, before any dialog opens, so offline taps only
        // show a toast.
        if (networkInfo != null && networkInfo.isConnected()){

            switch (v.getId()){
                case R.id.buttonAccettoPrivacy:
                    AlertDialog.Builder builderAccetto = new AlertDialog.Builder(this);
                    builderAccetto.setMessage("L'accettazione delle policy è necessaria per  l'utilizzo dell'applicazione.");
                    builderAccetto.setTitle("Confermi Accettazione delle privacy policy?");
                    builderAccetto.setCancelable(false);

                    builderAccetto.setPositiveButton(
                            "Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Setting task here routes doInBackground through the update
                                    // branch. "S" arrives as code[0], and DeviceId arrives as
                                    // code[1] for the status read that follows.
                                    task = "SetStatoPrivacyToServer";
                                    new TaskPolicy().execute("S",DeviceId);

                                }
                            });

                    builderAccetto.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                // Declining just closes the dialog and sends nothing.
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    AlertDialog alertAccetto = builderAccetto.create();
                    alertAccetto.show();
                    break;
                case R.id.buttonRevocoPrivacy:
                    AlertDialog.Builder builderRevoca = new AlertDialog.Builder(this);
                    builderRevoca.setMessage("La revoca delle policy è necessaria per  l'utilizzo dell'applicazione.L'applicazione non sarà più utilizzabile.");
                    builderRevoca.setTitle("Confermi la revoca delle privacy policy?");
                    builderRevoca.setCancelable(false);

                    builderRevoca.setPositiveButton(
                            "Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Same route as acceptance, but with "N" as the new state.
                                    task = "SetStatoPrivacyToServer";
                                    new TaskPolicy().execute("N",DeviceId);

                                }
                            });

                    builderRevoca.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    AlertDialog alertRevoca = builderRevoca.create();
                    alertRevoca.show();
                    break;
            }


        }else{
            Toast.makeText(this, "Attivare connessione dati", Toast.LENGTH_SHORT).show();
        }




    }

    /**
     * Uses the activity's fields for both input and output, so only the task field and the execute
     * arguments set what it does.
     */
    class TaskPolicy extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
            // The non-cancelable spinner blocks the screen until onPostExecute dismisses it.
            pDialog = new ProgressDialog(InfoPolicyActivity.this);
            pDialog.setMessage("Operazione in corso...attendere");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... code) {

            Log.i(TAG,"-> doInBackground()code"+code[0]);
            Log.i(TAG,"-> doInBackground()task"+task);
            try{

                // "SetStatoPrivacyToServer" posts the new state and then falls through to the
                // status read. "GetStatoPolicy" goes straight to the read. Any other value returns
                // state unchanged and leaves response as it was.
                switch (task){
                    case "SetStatoPrivacyToServer":
                        state = SetStatoPrivacyToServer(code[0],DeviceId);
                        XMLParser parser = new XMLParser();
                        Document doc = parser.getDomElement(state); // recupera il DOM element
                        // Only the first string element is checked. For example, "S:attivo"
                        // becomes "S", while any other text is kept verbatim in response.
                        NodeList nl = doc.getElementsByTagName("string");
                        if(nl.getLength() > 0){
                            Element e = (Element) nl.item(0);
                            response = e.getTextContent();
                            if(e.getTextContent().equals("S:attivo")){ response = "S"; }
                            if(e.getTextContent().equals("N:attivo")){ response = "N"; }
                        }
                        break;
                    case "GetStatoPolicy":
                        break;
                    default:
                        // any other task skips the status refresh
                        return state;
                }
                // The update's own reply is replaced by a fresh read, so the screen shows the
                // state the server reports after the change.
                state = GetStatoPrivacy(code[1],DeviceId);
                XMLParser parser1 = new XMLParser();
                Document doc1 = parser1.getDomElement(state); // recupera il DOM element
                NodeList nl1 = doc1.getElementsByTagName("string");
                // Each element overwrites response, so the last string element in the reply
                // decides the status shown.
                for (int i = 0; i < nl1.getLength(); i++) {
                    Element e = (Element) nl1.item(i);
                    response = e.getTextContent();
                    if(e.getTextContent().equals("S:attivo")){
                        response = "S";
                        Log.i(TAG,"-> doInBackground()response"+response);
                    }
                    if(e.getTextContent().equals("N:attivo")) {
                        response = "N";
                        Log.i(TAG,"-> doInBackground()response"+response);
                    }
                }
                // This value matches neither case above, so a later run takes the default branch
                // unless task is set again first.
                task= "GetStatoPrivacy";

            }catch(Exception ex){
                Log.e("Error: ", ex.getMessage());
            }
            return state;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String code) {
            // The spinner is closed whatever the outcome, before the views are updated.
            if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
            // Only the two mapped states change the views. Any other response leaves the label,
            // icon and buttons as they were.
            if(response == "N"){
                tvStatoPrivacy.setText("Stato Privacy: "+response);
                imageViewCkPolicy.setImageResource(R.drawable.ic_launcher_stop);
                btnAccetta.setEnabled(true);btnRevoca.setEnabled(false);
            }
            if(response == "S"){
                tvStatoPrivacy.setText("Stato Privacy: "+response);
                imageViewCkPolicy.setImageResource(R.drawable.ic_launcher_success);
                btnAccetta.setEnabled(false);btnRevoca.setEnabled(true);
            }
    }

    /**
     * Parses a day/month/year text with a two-digit day and month. It returns null when the text
     * does not match, after printing the stack trace.
     */
    Date GetDate(String data){

        SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
        Date dateScadenza = null;
        try {
            dateScadenza = dtf.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateScadenza;
    }

    /**
     * Blocking POST, so it must run off the main thread, as it does from doInBackground.
     */
    private String GetStatoPrivacy(String code, String deviceid) throws IOException {
        String token = FirebaseInstanceId.getInstance().getToken();
        // For a token "abc" and device id "42", the plaintext is "abc|42". It is encrypted and
        // sent as the only form field, "message".
        String key = token+"|"+deviceid;
        RijndaelCrypt rijndael = new RijndaelCrypt();
        String cryptedCode = rijndael.encrypt(key.getBytes());

        RequestBody formBody = new FormEncodingBuilder()
                .add("message", cryptedCode)
                .build();
        Request request = new Request.Builder()
                .url("https://www.backend.example/myapp/mytsservice.asmx/GetStatoPolicy?")
                .post(formBody)
                .build();

        Response responseS = client.newCall(request).execute();
        Log.i(TAG,"-> GetStatoPrivacylUrl()response:"+responseS.code());
        // The body is read before the status check, so it is logged even when the call then
        // throws.
        String risposta = responseS.body().string();
        Log.i(TAG,"GetStatoPrivacylUrl-> Risposta()"+risposta);
        if (!responseS.isSuccessful())
            throw new IOException("Unexpected code " + responseS);
        Log.i(TAG,"-> GetStatoPrivacy()deviceId"+deviceid+" - ");
        Log.i("PushNotificationsDemo", "-> sendRegistrationIDToServer()"+risposta);
        return risposta;
    }

    private String SetStatoPrivacyToServer(String statopolicy, String deviceid) throws IOException {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The new state is a third field: for the same inputs and "S", the plaintext is
        // "abc|42|S".
        String key = token+"|"+deviceid+"|"+statopolicy;
        RijndaelCrypt rijndael = new RijndaelCrypt();
        String cryptedCode = rijndael.encrypt(key.getBytes());

        RequestBody formBody = new FormEncodingBuilder()
                .add("message", cryptedCode)
                .build();
        Request request = new Request.Builder()
                .url("https://www.backend.example/myapp/mytsservice.asmx/SetStatoPolicy?")
                .post(formBody)
                .build();

        Response responseS = client.newCall(request).execute();
        // Only a 2xx reply returns a body. Anything else closes it and throws to doInBackground,
        // which logs it.
        if (!responseS.isSuccessful()) {
            // The unread body is closed before throwing, so the connection is not left holding it.
            responseS.body().close();
            throw new IOException("Unexpected code " + responseS);
        }
        return responseS.body().string();
    }

}
}
