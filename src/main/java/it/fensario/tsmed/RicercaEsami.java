/*
 * Lets the user pick an exam from a local exam database through a search box and returns it to the
 * caller. Each query is turned into a pattern ending in "%" and passed to
 * GestioneDBEsami2.RicercaEsami; the cursor it returns is bound to the list through a
 * SimpleCursorAdapter. Tapping a row copies its seven columns into a result intent, sets RESULT_OK
 * and closes. The database is opened in onCreate before the first search and closed in onDestroy,
 * so every query runs between the two.
 */
package it.fensario.tsmed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RicercaEsami extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private SearchView searchView;
    private ListView mListView;
    /**
     * Built with this activity as context at construction, but not usable for queries until open()
     * runs in onCreate.
     */
    GestioneDBEsami2 dbE=new GestioneDBEsami2(this);
    private static final String TAG = "RicercaEsami";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricerca_esami);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Seleziona Esame");
        getSupportActionBar().setSubtitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_menu_esame);
        searchView = findViewById(R.id.searchEsami);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        mListView = findViewById(R.id.listEsami);
        Log.i(TAG, "Db open");
        dbE.open();
        // The first search uses the pattern "%%", so the list is filled before anything is typed.
        showResults("%%");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ricerca_esami, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_annulla_ricerca_esami) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        Log.i(TAG, "Db onQueryTextChange");
        // The typed text becomes a prefix pattern, e.g. "emo" is searched as "emo%"; returning
        // false leaves SearchView's default handling in place.
        showResults(query + "%");
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, "Db onQueryTextSubmit");
        showResults(query + "%");
        return false;
    }

    @Override
    public boolean onClose() {
        // Unlike the text callbacks, no "%" is appended here, so the empty string is passed as it
        // is.
        showResults("");
        return false;
    }

    private void showResults(String query) {

        // The second argument is always "%", so only the first pattern varies between searches.
        Cursor cursor = dbE.RicercaEsami(query,"%");
        Log.i(TAG, "Db showResults cursor query" + query);
        // A null cursor (no exam matches) empties the list.
        if (cursor == null) {
            Log.i(TAG, "Db showResults cursor null");
            // An adapter with no cursor and no columns clears the rows still on screen from an
            // earlier search.
            mListView.setAdapter(new SimpleCursorAdapter(this, R.layout.esame_row, null, new String[] {}, new int[] {}));
        } else {
            Log.i(TAG, "Db showResults cursor NOT null");
            // from and to pair by index, e.g. "TARIFFA", sixth in from, fills esame_tariffa, sixth
            // in to.
            String[] from = new String[] {"CODICE","CODICE_REGIONE","DESCRIZIONE","BRANCA","NOTA","TARIFFA","Note1" };
            int[] to = new int[] { R.id.esame_codice, R.id.esame_codicereggionale, R.id.esame_descrizione,R.id.esame_branca,R.id.esame_nota,R.id.esame_tariffa,R.id.esame_note1 };
            Log.i(TAG, "Db showResults cursor customers " +cursor.getCount());
            SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.esame_row, cursor, from, to);
            mListView.setAdapter(cursorAdapter);
            Log.i(TAG, "Db showResults cursor customers2 ");
            // The click listener is set again on every non-null search, replacing the previous
            // one.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With a cursor adapter the item is the cursor itself, moved to the tapped
                    // row, so the column reads below come from that row.
                    Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
                    String codice = cursor.getString(cursor.getColumnIndexOrThrow("CODICE"));
                    String coderegionale = cursor.getString(cursor.getColumnIndexOrThrow("CODICE_REGIONE"));
                    String descrizione = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIZIONE"));
                    String branca = cursor.getString(cursor.getColumnIndexOrThrow("BRANCA"));
                    String nota = cursor.getString(cursor.getColumnIndexOrThrow("NOTA"));
                    String tariffa = cursor.getString(cursor.getColumnIndexOrThrow("TARIFFA"));
                    String note1 = cursor.getString(cursor.getColumnIndexOrThrow("Note1"));
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("CODICE",codice);
                    resultIntent.putExtra("CODICE_REGIONE",coderegionale);
                    resultIntent.putExtra("DESCRIZIONE",descrizione);
                    resultIntent.putExtra("BRANCA",branca);
                    resultIntent.putExtra("NOTA",nota);
                    resultIntent.putExtra("TARIFFA",tariffa);
                    resultIntent.putExtra("Note1",note1);
                    // The result is set before finish so the caller receives all seven extras with
                    // RESULT_OK.
                    setResult(RESULT_OK,resultIntent);
                    finish();
                    searchView.setQuery("", true);

                }
            });
        }
        Log.i(TAG, "Db showResults cursor customers3 ");
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the database opened in onCreate, so no connection outlives the screen.
        if (dbE!=null)
            dbE.close();
    }
}
