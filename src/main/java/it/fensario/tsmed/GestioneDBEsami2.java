/*
 * Keeps a local SQLite table of exams and their branches, codes, tariffs and notes, and offers
 * search, insert, update, delete and a bulk reload from a tab-separated file at a URL. On first
 * use, createDataBase copies a prebuilt database file from the app assets if none can be opened.
 * After that, open() must be called to set the shared db handle that every query and write method
 * uses. The helper name and the asset name are the same, so the helper opens the copied file.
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

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate and onUpgrade when it opens the file
 * named in the constructor.
 */
public class GestioneDBEsami2 extends SQLiteOpenHelper{

	// The index (key) column name for use in where clauses.
				static final String KEY_RIGAID="_id";		
				static final String KEY_ORDINE_BRANCA = "ORDINE_BRANCA";
				static final String KEY_BRANCA = "BRANCA";
				static final String KEY_NOTA = "NOTA";		
				static final String KEY_CODICE = "CODICE";
				static final String KEY_TARIFFA = "TARIFFA";	  				  		
				static final String KEY_DESCRIZIONE = "DESCRIZIONE";
				static final String KEY_CODICE_REGIONE = "CODICE_REGIONE";
				static final String KEY_TIPO = "TIPO";
				static final String KEY_Note1 = "Note1";
				static final String KEY_Note2 = "Note2";				
				
				/**
				 * Set only by open(); until then every query, insert, update and delete method
				 * fails with a NullPointerException.
				 */
				private SQLiteDatabase db;			
				// Logcat tag
				static final String TAG = "GestioneDB";
				
				// Database Name
				static final String DATABASE_NOME = "dbEsami"; 
				// Table Names
				static final String DATABASE_TABELLA_Esami = "Esami";		
				static final String DATABASE_TABELLA_StoricoPrescrizioni = "StoricoPrescrizioni";
				
				// Database version
				static final int DATABASE_VERSIONE = 1;
				
				//Table create statement
				static final String DATABASE_CREAZIONE =
								"create table " + DATABASE_TABELLA_Esami + " (" + KEY_RIGAID + " integer primary key autoincrement, "
								+ KEY_ORDINE_BRANCA + " TEXT,"
								+ KEY_BRANCA + " TEXT,"
								+ KEY_NOTA + " TEXT,"
								+ KEY_CODICE + " TEXT,"
								+ KEY_DESCRIZIONE + " TEXT,"
								+ KEY_TARIFFA + " TEXT,"
								+ KEY_CODICE_REGIONE + " TEXT,"
								+ KEY_TIPO + " TEXT,"
								+ KEY_Note1 + " TEXT,"
								+ KEY_Note2 + " TEXT"	    						
								+")";						
						
				/**
				 * Folder where the asset copy is written and where checkDataBase looks for an
				 * existing file.
				 */
				private static String DB_PATH = "data/data/it.fensario.tsmed/databases";
				/**
				 * Used as the asset name to copy, the target file name and the helper's database
				 * name, which ties the three together.
				 */
				private static String DB_NAME = "esami.db";
				
				
				/**
				 * Kept only so copyDataBase can reach the asset manager.
				 */
				private final Context myContext;

				
				/**
				    * Constructor
				    * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
				    * @param context
				    */

				public GestioneDBEsami2(Context context)
				{				
					super(context, DB_NAME, null, DATABASE_VERSIONE);
					this.myContext = context;
				}	
					
									
				/**
				  * Creates a empty database on the system and rewrites it with your own database.
				  * */
					
				public void createDataBase()
				{
					// Starts false, so if the existence check throws, the asset copy is still
					// tried.
					boolean dbExist = false;
					try
					{
						dbExist = checkDataBase();
						Log.i(TAG,"dbExist  "+dbExist);
					}
					catch(SQLiteException e)
					{
						Log.i(TAG,"createDataBase IOException "+e.getMessage());
					}
					// A file that opens read-only is left as it is, which means a newer asset file
					// is never copied over an existing database.
					if (dbExist==false)
					{
						
						try 
						{
							copyDataBase();
						}
						catch(IOException e)
						{
							Log.i(TAG,"IOException "+e.getMessage());
						}
						// Opening through the helper right after the copy registers the copied
						// file with the helper.
						this.getReadableDatabase();
					}
				}
				
