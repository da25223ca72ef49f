/*
 * Reads a semicolon-separated patient file with a header row. For each row with a tax code, it
 * inserts the patient into the local registry when the code is not there yet, then mirrors the row
 * to the signed-in user's cloud node. The file path is fixed in onCreate, and the work runs on the
 * main thread when the button is pressed. Success shows the count of new local rows and closes the
 * screen; any exception leaves the screen open with the error message.
 */
package it.fensario.tsmed;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

/**
 * Imports TS_repository/Dati/Anagrafica_Assistiti.csv, the file RicercaPazienti2Activity exports,
 * into Anagrafica. A tax code already in Anagrafica is skipped. With a cloud user signed in, each
 * imported patient is also written to utenti/<uid>/anagrafica/<CF> as an Assistito.
 */
public class ImportActivity extends AppCompatActivity {

    private static final String TAG = "ImportActivity";
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Importa assistiti");
        getSupportActionBar().setLogo(R.drawable.ic_people_white_24dp);
        file = new File(QuickstartPreferences.GetDirectoryDati(), "Anagrafica_Assistiti.csv");
        ((TextView) findViewById(R.id.textImportFile)).setText("File: " + file.getAbsolutePath());
        findViewById(R.id.buttonImporta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importa();
            }
        });
    }

    private void importa() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user, cloud stays null and only the local import runs.
        DatabaseReference cloud = user == null ? null
                : FirebaseDatabase.getInstance().getReference("utenti/" + user.getUid() + "/anagrafica");
        GestioneDBPazienti db = new GestioneDBPazienti(this);
        int cont = 0;
        try {
            db.open();
            BufferedReader in = new BufferedReader(new FileReader(file));
            // the header holds the column names: fields are read by name
            List<String> col = Arrays.asList(in.readLine().split(";", -1));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                // Each row is resized to the header length: a short row is padded with null, which
                // the next line turns into "", and a longer row loses its extra fields, so every
                // lookup by column index stays in range.
                String[] r = Arrays.copyOf(line.split(";", -1), col.size());
                for (int i = 0; i < r.length; i++) if (r[i] == null) r[i] = "";
                // A header without one of the expected names gives index -1, which throws and
                // aborts the whole import.
                String cf = r[col.indexOf("CF")];
                if (cf.isEmpty()) continue;
                Cursor c = db.ottieniPaziente(cf);
                // Only unknown codes are inserted and counted, so importing the same file again
                // adds nothing locally.
                if (c.getCount() == 0) {
                    db.inserisciPaziente(cf, r[col.indexOf("Cognome")], r[col.indexOf("Nome")], r[col.indexOf("Indirizzo")],
                            r[col.indexOf("Citta")], r[col.indexOf("Provincia")], r[col.indexOf("CAP")], r[col.indexOf("Email")],
                            r[col.indexOf("Cellulare")], r[col.indexOf("Telefono")], r[col.indexOf("CodiceEsenzione")],
                            r[col.indexOf("Note")], r[col.indexOf("AslAss")], "", "");
                    cont++;
                }
                c.close();
                // every patient of the file goes to the cloud, also those already stored here
                if (cloud != null) {
                    Assistito a = new Assistito();
                    a.cf = cf;
                    a.Cognome = r[col.indexOf("Cognome")];
                    a.Nome = r[col.indexOf("Nome")];
                    a.Cell = r[col.indexOf("Cellulare")];
                    a.Tel = r[col.indexOf("Telefono")];
                    a.Email = r[col.indexOf("Email")];
                    a.Note = r[col.indexOf("Note")];
                    a.Via_Domicilio = r[col.indexOf("Indirizzo")];
                    a.Comune_Domicilio = r[col.indexOf("Citta")];
                    a.PV_Domicilio = r[col.indexOf("Provincia")];
                    a.CAP_Domicilio = r[col.indexOf("CAP")];
                    // Codes are split on single spaces: "A B" gives [A, B], while an empty field
                    // gives a list holding one empty string.
                    a.CODICI_ESENZ = Arrays.asList(r[col.indexOf("CodiceEsenzione")].split(" "));
                    // setValue replaces the whole node at the tax code, so cloud fields not set
                    // here are dropped.
                    cloud.child(cf).setValue(a);
                }
            }
            in.close();
            Toast.makeText(this, "Importati " + cont + " assistiti", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            Log.i(TAG, "importa " + e.getMessage(), e);
            Toast.makeText(this, "Importazione non riuscita: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Runs on success and on failure alike, closing the database opened at the start.
            db.close();
        }
    }
}
