/*
 * Collects a patient's data and a sick-leave period, sends a sickness certificate request to a
 * remote certificate web service, and turns the reply into a PDF that can be viewed or shared.
 * onCreate wires the widgets and fills the fiscal-code autocomplete from the local patient
 * database. When the typed code matches exactly one stored patient, the address fields are filled
 * in from that record. Pressing send runs ConvalidaGUI and then CreaRichiesta, which encrypts the
 * code and PIN and starts InviaRichiesta. Its background step calls the service and parses the XML
 * into irm, and its post step updates the screen and builds the PDF. The background step reads the
 * String fields that ConvalidaGUI copied from the form, so validation has to run before a request
 * starts.
 */
package it.fensario.tsmed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

public class certInvioMalattia extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {


	/**
	 * Spinner item for the certificate type. toString returns name, so the adapter shows the
	 * label, while val holds the one-letter code that CreaRichiesta copies into tipoCert.
	 */
	public class StateSeparatore {
		public StateSeparatore(String name, String val) {
			super();
			this.name = name;
			this.val = val;
		}
		public int id = 0;
		public String name = "";
		public String val="";
		
		public String toString() {
			return name;
		}
	}

	private TextView tvDisplayDateDal;
	private TextView tvDisplayDateAl;
	/**
	 * Parts of the start ("Dal") date. The month is kept 1-based, unlike Calendar and DatePicker,
	 * which count months from 0. The background step reads these fields to build the start date.
	 */
	private int year, month, day;
	/**
	 * Parts of the end ("Al") date, kept the same way, with a 1-based month.
	 */
	private int yearAl, monthAl, dayAl;
	private Calendar calendar;
	private TextView tvStatus;
	private TextView tvIDCert;

	Button btnInvia;
	Button btnShare;
	Button btnView;
	Button btnDal;
	Button btnAl;

	EditText edtCognome;
	EditText edtNome;
	EditText edtCitta;
	EditText edtProvincia;
	EditText edtTextDescrizioneDiagnosi;
	EditText edtCivico;
	EditText edtQtaPrescrizione;
	EditText edtAslAss;
	EditText edtindirizzo;
	EditText edtCAP;
	Spinner spinnerCausale;
	Spinner spinnerEsenz;
	Spinner spinnerTipoCert;

	AutoCompleteTextView AutoCompleteCF;
	CheckBox cbNonSost;
	CheckBox cbEsente;
	CheckBox cbOscuraDati;

	String Nome = "";
	String Cognome = "";
	
	String indirizzo = "";
	String Citta = "";
	String Provincia = "";
	String CAP = "";

	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it stays null until the first
	 * request starts.
	 */
	private ProgressDialog dialog;
	Activity activity;
	String xml;
	/**
	 * Filled by showDateDal and showDateAl in the form year-MM-dd 00:00:00.
	 */
	String dataRicettaDal = "";
	String dataRicettaAl = "";
	/**
	 * Path of the last generated PDF. It is empty until a request succeeds, and the view and share
	 * buttons read it.
	 */
	String CertificatoPdf="";
	String codEsenzione = "";
	String nonEsente = "1";
	String DescrizioneDiagnosi = "";
	String tipoCert="";
	