				 //Check whether or not database exists in the system
				 
				private boolean checkDataBase()
				{				
					SQLiteDatabase checkDB = null;
					try
					{					
						String myPath = DB_PATH + "/" + DB_NAME;
						Log.i(TAG,"checkDataBase "+myPath);
						// Opening is the existence test: a missing or unreadable file makes
						// openDatabase throw, checkDB stays null and the method returns false.
						checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
					}
					catch(SQLiteException e)
					{			
						Log.i(TAG,"SQLiteException "+e.getMessage());
					}
					Log.i(TAG,"checkDB "+checkDB);
					if(checkDB != null)
					{
						// The probe handle is closed at once, so the file is not held open twice
						// once the helper opens it.
						checkDB.close();
					}
					return checkDB != null;
				}	
					
				/**
				 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed.
				 * */
				private void copyDataBase() throws IOException
				{
					Log.i(TAG,"copyDataBase ");
					//Open your local db as the input stream
					InputStream myInput = myContext.getAssets().open(DB_NAME);
					Log.i(TAG,"copyDataBase "+DB_NAME);
					// Path to the just created empty db
					String outFileName = DB_PATH + "/" + DB_NAME;
					Log.i(TAG,"outFileName "+outFileName);
					//if the path doesn't exist first, create it
					File f = new File(DB_PATH);
			        // mkdir creates only the last folder level, so the parent folders must already
			        // exist.
			        if (!f.exists())
			            f.mkdir(); 
					//Open the empty db as the output stream
					OutputStream myOutput = new FileOutputStream(outFileName);
					//transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
					while ((length = myInput.read(buffer))>0)
					{
						myOutput.write(buffer, 0, length);
					}
					//Close the streams
					myOutput.flush();
					myOutput.close();
					myInput.close();			
				}
					
				public GestioneDBEsami2 open() throws SQLException
				{
					// Must be called before any query or write method, because they all go through
					// this field.
					db = getWritableDatabase();
					return this;
				}
				@Override
			    public synchronized void close() {
			        // Closes the handle from open() first, then lets the helper close its own.
			        if (db != null)
			            db.close();
			 
			        super.close();
			    }				
				
				// Questo metodo viene richiamato automaticamente durante la
				// creazione del database. Usatelo per richiamare il metodo
				// "create table".
				@Override
				public void onCreate(SQLiteDatabase db) {				
					try {
						// Runs only when the helper creates a new, empty file, which gives the
						// same columns as the imported rows.
						db.execSQL(DATABASE_CREAZIONE);
					} catch (SQLException e) {												
						e.printStackTrace();
					}
				}			

				/**
				 * Adds myChar on the left until s reaches length n. For example, padLeft("7", 3,
				 * '0') returns "007", and a string already n or more characters long comes back
				 * unchanged.
				 */
				public String padLeft(String s, int n, char myChar) {
				    StringBuffer sb = new StringBuffer(s);
				    while (sb.length()<n) {
				      sb.insert(0, myChar);
				    }
				   
				    return sb.toString();
				  }						
				

				public Cursor ottieniTuttiEsami() {							
					// Returns every row with only id, branch and code, in no set order.
					return db.query(DATABASE_TABELLA_Esami,new String[] {
							KEY_RIGAID, KEY_BRANCA, KEY_CODICE }, null, null, null, null, null);
				}
			
