/*
 * Lists the patients stored in the local database in a searchable list and runs every per-patient
 * and whole-registry action from there. onCreate opens the database, shows the total in the
 * toolbar subtitle and fills the list through showResults. showResults swaps in a new cursor
 * adapter each time the search text changes or the data is altered. CFId is shared state: each tap
 * or context-menu pick stores the chosen row's _id in it, and the delete dialog reads it later
 * when confirmed. Contact permissions are requested at startup, and a denial closes the screen;
 * the database is closed in onDestroy.
 */
package it.fensario.tsmed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;

/**
 * Registers itself on its own search box, so typing, submitting and closing the box all reload the
 * list through showResults.
 */
public class RicercaPazienti2Activity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final String TAG = "Nuova Ricerca Anagr";
    private TextView nameText;
    private TextView addressText;
    private TextView cityText;
    private TextView stateText;
    private TextView zipCodeText;
    private TextView customerText;
    private TextView inspectionDate;
    private ListView mListView;
    private SearchView searchView;
    /**
     * Holds the _id of the row last picked by tap or long-press. It is a field rather than a local
     * because the delete dialog's Si handler reads it only when pressed, after the context-menu
     * method has returned.
     */
    Long CFId=null;


    /**
     * Built at field initialisation with this Activity as context. It is opened in onCreate and
     * closed in onDestroy, and every query on this screen goes through it.
     */
    GestioneDBPazienti db = new GestioneDBPazienti(this);
    /**
     * Request code that onRequestPermissionsResult matches to recognise the contacts request made
     * in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_Write_Rubrica = 123;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricerca_pazienti2);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(" Gestione assistiti");

        getSupportActionBar().setLogo(R.drawable.ic_people_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        searchView = findViewById(R.id.search);
        // Keeps the search field expanded, so the text box is shown at once instead of only an
        // icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        mListView = findViewById(R.id.listPazienti);
        // Makes a long-press on a row call onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(mListView);

        // Must come before aggiornaTotali and showResults, which both query db.
        db.open();
        aggiornaTotali();
        // Uses the same form the search box produces, text followed by %, here with empty text, so
        // the screen opens on the unfiltered list.
        showResults("%");

        // richiesta permessi rubrica
        String permission = Manifest.permission.WRITE_CONTACTS;
        // Only WRITE_CONTACTS is checked, but both write and read permissions are requested
        // together under one request code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Let's ask the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                // When the system says a rationale is due, the request is made only after the user
                // presses OK. Returning here is harmless because nothing follows in onCreate.
                showMessageOKCancel("L'app richiede l'accesso alla rubrica locale.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(RicercaPazienti2Activity.this, new String[]
                                        {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_Write_Rubrica);
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(RicercaPazienti2Activity.this, new String[]
                    {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_Write_Rubrica);
        }
    }
        /**
         * Shows message in a dialog that has only an OK button, wired to okListener; dismissing it
         * any other way runs nothing.
         */
        private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
         new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .create()
            .show();
     }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the subtitle total and the list, with the pattern in the search box, so
        // patients saved in the detail screen show on return.
        aggiornaTotali();
        // The search text is turned into the same pattern form as onQueryTextChange builds, so the
        // filter the user typed is kept when the screen comes back.
        showResults(searchView.getQuery() + "%");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // db is assigned at construction, so this check only guards the close call.
        if(db!=null){
            db.close();
        }
    }
    /**
     * Puts the patient count from GetAllRecordsCounter into the toolbar subtitle. Any exception is
     * swallowed, leaving the old subtitle in place. It is called after every change in the data so
     * that the count matches the list.
     */
    public void aggiornaTotali(){
        if(db!=null){
            try {
                long pCount = db.GetAllRecordsCounter();
                getSupportActionBar().setSubtitle(" Totale assistiti " + pCount);
            }catch(Exception e){}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_activity_ricerca_pazienti, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // These are separate ifs rather than else-ifs; since each menu id is distinct, at most one
        // branch runs, and then control falls through to the super call.
        if( id == R.id.action_addpaziente ){
            Intent open = new Intent(this, DettaglioPaziente.class);
            startActivity( open );
        }if( id == R.id.action_import_anagrafica ){
            Intent dett = new Intent(this, ImportActivity.class);
            startActivity( dett );
        }if( id == R.id.action_esporta_anagrafica ){
            exportAnagraficaDB();
        }if( id == R.id.action_delete_anagrafica ){
            // Asks for confirmation before wiping the whole registry. setCancelable(false) means
            // only Si or No can close the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(RicercaPazienti2Activity.this);
            builder.setMessage("Confermi Cancellazione di tutta l'anagrafica?\n I dati non saranno più disponibili.");
            builder.setTitle("Confermi Cancellazione ?");
            builder.setIcon(R.drawable.ic_delete_black_24dp);
            builder.setCancelable(false);
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Delete first, then reload the list and the count, so neither shows rows that
                    // are gone.
                    db.cancellaTuttiPazienti();
                    showResults("%");
                    aggiornaTotali();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }if( id == R.id.action_copia_anagrafica_su_rubrica ){

            // Confirmation for copying every patient into the phone's contacts; as with
            // delete-all, only Si or No can close it.
            AlertDialog.Builder builder = new AlertDialog.Builder( RicercaPazienti2Activity.this);
            builder.setMessage("Confermi la copia di tutti gli assistiti nella rubrica del tuo telefono?\nL'operazione non sarà piu annullabile.");
            builder.setTitle("Confermi Copia?");
            builder.setIcon(R.drawable.ic_contacts_white_24dp);
            builder.setCancelable(false);
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    int cont=0;
                    // The empty pattern is the same call the CSV export makes to read the full
                    // table.
                    Cursor customers = db.RicercaPazienti("");
                    Rubrica r=new Rubrica();
                    // RicercaPazienti gives null when there are no patients, else a cursor on the first row
                    if (customers != null) customers.moveToPosition(-1);
                    while (customers != null && customers.moveToNext()) {
                        String cNome = customers.getString(customers.getColumnIndexOrThrow("Nome"));
                        String cCognome = customers.getString(customers.getColumnIndexOrThrow("Cognome"));
                        String cAddress = customers.getString(customers.getColumnIndexOrThrow("Indirizzo"));
                        String cCity = customers.getString(customers.getColumnIndexOrThrow("Citta"));
                        String cPhone = customers.getString(customers.getColumnIndexOrThrow("Telefono"));
                        String cEMail = customers.getString(customers.getColumnIndexOrThrow("Email"));
                        String cCellulare = customers.getString(customers.getColumnIndexOrThrow("Cellulare"));
                        String cCF = customers.getString(customers.getColumnIndexOrThrow("CF"));
                        String cNote = customers.getString(customers.getColumnIndexOrThrow("Note"));
                        // Each row becomes one phone contact; cont counts the rows handed to
                        // Rubrica, for the toast below.
                        r.createContactEntry(cNome, cCognome, cCellulare, cEMail, cPhone, cCF, cNote, RicercaPazienti2Activity.this);
                        cont++;
                      }
                    if (customers != null) customers.close();
                    // For example, three rows read gives "Importati 3 assistiti in rubrica".
                    Toast toast = Toast.makeText(RicercaPazienti2Activity.this, "Importati " + cont + " assistiti in rubrica", Toast.LENGTH_LONG);
                    toast.show(); // mostra il Toast;
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }  });
            AlertDialog dialog = builder.create();
            dialog.show(); }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Writes the full patient table as Anagrafica_Assistiti.csv into the data directory, creating
     * the directory if needed. FileWriter without append truncates, so each export replaces the
     * previous file with the same name.
     */
    private void exportAnagraficaDB() {
        File exportDir = new File(QuickstartPreferences.GetDirectoryDati(), "");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        File file = new File(exportDir, "Anagrafica_Assistiti.csv");
        try {
            // createNewFile does nothing if the file already exists; the FileWriter on the next
            // line still truncates it.
            file.createNewFile();
            // Uses semicolon separators and CRLF line ends with no quoting and no escaping. Values
            // are therefore written raw, so a field holding a ';' or a line break reads back as
            // extra fields or extra rows.
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file), ';', CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.NO_ESCAPE_CHARACTER, "\r\n");
            Cursor curCsv = db.RicercaPazienti("");
            // The header row is the cursor's column names, in the same order as the indexes read
            // below.
            csvWrite.writeNext(curCsv.getColumnNames());
            String arrStr[] = curCsv.getColumnNames();
            for (int i = 0; i <arrStr.length ; i++) {
            }
            curCsv.moveToPosition(-1); // RicercaPazienti leaves it on the first row
            while(curCsv.moveToNext())
            {
                // The row takes columns 0 through 14, the 15 columns of the header. With fewer,
                // getString throws and the catch below only logs, leaving a partly written file.
                String row[] ={
                        curCsv.getString(0),
                        curCsv.getString(1),
                        curCsv.getString(2),
                        curCsv.getString(3),
                        curCsv.getString(4),
                        curCsv.getString(5),
                        curCsv.getString(6),
                        curCsv.getString(7),
                        curCsv.getString(8),
                        curCsv.getString(9),
                        curCsv.getString(10),
                        curCsv.getString(11),
                        curCsv.getString(12),
                        curCsv.getString(13),
                        curCsv.getString(14)};
                csvWrite.writeNext(row);
            }
            csvWrite.close();
            curCsv.close();
            // Reached only after both writer and cursor are closed; the toast names the directory,
            // not the file.
            Toast.makeText(this, "Esportata Anagrafica su " + QuickstartPreferences.GetDirectoryDati(), Toast.LENGTH_SHORT).show();
        }
        catch(Exception sqlEx)
        {
            // Any failure ends up here, including a null cursor; it is only logged, and the user
            // sees no toast.
            Log.i(TAG, sqlEx.getMessage(), sqlEx);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the patient list gets this menu; other views keep whatever the super call added.
        if (v.getId() == R.id.listPazienti) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_anagrafica_pazienti, menu);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row's index in the adapter. getItemAtPosition returns the adapter's
        // cursor moved to that row, and every read below comes from that row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long idListView = info.id;
        int index = info.position;
        Cursor cCursor = (Cursor) mListView.getItemAtPosition(index); // cursor row of the long-pressed item
        String cNome;
        String cCognome;
        String cAddress;
        String cCity;
        String cPhone;
        String cEMail;
        String cCellulare;
        // Read before the switch so that the delete dialog can show the CF and the Si handler
        // finds CFId already set.
        String cCF = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
        CFId =cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
        String cNOTE;
        Utils utils = new Utils();
        // When the Block preference is "ON", the two prescription actions, the prescription search
        // and the sick-leave certificate are refused with a toast. Detail, delete, contact copy
        // and share are never blocked.
        String fBlock = utils.GetPreference(this, "Block");
        switch (item.getItemId()) {
            case R.id.menu_anagrafica_crea_ric_farm:
                if (fBlock.equals("ON")) {
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                } else {
                    String cCFAss = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                    Intent i = new Intent(RicercaPazienti2Activity.this, NuovaRicettaFarmacologicaActivity.class);
                    // Target screens receive the patient's _id as a long under "CFId" and the
                    // fiscal code as a String under "CFAssistito".
                    i.putExtra("CFId", CFId); // Passo l'Id del paziente
                    i.putExtra("CFAssistito", cCFAss); // Passo il CF del paziente
                    startActivity(i);
                }
                break;
            case R.id.menu_anagrafica_crea_ric_esami:
                if (fBlock.equals("ON")) {
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                } else {
                    String cCFAss = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                    Intent e = new Intent(RicercaPazienti2Activity.this, NuovaRicettaEsamiActivity.class);
                    e.putExtra("CFId", CFId); // Passo l'Id del paziente
                    e.putExtra("CFAssistito", cCFAss); // Passo il CF del paziente
                    startActivity(e);
                }
                break;
            case R.id.menu_anagrafica_ricercaRicette:
                if (fBlock.equals("ON")) {
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                } else {
                    String cCFAss = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                    // The prescription search gets only the fiscal code, without the "CFId" extra.
                    Intent i = new Intent(RicercaPazienti2Activity.this, RicercaRicetteActivity.class);
                    i.putExtra("CFAssistito", cCFAss); // Passo il CF del paziente
                    startActivity(i);
                }
                break;
            case R.id.menu_anagrafica_invioMalattia:
                if (fBlock.equals("ON")) {
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                } else {
                    String cCFAss = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                    Intent i = new Intent(RicercaPazienti2Activity.this, certInvioMalattia.class);
                    i.putExtra("CFId", CFId); //ID Paziente
                    i.putExtra("CFAssistito", cCFAss); //CF Assistito
                    startActivity(i);
                }
                break;
            // Opening the detail screen is not subject to the Block preference, unlike the cases
            // above.
            case R.id.menu_anagrafica_dettaglio:
                    String cCFAss = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                    Intent i = new Intent(RicercaPazienti2Activity.this, DettaglioPaziente.class);
                    i.putExtra("CFId", CFId); // Passo l'Id del paziente
                    i.putExtra("CFAssistito", cCFAss); // Passo il CF del paziente
                    startActivity(i);
                break;
            case R.id.menu_anagrafica_cancella:
                 cNome = cCursor.getString(cCursor.getColumnIndexOrThrow("Nome"));
                 cCognome = cCursor.getString(cCursor.getColumnIndexOrThrow("Cognome"));
                 AlertDialog.Builder builder = new AlertDialog.Builder( RicercaPazienti2Activity.this);
                // The dialog shows the CF and surname and name of the long-pressed row, so the
                // user can check which patient will be removed.
                builder.setMessage("CF Assistito: " + cCF +"\n" + cCognome +" " +cNome );
                builder.setTitle("Confermi Cancellazione Assistito?");
                builder.setIcon(R.drawable.ic_delete_black_24dp);
                builder.setCancelable(false);
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // CFId is read when Si is pressed and still holds the _id stored when this
                        // menu was opened. The handler then reloads the list with "%", dropping
                        // any filter, and refreshes the count.
                        db.cancellaPaziente(CFId);
                        showResults("%");
                        aggiornaTotali();
                    } });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { } });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            // Copies just the long-pressed patient into the phone's contacts, using the same
            // Rubrica call as the bulk copy. A failure is only printed, and the success toast is
            // then skipped.
            case R.id.menu_anagrafica_SuRubricaTel:
                try {
                    cNome = cCursor.getString(cCursor.getColumnIndexOrThrow("Nome"));
                    cCognome = cCursor.getString(cCursor.getColumnIndexOrThrow("Cognome"));
                    cAddress = cCursor.getString(cCursor.getColumnIndexOrThrow("Indirizzo"));
                    cCity = cCursor.getString(cCursor.getColumnIndexOrThrow("Citta"));
                    cPhone = cCursor.getString(cCursor.getColumnIndexOrThrow("Telefono"));
                    cEMail = cCursor.getString(cCursor.getColumnIndexOrThrow("Email"));
                    cCellulare = cCursor.getString(cCursor.getColumnIndexOrThrow("Cellulare"));
                    cCF = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                    cNOTE = cCursor.getString(cCursor.getColumnIndexOrThrow("Note"));
                    Rubrica r = new Rubrica();
                    r.createContactEntry(cNome, cCognome, cCellulare, cEMail, cPhone, cCF, cNOTE, this);
                    Toast.makeText(this, "Assistito creato su rubrica telefono.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Builds a plain-text summary of the patient and hands it to a system chooser through
            // ACTION_SEND. The subject combines CF, surname and name; the "Farmaci:" heading is
            // followed only by blank lines.
            case R.id.menu_anagrafica_condividi:
                try {
                    cNome = cCursor.getString(cCursor.getColumnIndexOrThrow("Nome"));
                    cCognome = cCursor.getString(cCursor.getColumnIndexOrThrow("Cognome"));
                    cAddress = cCursor.getString(cCursor.getColumnIndexOrThrow("Indirizzo"));
                    cCity = cCursor.getString(cCursor.getColumnIndexOrThrow("Citta"));
                    cPhone = cCursor.getString(cCursor.getColumnIndexOrThrow("Telefono"));
                    cEMail = cCursor.getString(cCursor.getColumnIndexOrThrow("Email"));
                    String cShareTesto = "Info  assistito: " + cCF +"\n";
                    String cShareOggetto = "Dati assistito:" + cCF + " - " +cCognome + " " + cNome + "\n";
                    cShareTesto += "Indirizzo: " + cAddress + "\n";
                    cShareTesto += "Citta: " + cCity + "\n";
                    cShareTesto += "Telefono : " + cPhone + "\n";
                    cShareTesto += "Email: " + cEMail + "\n";
                    cShareTesto += "Farmaci: " + "\n";
                    cShareTesto += "\n";
                    cShareTesto += "\n";
                    cShareTesto += "\n";
                    cShareTesto += "Inviato dall'app TS Med presente su Google Play \n.: http://www.example-vendor.example :. \n";
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, cShareOggetto);
                    share.putExtra(Intent.EXTRA_TEXT, cShareTesto);
                    share.putExtra(Intent.ACTION_SENDTO, cEMail);
                    startActivity(Intent.createChooser(share, "Condividi via"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // The super call's result is returned whatever case ran.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke runs a new query. For example, typing "ros" loads the rows matching
        // "ros%". Returning false leaves the SearchView's default handling in place.
        showResults(newText + '%');
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting builds the same pattern as typing does, so pressing enter reloads the list
        // without changing it.
        showResults(query + '%');
        return false;
    }

    @Override
    public boolean onClose() {
        // Unlike the other listeners, this passes an empty string with no % appended.
        showResults("");
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Logs how many results came back; an interrupted request delivers an empty array.
        Log.i(TAG," onRequestPermissionsResultrequestCode:" + requestCode + " grantResults:" + grantResults.length);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_Write_Rubrica: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else { // Permission denied
                    Toast.makeText(this, "Funzione non consentita.Abilitare i permessi necessari nel dispositivo per l\'accesso alla rubrica." ,
                            Toast.LENGTH_SHORT).show();
                    // A denial closes the whole screen, so the patient list cannot be used without
                    // contact access.
                    finish(); // Close -> force
                }
                return;
            }

        }
    }

    /**
     * Replaces the list's data with the rows returned by RicercaPazienti for query. It is called
     * on start, on resume, on each search change and after each deletion.
     */
    private void showResults(String query) {
        // The adapter being replaced does not close its cursor: it is closed here.
        if (mListView.getAdapter() != null) ((SimpleCursorAdapter) mListView.getAdapter()).getCursor().close();
        // A null cursor means no rows; the list is then emptied by removing its adapter.
        Cursor customers = db.RicercaPazienti(query);
        Log.i(TAG, "Db showResults cursor query"+query);
        if (customers == null) {
            mListView.setAdapter(null);
            searchView.invalidate();
            Log.i(TAG, "Db showResults cursor null done");
        } else {
            // Specify the columns we want to display in the result
            String[] from = new String[] { "Cognome", "Nome", "Indirizzo",  "Citta", "Provincia","CAP"};
            Log.i(TAG, "Db showResults cursor NOT null");
            // Specify the corresponding layout elements where we want the columns to go
            int[] to = new int[] {R.id.scustomer, R.id.sname, R.id.saddress, R.id.scity, R.id.sstate, R.id.szipCode};
            // Create a simple cursor adapter for the definitions and apply them to the ListView
            SimpleCursorAdapter customerList = new SimpleCursorAdapter( this, R.layout.customerresult, customers, from, to);
            mListView.setAdapter(customerList);
            Log.i(TAG, "Db showResults cursor customers2 ");
            // A new tap listener is set on every reload; it opens the detail screen for the tapped
            // row.
            mListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Get the cursor, positioned to the corresponding row in the result set
                            Cursor cCursor = (Cursor) mListView.getItemAtPosition(position);
                            String cNome = cCursor.getString(cCursor.getColumnIndexOrThrow("Nome"));
                            String cAddress = cCursor.getString(cCursor.getColumnIndexOrThrow("Indirizzo"));
                            String cCity = cCursor.getString(cCursor.getColumnIndexOrThrow("Citta"));
                            String cProvincia = cCursor.getString(cCursor.getColumnIndexOrThrow("Provincia"));
                            String cCAP = cCursor.getString(cCursor.getColumnIndexOrThrow("CAP"));
                            String cCF = cCursor.getString(cCursor.getColumnIndexOrThrow("CF"));
                            // Kept in the shared field, like the context-menu cases, as well as
                            // being sent in the intent.
                            CFId = cCursor.getLong(cCursor.getColumnIndexOrThrow("_id"));
                            Intent i = new Intent(RicercaPazienti2Activity.this, DettaglioPaziente.class);
                            i.putExtra("CFId", CFId); // Passo l'Id del paziente
                            i.putExtra("CFAssistito", cCF);
                            startActivity(i);
                            LinearLayout view2 = findViewById(R.id.customerLayout);
                            // Clearing the text fires onQueryTextChange, which reloads the list
                            // with "%", so the unfiltered list is showing when the user comes
                            // back.
                            searchView.setQuery("", true);
                            }
                        }
            );
        }
    }


}