	String Civico = "";
 	String dataCompilazione;
 	String CFAssistito = "";
  
	
 	private static final String TAG = "Resp Invio malattia";
    List<String> pazientiList = null;
    ArrayAdapter adapter2 = null;
    /**
     * Parsed reply of the last request. The background step builds it, and onPostExecute completes
     * it before the PDF is made.
     */
    InvioRichiestaMalattia irm;
    /**
     * One HTTP client, reused by the report call in the background step.
     */
    final OkHttpClient client = new OkHttpClient();
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_invio_malattia);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Creazione Certificato");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.malattia);
        
		tvDisplayDateDal = findViewById(R.id.textViewIMDateDAl);
		tvDisplayDateAl = findViewById(R.id.textViewIMDateAl);
		tvStatus = findViewById(R.id.textViewStatoInvioIM);
		tvIDCert=findViewById(R.id.textViewProtocolloIM);
		
 		btnDal = findViewById(R.id.buttonIMChangeDal);
		btnDal.setOnClickListener(this);

		btnAl = findViewById(R.id.buttonIMChangeAl);
		btnAl.setOnClickListener(this);
		
		btnInvia = findViewById(R.id.buttonIMInviaMalattia);
		btnInvia.setOnClickListener(this);

		btnShare = findViewById(R.id.buttonShareCertificato);
		btnShare.setOnClickListener(this); 
		
		btnView = findViewById(R.id.buttonViewCertificato);
		btnView.setOnClickListener(this);
		
 		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 stores the month 1-based; onCreateDialog
		// subtracts 1 again for the picker.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		yearAl = calendar.get(Calendar.YEAR);
		monthAl = calendar.get(Calendar.MONTH) + 1;
		dayAl = calendar.get(Calendar.DAY_OF_MONTH);

		// Both dates start at today, and these calls also set dataRicettaDal and dataRicettaAl.
		showDateDal(year, month, day);
		showDateAl(yearAl, monthAl, dayAl);
   		
 		edtCognome = findViewById(R.id.editTextCognome_IM);
		edtCitta = findViewById(R.id.editTextCitta_IM);
		edtProvincia = findViewById(R.id.editTextProvincia_IM);
		edtTextDescrizioneDiagnosi = findViewById(R.id.editTextDescrizioneDiagnosi_IM);
		edtCitta = findViewById(R.id.editTextCitta_IM);
		edtCAP = findViewById(R.id.editTextCAP_IM);
		edtindirizzo = findViewById(R.id.editTextIndirizzo_IM);
		edtCivico = findViewById(R.id.editTextCivico_IM);
  		spinnerTipoCert = findViewById(R.id.spinnerTipoCert);
		AutoCompleteCF = findViewById(R.id.autoCompleteTextViewCF_IM);

		// The three certificate types. The adapter shows each name, and the val of the selected
		// item is what gets sent.
		StateSeparatore[] separatori = new StateSeparatore[3];
		separatori[0] = new StateSeparatore("INIZIO", "I");
		separatori[1] = new StateSeparatore("CONTINUAZIONE", "C");
		separatori[2] = new StateSeparatore("RICADUTA", "R");
		
		ArrayAdapter<StateSeparatore> 
		dataAdapter = new ArrayAdapter(
				this,
				android.R.layout.simple_spinner_dropdown_item, separatori);
		
		GestioneDBPazienti db = new GestioneDBPazienti(this);
		db.open();
		// The patient list is loaded once here. The autocomplete adapter and its text watcher are
		// attached only when the list has entries, so with an empty database typing a code fills
		// in nothing.
		String[] listaPazienti = db.RicercaPaziente("%");
		db.close();

		pazientiList = Arrays.asList(listaPazienti);
		if (listaPazienti.length > 0) { 
			adapter2 = new ArrayAdapter(this,
					android.R.layout.simple_dropdown_item_1line, pazientiList);
			AutoCompleteCF.setAdapter(adapter2);
			Log.i(TAG, "-> Ric pazienti.->()Ricerca  ");
			// A threshold of 1 shows suggestions from the first typed character.
			AutoCompleteCF.setThreshold(1);
			AutoCompleteCF.addTextChangedListener(new TextWatcher() { 
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.i(TAG, "-> Ric farm.->()Ricerca pazientiList"
							+ pazientiList.size());
					// Replaces the last suggestion with "User input:" plus the typed text in upper
					// case. The list comes from Arrays.asList, which allows set but not add, so
					// its size stays fixed.
					if (pazientiList.size() >= 1) {

						pazientiList.set(pazientiList.size() - 1,
								"User input:"
										+ AutoCompleteCF.getText().toString().toUpperCase());
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					Log.i(TAG, "-> Ric farm.->()beforeTextChanged ");
					// Clears the filled-in fields before every edit, so an address from a previous
					// match is not left next to a different code. The civic number field is
					// neither cleared here nor filled in afterTextChanged.
					edtCognome.setText("");
					edtindirizzo.setText("");
					edtCitta.setText("");
					edtProvincia.setText("");
					edtindirizzo.setText("");
					edtCAP.setText("");
				}

				@Override
				public void afterTextChanged(Editable s) {
					
					// Looks up the upper-cased text after every change. Fields are filled only
					// when exactly one row matches; a partial code with no match leaves them
					// empty.
					CFAssistito=AutoCompleteCF.getText().toString().toUpperCase();
					Log.i(TAG, "-> Ric farm.->()afterTextChanged " + CFAssistito);
					GestioneDBPazienti db = new GestioneDBPazienti(certInvioMalattia.this);
					db.open();
					Cursor mCursor = db.ottieniPaziente(CFAssistito);

					Log.i(TAG, "-> Ric farm.->afterTextChanged()mCursore.getCount() "+ mCursor.getCount());
					if (mCursor.getCount() == 1) {
						Log.i(TAG,"getCount "+ mCursor.getCount());
						Log.i(TAG, "afterTextChanged val cf:"+ mCursor.getString(mCursor.getColumnIndex("CF")));

						edtCognome.setText(mCursor.getString(mCursor
								.getColumnIndex("Cognome")));
						edtindirizzo.setText(mCursor.getString(mCursor
								.getColumnIndex("Indirizzo")));
						edtCitta.setText(mCursor.getString(mCursor
								.getColumnIndex("Citta")));
						edtCAP.setText(mCursor.getString(mCursor
								.getColumnIndex("CAP")));
						edtProvincia.setText(mCursor.getString(mCursor
								.getColumnIndex("Provincia")));
 					}
					// There is no early return, so the cursor and the database are closed after
					// every lookup.
					mCursor.close();
 					db.close();
				}
			});
		}
			
			
		
			

			// The type adapter is attached whether or not the patient list is empty.
			spinnerTipoCert.setAdapter(dataAdapter);
			
			spinnerTipoCert.setOnItemSelectedListener(this);				

			
			activity = this;
 			// When the activity is opened with a "CFAssistito" extra, setting the text fires the
 			// watcher, if one was attached, and that fills the address fields from the database.
 			Intent myIntent = getIntent(); // gets the previously created intent			 
			if (myIntent != null) {
				CFAssistito=myIntent.getStringExtra("CFAssistito");
				if(CFAssistito!=null){
					AutoCompleteCF.setText(CFAssistito);
				}
			}
 	}
	
	/**
	 * Copies the trimmed form values into the activity fields, then returns "OK" or the message of
	 * the first check that fails. The order of the checks decides which message is shown and which
	 * field gets focus. For example, with both surname and address empty, the surname message is
	 * returned and focus moves to the surname field.
	 */
	public String ConvalidaGUI() {
		String Result="";
		try {
 			CFAssistito=AutoCompleteCF.getText().toString().trim();
  			indirizzo=edtindirizzo.getText().toString().trim();
  			Civico=edtCivico.getText().toString().trim();
  			Cognome=edtCognome.getText().toString().trim();
  			CAP=edtCAP.getText().toString().trim();
 			Citta=edtCitta.getText().toString().trim();
 			Provincia=edtProvincia.getText().toString().trim();
 			DescrizioneDiagnosi=edtTextDescrizioneDiagnosi.getText().toString().trim();
  			
 			// The fiscal code check runs first, so an invalid code returns "CF non valido" without
 			// moving focus.
 			if (ValidatoreCodiceFiscale.CFvalido(CFAssistito) == false) {
 				throw new Exception("CF non valido");
 			}
 			
 			
 			// Reads the code again, upper-cased but not trimmed, and this replaces the trimmed
 			// value stored above.
 			CFAssistito=AutoCompleteCF.getText().toString().toUpperCase();
			
 			if (CFAssistito.isEmpty() || CFAssistito == null) {
				AutoCompleteCF.requestFocus();
				throw new Exception("CF obbligatorio");
			}
  			if (Cognome.isEmpty()) {
				edtCognome.requestFocus();
				throw new Exception("Cognome"+ "  reperibilita obbligatorio");
			}
			if (indirizzo.isEmpty() || indirizzo == null) {
				edtindirizzo.requestFocus();
				throw new Exception("Campo Indirizzo"+ "  obbligatorio");
			}

			if (Civico.isEmpty() || Civico == null) {
				edtCivico.requestFocus();
				throw new Exception("Campo Civico"
						+ "  obbligatorio( inserire SNC se non presente)");
			}
 			
			if (Provincia.isEmpty()) {
				edtProvincia.requestFocus();
				throw new Exception("Provincia"+ "   obbligatoria");
			}
			if (DescrizioneDiagnosi.isEmpty() || DescrizioneDiagnosi == null) {
				edtTextDescrizioneDiagnosi.requestFocus();
				throw new Exception("Campo Diagnosi"+ "  obbligatorio");
			}
 			// Reached only when no check threw. onClick compares the result against this same
 			// literal.
 			Result="OK";		
		} catch (Exception e) {
			Result=e.getMessage();
 		}
		return Result;
	}

	/**
	 * Sends only when there is a connected active network; otherwise it shows a toast and does
	 * nothing else. It encrypts the fiscal code and the stored PIN with RSAEncryptor, picks the
	 * endpoint from the "Demo" preference and starts InviaRichiesta.
	 */
	public void CreaRichiesta() {
		
		RSAEncryptor RSAE = new RSAEncryptor();
		final SharedPreferences MyPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
		if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
			Toast.makeText(this, "Attivare connessione dati", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
 				CFAssistito=AutoCompleteCF.getText().toString().toUpperCase();
				if (CFAssistito.isEmpty() || CFAssistito == null) {
					AutoCompleteCF.requestFocus();
					throw new Exception("CF non valido");
				}
  				// For example, selecting "CONTINUAZIONE" sets tipoCert to "C".
  				tipoCert = ((StateSeparatore) spinnerTipoCert.getSelectedItem()).val;
 
 				
 				
 				
 				try {
  					Log.i(TAG, "-> Ric farm.->()AutoCompleteCF "+ AutoCompleteCF.getText().toString());
  					Log.i(TAG, "-> Ric farm.->()AutoCompleteCF len "+ AutoCompleteCF.getText().toString());

 					
 					
  					String cript = RSAE.getEncryptedTextFromCertificateINPSFile(
 							AutoCompleteCF.getText().toString().toUpperCase(),getApplicationContext());
  					
  					Log.i(TAG, "-> Ric farm.->()CFAssistito : "+ AutoCompleteCF.getText().toString().toUpperCase());
  					Log.i(TAG, "-> Ric farm.->()pincode : ***");
					
  					
  					// The PIN is taken from preferences and encrypted the same way as the fiscal
  					// code.
  					String pincode = RSAE.getEncryptedTextFromCertificateINPSFile(
								MyPreferences.getString("pincode", "1234567890"),getApplicationContext());
  					
  					InvioRichiestaPrescrizione richiestaPrescrizione=new InvioRichiestaPrescrizione();
  					richiestaPrescrizione.CAP="";
  					richiestaPrescrizione.Citta="";
  					richiestaPrescrizione.indirizzo="";
  					richiestaPrescrizione.provincia="";
  					
 					// "Demo" defaults to true, so requests go to the test endpoint until that
 					// preference is set to false.
 					boolean Demo=MyPreferences.getBoolean("Demo", true);
					String url = "https://certservice.sanita.finanze.it/CertServiceWeb/CertificatiMedici";					
 					if(Demo){
  						url = "https://certservicetest.sanita.finanze.it/CertServiceWeb/CertificatiMedici";
					}
					
					
					// The parameter order is fixed by doInBackground: endpoint URL, action URI,
					// encrypted code, encrypted PIN.
					new InviaRichiesta().execute(url,
							"http://ws.cert.sanita.finanze.it/InviaMalattia",cript,pincode);

				} catch (NoSuchPaddingException e) {
					// On any encryption failure the stack trace is printed, no request is started
					// and the user sees no message.
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}

			} catch (CertificateException e1) {
				Log.i(TAG, "-> Ric farm.->()CertificateException ");
				e1.printStackTrace();
			} catch (java.io.IOException e2) {
				Log.i(TAG, "-> Ric farm.->()IOException "+ e2.getMessage());
			} catch (Exception ex) {
				// This also catches the empty-code check above and shows its message as a toast.
				Toast.makeText(certInvioMalattia.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
 		}
	}

	public void setDate(View view, int id) {
		// showDialog passes the id to onCreateDialog, which returns the matching date picker; the
		// view argument is not used.
		showDialog(id);
	}

	/**
	 * Dialog ids passed through showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID_DAL = 999;
	static final int DATE_DIALOG_ID_AL = 998;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonIMChangeDal:
			setDate(v, DATE_DIALOG_ID_DAL);
			break;
		case R.id.buttonIMChangeAl:
			setDate(v, DATE_DIALOG_ID_AL);
			break;
		case R.id.buttonIMInviaMalattia:
 			String convalidaGUI=ConvalidaGUI();
    		Log.i(TAG, "-> Ric farm.->()ConvalidaGUI "+convalidaGUI);
			// ConvalidaGUI returns this same "OK" literal on success and an exception message
			// otherwise, so the check holds only on success. On failure the message goes to the
			// status line and nothing is sent.
			if (convalidaGUI=="OK") {
				CreaRichiesta();
			}else{
				tvStatus.setText(convalidaGUI);
			}
   			break;
		case R.id.buttonShareCertificato:
 			// The share and view buttons become visible only after a successful request, by which
 			// time CertificatoPdf and irm are set.
 			ShareViaEmailPdf(CertificatoPdf,irm);
			
			break;
		case R.id.buttonViewCertificato:
 			viewPdf(CertificatoPdf);
			break;
		default:
			break;
		}
	}
 
	 
	/**
	 * Writes the PDF through PDFCreator into the directory returned by QuickstartPreferences and
	 * stores its path in CertificatoPdf. If it fails, a toast is shown and CertificatoPdf keeps
	 * its previous value.
	 */
	public void CreaPdfCertificatoMalattia(InvioRichiestaMalattia irm) {
		try {
			 			 
 			String fileDirectorypdf2=QuickstartPreferences.GetDirectoryPrescrizioniPdf2(getApplicationContext());
			CertificatoPdf=PDFCreator.CreaCertificatoPDFfromApi(
					fileDirectorypdf2,
					CFAssistito, irm,getApplicationContext());			
			File filestaff = new File(CertificatoPdf);
			boolean exist = filestaff.exists();
		} catch (Exception ex) {
			Log.i(TAG, "CreaPdfCertificatoMalattia:Exception" + ex.getMessage());
			Toast.makeText(
					this,
					"Errore durante la creazione del Pdf:\n"
							+ ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void viewPdf(String file) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {

 			File file2 = new File(file);
 			// Before Android N the file is passed as a file URI. From N on, the file, when it
 			// exists, is passed as a content URI from FileProvider, with the authority string the
 			// provider is registered under, plus grant flags so the viewer can open it. A missing
 			// file on N or later leaves the intent with no data.
 			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(file2), "application/pdf");
            } else {
                if (file2.exists()) {
					Uri pdfUri = FileProvider.getUriForFile(certInvioMalattia.this, "it.fensario.tsmed.provider", file2);
 					intent.setDataAndType(pdfUri,"application/pdf");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the view intent. "Si" opens the store page of
			// a PDF reader, and "No" only closes the dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setTitle("Nessuna applicazione per visualizzare PDF installata");
			alertDialogBuilder
					.setMessage("Vuoi scaricarla dal Play Store?")
					.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent2 = new Intent(
											Intent.ACTION_VIEW);
									intent2.setData(Uri
											.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
									startActivity(intent2);
								}
							})

					.setNegativeButton("No", null);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Builds the subject and body from irm and CFAssistito and attaches the file at
	 * CertificatoPdf. A recipient is added only when the patient database returns a non-null
	 * address. Any exception is only logged, so a failure shows nothing to the user.
	 */
	private void ShareViaEmailPdf(String pdfName, InvioRichiestaMalattia irm) {
 		Intent intent = new Intent(Intent.ACTION_VIEW);

		try { 		 
			String txtSubject="Certificato Malattia :" + CFAssistito + " - "+ irm.ana_Cognome +" "+ irm.ana_Nome+"\n";
			String txtEmailText="";
					
			txtEmailText += "CF assistito: " + CFAssistito + "\n";
			txtEmailText += "Protocollo: " + irm.Protocollo + "\n";
			txtEmailText += "Data inizio: " + irm.dataInizio + "\n";
			txtEmailText += "Data fine: " + irm.dataFine + "\n";
			txtEmailText += "Data rilascio: " + irm.dataRilascio + "\n";
			txtEmailText += "Tipo certificato: " + irm.tipoCertificato + "\n";

 			// The availability line joins the surname, address and civic number entered in the
 			// form.
 			txtEmailText += "Reperibilità : " + irm.rep_cognome + " - " + irm.rep_indirizzo + " " + irm.rep_civico + "\n"; 
 			txtEmailText += "Indirizzo: " + irm.rep_indirizzo + "\n";
 			 
			
 			txtEmailText += "\n";
 			txtEmailText += "\n";
			txtEmailText += "Stampato dall'app TS Med   https://play.google.com/store/apps/details?id=it.fensario.tsmed \n";
			
			intent = new Intent(Intent.ACTION_SEND);
			String recipient = "";
 			
 			GestioneDBPazienti db=new GestioneDBPazienti(this);
 			db.open();
 			
 			recipient=db.GetEmail(CFAssistito);
 			
			db.close();
			if(recipient!=null){
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { recipient });
			}
 			 
			intent.setType("application/pdf");

			intent.putExtra(Intent.EXTRA_SUBJECT, txtSubject);
			intent.putExtra(Intent.EXTRA_TEXT, txtEmailText);

			// Adds the new-task flag to the send intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

 			File file2 = new File(CertificatoPdf);
            // Picks the URI the same way as viewPdf, but grants read access only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file2));            }else{
                if (file2.exists()) {
					Uri pdfUri = FileProvider.getUriForFile(certInvioMalattia.this, "it.fensario.tsmed.provider", file2);
 					intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

 			
			startActivity(Intent.createChooser(intent, "Condividi via"));
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i(TAG, "-> Panel ()getMessage:" + ex.getMessage());
		}
	}
	 
	
 
	/**
	 * Zero-pads the month and day, so month 3 and day 5 give the year followed by "-03-05".
	 */
	private String showDate(int year, int month, int day) {
		StringBuilder dateStr=new StringBuilder()
		.append(year)
		.append("-")
		.append((month < 10) ? "0" + month : "" + month)
		.append("-")
		.append((day < 10) ? "0" + day : "" + day);

		return dateStr.toString();
	}

	/**
	 * Sets dataRicettaDal and shows the date as dd/MM/year. For example, day 7 and month 11 give
	 * "-11-07 00:00:00" after the year, and "07/11/" before it on screen.
	 */
	private void showDateDal(int year, int month, int day) {
		String mese = (month < 10) ? "0" + month : "" + month;
		String giorno = (day < 10) ? "0" + day : "" + day;
		dataRicettaDal = year + "-" + mese + "-" + giorno + " 00:00:00";
		tvDisplayDateDal.setText(new StringBuilder().append(giorno).append("/")
				.append(mese).append("/").append(year));
	}

	private void showDateAl(int year, int month, int day) {
		String mese = (month < 10) ? "0" + month : "" + month;
		String giorno = (day < 10) ? "0" + day : "" + day;
		dataRicettaAl = year + "-" + mese + "-" + giorno + " 00:00:00";
		tvDisplayDateAl.setText(new StringBuilder().append(giorno).append("/")
				.append(mese).append("/").append(year));
	}

	/**
	 * The picker reports a 0-based month, so 1 is added before it is stored and shown.
	 */
	private DatePickerDialog.OnDateSetListener myDateListenerDal = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int anno, int mese, int giorno) {
			// mese = month (0-based)
			year = anno;
			month = mese + 1;
			day = giorno;
			showDateDal(anno, mese + 1, giorno);
		}
	};

	/**
	 * Same as the start listener, but for the end date fields.
	 */
	private DatePickerDialog.OnDateSetListener myDateListenerAl = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int anno, int mese, int giorno) {
			// mese = month (0-based)
			yearAl = anno;
			monthAl = mese + 1;
			dayAl = giorno;
			showDateAl(anno, mese + 1, giorno);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID_DAL:
			// stored months are 1-based, the picker expects 0-based
			return new DatePickerDialog(this, myDateListenerDal, year, month - 1,
					day);

		case DATE_DIALOG_ID_AL:
			return new DatePickerDialog(this, myDateListenerAl, yearAl,
					monthAl - 1, dayAl);

		}

		return null;
	}

	/**
	 * Unlike showDate, nothing is padded here, so month 3 and minute 5 show as "-3-" and ":5".
	 */
	private String displayDate()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int sec= calendar.get(Calendar.SECOND);
		String ora= "" + year + "-" +month+ "-" + day + " " + hour +":"+minute+":"+sec;
		return ora;
	}


	/**
	 * Runs one request in three steps. onPreExecute shows the progress dialog. doInBackground
	 * calls the web service, parses the reply into irm and sends a report. onPostExecute updates
	 * the screen. The background step reads activity fields that the UI thread set before execute
	 * was called.
	 */
	private class InviaRichiesta extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strParamsIRP) {
			String ric = "";

			WS_SendRequest_TS ws = null;
			// Credentials and the region and health-authority codes come from preferences, with
			// built-in defaults when they are unset.
			SharedPreferences MyPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			 
			String CodFiscUtilizzatore = MyPreferences.getString("CFProprietario",
					"PROVAX00X00X000Y");

 			String UsernameWS = MyPreferences.getString("Username",
					"PROVAX00X00X000Y");
			String PasswordWS = MyPreferences.getString("Password", "Salve123");
  			String CodiceASL = MyPreferences.getString("CodiceASL", "204");

   			String CodRegione = MyPreferences.getString("CodRegione_list", "130");
 
  			
 			try {
 				Log.i(TAG, "-> WS_SendRequest_Invio Malattia->()irp params[0] "+ strParamsIRP[0]);
  				
 				// These two calls read the activity's picked dates. The local year, month and day
 				// declared below shadow those fields only from their declaration on, so this order
 				// matters.
 				String dataDal=showDate(year, month, day); 
    			String dataAl=showDate(yearAl, monthAl, dayAl);

    			
    			Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
  				// The issue date is always today.
  				String dataRilascio=showDate(year, month, day);
 			 				
   				ws = new WS_SendRequest_TS();

   				ric=ws.certInvioMalattia(getApplicationContext(),
						strParamsIRP[0],  strParamsIRP[1],  strParamsIRP[2], strParamsIRP[3],				    
   						CodFiscUtilizzatore, PasswordWS, CodRegione, CodiceASL,  "","F",  Cognome , 						
						indirizzo, "A", tipoCert,DescrizioneDiagnosi, false, false, dataRilascio,
 						dataDal, dataAl, tipoCert,  Provincia, Civico, CAP, Citta);
 				// irm is built from the raw XML of the reply, while ric, the value returned to
 				// onPostExecute, is what the service call produced.
 				xml=ws.getXml();
 				irm = new InvioRichiestaMalattia(xml);
 				
 				// If the report throws IOException, for example on a status outside the success
 				// range, it is caught below. ric was already set, so the reply still reaches
 				// onPostExecute.
 				sendSegnalazioneToServer("certificato_malattia_"+CFAssistito);
  
			} catch (IOException e) {
	    		Log.i(TAG, "-> Nuovaricetta IOException ->" + e.getMessage());
				e.printStackTrace();
			}
			 
			return ric;
		}
 
		@Override
		protected void onPostExecute(String ris) {
 
 
			// dialog was created in onPreExecute, which always runs before this step.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
 
			Log.i(TAG, "-> onPostExecute()Executed->" + ris);
			
			
			try {
				tvStatus.setText(ris);
				// A result code of "9999" or "Fallito" counts as failure. The error is shown, the
				// send button is enabled again and share and view are hidden, so the user can
				// resend.
				ResponseInvioCertificato response=new ResponseInvioCertificato(ris);
				Log.i(TAG, "-> onPostExecute()codEsitoInserimento->"+ response.getcodEsitoInserimento());
				Log.i(TAG, "-> onPostExecute()IDProtocollo->"+ response.IDProtocollo);
			 
 			if (response.getcodEsitoInserimento().equals("9999")
 					|| response.getcodEsitoInserimento().equals("Fallito")) {
 				tvStatus.setText(response.ErroreCertificato);
 				
 				btnInvia.setEnabled(true);
 				btnInvia.setVisibility(View.VISIBLE);
 				
 				btnShare.setEnabled(false);
 				btnShare.setVisibility(View.GONE);
 				btnView.setEnabled(false);
 				btnView.setVisibility(View.GONE);
 				
 			} else {
				// Success path: shows the protocol, hides the send button and reveals share and
				// view.
				getSupportActionBar().setIcon(R.drawable.ic_launcher_success);
 				tvStatus.setText("Protocollo creato con successo: ");
 				tvIDCert.setText("Prot.: "+response.IDProtocollo);
  	    		
	    		btnInvia.setEnabled(false);
	    		btnInvia.setVisibility(View.GONE);
	    		
	    		btnShare.setEnabled(true);
	    		btnShare.setVisibility(View.VISIBLE);
	    		
 	    		btnView.setEnabled(true);
	    		btnView.setVisibility(View.VISIBLE);	
 				
 				// irm is completed with the protocol and form values before the PDF is built. The
 				// availability address comes from the form, while residence and name come from the
 				// database only when exactly one patient row matches.
 				irm.Protocollo=response.IDProtocollo;
 				irm.CFAssistito=CFAssistito;
				
				irm.rep_cognome=edtCognome.getText().toString().trim();
				irm.rep_indirizzo=edtindirizzo.getText().toString().trim();
				irm.rep_civico=edtCivico.getText().toString().trim();
				irm.rep_cap=edtCAP.getText().toString().trim();
				irm.rep_comune=edtCitta.getText().toString().trim();
				irm.rep_provincia=edtProvincia.getText().toString().trim();
				
 				GestioneDBPazienti db=new GestioneDBPazienti(certInvioMalattia.this);

 				db.open();
 				Cursor mCursor=db.ottieniPaziente(CFAssistito);
 				
				if (mCursor.getCount()==1){
	 				irm.res_indirizzo=mCursor.getString(mCursor.getColumnIndex("Indirizzo"));
	 				irm.res_civico=mCursor.getString(mCursor.getColumnIndex("civico"));
	 				irm.res_comune=mCursor.getString(mCursor.getColumnIndex("Citta"));
	 				irm.res_cap=mCursor.getString(mCursor.getColumnIndex("CAP"));
	 				irm.res_provincia=mCursor.getString(mCursor.getColumnIndex("Provincia"));
	 				
	 				irm.ana_Nome=mCursor.getString(mCursor.getColumnIndex("Nome"));
	 				irm.ana_Cognome=mCursor.getString(mCursor.getColumnIndex("Cognome"));
	 				 				
 				}
 				
				// Called last so that the PDF sees the completed irm.
				CreaPdfCertificatoMalattia(irm);
				
 			}
			Log.i(TAG, "-> onPostExecute()prot->"+ irm.Protocollo);

  		} catch (Exception ex) {
 				
 			// Any exception here is only logged; the dialog has already been dismissed.
 			Log.i(TAG, "-> onPostExecute()Executed->" + ex.getMessage());
 				
		}

			
		}

		/**
		 * Builds a GET URL with a recipient, subject, empty attachment and a UTF-8 URL-encoded
		 * body holding the message and the two check results. The subject is appended without
		 * encoding. It throws IOException on an unsuccessful status and otherwise returns the
		 * status code as a string, for example "200".
		 */
		private String sendSegnalazioneToServer(String response) throws IOException {

			String url = "https://www.service.example/myapp/mytsservice.asmx/SendMailNet?";
			Utils utils=new Utils();
			String subject = "Segnalazione_from_TSMed-" + AppInfoUtil.getAppVersion(getApplicationContext()) + 
					AppInfoUtil.getDeviceId(getApplicationContext());

			String body = "Segnalazione from TSMed-" + AppInfoUtil.getAppVersion(getApplicationContext()) +
					" (" + AppInfoUtil.getDeviceId(getApplicationContext()) + ")" + "\n";
			try {
				body += "Messaggio :"
						+ response + "\n";
				body += "VerificaStep1: "	+ utils.VerificaStep1(getApplicationContext())
						+ "\n";
				body += "VerificaStep2: "	+ utils.VerificaStep2(getApplicationContext())
						+ "\n";
				url += "Destinatario=" + "assistenza@support.example";
				url += "&Subject=" + subject;
				url += "&Cc=" + "assistenza@support.example";

				url += "&FileAttach=";
				try {
					// If encoding fails, the Body parameter is left off the URL.
					body = URLEncoder.encode(body, "UTF-8");
					url += "&Body=" + body;
				} catch (UnsupportedEncodingException e) {

				}
				

			} catch (Exception ex) {
				Log.i(TAG, "-> Send ()ex:" + ex.getMessage());
				Log.i(TAG, "-> Send ()Body:" + body);

			}

			



			Request request = new Request.Builder().url(url).build();

			// This call is synchronous; it does not block the UI because it is only called from
			// doInBackground.
			Response response2 = client.newCall(request).execute();
			if (!response2.isSuccessful())
				throw new IOException("Unexpected code " + response2);

			return String.valueOf(response2.code());
			 
		}

		@Override
		protected void onPreExecute() {
			try {
 				// Runs on the UI thread before doInBackground, so the dialog exists by the time
 				// onPostExecute checks it.
 				dialog = new ProgressDialog(certInvioMalattia.this);
				dialog.setMessage("Attendere...Richiesta in corso");
				dialog.show();
 			} catch (Exception ex) {
 				Toast.makeText(certInvioMalattia.this, ex.getMessage(), Toast.LENGTH_SHORT).show();

 				switch(ex.getMessage()){
 				case "Cognome obbligatorio":
 				break; 
 				case "Nome obbligatorio":
 				break;
				}			
			}
		}

		

	}

	/**
	 * The selection is not handled here; CreaRichiesta reads the selected item when the request is
	 * sent.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
 
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	protected void onProgressUpdate(Void... values) {
 
	}

}