				/**
				 * Description must contain stringRicerca anywhere, and branch must end with
				 * branca. For example, "emo" and "LAB" become the patterns "%emo%" and "%LAB". An
				 * empty branca matches every branch.
				 */
				public Cursor RicercaEsami(String stringRicerca,String branca) throws SQLException {
					Cursor cCursor = db.query(true, DATABASE_TABELLA_Esami, new String[] {
							KEY_RIGAID,KEY_BRANCA,  KEY_CODICE,  KEY_CODICE_REGIONE, KEY_DESCRIZIONE,
							KEY_ORDINE_BRANCA, KEY_NOTA, KEY_TARIFFA, KEY_Note1}, 
							KEY_DESCRIZIONE+" Like ? "
							+ "and "+KEY_BRANCA+" like ?",
							new String[] {"%"+stringRicerca+"%", "%"+branca},null, null, KEY_DESCRIZIONE, null);
					
					// Returns null instead of an empty cursor, so callers must check for null
					// before use.
					if(cCursor.getCount() > 0){						
						Log.i(TAG,"getCount "+cCursor.getCount());
						return cCursor;
					}else{	
						cCursor.close();
						return null;
					}
					
				}
				
				// per riempire un array per l'autocompletetext del suggerimento
				// della
				// descrizione esami
				public String[] RicercaEsami(String stringRicerca) throws SQLException {
					// Prefix match only: "emo" becomes "emo%". Results are distinct and sorted by
					// description.
					Cursor cCursor = db.query(true, DATABASE_TABELLA_Esami, new String[] {
							KEY_RIGAID,KEY_BRANCA,  KEY_CODICE,  KEY_CODICE_REGIONE, KEY_DESCRIZIONE,
							KEY_ORDINE_BRANCA, KEY_NOTA,  }, 
							KEY_DESCRIZIONE+" Like ? "
							,new String[] {stringRicerca+"%"},null, null, KEY_DESCRIZIONE, null);
					
					if(cCursor.getCount() > 0)
					{	
				         // The array is sized from the row count, so each description goes into
				         // its own slot in the cursor's order.
				         String[] values = new String[cCursor.getCount()];
				          				   				          
				          Log.i(TAG,"getCount "+cCursor.getCount());	
				        	 
				      	int i = 0;				           
						while (cCursor.moveToNext()) {		       			     
								values[i] = cCursor.getString(cCursor.getColumnIndex(KEY_DESCRIZIONE));
							i++;
					    }					
						cCursor.close();
						return values;
					}
					else {
						cCursor.close();
						// No match gives an empty array, not null, unlike the two-argument
						// overload.
						return new String[] {};
					}
				}
				
				
				public Cursor ottieniEsame(String codice) throws SQLException {
					// Code is matched as a substring, so "123" also finds "01234". Callers may get
					// several rows and see only the first one at once.
					Cursor cCursor = db.query(true, DATABASE_TABELLA_Esami, new String[] {
							KEY_RIGAID, KEY_CODICE, KEY_BRANCA, KEY_DESCRIZIONE, KEY_NOTA, KEY_ORDINE_BRANCA, KEY_Note1,  KEY_Note2, }, KEY_CODICE + " like ?", new String[] {"%" + codice + "%"},
							null, null, null, null);
					if (cCursor != null) {
						// Moves to the first row. With no match the cursor is empty and
						// moveToFirst returns false.
						cCursor.moveToFirst();
					}					
					return cCursor;
				}		 
				
				// ---inserisce un esame---
				
				
				public long inserisciEsame(String OrdineBranca, String Branca,String nota,String codice, String tariffa, String descrizione, String codice_Regione,
						String note1, String note2) {
					
					// TIPO is never set here, so inserted rows keep it null.
					ContentValues cv = new ContentValues();
					cv.put(KEY_ORDINE_BRANCA, OrdineBranca);
					cv.put(KEY_BRANCA, Branca);
					cv.put(KEY_NOTA, nota);		
					cv.put(KEY_CODICE, codice);
					cv.put(KEY_TARIFFA, tariffa);				
					cv.put(KEY_DESCRIZIONE, descrizione);					
					cv.put(KEY_CODICE_REGIONE, codice_Regione);				
					cv.put(KEY_Note1, note1);
					cv.put(KEY_Note2, note2);					
					// Returns the new row id, or -1 if the insert fails.
					return db.insert(DATABASE_TABELLA_Esami, null, cv);
				}

						
				// ---cancella un esame particolare---
				public boolean cancellaEsame(long rowId) {
					// True only if a row with this id existed and was removed.
					return db.delete(DATABASE_TABELLA_Esami, KEY_RIGAID + "=" + rowId, null) > 0;
				}			
					
