/*
 * Lists the signed-in user's patient records (Assistito) from Firebase Realtime Database, filters
 * them from a search box and offers per-patient actions from a context menu. onCreate signs in
 * first when nobody is signed in and relaunches itself on success. Otherwise it reads the user's
 * anagrafica node once into the list it shares with AdapterRecyclerAssistiti, then runs the
 * adapter's filter with an empty query so the rows appear. Search callbacks pass the typed text to
 * that same filter. Context actions take the adapter's current position to pick a patient, then
 * start another screen with its cf, delete it in the cloud, copy it to the phone contacts or share
 * it as text; deletions relaunch the screen so the list is read again.
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class RicercaAssistitiOnCloud extends AppCompatActivity implements SearchView.OnQueryTextListener,  SearchView.OnCloseListener{
    private static final String TAG = "Gestione";
    private ProgressDialog dialog;
    private String xml="";
    private SearchView searchView;
    private RecyclerView mRecyclerView;
    private AdapterRecyclerAssistiti mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    private String TipoRicerca="";
    /**
     * Filled in place by the database listener and handed to the adapter in onCreate, so refilling
     * it and refiltering updates the rows without a new adapter.
     */
    private List<Assistito> assistiti=new ArrayList<>();
    /**
     * Backs the new adapter that onClose builds; no other code in this class touches it.
     */
    private List<Assistito> assistitifull=new ArrayList<Assistito>();
    /**
     * Not assigned anywhere in this class, so every "CFId" extra sent from here carries null.
     */
    Long CFId=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricerca_assistiti_on_cloud);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Gestione Assistiti");
        getSupportActionBar().setLogo(R.drawable.ic_contacts_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        searchView = findViewById(R.id.searchAssisti);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        mRecyclerView = findViewById(R.id.recyclerview_assistiti);
        mLayoutManager=new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        registerForContextMenu(mRecyclerView);
        mFirebaseInstance = FirebaseDatabase.getInstance();
          mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null) {
            // Nobody signed in: sign in with the saved cloud account, then open the screen again.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Credentials come from the default shared preferences under "cloud_email" and
            // "cloud_password", with "" when a key is absent.
            mAuth.signInWithEmailAndPassword(sharedPref.getString("cloud_email", ""), sharedPref.getString("cloud_password", ""))
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // On success the same intent is started again, so a fresh onCreate
                            // finds a current user and takes the normal path; finish runs in both
                            // branches, so a failed login leaves the screen after the toast.
                            if (task.isSuccessful())
                                startActivity(getIntent());
                            else
                                Toast.makeText(getApplicationContext(), "Login cloud fallito: configurare Account cloud.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
            // Skips the rest of setup, because no uid is available to build the database path
            // until the sign-in completes.
            return;
        }
        Log.i(TAG, "Email  " + mAuth.getCurrentUser().getEmail());
        getSupportActionBar().setSubtitle("User:" +mAuth.getCurrentUser().getEmail());
        // Each user's records sit under their own uid.
        mDatabase=mFirebaseInstance.getReference("utenti/"+mAuth.getCurrentUser().getUid() +"/anagrafica");
        // The read happens once, not on every change, and its callback arrives later on the main
        // thread, after onCreate has returned and mAdapter below has been created.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is the same instance handed to the adapter, so it is refilled in place
                // and the adapter shows it through its empty filter rather than being rebuilt.
                assistiti.clear();
                for(DataSnapshot assistitoSnapshot : dataSnapshot.getChildren()) {
                    // Child fields are mapped onto the Assistito fields of the same name; each
                    // child of anagrafica becomes one entry.
                    Assistito assistito = assistitoSnapshot.getValue(Assistito.class);
                    assistiti.add(assistito);
                }
                mAdapter.getFilter().filter("");
                // The title carries the count, e.g. three stored records give "Gestione Assistiti
                // 3"; an empty node gives the "(nessuno)" title.
                if (assistiti.isEmpty())
                     getSupportActionBar().setTitle("Gestione Assistiti (nessuno)");
                     else  getSupportActionBar().setTitle("Gestione Assistiti " + assistiti.size());
            }
            // A cancelled or refused read leaves the list empty and the title as set in onCreate.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The adapter shows the assistiti list through its filter, run again when the list is refilled.
        mAdapter = new AdapterRecyclerAssistiti(assistiti,this);
        // Runs before the read has returned, so it normally logs the size of the still empty list.
        Log.i(TAG, "ass  " + assistiti.size());
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Add and change animations last 1000 ms each, so rows appearing after the read fade in
        // slowly.
        itemAnimator.setAddDuration(1000);
       itemAnimator.setChangeDuration(1000);
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Positions index the adapter's ListaAssistiti, which holds the filtered rows, while the
        // toast's count is the full assistiti size; with 2 of 10 rows shown, tapping the first
        // shows its cf and 10.
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Assistito ass= mAdapter.ListaAssistiti.get(position);
                Log.i(TAG,"ass  "+ass.cf +" pos " + position);
                Toast.makeText(getApplicationContext(), ass.cf + " is selected! " + assistiti.size(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        // The floating button only shows a placeholder snackbar.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * Each keystroke refilters the adapter; returning true tells SearchView the change was handled
     * here.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        Log.i(TAG, "Db onQueryTextChange " + query);
        mAdapter.getFilter().filter(query);
        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Returning false leaves SearchView to do its default submit handling after the filter has
     * run.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mAdapter.getFilter().filter(query);
        return false;
    }

    /**
     * Clears the filter on the current adapter, then replaces it with a new adapter over
     * assistitifull; returning false lets SearchView run its own close handling.
     */
    @Override
    public boolean onClose() {
        mAdapter.getFilter().filter("");
        mAdapter = new AdapterRecyclerAssistiti(assistitifull,this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        Log.i(TAG, "Db onClose");
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_ricerca_assistiti_oncloud, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three ifs are independent, and each item id matches at most one; every path then
        // falls through to the default handling.
        int id = item.getItemId();
        if (id==R.id.action_addpaziente)
        {
            Intent intent=new Intent(this,DettaglioPaziente.class);
            startActivity(intent);
        }

        if (id==R.id.action_import_anagrafica)
        {
            Intent intent=new Intent(this,ImportActivity.class);
            startActivity(intent);
        }
        if (id==R.id.action_delete_anagrafica)
        {

            // The dialog cannot be dismissed by tapping outside or back, so the user must answer
            // Si or No.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Confermi Cancellazione di tutta l'anagrafica?\n I dati non saranno pi\u00f9 disponibili.");
            builder1.setTitle("Confermi Cancellazione ?");
            builder1.setIcon(R.drawable.ic_delete_black_24dp);
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "Si",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes the whole anagrafica node, then opens the screen again to read it.
                            mDatabase.removeValue();
                            startActivity(getIntent());
                            finish();
                        }
                    });

            builder1.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A "Block" preference of "ON" stops the prescription, exam and certificate actions below;
        // detail, delete, contacts and share are not gated.
        Utils U=new Utils();
        String BlockStatus= U.GetPreference(this,"Block");
        int positionid=0;
        try
        {
            // If the adapter cannot give a position, the item is passed to the default handling
            // without acting on any patient.
            positionid = mAdapter.getPosition();
        }
        catch( Exception e ) {

            Log.d(TAG, e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }
        // The stored position is one above the list index: a stored 3 selects ListaAssistiti index
        // 2, the third row of the filtered list.
        Assistito assistito = mAdapter.ListaAssistiti.get(positionid-1);
        Toast.makeText(this, " onContextItemSelected positionid:" + (positionid-1)+" CFId:" + assistito.cf, Toast.LENGTH_SHORT).show();
        Log.i(TAG, " onContextItemSelected positionid:" + (positionid-1)+" CFId:" + assistito.Cognome+ " "+assistito.Nome +" itemid:"+item.getItemId());

        // Every case ends with break, so at most one action runs and the result is always the
        // default handling below.
        switch (item.getItemId()) {
            case R.id.menu_anagrafica_ricercaRicette:
                if (BlockStatus.equals("ON"))
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intent=new Intent(this,RicercaRicetteActivity.class);
                    // The receiving screen gets the patient's fiscal-code field under
                    // "CFAssistito".
                    intent.putExtra("CFAssistito",assistito.cf);
                    startActivity(intent);
                }
                break;
            case R.id.ctx_menu_anagrafica_dettaglio:
                //visualizza dettaglio
                Intent intent=new Intent(this,DettaglioPaziente.class);
                intent.putExtra("CFId",CFId);
                intent.putExtra("CFAssistito",assistito.cf);
                startActivity(intent);
                break;
            case R.id.ctx_menu_anagrafica_cancella:
                // Same non-cancelable confirmation as the full delete, but naming the single
                // patient by cf, surname and name.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage("CF Assistito: " +assistito.cf + "\n" + assistito.Cognome +" " + assistito.Nome);
                builder1.setTitle("Confermi Cancellazione Assistito?");
                builder1.setIcon(R.drawable.ic_delete_black_24dp);
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        "Si",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes this patient's node, then opens the screen again to read the rest.
                                mDatabase.child(assistito.cf).removeValue();
                                startActivity(getIntent());
                                finish();
                            }
                        });

                builder1.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
                break;
            case R.id.ctx_menu_anagrafica_SuRubricaTel:
                //Serve per creare impostare i dati relativi alla persona nella rubrica telefonica
                try {
                    // Any exception from creating the contact is printed and the success toast is
                    // skipped.
                    Rubrica rubrica = new Rubrica();
                    rubrica.createContactEntry(assistito.Nome, assistito.Cognome, assistito.Cell, assistito.Email,assistito.Tel, assistito.cf,assistito.Note, this);
                    Toast.makeText(this, "Assistito creato su rubrica telefono.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ctx_menu_anagrafica_crea_cert_malattia:
                if (BlockStatus.equals("ON"))
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intentcertmal=new Intent(this,certInvioMalattia.class);
                    intentcertmal.putExtra("CFId",CFId);
                    intentcertmal.putExtra("CFAssistito",assistito.cf);
                    startActivity(intentcertmal);
                }
                break;

            case R.id.ctx_anagrafica_crea_ric_esami:
                Log.i(TAG, " onContextItemSelected esami id:" + (positionid-1)+" CFId:" + assistito.cf);
                if (BlockStatus.equals("ON"))
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intentRicEsami=new Intent(this,NuovaRicettaEsamiActivity.class);
                    intentRicEsami.putExtra("CFId",CFId);
                    intentRicEsami.putExtra("CFAssistito",assistito.cf);
                    startActivity(intentRicEsami);
                }
                break;
            case R.id.ctx_anagrafica_crea_ric_farm:
                Log.i(TAG, " onContextItemSelected farm id:" + (positionid-1)+" CFId:" + assistito.cf);
                if (BlockStatus.equals("ON"))
                    Toast.makeText(this, "Funzione bloccata", Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intentRicFarm=new Intent(this,NuovaRicettaFarmacologicaActivity.class);
                    intentRicFarm.putExtra("CFId",CFId);
                    intentRicFarm.putExtra("CFAssistito",assistito.cf);
                    startActivity(intentRicFarm);
                }
                break;
            case R.id.ctx_menu_anagrafica_condividi:
                try {
                    // The body lists cf, address, city, phone and email, then blank lines and a
                    // signature; the subject repeats cf, surname and name.
                    String datistampati="";
                    datistampati = "Info  assistito: "+ assistito.cf+"\n";
                    String Subject="Dati assistito:" + assistito.cf+" - " + assistito.Cognome+ " "+assistito.Nome+"\n";
                    datistampati = datistampati + "Indirizzo: "+assistito.Via_Domicilio +"\n";
                    datistampati = datistampati + "Citta: "+assistito.Comune_Domicilio +"\n";
                    datistampati = datistampati + "Telefono : "+assistito.Tel+"\n";
                    datistampati = datistampati + "Email: "+assistito.Email+"\n";
                    datistampati = datistampati + "Farmaci: "+"\n";
                    datistampati=datistampati+"\n";
                    datistampati=datistampati+"\n";
                    datistampati=datistampati+"\n";
                    datistampati = datistampati + "Inviato dall'app TS Med presente su Google Play \n"+".: http://www.example-vendor.example :. \n";
                    // A plain-text ACTION_SEND wrapped in a chooser lets the user pick the app
                    // that sends the summary.
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("text/plain");
                    intent1.putExtra(Intent.EXTRA_SUBJECT,Subject);
                    intent1.putExtra(Intent.EXTRA_TEXT,datistampati);
                    intent1.putExtra(Intent.ACTION_SENDTO,assistito.Email);
                    startActivity(Intent.createChooser(intent1, "Condividi via"));
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
                break;
        }
        return super.onContextItemSelected(item);
    }
}
