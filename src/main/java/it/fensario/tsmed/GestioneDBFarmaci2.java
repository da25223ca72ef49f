/*
 * Manages a local SQLite database of medicines, with one table, Farmaci. On first use it copies a
 * database file bundled in the app's assets into the databases directory, unless a file there can
 * already be opened. open() must be called before any query, insert, update or delete, because all
 * of them use the shared db handle it stores. The table can be emptied and refilled from a
 * tab-separated text file read from a URL. Lookups return either cursors already moved to their
 * first row, or plain string arrays built from the rows.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GestioneDBFarmaci2 extends SQLiteOpenHelper {
	/**
	 * checkDataBase and copyDataBase both join this with "/" and DB_NAME, so both look at the same
	 * file.
	 */
	private static String DB_PATH = "data/data/it.fensario.tsmed/databases";
	private static String DB_NAME = "farmaci.db";

	private final Context myContext;
	static final String KEY_RIGAID = "_id";
	static final String KEY_Codice_AIC = "Codice_AIC";
	static final String KEY_Confezione = "Confezione";
	static final String KEY_Codice_Gruppo_Equivalenza = "Codice_Gruppo_Equivalenza";
	static final String KEY_Classe = "Classe";
	static final String KEY_Descrizione_Gruppo_Equivalenza = "Descrizione_Gruppo_Equivalenza";
	static final String KEY_Ditta = "Ditta";
	static final String KEY_Note1 = "Note1";
	static final String KEY_Note2 = "Note2";
	static final String KEY_RCP = "RCP";
	static final String KEY_Principio_Attivo = "Principio_Attivo";
	static final String KEY_CK = "CK";
	static final String KEY_Prezzo_euro = "Prezzo_euro";
	static final String KEY_trasparenza= "trasparenza";

	static final String TAG = "GestioneDB";

	static final String DATABASE_TABELLA_Farmaci = "Farmaci";
	static final String DATABASE_TABELLA_StoricoPrescrizioni = "StoricoPrescrizioni";

	/**
	 * Passed to SQLiteOpenHelper; when the stored database has a lower version, the framework
	 * calls onUpgrade, which here makes no changes.
	 */
	static final int DATABASE_VERSIONE = 2;

	/**
	 * Every column is TEXT, so prices and codes are stored as text. inserisciFarmaco fills twelve
	 * of these columns, and aggiornaFarmacoRCP fills the twenty-five I-prefixed columns.
	 */
	static final String DATABASE_CREAZIONE = "create table Farmaci (_id integer primary key autoincrement, "
			+ "Principio_Attivo TEXT,"
			+ "Descrizione_Gruppo_Equivalenza TEXT,"
			+ "Confezione TEXT," + "Prezzo_euro TEXT," + "Ditta TEXT,"
			+ "Codice_AIC TEXT," + "Codice_Gruppo_Equivalenza TEXT,"+ "trasparenza TEXT,"
			+ "Classe TEXT," + "Note1 TEXT," + "Note2 TEXT,"
			+ "RCP TEXT,FI TEXT,CK TEXT,"
			+ "I010 TEXT,"
			+ "I020 TEXT,"
			+ "I030 TEXT,"
			+ "I041 TEXT,"
			+ "I042 TEXT,"
			+ "I043 TEXT,"
			+ "I044 TEXT,"
			+ "I045 TEXT,"
			+ "I046 TEXT,"
			+ "I047 TEXT,"
			+ "I048 TEXT,"
			+ "I049 TEXT,"
			+ "I051 TEXT,"
			+ "I052 TEXT,"
			+ "I053 TEXT,"
			+ "I061 TEXT,"
			+ "I062 TEXT,"
			+ "I063 TEXT,"
			+ "I064 TEXT,"
			+ "I065 TEXT,"
			+ "I066 TEXT,"
			+ "I070 TEXT,"
			+ "I080 TEXT,"
			+ "I090 TEXT,"
			+ "I100 TEXT"
			+ ")";

	/**
	 * Stays null until open() assigns it; every query, insert, update and delete method
	 * dereferences it.
	 */
	private SQLiteDatabase db;

	public GestioneDBFarmaci2(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSIONE);
		this.myContext = context;
	}

	/**
	 * Copies the bundled file only when checkDataBase cannot open the existing one. Both failures
	 * are logged and swallowed, so the caller gets no signal that the copy failed.
	 */
	public void createDataBase() {
		boolean dbExist = false;

		try {
			dbExist = checkDataBase();
			Log.i(TAG, "dbExist  " + dbExist);
		} catch (SQLiteException e) {
			Log.i(TAG, "createDataBase IOException " + e.getMessage());
		}

		if (dbExist) {
			// do nothing - database already exist
		} else {
			// Copy the bundled database from the assets, then open it
			try {
				copyDataBase();

			} catch (IOException e) {
				Log.i(TAG, "IOException " + e.getMessage());
			}
			// Opening through the helper after the copy lets SQLiteOpenHelper check the file's
			// stored version. If no file was copied, the helper creates an empty database and runs
			// onCreate.
			this.getReadableDatabase();
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + "/" + DB_NAME;
			// Opening read-only means the check never creates the file; a missing or unreadable
			// file throws, leaves checkDB null and yields false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			Log.i(TAG, "SQLiteException " + e.getMessage());
			// database does't exist yet.

		}

		if (checkDB != null) {

			// Only whether the open succeeded matters, so the handle is closed at once.
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the
	 * database folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		Log.i(TAG, "copyDataBase " + DB_NAME);
		// Path of the destination db
		String outFileName = DB_PATH + "/" + DB_NAME;
		Log.i(TAG, "outFileName " + outFileName);
		File f = new File(DB_PATH);
		if (!f.exists()) {
			// mkdir creates just the last directory level, so the parent directories must already
			// exist for the copy to succeed.
			f.mkdir();
		}

		// Open the destination db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// Transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read, so a final short chunk is copied exactly.
		while ((length = myInput.read(buffer)) > 0) {

			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();

		myInput.close();

	}

	/**
	 * Apre il database
	 */
	public GestioneDBFarmaci2 open() throws SQLException {
		// getWritableDatabase may run onCreate or onUpgrade first; the handle it returns is shared
		// by all later calls.
		db = this.getWritableDatabase();
		return this;
	}

	/**
	 * Chiude il database
	 */
	@Override
	public synchronized void close() {
		// Closes the handle stored by open() before letting the helper close its own.
		if (db != null)
			db.close();
		super.close();
	}

	/**
	 * Creazione tabelle
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Crea tutte le tabelle del database
		try {
		Log.d(TAG, "db  execSQL 2 ");
		// Dropping first means onCreate always leaves exactly the schema in DATABASE_CREAZIONE. An
		// SQLException is only logged, so the helper still treats the database as created.
		db.execSQL("DROP TABLE IF EXISTS Farmaci");
		db.execSQL(DATABASE_CREAZIONE);
		
		} catch (SQLException e) {
			e.printStackTrace();
			Log.d(TAG, "db  execSQL SQLException " + e.getMessage());
		}
	}
    
	// Upgrade del database
	@Override
	public void onUpgrade(SQLiteDatabase db, int vecchiaVers, int nuovaVers) {
	}
	public Cursor ottieniTuttiFarmaci() {
		return db.query(DATABASE_TABELLA_Farmaci,
				new String[] { KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione },
				null, null, null, null, null);
	}

	/**
	 * Inserts d at the front until the length reaches n; for example, padLeft("7", 3, '0') gives
	 * "007", while "1234" is returned unchanged.
	 */
	public String padLeft(String s, int n, char d) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < n) {
			sb.insert(0, d);
		}
		return sb.toString();
	}

	/**
	 * Looks up rows with an exact Codice_AIC match and collects their non-empty Note1 and Note2
	 * values, each trimmed and padded to three characters. The array holds two slots per row, and
	 * any slot left unfilled stays null. For example, one row with Note1 "4" and Note2 "" gives
	 * {"004", null}; no rows gives an empty array.
	 */
	public String[] GetNotePerFarmaco(String KeyCodiceAIC) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci, new String[] {
				KEY_Note1, KEY_Note2, KEY_Codice_AIC }, KEY_Codice_AIC + "=?",
				new String[] { String.valueOf(KeyCodiceAIC) }, null, null, null, null);
		int selindice = 0;
		String[] listaarray = new String[0];
		if (mCursor.getCount() > 0) {
			listaarray = new String[mCursor.getCount() * 2];
			while (mCursor.moveToNext()) {
				String mnotel1 = mCursor.getString(
						mCursor.getColumnIndex(KEY_Note1)).trim();
				String mnotel2 = mCursor.getString(
						mCursor.getColumnIndex(KEY_Note2)).trim();
				String note;
				if (mnotel1 != mnotel2) { 
					   if (!mnotel1.isEmpty()) {
						// Make it 3 characters long. pad left with zeros if it
						// isn't
					    note = padLeft(mnotel1, 3, '0');
						Log.i(TAG, "Note1 " + note);
						
						listaarray[selindice] = note;
						selindice++;
					}               
  	                if (!mnotel2.isEmpty()) {
						// Make it 3 characters long. pad left with zeros if it
						// isn't
					    note = padLeft(mnotel2, 3, '0');
						Log.i(TAG, "Note2 " + note);
						
						listaarray[selindice] = note;
						selindice++;
					}
				}
			}
			mCursor.close();
			return listaarray;

		} else {
			mCursor.close();
			return listaarray;

		}

	}
 
	/**
	 * Despite its name, this matches the text as a substring of Confezione or Ditta and returns
	 * only the Confezione values, one per row. DISTINCT includes _id, so two rows with equal
	 * Confezione both appear.
	 */
	public String[] RicercaFarmacoPerPrincipioAttivo(String principioattivo)
			throws SQLException {
				
		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci, new String[] {KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione, KEY_CK },
		 		KEY_Confezione + " Like ? or "+KEY_Ditta+" like ?",
		 		new String[] { "%" + principioattivo + "%", "%" + principioattivo + "%" }, null, null, null, null);

		int selindice = 0;
		String[] listaarray = new String[0];
		if (mCursor.getCount() > 0) {
			listaarray = new String[mCursor.getCount()];
			while (mCursor.moveToNext()) {
				
				String Confezione = mCursor.getString(
						mCursor.getColumnIndex(KEY_Confezione));
				listaarray[selindice] = Confezione;
				selindice = selindice + 1;
			}
			return listaarray;
		} else {
			return listaarray;
		}
	}
	
	
	/**
	 * Prefix match on Principio_Attivo: "para" matches values starting with "para", and SQLite
	 * LIKE ignores ASCII case. When nothing matches, the cursor is still returned but holds no
	 * row, so callers should check getCount.
	 */
	public Cursor RicercaFarmacoPerPrincipio(String principioattivo)
			throws SQLException {
				
		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci,
				new String[] { KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione,
						KEY_Codice_Gruppo_Equivalenza, KEY_Ditta,
						KEY_Principio_Attivo, KEY_Prezzo_euro,
						KEY_Descrizione_Gruppo_Equivalenza,KEY_Note1,KEY_RCP,KEY_CK,KEY_Classe},
				KEY_Principio_Attivo + " Like ?", new String[] { principioattivo + "%" },null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
    
	/**
	 * Same prefix search and column set as RicercaFarmacoPerPrincipio, applied to Codice_AIC
	 * instead.
	 */
	public Cursor RicercaFarmacoPerCodiceAIC(String CodiceAIC)
			throws SQLException {
				
		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci,
				new String[] { KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione,
						KEY_Codice_Gruppo_Equivalenza, KEY_Ditta,
						KEY_Principio_Attivo, KEY_Prezzo_euro,
						KEY_Descrizione_Gruppo_Equivalenza,KEY_Note1,KEY_RCP,KEY_CK,KEY_Classe},
				KEY_Codice_AIC + " Like ?", new String[] { CodiceAIC + "%" },null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * A row matches when either Confezione or Principio_Attivo starts with the given text.
	 */
	public Cursor RicercaFarmaco(String principioattivo)
			throws SQLException {
				
		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci,
				new String[] { KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione,
						KEY_Codice_Gruppo_Equivalenza, KEY_Ditta,
						KEY_Principio_Attivo, KEY_Prezzo_euro,
						KEY_Descrizione_Gruppo_Equivalenza,KEY_Note1,KEY_RCP,KEY_CK,KEY_Classe},
				 KEY_Confezione + " Like ? or "+KEY_Principio_Attivo+" Like ?",
				 new String[] { principioattivo + "%", principioattivo + "%" },null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Substring match on Confezione, returning a different column set that includes Note2 but not
	 * Principio_Attivo or Prezzo_euro.
	 */
	public Cursor ottieniFarmaco(String Confezione) throws SQLException {

		Cursor mCursor = db.query(true, DATABASE_TABELLA_Farmaci, new String[] {
				KEY_RIGAID, KEY_Codice_AIC, KEY_Confezione, KEY_Classe,
				KEY_Ditta, KEY_Codice_Gruppo_Equivalenza,
				KEY_Descrizione_Gruppo_Equivalenza, KEY_Note1, KEY_Note2 }, KEY_Confezione
				+ " like ?", new String[] { "%" + Confezione + "%" }, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	

	/**
	 * Only Codice_AIC is trimmed here; the other values are stored as given. Returns the new row
	 * id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long inserisciFarmaco(String Codice_AIC, String Confezione,
			String Codice_Gruppo_Equivalenza, String Classe,
			String Descrizione_Gruppo_Equivalenza, String Ditta, String Note1,
			String Note2,String RCP,String Principio_Attivo,String CK,String Prezzo_euro) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_Codice_AIC, Codice_AIC.trim());
		initialValues.put(KEY_Confezione, Confezione);
		initialValues.put(KEY_Codice_Gruppo_Equivalenza,
				Codice_Gruppo_Equivalenza);
		initialValues.put(KEY_Classe, Classe);
		initialValues.put(KEY_Descrizione_Gruppo_Equivalenza,
				Descrizione_Gruppo_Equivalenza);
		initialValues.put(KEY_Ditta, Ditta);
		initialValues.put(KEY_Note1, Note1);
		initialValues.put(KEY_Note2, Note2);
		initialValues.put(KEY_RCP, RCP);
		initialValues.put(KEY_Principio_Attivo, Principio_Attivo);
		initialValues.put(KEY_CK, CK);
		initialValues.put(KEY_Prezzo_euro, Prezzo_euro);

		return db.insert(DATABASE_TABELLA_Farmaci, null, initialValues);

	}

	/**
	 * Deletes by _id and returns true only when at least one row was removed.
	 */
	public boolean cancellaFarmaco(long rigaid) {
		return db.delete(DATABASE_TABELLA_Farmaci, KEY_RIGAID + "=" + rigaid,
				null) > 0;
	}

	/**
	 * With a null where clause, delete removes every row and returns the count. An empty table and
	 * an exception both yield false.
	 */
	public boolean CancellaAllRecords(String TABELLA) {
		int mcounter = 0;
		try {
			mcounter = db.delete(TABELLA, null, null);
		} catch (Exception e) {
			Log.i("GestioneDB", "Exception Deleted: "
					+ Integer.toString(mcounter));
		}
		return mcounter > 0;
	}
	/**
	 * Replaces the rows of Farmaci once the file's header line is read, so a download that fails
	 * before that keeps them. Returns "Imported:N" on success, or "exc: " plus the exception message
	 * on any failure.
	 */
	public String UpdateTableFarmaciFromUrl(String UrlFile) {
		
		try {
			URL url = new URL(UrlFile);
			Log.i(TAG, "UpdateTableFarmaci UrlFile 2" + UrlFile);
			URLConnection ucon = url.openConnection();
			ucon.connect();
			ucon.getContentLength();
			// The rows are read from this second stream opened on the same URL, not from ucon.
			InputStream is = new URL(UrlFile).openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// The first line holds the column headers
			br.readLine().split("\t");
			// From here on the old rows are gone, so a read failure partway through leaves only
			// the rows inserted so far.
			CancellaAllRecords(DATABASE_TABELLA_Farmaci);
			String line;
			try {
				int riga = 0;
				while ((line = br.readLine()) != null) {
					String[] campi = line.split("\t");
					// split drops trailing empty fields, so a line whose last fields are empty can
					// fall below twelve and be skipped; fields beyond the twelfth are ignored. The
					// file's column order is AIC, Confezione, group code, Classe, group
					// description, Ditta, Note1, Note2, RCP, Principio_Attivo, CK, price.
					if (campi.length>=12) {
					inserisciFarmaco(campi[0],campi[1].trim(),campi[2].trim(),campi[3].trim(),campi[4].trim(),campi[5].trim(),campi[6].trim(),campi[7].trim(),campi[8].trim(),campi[9].trim(),campi[10].trim(),campi[11].trim());
					riga=riga+1;
					}
				}
				// riga counts lines passed to inserisciFarmaco; the insert's return value is not
				// checked.
				return "Imported:"+riga;
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("GestioneDB", "UpdateTableFarmaci IOException:5 "+e.getMessage());
				return "exc: "+e.getMessage();
			}
		} catch (Exception e) {
			Log.i("GestioneDB", " Farmaci Exception: "+e.getMessage());
			return "exc: "+e.getMessage();
		}
	}
	/**
	 * Returns the RCP value of the first row whose Codice_AIC equals the argument exactly, or null
	 * when no row matches.
	 */
	public String GetUrlRCP(String CodiceAIC) {
		
		String mQuery = "SELECT " + KEY_RCP + " FROM " + DATABASE_TABELLA_Farmaci+" where "+KEY_Codice_AIC+"=?";
		Cursor c = db.rawQuery(mQuery, new String[] { String.valueOf(CodiceAIC) });
		if (!c.moveToFirst()) {
			return null;
		}
		return c.getString(0);
	}
	
	
	/**
	 * Counts rows by fetching every _id; TABELLA is concatenated into the SQL, so it must be a
	 * plain table name.
	 */
	public long GetAllRecordsCounter(String TABELLA) {

		String mQuery = "SELECT " + KEY_RIGAID + " FROM " + TABELLA;
		Cursor c = db.rawQuery(mQuery, null);
		return c.getCount();
	}
	
	 /**
	  * Writes the twenty-five I-prefixed columns of the row with the given _id and returns true if
	  * a row was updated.
	  */
	 public boolean aggiornaFarmacoRCP(long rigaid,String ACHARTSBDC, String I010, String I020,
		 	String I030, String I041, String I042, String I043, String I044, String I045, 
		 	String I046,String I047, String I048, String I049, String I051, String I052,
		 	String I053, String I061, String I062, String I063, String I064, 
		 	String I065,String I066, String I070, String I080, String I090, String I100) {
		 ContentValues args = new ContentValues();
		 args.put("I010", I010);
		 args.put("I020", I020);
		 args.put("I030", I030);
		 args.put("I041", I041);
		 args.put("I042", I042);
		 args.put("I043", I043);
		 args.put("I044", I044);
		 args.put("I045", I045);
		 args.put("I046",I046);
		 args.put("I047",I047);
		 args.put("I048",I048);
		 args.put("I049",I049);
		 args.put("I051",I051);
		 args.put("I052",I052);
		 args.put("I053",I053);
		 args.put("I061",I061);
		 args.put("I062",I062);
		 args.put("I063",I063);
		 args.put("I064",I064);
		 args.put("I065",I065);
		 args.put("I066",I066);
		 args.put("I070",I070);
		 args.put("I080",I080);
		 args.put("I090",I090);
		 args.put("I100",I100);
		 return db.update(DATABASE_TABELLA_Farmaci, args, KEY_RIGAID + "=" + rigaid, null) > 0;
	 }

}
