/*
 * Lets the user search a medicine database and pick one entry, returning that entry's fields to
 * the calling activity as a result Intent. A SearchView sends each text change or submit through
 * showResults. showResults asks the database helper for a Cursor and binds it to the ListView
 * through a SimpleCursorAdapter, then closes the previous search's cursor. Tapping a row, or
 * choosing the share item in its context menu, copies that row's columns into Intent extras, sets
 * RESULT_OK and finishes. The helper has to be opened in onCreate before the first query runs, and
 * it is closed in onDestroy.
 */
package it.fensario.tsmed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The activity is its own SearchView listener, so query text and close events arrive in the
 * callbacks overridden below.
 */
public class RicercaFarmaciActivity extends AppCompatActivity
        implements  SearchView.OnQueryTextListener, SearchView.OnCloseListener{

        private static final String TAG = "Nuova Ricerca Farm";

       /**
        * Built at field initialisation with the activity as context, but usable only after open()
        * in onCreate; every query in showResults goes through this one instance.
        */
       GestioneDBFarmaci2 dbF = new GestioneDBFarmaci2(this);

// handles to our View elements

        private ListView mListView;
       private SearchView searchView;

       @Override
       protected void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);
               setContentView(R.layout.activity_ricerca_farmaci);

            Toolbar toolbar = findViewById(R.id.toolbar);
             setSupportActionBar(toolbar);
            // The toolbar is installed as the action bar and then hidden straight away, so the bar
            // that holds the options menu inflated below is not shown.
            getSupportActionBar().hide();

               searchView = findViewById(R.id.searchFarmaci);
               // Keeping the field expanded lets the user type at once without first tapping a
               // search icon.
               searchView.setIconifiedByDefault(false);
               searchView.setOnQueryTextListener(this);
               searchView.setOnCloseListener(this);

               mListView = findViewById(R.id.listFarmaci);
               // Registering the list lets a long press on a row open the menu built in
               // onCreateContextMenu.
               registerForContextMenu(mListView);


               Log.i(TAG,"Db open");
            // Must come before showResults, because the first query runs on this helper right
            // away.
            dbF.open();
           // A lone "%" is the same form the text listeners send for an empty prefix, so the list
           // starts filled rather than empty.
           showResults("%");


        }

//context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the medicine list gets this menu; any other view keeps what super added.
        if (v.getId()==R.id.listFarmaci) {
                   MenuInflater inf = getMenuInflater();
             inf.inflate(R.menu.context_ricerca_farmaci , menu);
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        long id = info.id;
        int mPosition = info.position;

        // The adapter hands back its cursor moved to the pressed row, so the reads below take that
        // row's values.
        Cursor cursor = (Cursor) mListView.getItemAtPosition(mPosition);
        String codiceAic=cursor.getString(cursor.getColumnIndexOrThrow("Codice_AIC"));

        switch(item.getItemId()) {
            // This item builds exactly the same result as a plain tap on the row, so the caller
            // cannot tell which gesture was used.
            case R.id.menu_ricercafarmaci_condividi:
                Log.i(TAG,"Db showResults cursor setOnItemClickListener ");

                String codice = cursor.getString(cursor.getColumnIndexOrThrow("Codice_AIC"));
                String confezione = cursor.getString(cursor.getColumnIndexOrThrow("Confezione"));
                // Principio_Attivo is not bound to any view, but it must still be in the cursor,
                // or getColumnIndexOrThrow throws IllegalArgumentException.
                String Principio = cursor.getString(cursor.getColumnIndexOrThrow("Principio_Attivo"));
                String Ditta = cursor.getString(cursor.getColumnIndexOrThrow("Ditta"));
                String codGrEquiv = cursor.getString(cursor.getColumnIndexOrThrow("Codice_Gruppo_Equivalenza"));
                String DescrizioneGruppoE = cursor.getString(cursor.getColumnIndexOrThrow("Descrizione_Gruppo_Equivalenza"));
                String Note1 = cursor.getString(cursor.getColumnIndexOrThrow("Note1"));
                String prezzo = cursor.getString(cursor.getColumnIndexOrThrow("Prezzo_euro"));

                //setto l'intent da restituire
                Intent intent = new Intent();
                // The extra keys mix case, for example "CODICE" and "confezione", so the caller
                // must read them with these exact strings.
                intent.putExtra("CODICE", codice);
                intent.putExtra("confezione", confezione);
                intent.putExtra("Principio", Principio);
                intent.putExtra("ditta", Ditta);
                intent.putExtra("CodGrEquiv", codGrEquiv);
                intent.putExtra("Descrizione_Gruppo_Equivalenza", DescrizioneGruppoE);
                intent.putExtra("Note1", Note1);
                intent.putExtra("prezzo", prezzo);
                setResult(RESULT_OK, intent);


                finish();
                 return true;
            default:
                return super.onContextItemSelected(item);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ricerca_esami, menu);
        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){


            // Leaving through this action finishes without setResult, so the caller gets
            // RESULT_CANCELED and no extras.
            case R.id.action_annulla_ricerca_esami:

                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    // handles keystrokes before they're sent to widget to be handled
    // returning true here consumes
// the keystroke) we don't actually want to do that here, so always return false
    @Override
    public boolean onQueryTextChange(String query) {
        Log.i(TAG,"Db onQueryTextChange");
       // Every keystroke reruns the query; typing "asp" sends "asp%" to the helper.
       showResults(query + "%");
        return false;
    }



    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG,"Db onQueryTextSubmit");
        showResults(query + "%");



        return false;
        }

    @Override
    public boolean onClose() {

        // Unlike the text listeners, this passes an empty string with no trailing "%".
        showResults("");
          //return false in modo che lasci chiudere la searchBar,
          //se si sceglie "true" non la chiude
        return false;
        }