				public boolean  CancellaAllRecords(String tableName) {
					// A null where clause deletes every row. The result is false for a table that
					// was already empty, even though the call succeeded.
					return db.delete(tableName, null, null) > 0;
				}	
								
				
				public long GetAllRecordsCounter(String Table) {			
				   // Counts rows by loading every id of the named table into a cursor.
				   return db.rawQuery("SELECT "+KEY_RIGAID+" FROM "+Table, null).getCount();
				}	
				
				
				// ---aggiorna un esame---
					public boolean aggiornaEsame(long rowId, String codice,String descrizione,  String branca, String tariffa,  
							String nota, String codice_Regione,  String note1, String note2) {
						
						// ORDINE_BRANCA and TIPO are not changed; every other column is
						// overwritten, including with null values.
						ContentValues args = new ContentValues();
						args.put(KEY_TARIFFA,  tariffa);
						args.put(KEY_CODICE, codice);
						args.put(KEY_DESCRIZIONE,descrizione);
						args.put(KEY_BRANCA, branca);					
						args.put(KEY_NOTA,nota);
						args.put(KEY_CODICE_REGIONE, codice_Regione);
						args.put(KEY_Note1, note1);
						args.put(KEY_Note2, note2);				
						// True only when a row with rowId existed and was updated.
						return db.update(DATABASE_TABELLA_Esami, args, KEY_RIGAID + "=" + rowId, null) > 0;
					}
			    
				// Upgrade the database
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// Vuoto al momento											
				}				
					
			/**
			 * Downloads a tab-separated text file, skips its first line as a header, empties the
			 * exam table and inserts one row per data line. Returns a text such as "Imported:42",
			 * where 42 is the number of rows passed to inserisciEsame.
			 */
			public String UpdateTableEsamiFromUrl(String UrlFile){			
					 int counter=0;				
					 try {						 						 					
							Log.i(TAG,"UrlFile FileTXT "+UrlFile);
						 URL url = new URL(UrlFile);
						 URLConnection urlConnection = url.openConnection();
						 urlConnection.connect();
						 int fileLength = urlConnection.getContentLength();
												 
						 InputStream inputStream = new URL(UrlFile).openStream();						 
						 String line="";
						 Log.i(TAG,"UpdateTableEsami 1 ");						
						 BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));		  																	 	
						 // the first line is the header
						 String lineHeader = buffer.readLine();
						 // The header is split but not used to map columns; the column order is
						 // fixed by position below.
						 String[] separated = lineHeader.split("\t");
						 // The rows are replaced only once the file answers; a failed download keeps them.
						 CancellaAllRecords(DATABASE_TABELLA_Esami);
						 String[] colums=null;
						 try{
						 while ((line = buffer.readLine()) != null)  							
							{
								 colums=line.split("\t");
								Log.i(TAG,"colums.length: " + colums.length); 
								// Lines with seven or fewer fields are skipped. The fields map in
								// order to ORDINE_BRANCA, BRANCA, NOTA, CODICE, TARIFFA,
								// DESCRIZIONE, CODICE_REGIONE and Note1.
								if(colums.length >7)
								{
									// A line with exactly eight fields is stored with an empty
									// Note2. Each value is trimmed, so stray spaces around tabs
									// are dropped.
									inserisciEsame(
											colums[0].trim(), 
											colums[1].trim(), 
											colums[2].trim(),											
											colums[3].trim(),											
											colums[4].trim(), 
											colums[5].trim(), 
											colums[6].trim(),	
									        colums[7].trim(), 
									        colums.length > 8 ? colums[8].trim() : ""
											
											);
									// Counts insert calls, so an insert that returns -1 is still
									// counted.
									counter++;														
								}
							}						
						 }catch (IOException io){
							 io.printStackTrace();
							 Log.i(TAG,"IOException:esami "+io.getMessage());					 
						 }						 
						 buffer.close();
						} catch (Exception e) {										
						}
					// Reached after any failure too, so "Imported:0" may mean the download or
					// header read failed and the table was not emptied.
					return "Imported:"+counter;
				}	
				
			
		}

		// fine classe
