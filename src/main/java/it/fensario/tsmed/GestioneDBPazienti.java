/*
 * Stores patient records in an SQLite table named Anagrafica inside the database "dbPazienti",
 * opened through the nested DatabaseHelper. open() must be called before any query or write, since
 * they all use the db field it sets; close() releases it through the helper. Lookups find patients
 * by CF prefix, Cognome prefix or CF substring, and the write methods insert, overwrite or delete
 * rows by id or by CF.
 */
package it.fensario.tsmed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GestioneDBPazienti {
    static final String KEY_RIGAID = "_id";
    static final String KEY_CF = "CF";
    static final String KEY_Nome = "Nome";
    static final String KEY_Cognome = "Cognome";
    static final String KEY_Citta = "Citta";
    static final String KEY_INDIRIZZO = "Indirizzo";
    static final String KEY_civico = "civico";
    static final String KEY_datanascita = "datanascita";
    static final String KEY_CAP = "CAP";
    static final String KEY_Telefono = "Telefono";
    static final String KEY_Cellulare = "Cellulare";
    static final String KEY_Esente = "Esente";
    static final String KEY_CodiceEsenzione = "CodiceEsenzione";
    static final String KEY_Note = "Note";
    static final String KEY_Provincia = "Provincia";
    static final String KEY_Email = "Email";
    static final String KEY_AslAss = "AslAss";
    static final String TAG = "GestioneDB";

    static final String DATABASE_TABELLA_ANAGRAFICA = "Anagrafica";
    static final String DATABASE_TABELLA_StoricoPrescrizioni = "StoricoPrescrizioni";
    static final String DATABASE_NOME = "dbPazienti";
    static final int DATABASE_VERSIONE = 1;
    /**
     * Several columns, such as sesso, comunenascita, Note2 and Email2, have no KEY_ constant and
     * are never written here, so they stay NULL.
     */
    static final String DATABASE_CREAZIONE =
            "create table Anagrafica (_id integer primary key autoincrement, "
                    + "CF TEXT," +
                    "Nome TEXT," +
                    "Cognome TEXT," +
                    "sesso TEXT," +
                    "Citta TEXT," +
                    "Indirizzo TEXT," +
                    "civico TEXT," +
                    "Provincia TEXT," +
                    "CAP TEXT," +
                    "Telefono TEXT," +
                    "Cellulare TEXT," +
                    "Esente TEXT," +
                    "CodiceEsenzione TEXT," +
                    "datanascita TEXT," +
                    "comunenascita TEXT," +
                    "provincianascita TEXT," +
                    "indirizzonascita TEXT," +
                    "Note TEXT," +
                    "Email TEXT," +
                    "Note2 TEXT," +
                    "Email2 TEXT," +
                    "Cell2 TEXT," +
                    "tel2 TEXT," +
                    "AslAss TEXT" +
                    ")";


    final Context context;
    DatabaseHelper DBHelper;
    /**
     * Null until open() runs. Every query and write method uses it directly.
     */
    SQLiteDatabase db;

    public GestioneDBPazienti(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * onCreate runs once, when the database file is first created; a failed create is only
     * printed, which leaves no table. onUpgrade does nothing, so raising DATABASE_VERSIONE would
     * keep the old schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NOME, null, DATABASE_VERSIONE);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(DATABASE_CREAZIONE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    //---opens the database---
    public GestioneDBPazienti open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close() {
        // Closes the database obtained in open(). db still refers to the closed handle afterwards,
        // so open() must be called again before further use.
        DBHelper.close();
    }

    public Cursor ottieniTuttiPazienti() {

        // Returns every row's id, Nome and Indirizzo in no set order, with the cursor before the
        // first row.
        return db.query(DATABASE_TABELLA_ANAGRAFICA, new String[]{KEY_RIGAID, KEY_Nome, KEY_INDIRIZZO},
                null, null, null, null, null);
    }


    /**
     * Prefix search on CF using LIKE, which SQLite compares case-insensitively for ASCII letters,
     * so "rss" also finds rows starting "RSS". Returns the matching CF values sorted by CF, or an
     * empty array when nothing matches.
     */
    public String[] RicercaPaziente(String CF) throws SQLException {
        Cursor res = db.query(true, DATABASE_TABELLA_ANAGRAFICA, new String[]{KEY_RIGAID, KEY_CF, KEY_INDIRIZZO}, KEY_CF + " Like ?", new String[]{CF + "%"}, null, null, KEY_CF, null);

        int cx = 0;
        String arrRet[] = new String[res.getCount()];

        String ret[] = new String[0];
        if (res.getCount() > 0) {
            arrRet = new String[res.getCount()];
            Log.i(TAG, "getCount" + res.getCount());
            while (res.moveToNext()) {
                arrRet[cx] = res.getString(res.getColumnIndex(KEY_CF));
                cx++;
            }
            return arrRet;
        } else {
            return ret;
        }
    }


    /**
     * Returns the Email of the first row whose CF equals the argument exactly. It returns "" when
     * no row matches, and null when the stored Email is NULL.
     */
    public String GetEmail(String CF) throws SQLException {
        String ret = "";
        Cursor res = db.query(true, DATABASE_TABELLA_ANAGRAFICA, new String[]{KEY_Email, KEY_CF}, KEY_CF + "=?", new String[]{String.valueOf(CF)}, null, null, null, null);
        if (res.getCount() > 0) {
            Log.i(TAG, "getColumnCount  " + res.getColumnCount());
            res.moveToFirst();
            // Column 0 is Email because of the projection order above.
            Log.i(TAG, "val " + res.getString(0));
            ret = res.getString(res.getColumnIndex(KEY_Email));
        }
        return ret;
    }

    /**
     * Same exact-CF lookup as GetEmail, returning Cellulare instead.
     */
    public String GetCell(String CF) throws SQLException {
        String ret = "";
        Cursor res = db.query(true, DATABASE_TABELLA_ANAGRAFICA, new String[]{KEY_Cellulare, KEY_CF}, KEY_CF + "=?", new String[]{String.valueOf(CF)}, null, null, null, null);
        if (res.getCount() > 0) {
            Log.i(TAG, "getColumnCount  " + res.getColumnCount());
            res.moveToFirst();
            Log.i(TAG, "val " + res.getString(0));
            ret = res.getString(res.getColumnIndex(KEY_Cellulare));
        }
        return ret;
    }


    /**
     * Prefix search on Cognome, sorted by Cognome. Unlike the other queries it returns null rather
     * than an empty cursor when nothing matches, so callers must check for null. Otherwise the
     * cursor sits on the first row.
     */
    public Cursor RicercaPazienti(String str) throws SQLException {
        String[] strCol = new String[]{KEY_RIGAID, KEY_CF, KEY_Cognome, KEY_Nome, KEY_INDIRIZZO, KEY_CAP, KEY_Cellulare, KEY_Citta, KEY_CodiceEsenzione, KEY_Email, KEY_Esente, KEY_Provincia, KEY_Note, KEY_Telefono, KEY_AslAss};
        Cursor res = db.query(true, DATABASE_TABELLA_ANAGRAFICA,
                strCol,
                KEY_Cognome + " like ?", new String[]{str + "%"}, null, null, KEY_Cognome, null);
        Log.i(TAG, "RicercaPazienti getCount " + res.getCount());
        if (res.getCount() > 0) {
            res.moveToFirst();
        } else {
            res = null;
        }
        return res;
    }

    /**
     * Substring search on CF with "%CF%": "123" matches any CF containing 123, and an empty CF
     * matches every row. moveToFirst leaves the cursor past the end when there is no match.
     */
    public Cursor ottieniPaziente(String CF) throws SQLException {
        String[] strCol = new String[]{KEY_RIGAID, KEY_CF, KEY_Cognome, KEY_Nome, KEY_INDIRIZZO, KEY_CAP, KEY_Cellulare, KEY_Citta, KEY_CodiceEsenzione, KEY_Email, KEY_Esente, KEY_Provincia, KEY_Note, KEY_Telefono, KEY_AslAss, KEY_civico, KEY_datanascita};
        Cursor res = db.query(true, DATABASE_TABELLA_ANAGRAFICA,
                strCol,
                KEY_CF + " Like ?", new String[]{"%" + CF + "%"}, null, null, null, null);

        if (res != null) {
            res.moveToFirst();

        }
        return res;
    }


    /**
     * Inserts one row and returns its id, or -1 when the insert fails. Nothing here stops a second
     * row with the same CF.
     */
    public long inserisciPaziente(String CF, String Cognome, String Nome, String Indirizzo, String Citta, String Provincia, String CAP, String Email, String Cellulare, String Telefono, String CodiceEsenzione, String Note, String AslAss, String civico, String datanascita) {
        //contentvalues permette di formattare i dati con il nome del campo cui inserirli i testi
        Log.i(TAG, "insert");
        ContentValues cv = new ContentValues();
        cv.put(KEY_CF, CF);
        cv.put(KEY_Cognome, Cognome);
        cv.put(KEY_Nome, Nome);
        cv.put(KEY_INDIRIZZO, Indirizzo);
        cv.put(KEY_Citta, Citta);
        cv.put(KEY_Provincia, Provincia);
        cv.put(KEY_Email, Email);
        cv.put(KEY_CAP, CAP);
        cv.put(KEY_Cellulare, Cellulare);
        cv.put(KEY_Telefono, Telefono);
        cv.put(KEY_CodiceEsenzione, CodiceEsenzione);
        cv.put(KEY_Note, Note);
        cv.put(KEY_AslAss, AslAss);
        cv.put(KEY_civico, civico);
        cv.put(KEY_datanascita, datanascita);
        Log.i(TAG, "  Fineinsert" + datanascita);

        return db.insert(DATABASE_TABELLA_ANAGRAFICA, null, cv);
    }

    //Cancella un particolare paziente per riga id
    public boolean cancellaPaziente(long rigaid) {
        return db.delete(DATABASE_TABELLA_ANAGRAFICA, KEY_RIGAID + "=" + rigaid, null) > 0;
    }

    public boolean cancellaTuttiPazienti() {
        return db.delete(DATABASE_TABELLA_ANAGRAFICA, null, null) > 0;
    }

    /**
     * Deletes every row sharing this CF, duplicates included, and returns true if any was removed.
     */
    public boolean cancellaPaziente(String CF) {
        return db.delete(DATABASE_TABELLA_ANAGRAFICA, KEY_CF + "=?", new String[]{String.valueOf(CF)}) > 0;

    }

    /**
     * Overwrites all fifteen fields of the row with this id, so any argument passed as null clears
     * its column. Returns false when no row has that id.
     */
    public boolean aggiornaPaziente(long rigaID, String CF, String Cognome, String Nome, String Indirizzo, String Citta, String Provincia, String CAP, String Email, String Cellulare, String Telefono, String CodiceEsenzione, String Note, String AslAss, String civico, String datanascita) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_CF, CF);
        cv.put(KEY_Cognome, Cognome);
        cv.put(KEY_Nome, Nome);
        cv.put(KEY_INDIRIZZO, Indirizzo);
        cv.put(KEY_Citta, Citta);
        cv.put(KEY_Provincia, Provincia);
        cv.put(KEY_CAP, CAP);
        cv.put(KEY_Email, Email);
        cv.put(KEY_Cellulare, Cellulare);
        cv.put(KEY_Telefono, Telefono);
        cv.put(KEY_CodiceEsenzione, CodiceEsenzione);
        cv.put(KEY_Note, Note);
        cv.put(KEY_AslAss, AslAss);
        cv.put(KEY_civico, civico);
        cv.put(KEY_datanascita, datanascita);
        return db.update(DATABASE_TABELLA_ANAGRAFICA, cv, KEY_RIGAID + "=" + rigaID, null) > 0;
    }

    /**
     * Counts all rows by fetching their ids.
     */
    public long GetAllRecordsCounter() {
        String mySql = "SELECT _id FROM Anagrafica";

        Cursor mCursor = db.rawQuery(mySql, null);

        return mCursor.getCount();


    }


}