// use the query to search your data somehow
    private void showResults(String query) {

        Cursor cursor  = dbF.RicercaFarmaco(query);

        Log.i(TAG,"Db showResults cursor query" + query);




        // With a null cursor the old adapter and click listener stay in place, so the list keeps
        // showing the previous results.
        if (cursor == null) {
            Log.i(TAG,"Db showResults cursor null");

        } else {

            // The two arrays pair by index: "Codice_AIC" fills farmaco_codice, and so on down to
            // "CK", which fills farmaco_stato. Both arrays must keep the same length and order.
            String[] from = new String[]{
                "Codice_AIC",
                "Confezione",
                "Ditta",
                "Codice_Gruppo_Equivalenza",
                "Descrizione_Gruppo_Equivalenza",
                "Prezzo_euro",
                "Note1",
                "CK"};
        // and an array of the fields we want to bind those fields to
        int[] to = new int[]{
                R.id.farmaco_codice,
                R.id.farmaco_confezione,
                R.id.farmaco_ditta,
                R.id.farmaco_CodGrEquiv,
                R.id.farmaco_descrizionegruppo,
                R.id.farmaco_prezzo,
                R.id.farmaco_note1,
                R.id.farmaco_stato};


        // create the adapter using the cursor pointing to the desired data
        //as well as the layout information
           SimpleCursorAdapter adapter =
                   new SimpleCursorAdapter(this, R.layout.farmaco_row, cursor, from,
                           to);


            // Assign adapter to ListView; the previous search's cursor is closed
                SimpleCursorAdapter previous = (SimpleCursorAdapter) mListView.getAdapter();
                // The new adapter is attached before the old cursor is closed, so the list never
                // draws from a closed cursor.
                mListView.setAdapter(adapter);
                if (previous != null) previous.getCursor().close();
                Log.i(TAG,"Db showResults cursor customers2 ");

         // The listener is set again on every successful search, and the row cursor is fetched by
         // position at click time, so it always comes from whichever adapter is attached then.
         mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
                    String codice = cursor.getString(cursor.getColumnIndexOrThrow("Codice_AIC"));
                    String confezione = cursor.getString(cursor.getColumnIndexOrThrow("Confezione"));
                    String Principio = cursor.getString(cursor.getColumnIndexOrThrow("Principio_Attivo"));
                    String Ditta = cursor.getString(cursor.getColumnIndexOrThrow("Ditta"));
                    String codGrEquiv = cursor.getString(cursor.getColumnIndexOrThrow("Codice_Gruppo_Equivalenza"));
                    String DescrizioneGruppoE = cursor.getString(cursor.getColumnIndexOrThrow("Descrizione_Gruppo_Equivalenza"));
                    String Note1 = cursor.getString(cursor.getColumnIndexOrThrow("Note1"));
                    String prezzo = cursor.getString(cursor.getColumnIndexOrThrow("Prezzo_euro"));

                    //setto l'intent da restituire
                    Intent intent = new Intent();
                    intent.putExtra("CODICE", codice);
                    intent.putExtra("confezione", confezione);
                    intent.putExtra("Principio", Principio);
                    intent.putExtra("ditta", Ditta);
                    intent.putExtra("CodGrEquiv", codGrEquiv);
                    intent.putExtra("Descrizione_Gruppo_Equivalenza", DescrizioneGruppoE);
                    intent.putExtra("Note1", Note1);
                    intent.putExtra("prezzo", prezzo);
                    setResult(RESULT_OK, intent);

                    //finisco l'activity di ricerca farmaci
                    finish();
                    //svuoto la query della searchView
                    searchView.setQuery("", true);

                }
      });
      }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the open() call in onCreate and releases the helper when the activity goes
        // away.
        if (dbF != null) {
            dbF.close();
        }


        }
}
