/*
 * Keeps NRE codes grouped by lot in a local SQLite table named Lotti and mirrors them to a
 * per-user Firebase Realtime Database tree, with a "dispo" folder for unused codes and a "used"
 * folder. open() has to run before any local query or write, because all of them go through the db
 * field it sets. Locally a row counts as available while its Stato column is the empty string:
 * CaricaLottoSuDB inserts rows that way through inserisciNRE, the availability queries and
 * counters select Stato = '', and aggiornaStato marks a code used by storing a patient code in
 * Stato. Cloud writes and the cloud lookup are asynchronous, and the lookup reports its result
 * through MyCallback.
 */
package it.fensario.tsmed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The helper opens the file named in DB_NAME, and createDataBase copies a bundled asset with that
 * same name into DB_PATH.
 */
public class GestioneDBLotti extends SQLiteOpenHelper {

    /**
     * Receives the key of the first matching code found by getNextNREDisponibileOnCloud. It is
     * called at most once per lookup, and not at all when no child matches or the read is
     * cancelled.
     */
    public interface MyCallback {
        void onCallback(String value);
    }


    static final String KEY_RIGAID = "_id";
    static final String KEY_codRegione = "codRegione";
    static final String KEY_codRagLotto = "codRagLotto";
    static final String KEY_identificativoLotto = "identificativoLotto";
    static final String KEY_cfMedico = "cfMedico";
    static final String KEY_codEsito = "codEsito";
    static final String KEY_datacreazione = "datacreazione";

    static final String KEY_esito = "esito";
    static final String KEY_NRE = "NRE";
    static final String KEY_CAP = "CAP";
    static final String KEY_Stato = "Stato";
    static final String KEY_Note = "Note";
    static final String KEY_AslAss = "AslAss";
    static final String KEY_codLotto = "codLotto";
    static final String KEY_datautilizzo = "datautilizzo";
    static final String TAG = "GestioneDB";

    static final String DATABASE_TABELLA_Lotti = "Lotti";
    static final String DATABASE_TABELLA_StoricoPrescrizioni = "StoricoPrescrizioni";
    static final String DATABASE_NOME = "dbLotti";
    static final int DATABASE_VERSIONE = 1;
    /**
     * Every column is TEXT with no default, so "available" depends on inserts writing an empty
     * string into Stato. A NULL Stato matches neither Stato = '' nor Stato <> '' in the counters
     * below.
     */
    static final String DATABASE_CREAZIONE =
            "create table Lotti (_id integer primary key autoincrement, " +
                    "codRegione TEXT," +
                    "codRagLotto TEXT," +
                    "identificativoLotto TEXT," +
                    "codLotto TEXT," +
                    "cfMedico TEXT," +
                    "codEsito TEXT," +
                    "esito TEXT," +
                    "NRE TEXT," +
                    "Stato TEXT," +
                    "Note TEXT," +
                    "datacreazione TEXT," +
                    "datautilizzo TEXT," +
                    "AslAss TEXT" +
                    ")";

    /**
     * Set only by open(). Until then every query method dereferences null and throws
     * NullPointerException.
     */
    private SQLiteDatabase db;
    private final Context myContext;
    /**
     * Relative path used only by checkDataBase and copyDataBase, for the probe and the asset copy.
     */
    private static String DB_PATH = "data/data/it.fensario.tsmed/databases";
    private static String DB_NAME = "lotti.db";

