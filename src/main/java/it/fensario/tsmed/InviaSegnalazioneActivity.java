/*
 * Lets the user type a feedback message and send it to a remote mail-sending endpoint, then shows
 * whether it went through. The send button starts TaskInvio, whose doInBackground builds a GET URL
 * with a subject, recipient fields and an encoded body holding the message and two Utils check
 * results. The reply's status code is stored as text in state. onPostExecute reads the task and
 * state fields, which are shared with the background thread, to choose the message shown.
 */
package it.fensario.tsmed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InviaSegnalazioneActivity extends AppCompatActivity implements View.OnClickListener  {

    final OkHttpClient client = new OkHttpClient();
    String state = "";
    String DeviceId = "";
    /**
     * Set in doInBackground and read in onPostExecute to decide which result handling runs.
     */
    String task = "";
    String PayId = "";
    String create_time = "";
    private static final String TAG = "Invia Segnalazione";
    EditText edtMessage;
    Button btnSend;
    TextView  tvInvio;
    private ProgressDialog pDialog;
    public static final int progress_bar_type = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invia_segnalazione);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(" My TS");
        toolbar.setSubtitle(" Invia Segnalazione");toolbar.setLogo(R.drawable.ic_launcher_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnSend = findViewById(R.id.buttonSendSegnalazione);btnSend.setOnClickListener(this);
        tvInvio = findViewById(R.id.textViewInvioSegnalazione);
        edtMessage = findViewById(R.id.editTextSegnalazione);
    }

    @Override
    public void onClick(View v) {


        switch (v.getId())
        {
            case R.id.buttonRicercaRicette:
                Intent in = new Intent(InviaSegnalazioneActivity.this, NuovaRicettaEsamiActivity.class);

                startActivity(in);
                break;
            case R.id.buttonSendSegnalazione:
                String Mess = edtMessage.getText().toString();
                // code1[0] selects the doInBackground branch and code1[1] carries the message
                // text.
                new TaskInvio().execute("sendSegnalazioneToServer",Mess,DeviceId);
                break;
        }
    }

    class TaskInvio extends AsyncTask<String, String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
            pDialog = new ProgressDialog(InviaSegnalazioneActivity.this);
            pDialog.setMessage("Attendere...Operazione in corso");
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... code1) {

            Log.i(TAG,"-> doInBackground()code"+code1[0]);
            try{
                // The branch depends on the first argument, not on the task field. Task is
                // assigned inside each branch for onPostExecute.
                switch (code1[0]){
                    case "sendSegnalazioneToServer":
                        // task and state are set before the request, so a call that throws
                        // leaves state empty and onPostExecute shows the failure.
                        task= "sendSegnalazioneToServer";
                        state = "";
                        // On success, state becomes the status code text, for example "200". If
                        // the call throws, state stays empty from the line above.
                        state = sendSegnalazioneToServer(code1[1]);
                        Log.i(TAG,"-> sendSegnalazioneToServer()1"+code1[1]);

                        break;
                    case "GetScadenza":
                        Log.i(TAG,"-> doInBackground()GetScadenza 0 "+code1[0]);
                        Log.i(TAG,"-> doInBackground()GetScadenza 1  "+code1[1]);
                        Log.i(TAG,"-> doInBackgroundGetScadenza()state"+state);
                        task= "GetScadenza";
                        break;
                }
            }catch(Exception ex){
                Log.e("Error: ", ex.getMessage());
            }

            // The result travels through the task and state fields, not through this return value.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String res) {
            if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
            Log.i(TAG,"-> onPostExecute()code"+task);
            // This branch expects state to hold a day/month/year text.
            if(task.equals("GetScadenza")){
                Date dtPay = GetDate(state);
                Date todaydt= new Date();
                long todaylong = todaydt.getTime();
                long payLong = dtPay.getTime();
            }

            if(task.equals("sendSegnalazioneToServer")){
                // "200" shows success. An empty state, left after any exception, shows the failure
                // text.
                if (state.equals("200")) {
                    tvInvio.setText("Feedback inviato con successo.");
                }else{
                    tvInvio.setText("Feedback non inviato.");
                }
            }

        }
    }

    /**
     * Parses a day/month/year text, returning null and printing the stack trace when it does not
     * match.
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

    //Send Feedback
    private String sendSegnalazioneToServer(String Mess) throws IOException {

        String urlS="https://www.backend.example/myapp/mytsservice.asmx/SendMailNet?";
        Utils u = new Utils();
        String body="",subject ="";
        // Version and device id are joined with no separator between them.
        subject = "Segnalazione_from_MyTS-"+AppInfoUtil.getAppVersion(getApplicationContext())+AppInfoUtil.getDeviceId(getApplicationContext());
        body = "Segnalazione from MyTS-"+AppInfoUtil.getAppVersion(getApplicationContext())+" ("+AppInfoUtil.getDeviceId(getApplicationContext())+")\n";
        try{
            body+="Messaggio :"+Mess+"\n";
            // The results of the two checks are appended as returned, one per line.
            body+="VerificaStep1: "+u.VerificaStep1(getApplicationContext())+"\n";
            body+="VerificaStep2: "+u.VerificaStep2(getApplicationContext())+"\n";
            urlS +="Destinatario="+"assistenza@vendor.example";
            urlS+="&Subject="+subject;
            urlS+="&Cc="+"assistenza@vendor.example";
            urlS+="&FileAttach=";
            // Only the body is percent-encoded. The subject and other parameters are appended
            // exactly as built.
            try {
                body = URLEncoder.encode(body, "UTF-8");
                urlS+="&Body="+body;
            } catch (UnsupportedEncodingException e) {
            }
        } catch (Exception ex) {
            Log.i(TAG, "-> Send ()ex:"+ex.getMessage());
            Log.i(TAG, "-> Send ()Body:"+body);
        }
        Request request = new Request.Builder()
                .url(urlS)
                .build();
        // Blocking GET. The body is closed unread because only the status code is used, and a
        // non-2xx reply throws to doInBackground.
        Response responseS = client.newCall(request).execute();
        responseS.body().close();
        if (!responseS.isSuccessful())
            throw new IOException("Unexpected code " + responseS);
        return String.valueOf(responseS.code());
    }




    //******************************************************************************************GetScadenza Service Url
    private String GetScadenza(String application, String deviceid) throws IOException {
        String urlS="https://www.backend.example/myapp/mytsservice.asmx/GetScadenza?";

        urlS+="Application="+application;
        urlS+="&DeviceID="+deviceid;

        Request request = new Request.Builder()
                .url(urlS)
                .build();
        Response responseS = client.newCall(request).execute();
        Log.i(TAG,"-> GetScadenza()code:"+responseS.code());
        String risposta = responseS.body().string();
        Log.i(TAG,"-> Risposta()"+risposta);
        if (!responseS.isSuccessful())
            throw new IOException("Unexpected code " + responseS);

        String res="";
        // A fixed-length prefix is dropped and the closing tag removed. The rest is split on ":",
        // so "X:abc" yields "abc", while text with no colon is returned whole.
        res = risposta.substring(74);
        res = res.replace("</string>", "");
        String[] dt = res.split(":");
        Log.i(TAG,"-> GetScadenza()res0"+res);;
        if(dt.length>1) res =dt[1];
        return res;
    }

}
