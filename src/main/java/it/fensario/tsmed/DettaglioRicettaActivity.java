/*
 * Shows one prescription that was parsed from an XML string passed in the launching Intent, and
 * lets the user share it as plain text or cancel it through a web service. onCreate picks the
 * parser from the region code in the default shared preferences, fills the views and the item
 * list, and sets enableDelete from the decoded state text; onCreateOptionsMenu then reads that
 * flag to enable the cancel item. Confirming the cancel dialog calls CreaRichiesta, which checks
 * connectivity, encrypts the stored pin and starts InviaRichiesta. That task runs the request off
 * the main thread, then parses the reply, updates the state view and menu, and shows an outcome
 * dialog. The fields ri, menu, dialog and xml carry state between these steps.
 */
package it.fensario.tsmed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;

public class DettaglioRicettaActivity extends AppCompatActivity {
	private static final String TAG = "DettaglioRicettaActivi";
	/**
	 * Prescription parsed in onCreate; the share action, the cancel confirmation and CreaRichiesta
	 * all read it later, CreaRichiesta for the NRE sent in the request.
	 */
	ResponseVisualizzaRicetta ri;
	TextView tvtipoPrescrizione, tvCognNome, tvCap, tvdataCompilazione, tvstatoProcesso;
	TextView textViewDR_CodASL, textViewDR_CodRegione, tvcodAutenticazione, tvcodEsenzione, tvNRE, tvdescrizioneDiagnosi, tvIndirizzo;
	ListView listView;
	private ProgressDialog dialog;
	/**
	 * onCreate reads the intent extra into its own local variable, so this field is written only
	 * by InviaRichiesta, with the raw reply kept by the service wrapper.
	 */
	String xml ;
	/**
	 * Kept from onCreateOptionsMenu so that onPostExecute can disable the cancel item after a
	 * successful cancellation.
	 */
	Menu menu;
	/**
	 * Starts false, so any state text other than the four matched in onCreate leaves the cancel
	 * item disabled when the menu is built.
	 */
	boolean enableDelete = false;
	/**
	 * Holds one display line per prescription item; it backs the ArrayAdapter of the list view.
	 */
	ArrayList<String> listItems = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettaglio_ricetta);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		tvtipoPrescrizione = findViewById(R.id.textViewDR_TipoVisita);
		tvCognNome = findViewById(R.id.textViewDR_CognNome);
		tvCap = findViewById(R.id.textViewDR_Cap);
		textViewDR_CodASL = findViewById(R.id.textViewDR_CodASL);
		textViewDR_CodRegione = findViewById(R.id.textViewDR_CodRegione);
		tvdataCompilazione = findViewById(R.id.textViewDR_dataCompilazione);
		tvcodAutenticazione = findViewById(R.id.textViewDR_codAutenticazione);
		tvcodEsenzione = findViewById(R.id.textViewDR_CodEsenzione);
		tvdescrizioneDiagnosi = findViewById(R.id.textViewDR_DescrDiagnosi);
		tvstatoProcesso = findViewById(R.id.textViewDR_Stato);
		tvIndirizzo = findViewById(R.id.textViewDR_indirizzo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle("Dettaglio Ricetta");
		getSupportActionBar().setSubtitle("");
		getSupportActionBar().setLogo(R.drawable.ricetta2);
		getSupportActionBar().setHomeButtonEnabled(false);
		Intent intent = getIntent();
		if (intent != null) {

			String xml = intent.getStringExtra("xml");
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Falls back to "130" when no region has been chosen, which takes the second parser
			// group below.
			final String codRegione = sharedPref.getString("CodRegione_list", "130");
			Log.i(TAG, "-> WS_SendRequest_Ricetta esami->() CodiceRegione " + codRegione);
			// Code "010" parses with the SIRPE wrapper, and the listed codes parse with
			// ResponseVisualizzaRicetta directly; the same two groups of codes return in
			// doInBackground and onPostExecute, so a new region code must be added in all three
			// places.
			switch (codRegione) {
				case "010":
					WS_SendRequest_SIRPE wt = new WS_SendRequest_SIRPE();
					ri = wt.getResponseVisualizzaRicetta(xml);
					break;
				case "020":
				case "070":
				case "090":
				case "100":
				case "110":
				case "120":
				case "130":
				case "140":
				case "150":
				case "170":
				case "180":
				case "190":
				case "200":
					ri = new ResponseVisualizzaRicetta(xml);
					break;


			}
			getSupportActionBar().setTitle("NRE: " + ri.getNRE());

			if (ri.indirizzo != null) {
				tvIndirizzo.setText(ri.indirizzo);
			}
			if (ri.dataCompilazione != null) {

				tvdataCompilazione.setText(ri.dataCompilazione);
			}
			// Only "F" and "P" change the logo; any other type keeps the default logo set above.
			if (ri.tipoPrescrizione.equals("F")) {
				getSupportActionBar().setLogo(R.drawable.ic_menu_farmaci2);
			}
			if (ri.tipoPrescrizione.equals("P")) {
				getSupportActionBar().setLogo(R.drawable.esame2);
			}

			tvCognNome.setText(ri.cognNome);
			tvtipoPrescrizione.setText(ri.tipoPrescrizione.toString());
			tvcodAutenticazione.setText(ri.getcodAutenticazione());
			tvdescrizioneDiagnosi.setText(ri.descrizioneDiagnosi);
			tvcodEsenzione.setText(ri.codEsenzione);

			// The text returned here is matched word for word against the cases of the switch
			// below, so changing the wording in getStatoRicetta changes whether cancel is enabled.
			String stato = ri.getStatoRicetta(ri.statoProcesso);
			Log.i(TAG, "-> statoRicetta->()  " + stato);
			Log.i(TAG, "-> ri.statoProcesso->()  " + ri.statoProcesso);
			tvstatoProcesso.setText(stato);
			tvdescrizioneDiagnosi.setText(ri.descrizioneDiagnosi);
			textViewDR_CodASL.setText(ri.codASLAo);
			textViewDR_CodRegione.setText(ri.codRegione);
			listView = findViewById(R.id.ListDR_Prescriptions);

			// Each item becomes "code (quantity)" on one line and the description on the next,
			// e.g. code 12345 with qta 2 gives "12345 (2)" then " " plus the description.
			for (int i = 0; i < ri.Prescriptions.size(); i++) {
				PrescriptionItem prescription = ri.Prescriptions.get(i);

				listItems.add(prescription.codicePrestazione + " (" + prescription.qta + ")" + "\n " + prescription.Descrizione);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
			listView.setAdapter(adapter);
			// Four state texts enable cancellation; a state such as one already cancelled keeps
			// enableDelete false.
			switch (stato) {
				case "Singola prescrizione erogata":
					enableDelete = true;

					break;
				case "Ricetta sospesa":
					enableDelete = true;

					break;
				case "Ricetta da erogare":
					enableDelete = true;

					break;
				case "Ricetta in corso":
					enableDelete = true;

					break;
			}
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_dettaglio_ricetta, menu);
		// Stored so the menu can be reached after the asynchronous cancellation finishes.
		this.menu = menu;
		MenuItem item = menu.findItem(R.id.action_annulla_ricetta);
		// The item can only be found after inflating, and its enabled state reflects enableDelete
		// as set in onCreate.
		item.setEnabled(enableDelete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Any item other than share or cancel, the home button included, goes to onBackPressed and
		// closes the activity; the super call below runs in every case.
		switch (id) {
			case R.id.action_condividi_ricetta:

				try {


					// The subject carries the NRE and the patient name; the body lists doctor,
					// codes, state, diagnosis, items, patient and date, and a null field prints as
					// "null" through string concatenation.
					String emailBody = "";
					String subject = "";
					subject = "Ricetta Dematerializzata :" + ri.getNRE() + " - " + ri.cognNome + "\n";
					emailBody += "CF Medico: " + ri.cfMedico1 + "\n";
					emailBody += "Codice NRE: " + ri.getNRE() + "\n";
					emailBody += "Codice Autenticazione: " + ri.getcodAutenticazione() + "\n";
					emailBody += "CF medico : " + ri.cfMedico1 + " - " + ri.CognomeMedico + " " + ri.NomeMedico + "\n";
					emailBody += "Codice ASL: " + ri.codASLAo + "\n";
					emailBody += "Codice esenzione: " + ri.codEsenzione + "\n";
					String stato = ri.getStatoRicetta(ri.statoProcesso);
					emailBody += "Stato Ricetta: " + stato + "\n";
					emailBody += "Diagnosi: " + ri.descrizioneDiagnosi + "\n";
					emailBody += "Prescrizioni: " + "\n";
					// One line per item in the form "code, description Qta: n".
					for (int i = 0; i < ri.Prescriptions.size(); i++) {
						emailBody += ri.Prescriptions.get(i).codicePrestazione + ", " + ri.Prescriptions.get(i).Descrizione + " Qta: " + ri.Prescriptions.get(i).qta + "\n";
					}
					emailBody += "Cognome/Nome: " + ri.cognNome + "\n";

					emailBody += "Indirizzo: " + ri.indirizzo + "\n";
					emailBody += "Data ricetta: " + ri.dataCompilazione + "\n";
					emailBody += "\n";

					emailBody += "\n";
					emailBody += "Stampato dall'app TS MED" +
							"   .: WWW.esempio-app.example :. \n";
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");

					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sharingIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
					// The chooser lets the user pick the sending app; any exception while building
					// or starting it is only printed, so nothing is shared.
					startActivity(Intent.createChooser(sharingIntent, "Condividi via"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.action_annulla_ricetta:
				try {
					// The dialog cannot be dismissed by tapping outside, so the user must answer;
					// only "Si" starts the cancellation, and "No" just closes the dialog.
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Annulla Ricetta: " + ri.getNRE() + "\n" + "Diagnosi " + ri.descrizioneDiagnosi.toString() + " ");
					builder.setTitle("Confermi Annullamento Ricetta?");
					builder.setCancelable(false);
					builder.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {

										CreaRichiesta();

								}

							});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {

						}
					});

					builder.create().show();
				} catch (Exception e) {

				}
				break;
			default:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "Back Button Clicked");
		// Finishes the activity directly, so the toolbar's other items and the back key both end
		// here.
		this.finish();
	}

	protected void onProgressUpdate(Void... progress) {

	}

	public void CreaRichiesta() {
		new RSAEncryptor();
		String b64pin = "";
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String url = "";

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A request is sent only when an active network exists and reports itself connected;
		// otherwise the toast below is shown and nothing is started.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (isConnected) {
			try {

				try {
					// The stored pin is encrypted with the certificate through RSAEncryptor, and
					// the returned text is passed to the task as its fourth parameter.
					b64pin =
							RSAEncryptor.getEncryptedTextFromCertificateFile(sharedPref.getString("pincode", "1234567890"), getApplicationContext());

					// The Demo preference defaults to true, which selects the test endpoint rather
					// than the production one.
					Boolean demo = sharedPref.getBoolean("Demo", true);
					if (demo)
						url = "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";
					else
						url = "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";


					InviaRichiesta inserimento = new InviaRichiesta();
					// doInBackground reads positions 0, 1, 3 and 4 of these parameters: endpoint,
					// SOAP action, encrypted pin and NRE.
					inserimento.execute(url, "http://annullaprescritto.wsdl.dem.sanita.finanze.it/AnnullaPrescritto", "", b64pin, ri.getNRE(), "Cancella");
				} catch (NoSuchPaddingException e) {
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
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {

			} catch (Exception e) {

				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Attivare connessione dati", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the cancellation in three stages: onPreExecute shows the spinner on the UI thread,
	 * doInBackground makes the network call, and onPostExecute removes the spinner and reports the
	 * outcome.
	 */
	private class InviaRichiesta extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String url = params[0];
			String soapAction = params[1];
			String nre = "";
			String b64pin = params[3];
			nre = params[4];
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String password = sharedPref.getString("Password", "Salve123");

			try {
				String CodiceRegione = sharedPref.getString("CodRegione_list", "130");
				Log.i(TAG, "-> WS_SendRequest_DettaglioRicetta->() CodiceRegione " + CodiceRegione);
				// 010 (Piemonte) goes through the regional SIRPE service, the others through Sistema TS
				switch (CodiceRegione) {
					case "020":
					case "070":
					case "090":
					case "100":
					case "110":
					case "120":
					case "130":
					case "140":
					case "150":
					case "170":
					case "180":
					case "190":
					case "200":
						WS_SendRequest_TS wt = new WS_SendRequest_TS();
						String CFProprietario = sharedPref.getString("CFProprietario", "PROVAX00X00X000Y");
						password = sharedPref.getString("Password", "Salve123");
						Log.i(TAG, "-> WS_SendRequest_DettaglioRicetta->TS CodiceRegione " + CodiceRegione);
						result = wt.SendCancellazioneRicetta(url, soapAction, nre, b64pin, CFProprietario, password);
						// Keeps the wrapper's raw reply in the activity field after the call
						// returns.
						xml = wt.getXml();
						Log.i(TAG, "-> WS_SendRequest_AnnullamentoRicetta->() xml " + xml);
						break;
					case "010":
						String CFProprietarioL = sharedPref.getString("sirpe_CFProprietario", "PROVAX00X00X000Y");
						String UserL = sharedPref.getString("sirpe_Username", "PROVAX00X00X000Y");
						String PasswordL = sharedPref.getString("sirpe_Password", "Salve123");
						String pincodeL = sharedPref.getString("sirpe_pincode", "1234567890");
						String b64pincodeL = RSAEncryptor.getEncryptedTextFromCertificateFile( pincodeL, DettaglioRicettaActivity.this.getApplicationContext(),
								"PIEMONTE_PROD_PUBKEY_2020.cer");
						Log.i(TAG, "->Credenziali sirpe CFProprietario" + CFProprietarioL);
						Log.i(TAG, "->Credenziali sirpe Password" + "***");
						Log.i(TAG, "->Credenziali sirpe pincode" + "***");
						Log.i(TAG, "->Credenziali sirpe b64pincode" + b64pincodeL);
						String cfP = "";
						Log.i(TAG, "->Credenziali sirpe b64cfassistito" + cfP);
						Log.i(TAG, "->Credenziali sirpe url  https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/InvioPrescritto");
						url = "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/AnnullaPrescritto";
						WS_SendRequest_SIRPE st = new WS_SendRequest_SIRPE();
						result = st.SendCancellazioneRicetta(getApplicationContext(),url, soapAction, nre, b64pincodeL,
								CFProprietarioL,UserL,PasswordL);
						Log.i(TAG, "-> WS_SendRequest_Ricetta sirpe->()resp  " + result);
						xml = st.getXml();
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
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
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())
				dialog.dismiss();
			// A local ri shadows the field, so parsing the cancellation reply leaves the displayed
			// prescription untouched.
			ResponseAnnullaRicetta ri = new ResponseAnnullaRicetta();
			try {


				// A result containing this marker text produces no dialog at all. Any other text,
				// including the empty string returned when an exception was caught, is parsed; a
				// reply that cannot be read is reported.
				if (!result.contains("Fallito.Risposta server non valida")) {

					Log.i(TAG, "-> Annullamento Executed->result:" + result);
					String CodiceRegione = "";
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					CodiceRegione = sharedPref.getString("CodRegione_list", "130");
					switch (CodiceRegione) {

						case "020":
						case "070":
						case "090":
						case "100":
						case "110":
						case "120":
						case "130":
						case "140":
						case "150":
						case "170":
						case "180":
						case "190":
						case "200":
							ri = new ResponseAnnullaRicetta(result);
							break;
						case "010":
							WS_SendRequest_SIRPE wt = new WS_SendRequest_SIRPE();
							ri = wt.getResponseAnnullaRicetta(result);
							break;

					}
					Log.i(TAG, "-> Annullamento()ri.getcodEsitoInserimento()->" + ri.getcodEsitoInserimento());
					String StringMessage = "";
					String title = "";
					// "0000" marks success: the state view, the message and the disabled cancel
					// item all change. Any other code builds the message from every returned error
					// as "Esito (tipoErrore)", one per line, so two errors give two lines.
					switch (ri.getcodEsitoInserimento()) {
						case "0000":
							tvstatoProcesso.setText("Ricetta annullata dal Prescrittore");
							StringMessage = "Ricetta annullata con successo.";
							title = "Ricetta annullata";
							menu.findItem(R.id.action_annulla_ricetta).setEnabled(false);
							break;
						default:
							title = "Errore in fase d'annullamento";
							for (int i = 0; i < ri.errori.size(); i++) {
								ResponseAnnullaRicetta.ErroreRicetta errore = ri.errori.get(i);
								// The replacement of "Avviso" by a line break affects only the
								// log; the message below uses the original text.
								Log.i(TAG, "-> Annullamento()tipoErrore->" + errore.tipoErrore.toString().replace("Avviso", "\n"));
								StringMessage += errore.Esito.toString() + " (" + errore.tipoErrore.toString() + ") \n";
							}
							break;
					}
					// This local builder shadows the ProgressDialog field, which has already been
					// dismissed above.
					AlertDialog.Builder dialog = new AlertDialog.Builder(DettaglioRicettaActivity.this);
					dialog.setTitle(title);
					dialog.setMessage(StringMessage);
					dialog.setPositiveButton("OK", null);
					dialog.show();
				}
			} catch (Exception ex) {
				Toast.makeText(DettaglioRicettaActivity.this, "Annullamento non riuscito: nessuna risposta valida dal servizio", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// Created here on the UI thread so that onPostExecute can dismiss it once the
				// background call returns.
				dialog = new ProgressDialog(DettaglioRicettaActivity.this);
				dialog.setMessage("Attendere...Operazione in corso");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();

			} catch (Exception ex) {
				Toast.makeText(DettaglioRicettaActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				switch (ex.getMessage()) {
					case "Cognome obbligatorio":
						break;
					case "Nome obbligatorio":
						break;
				}
			}
		}
	}
}