    public GestioneDBLotti(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSIONE);
        this.myContext = context;
    }

    /**
     * Probes for an existing database file and copies the bundled asset when the probe fails. It
     * then calls getReadableDatabase so the helper opens its database, running onCreate if it has
     * to create one. Probe exceptions and copy failures are only logged, so the caller gets no
     * signal that seeding failed.
     */
    public void createDataBase() {
        boolean dbExist = false;

        try {
            dbExist = checkDataBase();
            Log.i(TAG, "dbExist  " + dbExist);
        } catch (SQLiteException e) {
            Log.i(TAG, "createDataBase IOException " + e.getMessage());
        }

        if (!dbExist) {
            try {
                copyDataBase();
            } catch (IOException e) {
                Log.i(TAG, "IOException " + e.getMessage());
            }
            // Also runs after a failed copy, so the helper still ends up with a database, possibly
            // holding only the empty schema from onCreate.
            this.getReadableDatabase();
        }
    }

    /**
     * True only when the file opens read-only; the probe handle is closed right away.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + "/" + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.i(TAG, "SQLiteException " + e.getMessage());
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Streams the asset named DB_NAME into DB_PATH/DB_NAME in 1024-byte chunks, replacing any file
     * already there. mkdir creates only the last directory, so FileOutputStream throws
     * FileNotFoundException if a parent is missing. createDataBase catches that as an IOException
     * and logs it.
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        Log.i(TAG, "copyDataBase " + DB_NAME);
        String outFileName = DB_PATH + "/" + DB_NAME;
        Log.i(TAG, "outFileName " + outFileName);
        File f = new File(DB_PATH);
        if (!f.exists()) {
            f.mkdir();
        }
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each chunk is written with its
        // real length, so stale buffer bytes from a previous read never reach the file.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public GestioneDBLotti open() throws SQLException {
        db = this.getWritableDatabase();
        return this;
    }

    /**
     * Closes the handle from open() when there is one, then lets SQLiteOpenHelper close its cached
     * database. It can be called before open() because of the null check.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs when the helper creates the database file. The table is dropped first so the create
     * statement cannot fail on a leftover Lotti table. Any SQL error is logged and swallowed,
     * which can leave the database without the table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            Log.d(TAG, "db  execSQL 2 ");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABELLA_Lotti);
            db.execSQL(DATABASE_CREAZIONE); // creating tables
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d(TAG, "db  execSQL SQLException " + e.getMessage());
        }
    }

    /**
     * Returns every row's id, code and doctor field in no guaranteed order, with the cursor before
     * the first row.
     */
    public Cursor ottieniTuttiNRE() {

        return db.query(DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_NRE, KEY_cfMedico},
                null, null, null, null, null);
    }


    /**
     * Prefix search on NRE using LIKE "str%": "0801" finds every code starting with 0801, and % or
     * _ inside str act as wildcards. Results are sorted by NRE and only the NRE values are
     * returned. With no match the result is an empty array, never null.
     */
    public String[] RicercaNRE(String str) throws SQLException {
        Cursor res = db.query(true, DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_NRE, KEY_cfMedico}, KEY_NRE + " Like ?", new String[]{str + "%"}, null, null, KEY_NRE, null);
        String arrRet[] = new String[res.getCount()];
        int cx = 0;
        String ret[] = new String[0];
        if (res.getCount() > 0) {
            arrRet = new String[res.getCount()];
            Log.i(TAG, "getCount" + res.getCount());
            // The cursor starts before the first row, so moveToNext visits row 0 first and cx runs
            // from 0 to getCount() - 1.
            while (res.moveToNext()) {
                arrRet[cx] = res.getString(res.getColumnIndex(KEY_NRE));
                cx++;
            }

            return arrRet;
        } else {
            return ret;
        }
    }


    /**
     * Inserts numeroNRE rows, each with the code codRegione + codRagLotto + identificativoLotto +
     * codLotto + a zero-padded index. Index 7 gives the suffix "007"; from 1000 on the
     * code grows by one digit. Zero or negative numeroNRE inserts nothing and still returns "OK".
     * On an exception it returns "", and rows already inserted stay because there is no
     * transaction.
     */
    public String CaricaLottoSuDB(String codRegione, String codRagLotto, String codLotto, String identificativoLotto, String cfMedico, int numeroNRE) {
        String ret = "";
        String val = "";
        try {
            for (int i = 0; i < numeroNRE; i++) {

                val = codRegione +
                        codRagLotto +
                        identificativoLotto +
                        codLotto +
                        padLeft(Integer.toString(i), 3, '0');
                Log.i(TAG, "val " + val);
                // codEsito is "OK" and the AslAss argument is "", which inserisciNRE stores in
                // Stato, so every new row starts out available.
                inserisciNRE(codRegione, codRagLotto, identificativoLotto, codLotto, cfMedico, "OK", "", val, "", "", "");
            }
            ret = "OK";
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds the same codes as CaricaLottoSuDB and writes each one under the user's "dispo"
     * folder. "OK" only means every write was started: the Firebase writes finish later, and their
     * failures are not observed here. A null currentUser makes inserisciNREOnCloud throw, which is
     * caught here and turned into "".
     */
    public String CaricaLottoSuCloud(FirebaseUser currentUser, String codRegione, String codRagLotto, String codLotto, String identificativoLotto, String cfMedico, int numeroNRE) {
        String ret = "";
        String val = "";
        try {
            for (int i = 0; i < numeroNRE; i++) {

                val = codRegione +
                        codRagLotto +
                        identificativoLotto +
                        codLotto +
                        padLeft(Integer.toString(i), 3, '0');
                Log.i(TAG, "val " + val);
                // Empty AslAss and datacreazione are passed, so on the cloud a new code's Stato
                // and datacreazione values are empty strings.
                inserisciNREOnCloud(currentUser, codRegione,  cfMedico,  val,  "",  "",  "dispo",  "");
            }
            ret = "OK";
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }
        return ret;
    }


    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;
    /**
     * Obtained when the instance is built and shared by all cloud methods.
     */
    FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Writes four separate values under the node built from uid, cartella and NRE. Each setValue
     * is its own asynchronous write, so a reader may briefly see only some of them. The AslAss
     * argument is stored under the key "Stato". The method always returns 0, not a row id, and
     * throws NullPointerException when currentUser is null.
     */
    public long inserisciNREOnCloud(FirebaseUser currentUser, String codRegione, String cfMedico, String NRE, String AslAss, String datacreazione, String cartella, String note) {

        String uid = currentUser.getUid();
        DatabaseReference myRef = database.getReference().child("utenti/" + uid + "/lotti//" + cartella + "/" + NRE + "/");
        myRef.child("codRegione").setValue(codRegione);
        myRef.child("cfMedico").setValue(cfMedico);
        myRef.child("Stato").setValue(AslAss);
        myRef.child("datacreazione").setValue(datacreazione);
        Log.i(TAG, "insert on cloud");
        return 0;
    }

    /**
     * Written by the listener in getNextNREDisponibileOnCloud and read when that method returns.
     * It keeps the last code found, across calls.
     */
    String nextNRE = "";

    /**
     * Reads the "dispo" folder once. The listener then calls myCallback with the key of the first
     * child whose codRegione and cfMedico both equal the arguments. The listener runs after this
     * method has returned, so the returned string is the value nextNRE held at return time: the
     * result of an earlier lookup, or empty. The callback carries this call's result, and a
     * cancelled read does nothing.
     */
    public String getNextNREDisponibileOnCloud(FirebaseUser currentUser, String CodRegione, String cfMedico, MyCallback myCallback) {
        String uid = currentUser.getUid();
        DatabaseReference myRef = database.getReference().child("utenti/" + uid + "/lotti//dispo/");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String codRegione = "";
                String cfMedicoDb = "";
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    codRegione = snapshot.child("codRegione").getValue().toString();
                    cfMedicoDb = snapshot.child("cfMedico").getValue().toString();
                    Log.i(TAG, "codRegione str " + snapshot.toString());
                    // Both fields must match, and the first matching child stops the loop, so the
                    // order of children decides which code is handed out.
                    if (codRegione.equals(CodRegione) && cfMedico.equals(cfMedicoDb)) {
                        nextNRE = snapshot.getKey();
                        myCallback.onCallback(nextNRE);
                        break;
                    } else {
                        Log.i(TAG, "codRegione on " + codRegione + " med " + cfMedico);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        Log.i(TAG, " nextNRE " + nextNRE);
        return nextNRE;
    }

    /**
     * Moves a code on the cloud by removing it from "dispo" and writing a datacreazione value
     * under used/NRE. The two writes are started independently and their listeners are empty, so
     * one can succeed while the other fails. The method still returns "OK" immediately.
     */
    public String aggiornaStatoNREOnCloud(FirebaseUser currentUser, String NRE, String codPaziente) {
        String uid = currentUser.getUid();
        DatabaseReference myRefDispo = database.getReference().child("utenti/" + uid + "/lotti//dispo/");
        DatabaseReference myRefUsed = database.getReference().child("utenti/" + uid + "/lotti//used/" + NRE + "/");
        // sposta l'NRE da "dispo" a "used"
        myRefDispo.child(NRE).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
        myRefUsed.child("datacreazione").setValue("2020-01-01").addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
        return "OK";
    }

    /**
     * Prepends paddingChar until the string reaches length. For example, ("42", 3, '0') gives
     * "042", while "1234" comes back unchanged because it is already longer than 3.
     */
    public String padLeft(String inputString, int length, char paddingChar) {

        StringBuffer sb = new StringBuffer(inputString);
        while (sb.length() < length) {
            sb.insert(0, paddingChar);
        }
        return sb.toString();
    }

    /**
     * Inserts one Lotti row and returns the new row id, or -1 when SQLite rejects the insert. The
     * datautilizzo and AslAss columns are not set, so they stay NULL.
     */
    public long inserisciNRE(String codRegione, String codRagLotto, String identificativoLotto, String codLotto, String cfMedico, String codEsito, String datacreazione, String NRE, String AslAss, String esito, String note) {
        //contentvalues permette di formattare i dati con il nome del campo cui inserirli i testi
        Log.i(TAG, "insert");
        ContentValues cv = new ContentValues();
        cv.put(KEY_codRegione, codRegione);
        cv.put(KEY_codLotto, codLotto);
        cv.put(KEY_codRagLotto, codRagLotto);
        cv.put(KEY_identificativoLotto, identificativoLotto);
        cv.put(KEY_cfMedico, cfMedico);
        cv.put(KEY_codEsito, codEsito);
        cv.put(KEY_datacreazione, datacreazione);
        cv.put(KEY_esito, esito);
        // The AslAss argument goes into Stato, not into the AslAss column. Passing "" is what
        // makes the row count as available.
        cv.put(KEY_Stato, AslAss);
        cv.put(KEY_NRE, NRE);
        cv.put(KEY_Note, note);
        Log.i(TAG, "  Fineinsert");

        return db.insert(DATABASE_TABELLA_Lotti, null, cv);
    }

    /**
     * Matches on codRegione and codRagLotto only. The cursor is moved to its first row, so callers
     * must check getCount() or isAfterLast() before reading.
     */
    public Cursor CheckPresenzaLotto(String codRegione, String codRagLotto, String cfMedico, String identificativoLotto) throws SQLException {
        Cursor res = db.query(true, DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_cfMedico}, KEY_codRegione + "=?" + " and  " + KEY_codRagLotto + "=? ", new String[]{String.valueOf(codRegione), String.valueOf(codRagLotto)}, null, null, null, null);
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns available rows (Stato = '') for the region and doctor, positioned on the first row
     * when one exists. The projection lists cfMedico twice.
     */
    public Cursor GetNREDisponibili(String codRegione, String cfMedico) throws SQLException {
        Cursor res = db.query(true, DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_cfMedico, KEY_codEsito, KEY_identificativoLotto, KEY_codRagLotto, KEY_codRegione, KEY_cfMedico, KEY_codLotto, KEY_NRE}, KEY_codRegione + "=?" + " and  " + KEY_cfMedico + "=?  and  " + KEY_Stato + "= '' ", new String[]{String.valueOf(codRegione), String.valueOf(cfMedico)}, null, null, null, null);
        if (res.getCount() > 0) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Uses the same filter as GetNREDisponibili but returns only the NRE of the first row, or ""
     * when none is left. No ORDER BY is given, so which available code comes first is up to
     * SQLite.
     */
    public String GetNextNREDisponibile(String codRegione, String cfMedico) throws SQLException {
        String ret = "";
        Cursor res = db.query(true, DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_cfMedico, KEY_codEsito, KEY_identificativoLotto, KEY_codRagLotto, KEY_codRegione, KEY_cfMedico, KEY_codLotto, KEY_NRE}, KEY_codRegione + "=?" + " and  " + KEY_cfMedico + "=?  and  " + KEY_Stato + "= '' ", new String[]{String.valueOf(codRegione), String.valueOf(cfMedico)}, null, null, null, null);
        Log.i(TAG, "  getCount " + res.getCount());
        if (res.getCount() > 0) {
            res.moveToFirst();
            ret = res.getString(res.getColumnIndex(KEY_NRE));
        }
        return ret;
    }

    /**
     * Returns the Stato of the first row with exactly this NRE: "" for an available code, or the
     * patient code for a used one. It also returns "" when the code does not exist, so callers
     * cannot tell that case from an available code.
     */
    public String getStatoNRE(String NRE) throws SQLException {
        String ret = "";
        Cursor res = db.query(true, DATABASE_TABELLA_Lotti, new String[]{KEY_RIGAID, KEY_cfMedico, KEY_codEsito, KEY_identificativoLotto, KEY_codRagLotto, KEY_codRegione, KEY_cfMedico, KEY_codLotto, KEY_NRE, KEY_Stato}, KEY_NRE + "=?", new String[]{String.valueOf(NRE)}, null, null, null, null, null);

        Log.i(TAG, "  getCount " + res.getCount());
        if (res.getCount() > 0) {
            res.moveToFirst();
            ret = res.getString(res.getColumnIndex(KEY_Stato));
        }
        return ret;
    }


    //Cancella un particolare NRE per riga id
    public boolean cancellaNRE(long rigaid) {
        // The id is concatenated into the where clause rather than bound; as a long it can only
        // form a number. Returns true when a row was removed.
        return db.delete(DATABASE_TABELLA_Lotti, KEY_RIGAID + "=" + rigaid, null) > 0;
    }

    /**
     * Empties the whole Lotti table and returns true when the reported count is positive.
     */
    public boolean cancellaTuttiNRE() {
        return db.delete(DATABASE_TABELLA_Lotti, null, null) > 0;
    }

    /**
     * Deletes every row with exactly this NRE, duplicates included.
     */
    public boolean cancellaNRE(String NRE) {
        return db.delete(DATABASE_TABELLA_Lotti, KEY_NRE + "=?", new String[]{String.valueOf(NRE)}) > 0;

    }

    /**
     * Marks a code used by storing codPaziente and the note in its row; with an empty codPaziente
     * the row still counts as available. datautilizzo receives the fixed text "DateTime". Returns
     * true when at least one row changed.
     */
    public boolean aggiornaStato(String NRE, String codPaziente, String note) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_Stato, codPaziente);
        cv.put(KEY_Note, note);
        cv.put(KEY_datautilizzo, "DateTime");
        return db.update(DATABASE_TABELLA_Lotti, cv, KEY_NRE + "=?", new String[]{String.valueOf(NRE)}) > 0;
    }

    /**
     * Counts every row for this doctor, whatever its Stato.
     */
    public long GetAllNREAvailableCounter(String codMedico) {
        String mySql = "SELECT _id FROM Lotti where " +
                KEY_cfMedico + "=?";


        Cursor mCursor = db.rawQuery(mySql, new String[]{String.valueOf(codMedico)});

        return mCursor.getCount();


    }

    /**
     * Counts the lot's rows whose Stato is ''. GetAllNREUsedCounterInLotto counts the same lot's
     * Stato <> '' rows, so rows with a NULL Stato fall in neither count.
     */
    public long GetAllNREAvailableInLotto(String codLotto) {
        String mySql = "SELECT _id FROM Lotti where " +
                KEY_codLotto + "=? and " + KEY_Stato + "='' ";

        Cursor mCursor = db.rawQuery(mySql, new String[]{String.valueOf(codLotto)});

        return mCursor.getCount();
    }

    /**
     * Same availability count per region, with no doctor filter.
     */
    public long GetAllNREAvailable(String codRegione) {
        String mySql = "SELECT _id FROM Lotti where " +
                KEY_codRegione + "=? and " + KEY_Stato + "='' ";

        Cursor mCursor = db.rawQuery(mySql, new String[]{String.valueOf(codRegione)});
        return mCursor.getCount();
    }

    public long GetAllNREAvailable(String codRegione, String codMedico) {
        String mySql = "SELECT _id FROM Lotti where " +
                KEY_codRegione + "=? and " + KEY_cfMedico + "=? and " + KEY_Stato + "=''";

        Cursor mCursor = db.rawQuery(mySql, new String[]{String.valueOf(codRegione), String.valueOf(codMedico)});
        return mCursor.getCount();
    }

    public long GetAllNREUsedCounterInLotto(String codLotto) {
        String mySql = "SELECT _id FROM Lotti where " +
                KEY_codLotto + "=? and " + KEY_Stato + " <>'' ";

        Cursor mCursor = db.rawQuery(mySql, new String[]{String.valueOf(codLotto)});
        return mCursor.getCount();
    }

    /**
     * Counts all rows in the table.
     */
    public long GetAllNRE() {
        String mySql = "SELECT _id FROM Lotti";

        Cursor mCursor = db.rawQuery(mySql, null);

        return mCursor.getCount();
    }
}
