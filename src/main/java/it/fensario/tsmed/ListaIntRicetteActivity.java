/*
 * Shows a list of prescriptions parsed from an XML string passed in the launching intent, and on a
 * tap asks a remote web service for that prescription's detail. onCreate builds a
 * ResponseInterrogaNreUtilizzati from the "xml" extra and hands its Ricette list to a
 * PanelAdapter. A tapped row's nre goes to CreaRichiesta, which reads credentials from the default
 * shared preferences, encrypts the PIN and starts an InviaRichiesta task. The task runs the
 * request off the main thread and shows a progress dialog meanwhile. It then opens
 * DettaglioRicettaActivity with the reply, passing it on under the same "xml" key.
 */
package it.fensario.tsmed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

public class ListaIntRicetteActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "RicetteLista";
    ListView lvricette;
    /**
     * Parsed reply built once in onCreate; it stays null when the intent carries no "xml" extra.
     */
    ResponseInterrogaNreUtilizzati ri;
    /**
     * Same list object as ri.Ricette, which the adapter shows, so a row position indexes it
     * directly.
     */
    List<ResponseInterrogaNreUtilizzati.Ricetta> ricette;
    public String xml;
    /**
     * Shared with InviaRichiesta: it is created in the task's onPreExecute and dismissed in
     * onPostExecute of the same task.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_int_ricette);

        Toolbar mToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Lista Ricette");
        getSupportActionBar().setSubtitle("Medical Toolkit");
        getSupportActionBar().setLogo(R.drawable.ic_forum_white_24dp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        lvricette = findViewById(R.id.listViewIntRicette);
        registerForContextMenu(lvricette);

        Intent i = getIntent();
        // Without an intent or its "xml" extra the activity keeps an empty list with no adapter,
        // and ri and ricette remain null.
        if (i == null) return;

        // Getting attached intent data
        xml = i.getStringExtra("xml");
        if (xml == null) return;

        // The whole XML is parsed up front; the subtitle then shows the count, e.g. "Tot.
        // ricette:3" for three prescriptions.
        ri = new ResponseInterrogaNreUtilizzati(xml);
        ricette = ri.Ricette;
        getSupportActionBar().setSubtitle("Tot. ricette:" + ri.Ricette.size());
        LoadListView(ri);
        lvricette.setItemsCanFocus(true);


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the prescription list inflates this menu; any other view registered for context
        // menus adds no items here.
        switch (v.getId()) {
            case R.id.listViewIntRicette:
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.context_listaint_ricette, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the adapter position of the long-pressed row, which picks the
        // matching Ricetta in ricette; the item is then handed to the superclass, whose result is
        // returned.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long id = info.id;
        int position = info.position;
        ResponseInterrogaNreUtilizzati.Ricetta r = ricette.get(position);

        Log.i(TAG, " onContextItemSelectedid:" + id + " CFId:" + position);
        Utils u = new Utils();
        int aa = item.getItemId();
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting onResume : ");
    }

    void LoadListView(ResponseInterrogaNreUtilizzati ri) {
        // The adapter reads ri.Ricette, the same list held in ricette, so a click position maps to
        // the row on screen.
        lvricette.setAdapter(new PanelAdapter(this, ri.Ricette));
        Log.i(TAG, " lvricetteid:" + ri.Ricette.size() + ":");

        lvricette.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    // A tap sends the row's prescription number to CreaRichiesta, which starts the
                    // remote request.
                    public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                        Log.i(TAG, " onContextItemSelected1id:" + pos + " :");
                        ResponseInterrogaNreUtilizzati.Ricetta r = ricette.get(pos);
                        CreaRichiesta(r.nre);

                    }
                });
    }

    public void onItemClick(AdapterView<?> parent, final View view,
                            int pos, long id) {
        Log.i(TAG, " onContextItemSelected1222id:" + pos + " :");
        try {
            // Shows the clicked position in a toast; if that fails, the exception message is shown
            // instead.
            Toast.makeText(getBaseContext(), "Ho cliccato position:" + pos, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Ho Exception position:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Checks the network first, then reads CFProprietario, Password and the PIN from preferences,
     * encrypts the PIN and starts InviaRichiesta; without a connection it only shows a toast and
     * sends nothing.
     */
    public void CreaRichiesta(String nre) {
        RSAEncryptor r = new RSAEncryptor();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String CFProprietario = sharedPref.getString("CFProprietario", "PROVAX00X00X000Y");
        String Password = sharedPref.getString("Password", "Salve123");

        // getActiveNetworkInfo returns null when no network is up, hence the null check before
        // isConnected.
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // make sure we are connected to the network
        if (!isConnected) {
            Toast.makeText(this, "Attivare connessione dati", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Log.i(TAG, "-> CFProprietario->" + CFProprietario);
            // A null number becomes an empty string, so the request is still sent with an empty
            // prescription field.
            if (nre == null || nre.isEmpty()) nre = "";
            String Prescrizione = nre;
            Log.i(TAG, "-> Numero Prescrizione->" + Prescrizione);
            try {
                String pincode = sharedPref.getString("pincode", "1234567890");
                // The PIN leaves the device only in the encrypted text form that RSAEncryptor
                // produces from the certificate it reads through the context.
                String b64pin = r.getEncryptedTextFromCertificateFile(pincode, this.getApplicationContext());
                // The "Demo" preference, true by default, picks the test endpoint over the
                // production one.
                String wsUrl = sharedPref.getBoolean("Demo", true) ? "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto" : "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
                InviaRichiesta ir = new InviaRichiesta();
                // Order matters: doInBackground reads index 0 as the endpoint, 1 as the operation
                // identifier, 2 as the prescription number and 3 as the encrypted PIN; the last
                // two values are not read there, since the task rereads CFProprietario and
                // Password from preferences.
                ir.execute(wsUrl, "http://visualizzaprescritto.wsdl.dem.sanita.finanze.it/VisualizzaPrescritto", Prescrizione, b64pin, CFProprietario, Password);
            } catch (NoSuchPaddingException e) {
                // Encryption failures are only printed; no request is sent and the user is not
                // told.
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
            e.printStackTrace();
        } catch (java.io.IOException e) {

        } catch (Exception e) {
            // Any other failure is shown to the user as a toast with its message.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }


    }

    protected void onProgressUpdate(Void... values) {

    }

    public String ConvalidaGUI() {
        String ret = "";
        //Check dei dati
        try {
            ret = "OK";
        } catch (Exception e) {
            ret = e.getMessage();
        }

        return ret;
    }

    /**
     * Runs the request on a background thread: onPreExecute shows the dialog, doInBackground calls
     * the service, and onPostExecute closes the dialog and acts on the reply.
     */
    public class InviaRichiesta extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            // The owner code and password come from preferences here, not from the fifth and sixth
            // values passed to execute.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ListaIntRicetteActivity.this.getApplicationContext());
            String CFProprietario = sharedPref.getString("CFProprietario", "PROVAX00X00X000Y");
            String UserName = sharedPref.getString("Username", "PROVAX00X00X000Y");
            String Password = sharedPref.getString("Password", "Salve123");


            try {
                WS_SendRequest_TS ws = new WS_SendRequest_TS();
                // An IOException returns "", which onPostExecute reports instead of opening the
                // detail.
                return ws.SendVisualizzaRicetta(params[0], params[1], params[2], params[3], CFProprietario, Password);

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        //onPostExecute mostra il risultato AsynTask
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.i(TAG, "-> onPostExecute()Executed->" + result);
            try {
                // A reply containing this text is dropped without notice. An empty one (the call
                // failed) is reported; any other reply is passed on as the "xml" extra.
                if (result.contains("Fallito.Risposta server non valida")) return;
                if (result.isEmpty()) {
                    Toast.makeText(ListaIntRicetteActivity.this, "Nessuna risposta dal servizio", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.i(TAG, "-> GetPanel()Executed->result" + result);

                // The detail screen receives the raw reply under the same "xml" key this activity
                // reads its own input from.
                Intent i = new Intent(ListaIntRicetteActivity.this, DettaglioRicettaActivity.class);
                i.putExtra("xml", result);
                ListaIntRicetteActivity.this.startActivity(i);
            } catch (Exception e) {
            }

        }

        //onPreExecute si puo' utilizzare per mostrare un dialogo di avanzamento
        protected void onPreExecute() {
            try {
                dialog = new ProgressDialog(ListaIntRicetteActivity.this);
                dialog.setMessage("Attendere...Richiesta in corso");

                dialog.show();
            } catch (Exception e) {
                // A failure to show the dialog is reported as a toast; the switch then takes no
                // action for any message.
                Toast.makeText(ListaIntRicetteActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                switch (e.getMessage()) {
                    case "Cognome obbligatorio":
                        break;
                    case "Nome obbligatorio":
                        break;
                    default:
                        break;
                }
            }

        }

    }
}
