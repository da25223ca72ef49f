/*
 * Shows and edits one assisted person's record, looked up by the "CFAssistito" intent extra
 * through GestioneDBPazienti. Stored values fill the text fields, and the exemption codes fill a
 * spinner. The spinner's adapter is the shared in-memory list: onCreate builds it, the add and
 * remove dialogs change it, and SalvaPaziente joins it back into one space-separated string.
 * Saving validates the code with ValidatoreCodiceFiscale, then updates the matching row or inserts
 * a new one. The two prescription menu items open other activities unless the "Block" preference
 * read at creation equals "ON".
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles its own button clicks, so every button registered in onCreate ends up in onClick, which
 * dispatches on the view id.
 */
public class DettaglioPaziente extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Dettaglio";
    private GestioneDBPazienti db=null;
    Button btnSalva, btnAnnulla, btnAdd, btnRemove;
    /**
     * Forwarded unchanged to both prescription activities; nothing in this class reads it
     * otherwise.
     */
    Long CFId;
    EditText editTextNome, editTextCognome, editTextCF, editTextCitta, editTextCap, editTextProv, editTextIndirizzo, editTextTel, editdata,
        editCivico, editTextAslAss, editTextCell, editTextEsenzione, editTextEmail, editTextNote;
    /**
     * Starts as the intent extra, but SalvaPaziente overwrites it with the trimmed field text, so
     * prescription items chosen after a save pass the saved value.
     */
    String CFAssistito = "";
    Spinner spinnerEsenz;
    /**
     * Backs the spinner and holds the working exemption list. It is assigned only inside
     * onCreate's intent branch, and SalvaPaziente checks it for null before joining its items.
     */
    ArrayAdapter adapter;
    /**
     * Read once in onCreate, so a change to the preference takes effect only when the activity is
     * created again.
     */
    String stato="";
    /**
     * Set by the add button; the dialog's positive listener reads this field when tapped rather
     * than a copy taken earlier.
     */
    String esenzione="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_paziente);

        // All four buttons share this activity as listener; a button whose id onClick does not
        // match simply does nothing.
        btnSalva=findViewById(R.id.buttonSalvaDP_DettaglioPaziente); btnSalva.setOnClickListener(this);
        btnAnnulla=findViewById(R.id.buttonAnnullaDP_DettaglioPaziente); btnAnnulla.setOnClickListener(this);
        btnAdd=findViewById(R.id.buttonDPAddEsen); btnAdd.setOnClickListener(this);
        btnRemove=findViewById(R.id.buttonDPRemoveEsen); btnRemove.setOnClickListener(this);
        editTextCF=findViewById(R.id.editTextDP_CF);
        editTextCognome=findViewById(R.id.editTextCognome);
        editTextNome=findViewById(R.id.editTextNome);
        editTextCitta=findViewById(R.id.editTextCitta);
        editTextIndirizzo=findViewById(R.id.editTextIndirizzo);
        editTextCap=findViewById(R.id.editTextCAP);
        editTextProv=findViewById(R.id.editTextDP_Provincia);
        editTextAslAss=findViewById(R.id.editTextAslAssDettaglioPaziente);
        editTextCell=findViewById(R.id.editTextCellulare);
        editTextTel=findViewById(R.id.editTextTelefono);
        editTextEsenzione=findViewById(R.id.editTextEsenzione);
        editTextEmail=findViewById(R.id.editTextEmail);
        editTextNote=findViewById(R.id.editTextNote);
        editCivico=findViewById(R.id.editCivico_dp);
        editdata=findViewById(R.id.editDataNascita);
        spinnerEsenz=findViewById(R.id.spinnerDPEsenz);

        // Turns email and phone text in these fields into tappable links.
        Linkify.addLinks(editTextEmail, Linkify.EMAIL_ADDRESSES);
        Linkify.addLinks(editTextTel, Linkify.PHONE_NUMBERS);
        Linkify.addLinks(editTextCell, Linkify.PHONE_NUMBERS);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Dettaglio");
        getSupportActionBar().setSubtitle("Assistito");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_account_circle_white_24dp);
        // "ON" here disables the exam and drug prescription menu items in onOptionsItemSelected.
        stato=new Utils().GetPreference(this,"Block");
        Intent ii=getIntent();
        if (ii!=null){
            CFAssistito=ii.getStringExtra("CFAssistito");
            Log.i(TAG," inizializza l'CFAssistito "+CFAssistito);
            // A missing "CFId" extra defaults to 1. The prescription menu items pass this id on.
            CFId=ii.getLongExtra("CFId",1);
            // With a code, the record is loaded from the database; without one, the form starts
            // blank with an exemption list built from an empty string.
            if (CFAssistito!=null) {
                editTextCF.setText(CFAssistito);
                GestioneDBPazienti db =new GestioneDBPazienti(this);
                db.open();
                // Fields are read from the cursor only when at least one row matched. With no
                // match, only the code field is filled and the spinner gets no adapter.
                Cursor cursor=db.ottieniPaziente(CFAssistito);
                if(cursor.getCount()>0) {
                    editTextEmail.setText(cursor.getString(cursor.getColumnIndexOrThrow("Email")));
                    editTextCognome.setText(cursor.getString(cursor.getColumnIndexOrThrow("Cognome")));
                    editTextNome.setText(cursor.getString(cursor.getColumnIndexOrThrow("Nome")));
                    editTextCitta.setText(cursor.getString(cursor.getColumnIndexOrThrow("Citta")));
                    editTextIndirizzo.setText(cursor.getString(cursor.getColumnIndexOrThrow("Indirizzo")));
                    editTextCap.setText(cursor.getString(cursor.getColumnIndexOrThrow("CAP")));
                    editTextProv.setText(cursor.getString(cursor.getColumnIndexOrThrow("Provincia")));
                    Log.i("TAG","Prov "+cursor.getString(cursor.getColumnIndexOrThrow("Provincia")));
                    editTextCell.setText(cursor.getString(cursor.getColumnIndexOrThrow("Cellulare")));
                    editTextTel.setText(cursor.getString(cursor.getColumnIndexOrThrow("Telefono")));
                    editTextNote.setText(cursor.getString(cursor.getColumnIndexOrThrow("Note")));
                    editTextAslAss.setText(cursor.getString(cursor.getColumnIndexOrThrow("AslAss")));
                    editCivico.setText(cursor.getString(cursor.getColumnIndexOrThrow("civico")));
                    editdata.setText(cursor.getString(cursor.getColumnIndexOrThrow("datanascita")));
                    String esenzioni=cursor.getString(cursor.getColumnIndexOrThrow("CodiceEsenzione"));
                    // exemption codes are stored space-separated
                    String[]CodiciEsenzione=esenzioni.split(" ");
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList;
                    // otherwise the adapter's add and remove would throw
                    // UnsupportedOperationException.
                    adapter = new ArrayAdapter<String>(DettaglioPaziente.this,
                        android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(CodiciEsenzione)));
                    spinnerEsenz.setAdapter(adapter);

                }
                // Both cursor and database are closed once the values have been copied into the
                // views.
                cursor.close();
                db.close();
            }else{
                Log.i(TAG," inizializza l'adapter "+esenzione);
                String esenzioni="";
                // "".split(" ") yields a one-element array holding "", so a new record's list
                // starts with one empty entry. On save that joins to " ", which trims to "".
                String[]CodiciEsenzione=esenzioni.split(" ");
                adapter = new ArrayAdapter<String>(DettaglioPaziente.this,
                    android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(CodiciEsenzione)));
                spinnerEsenz.setAdapter(adapter);
                Log.i(TAG," inizializza l'adapter done "+esenzione);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dettaglio_paziente, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(item.getItemId()) {
            case R.id.action_dettaglioPaziente_salva:
                SalvaPaziente();
                break;
            case R.id.action_dettaglioPaziente_annulla:
                finish();
                break;
            case R.id.action_dettaglioPaziente_esami:
                // When blocked, only a Toast is shown and no activity starts; the break skips the
                // Intent code below.
                if (stato.equals("ON")){
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The new activity receives both the numeric id and the code string.
                Intent in = new Intent(this, NuovaRicettaEsamiActivity.class);
                in.putExtra("CFId", CFId);
                in.putExtra("CFAssistito", CFAssistito);
                startActivity(in);
                break;
            case R.id.action_dettaglioPaziente_farmaci:
                if (stato.equals("ON")){
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent ii = new Intent(this, NuovaRicettaFarmacologicaActivity.class);
                ii.putExtra("CFId", CFId);
                ii.putExtra("CFAssistito", CFAssistito);
                startActivity(ii);
                break;
            // Any other item, including the toolbar's home/up arrow, lands here and finishes the
            // activity through onBackPressed.
            default:
                onBackPressed();
                break;
        }
        // Reached for every item after the switch, including those already handled.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        Log.e("Test", "Back Button Clicked");
        finish();
    }
    @Override
    public void onClick(View v) {
        // Validation failures are thrown as Exceptions so the catch below shows their message in a
        // Toast prefixed with "Attenzione: ".
        try {
            switch(v.getId()){
                case R.id.buttonDPAddEsen:
                    // The code is trimmed first, so input made only of spaces counts as empty.
                    esenzione=editTextEsenzione.getText().toString().trim();
                    Log.i(TAG,"buttonDPAddEsen "+esenzione);
                    if (esenzione.isEmpty()){
                        editTextEsenzione.requestFocus();
                        throw new Exception("Compilare il codice esenzione.");
                    }
                    // Duplicates are checked with exact, case-sensitive equals: with "E01" listed,
                    // "e01" is still accepted.
                    int count = adapter.getCount();
                    ArrayList<String> strings = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String codice = adapter.getItem(i).toString();
                        Log.i(TAG,"buttonDPAddEsen user "+codice);
                        if (codice.equals(esenzione)) {
                            throw new Exception("Codice esenzione gia presente.");
                        }
                    }
                    String s1="Vuoi aggiungere "+esenzione+" nella lista?";
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(s1);
                    builder.setTitle("Confermi aggiunta Esenzione?");
                    // Not cancelable, so the user must answer with one of the two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The code is appended at the end of the list, and
                                // notifyDataSetChanged redraws the spinner.
                                adapter.add(esenzione);
                                adapter.notifyDataSetChanged();
                            }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
                case R.id.buttonDPRemoveEsen:
                    // The selected item is read once for the message text and again in the
                    // positive listener.
                    String str=spinnerEsenz.getSelectedItem().toString();
                    String testo="Vuoi rimuovere "+str+" dalla lista?";
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setMessage(testo);
                    builder1.setTitle("Confermi rimozione Esenzione?");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ArrayAdapter.remove drops the first entry equal to this string, so
                            // with duplicates only one copy goes.
                            String s=spinnerEsenz.getSelectedItem().toString();
                            adapter.remove(s);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog1 = builder1.create();
                    alertDialog1.show();
                    break;
                // Saving from the button and from the menu item both run SalvaPaziente; neither
                // closes the activity afterwards.
                case R.id.buttonSalvaDP_DettaglioPaziente:
                    SalvaPaziente();
                    break;
                case R.id.buttonAnnullaDP_DettaglioPaziente:
                    finish();
                    break;
            }
        }catch (Exception e) {
            Log.i(toString(),"Exception "+e.getMessage());
            Toast.makeText(this, "Attenzione: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Validates the code, joins the exemption list, then updates the row that matches the code or
     * inserts a new one. Any failure is shown as a long Toast with the exception message.
     */
    public void SalvaPaziente(){
        try {
            // The code comes from the edit field, not the intent. If the user changes it, the
            // lookup below uses the new code: a match updates that row, otherwise a new row is
            // inserted and the row under the old code stays as it was.
            CFAssistito=editTextCF.getText().toString().trim();
            // If the code is invalid, nothing is opened or written; focus moves back to the code
            // field.
            if (!ValidatoreCodiceFiscale.CFvalido(CFAssistito)){
                editTextCF.requestFocus();
                throw new Exception("Attenzione Codice Fiscale NON valido.");
            }
            GestioneDBPazienti db =new GestioneDBPazienti(this);
            db.open();
            Cursor cursor=db.ottieniPaziente(CFAssistito);
            // Joined as each item plus a trailing space, e.g. ["A12", "B34"] gives "A12 B34 ",
            // trimmed to "A12 B34" when stored. That matches the space-split in onCreate.
            String appo="";
            if (adapter!=null) {
                int count = adapter.getCount();
                ArrayList<String> strings = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    appo = appo + adapter.getItem(i).toString() + " ";
                }
            }
            // One or more matching rows means update; zero means insert, with the same field order
            // minus the row id.
            if(cursor.getCount()>0) {
                // The row to update is the one found for CFAssistito.
                db.aggiornaPaziente(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), CFAssistito, editTextCognome.getText().toString().trim(), editTextNome.getText().toString().trim(),
                    editTextIndirizzo.getText().toString().trim(), editTextCitta.getText().toString().trim(), editTextProv.getText().toString().trim(),
                    editTextCap.getText().toString().trim(), editTextEmail.getText().toString().trim(), editTextCell.getText().toString().trim(),
                    editTextTel.getText().toString().trim(), appo.trim(), editTextNote.getText().toString().trim(), editTextAslAss.getText().toString().trim(),
                    editCivico.getText().toString().trim(), editdata.getText().toString().trim());
                Toast.makeText(this, "Anagrafica Assistito aggiornata con successo.", Toast.LENGTH_LONG).show();
            }else{
                db.inserisciPaziente(CFAssistito,editTextCognome.getText().toString().trim(),editTextNome.getText().toString().trim(),
                    editTextIndirizzo.getText().toString().trim(),editTextCitta.getText().toString().trim(),editTextProv.getText().toString().trim(),
                    editTextCap.getText().toString().trim(),editTextEmail.getText().toString().trim(),editTextCell.getText().toString().trim(),
                    editTextTel.getText().toString().trim(),appo.trim(),editTextNote.getText().toString().trim(),editTextAslAss.getText().toString().trim(),
                    editCivico.getText().toString().trim(),editdata.getText().toString().trim());
                Toast.makeText(this, "Anagrafica Assistito creata con successo.", Toast.LENGTH_LONG).show();
            }
            // Closed after either branch has run.
            cursor.close();
            db.close();
        }catch (Exception e){
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
}
