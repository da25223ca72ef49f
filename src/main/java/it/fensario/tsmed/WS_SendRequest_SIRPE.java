/*
 * Builds SOAP request envelopes for a prescription web service, posts them over HTTPS with Basic
 * authorization, and turns the XML replies into response objects. Each Send method opens its
 * connection and installs a socket factory built by SslUtils from a certificate asset, plus a
 * hostname verifier. It then builds the envelope into the shared parxml field, posts it and
 * returns the body as one string. On a non-200 status, all senders except SendVisualizzaRicetta
 * prefix the error body with the marker "Fallito.Risposta server non valida". The getResponse
 * parsers test for that marker and strip its 34 characters before reading the SOAP faultstring.
 * The two prescription senders take the next NRE from GestioneDBLotti before building the
 * envelope, and every parser catches its own exceptions and returns whatever fields it filled.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ixvara.sslutilsandroid.SslUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances keep mutable state between calls: parxml, host and ErroriRicetteList. Two requests
 * sent through one instance at the same time would overwrite each other's parxml.
 */
public class WS_SendRequest_SIRPE {
    /**
     * Written only by SendRichiestaLottiNRE and SendRicettaFarmacologica and sent there as the
     * Host header. The other senders declare a local variable with the same name, which hides this
     * field, so they leave it unchanged.
     */
    public String host = "";
    private static final String TAG = "WS_SendRequest_SIRPE";
    /**
     * Logs each call and returns true for any hostname and session.
     */
    final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "WS_SendRequest the verify");
            return true;
        }
    };

    /**
     * Appended to by getResponseVisualizzaRicetta and getResponseAnnullaRicetta, while the other
     * two parsers fill the list held by their response object. Nothing in this class clears it, so
     * entries pile up across calls on the same instance.
     */
    private ArrayList<HashMap<String, String>> ErroriRicetteList = new ArrayList<>();
    /**
     * Holds the envelope text of the most recent Send call and is replaced wholesale by the next
     * one; getXml exposes it.
     */
    String parxml;


    /**
     * Returns null until a Send method has run on this instance; afterwards it returns the last
     * request body, which is useful for logging or showing what was sent.
     */
    public String getXml() {
        return parxml;
    }

    /**
     * Each service has a test and a production endpoint. Several senders compare the Url argument
     * to the test constant with equals to pick their TLS setup, so a caller must pass the
     * constant's exact string for that branch to be taken.
     */
    public static final String SIRPE_ElencoSintetico_test = "https://tst-gw1.csi.it:1444/REL/service/elencoSintetico";
    public static final String SIRPE_DPCM_ElencoSintetico = "https://svc-sanita-internet.reteunitaria.piemonte.it/REL/service/elencoSintetico";

    public static final String SIRPE_ElencoAnalitico_test = "https://tst-gw1.csi.it:1444/REL/service/elencoAnalitico";
    public static final String SIRPE_DPCM_ElencoAnalitico = " https://svc-sanita-internet.reteunitaria.piemonte.it/REL/service/elencoAnalitico"; // inizia co spazio????

    public static final String SIRPE_InvioTelematico_test = "https://tst-gw1.csi.it:1444/REL/service/invioTelematicoSanita";
    public static final String SIRPE_DPCM_InvioTelematicoSanita = "https://svc-sanita-internet.reteunitaria.piemonte.it/REL/service/invioTelematicoSanita";

    public static final String SIRPE_RichiestaLotto_test = "https://tst-gw1.csi.it:1444/REL/service/richiestaLotto";
    public static final String SIRPE_RichiestaLotto_prod = "https://svc-sanita-internet.reteunitaria.piemonte.it/REL/service/richiestaLotto";

    public static final String SIRPE_InterrogaNREUtilizzati_prod = "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/InterrogaNreUtilizzati";

    public static final String SIRPE_InterrogaNREUtilizzati_test = "https://tst-gw1.csi.it:1444/DEM/Prescritto/InterrogaNreUtilizzati";

    public static final String SIRPE_InvioPrescrizione_prod = "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/InvioPrescritto";
    public static final String SIRPE_InvioPrescrizione_test = "https://tst-gw1.csi.it:1444/DEM/Prescritto/InvioPrescritto";

    public static final String SIRPE_VisualizzaPrescrizione_prod = "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/VisualizzaPrescritto";
    public static final String SIRPE_VisualizzaPrescrizione_test = "https://tst-gw1.csi.it:1444/DEM/Prescritto/VisualizzaPrescritto";

    public static final String SIRPE_AnnullamentoPrescrizione_prod = "https://svc-sanita-internet.reteunitaria.piemonte.it/DEM/Prescritto/AnnullaPrescritto";
    public static final String SIRPE_AnnullamentoPrescrizione_test = "https://tst-gw1.csi.it:1444/DEM/Prescritto/AnnullaPrescritto";

    /**
     * Opens a fixed certificate asset through the application context's AssetManager. If opening
     * fails, it prints the stack trace and returns null, so callers must check for null. The
     * caller owns the returned stream and must close it.
     */
    InputStream getCert(Context context, String cer) {
        AssetManager assetManager = context.getApplicationContext().getAssets();

        // Get input stream to the file
        InputStream caInput = null;
        try {
            caInput = assetManager.open("SanitelCF.cer");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return caInput;
    }


    public static final String TEXT_FIELD = "text";
    private static String text = "hello";
    private static Boolean selective;

    /**
     * Parses an InvioPrescritto reply into a ResponseInvioRicetta and never returns null. Any
     * exception is logged and swallowed, so the caller receives an object filled only up to the
     * step that failed.
     */
    ResponseInvioRicetta getResponseInvioRicetta(String xml) {
        ResponseInvioRicetta ri = new ResponseInvioRicetta();

        XMLParser parser = new XMLParser();

        try {

            // The marker is exactly 34 characters long: "Fallito." is 8, "Risposta" brings it to
            // 16, and " server non valida" adds 18. That is why substring(34) below leaves only
            // the server's own body.
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                // Worked example: "Fallito.Risposta server non valida<soap:Envelope>…" becomes
                // "<soap:Envelope>…", which is then parsed as XML.
                ri.xml = xml.substring(34);
                Document doc = parser.getDomElement(ri.xml);
                ri.codEsitoInserimento = "Fallito";
                // Takes the first faultstring element. If there is none, item(0) is null and
                // getTextContent throws, which the outer catch swallows, leaving ContentText unset
                // but codEsitoInserimento already set to "Fallito".
                ri.ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
            } else {
                ri.xml = xml;
                Document doc = parser.getDomElement(xml);
                // getElementsByTagName matches the qualified name literally, prefix included. A
                // reply that used a different namespace prefix would find nothing here, throw on
                // the null item, and end parsing with only xml set.
                ri.codEsitoInserimento = doc.getElementsByTagName("ns4:codEsitoInserimento").item(0).getTextContent();
                // Only the codes 0000 and 0001 fill the detail fields; 9999 and any other code
                // leave them unset. Whatever the code, the error and Comunicazione loops below
                // still run.
                switch (ri.codEsitoInserimento) {

                    // Direct lookups: if any of the four elements is missing, the exception skips
                    // the remaining fields and both loops below.
                    case "0000":
                        ri.codAutenticazione = doc.getElementsByTagName("ns4:codAutenticazione").item(0).getTextContent();
                        ri.dataInserimento = doc.getElementsByTagName("ns4:dataInserimento").item(0).getTextContent();
                        ri.nre = doc.getElementsByTagName("ns4:nre").item(0).getTextContent();
                        ri.pdfPromemoria = doc.getElementsByTagName("ns4:pdfPromemoria").item(0).getTextContent();

                        break;
                    // Reads the same four values as 0000, but through XMLParser.getValue on the
                    // document element instead of direct lookups.
                    case "0001":
                        ri.codAutenticazione = parser.getValue(doc.getDocumentElement(), "ns4:codAutenticazione");
                        ri.dataInserimento = parser.getValue(doc.getDocumentElement(), "ns4:dataInserimento");
                        ri.nre = parser.getValue(doc.getDocumentElement(), "ns4:nre");
                        ri.pdfPromemoria = parser.getValue(doc.getDocumentElement(), "ns4:pdfPromemoria");

                        break;
                    case "9999":

                        break;

                    default:
                        break;

                }


                // Each ElencoErroriRicette element yields one map and one ErroreRicetta object.
                // Both are added in the same iteration, so ErroriRicetteList and errori stay
                // index-aligned.
                NodeList nl = doc.getElementsByTagName("ns4:ElencoErroriRicette");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    HashMap<String, String> theErroriRicette = new HashMap<>();
                    Element element = (Element) nl.item(i);

                    // adding each child node to HashMap key => value
                    Log.i(TAG, "-> onPostExecute()ErroreRicetta->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> onPostExecute()codEsito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:codEsito"));
                    Log.i(TAG, "-> onPostExecute()Esito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:esito"));
                    Log.i(TAG, "-> onPostExecute()Esito getTextContent->" + String.valueOf(i) + " " + element.getTextContent());


                    String ErroreRicetta = parser.getValue(element, "ns2:ErroreRicetta");
                    String codEsito = parser.getValue(element, "ns2:codEsito");
                    String Esito = parser.getValue(element, "ns2:esito");
                    String tipoErrore = parser.getValue(element, "ns2:tipoErrore");


                    theErroriRicette.put("ErroreRicetta", ErroreRicetta);
                    theErroriRicette.put("codEsito", codEsito);
                    theErroriRicette.put("Esito", Esito);
                    // getTextContent concatenates the text of all descendants, so this entry holds
                    // every child value run together, with no separators.
                    theErroriRicette.put("TextContent", element.getTextContent());

                    // Constructor order is code, outcome text, progPresc, then tipoErrore;
                    // progPresc is looked up directly and is not kept in a local variable.
                    ResponseInvioRicetta.ErroreRicetta rr = new ResponseInvioRicetta.ErroreRicetta(codEsito, Esito, parser.getValue(element, "ns2:progPresc"), tipoErrore);
                    ri.errori.add(rr);


                    // adding HashList to ArrayList
                    ri.ErroriRicetteList.add(theErroriRicette);
                }


                // Comunicazione elements carry code/message pairs. Codes 0199 and 0198 are also
                // copied into the doctor's surname and first-name fields.
                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element element = (Element) nlComunicazioni.item(i);

                    String codice = parser.getValue(element, "ns2:codice");
                    String messaggio = parser.getValue(element, "ns2:messaggio");


                    Log.i(TAG, "-> onPostExecute()nlComunicazioni-codice>" + String.valueOf(i) + " " + codice);
                    Log.i(TAG, "-> onPostExecute()nlComunicazioni-messaggio>" + String.valueOf(i) + " " + messaggio);
                    // substring(15) keeps the message after its first 15 characters; for a
                    // 20-character message the last 5 remain. A shorter message throws, and the
                    // outer catch then stops the loop, so later communications are not added.
                    if (codice.equals("0199"))
                        ri.CognomeMedico = messaggio.substring(15);
                    // Same idea with a 12-character cut. For example, a 17-character message
                    // leaves its last 5 characters in NomeMedico.
                    if (codice.equals("0198"))
                        ri.NomeMedico = messaggio.substring(12);


                    ResponseInvioRicetta.Comunicazione C = new ResponseInvioRicetta.Comunicazione(codice, messaggio);
                    ri.comunicazioni.add(C);

                }

            }

        } catch (Exception ex) {
            // Prints the stack trace and also logs the message; the partly filled object is still
            // returned below.
            ex.printStackTrace();
            Log.i(TAG, "-> getResponseInvioRicetta() Exception->" + ex.getMessage());
        }


        return ri;
    }

    /**
     * Parses an InterrogaNreUtilizzati reply into a ResponseInterrogaNreUtilizzati: the result
     * code, one Ricetta per used-NRE record, the errors and the communications. Exceptions are
     * logged and swallowed.
     */
    ResponseInterrogaNreUtilizzati getResponseInterrogaNreUtilizzati(String xml) {
        ResponseInterrogaNreUtilizzati ri = new ResponseInterrogaNreUtilizzati();

        XMLParser parser = new XMLParser();
        try {

            // Same 34-character marker test as getResponseInvioRicetta.
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                ri.xml = xml.substring(34);
                Log.i(TAG, "-> getResponseInterrogaNreUtilizzati()  ri.xml():->" + ri.xml);
                Document doc = parser.getDomElement(ri.xml);
                // Unlike the insert and view parsers, which store "Fallito", this one stores
                // "9999" as the result code for a transport-level failure. Callers must test for
                // that value here.
                ri.codEsitoInterrogazione = "9999";
                Log.i(TAG, "-> getResponseInterrogaNreUtilizzati()  ri.codEsitoInterrogazione1():->" + ri.codEsitoInterrogazione);
                ri.ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
            } else {

                ri.xml = xml;
                Document doc = parser.getDomElement(xml);
                // The result code is read from the ns2 namespace, unlike the ns4 prefix used by
                // getResponseInvioRicetta. If it is absent, the exception skips every loop below.
                ri.codEsitoInterrogazione = doc.getElementsByTagName("ns2:codEsitoInterrogaNreUtilizzati").item(0).getTextContent();
                Log.i(TAG, "-> getResponseInterrogaNreUtilizzati()  ri.codEsitoInterrogazione1():->" + ri.codEsitoInterrogazione);
                // The cases only log; no field depends on the code, and the record loop below runs
                // regardless.
                switch (ri.codEsitoInterrogazione) {

                    case "0000":
                        Log.i(TAG, "onPostExecuteInterrogazione-> codEsitoInterrogazione()" + ri.codEsitoInterrogazione);
                        break;
                    case "0001":


                        break;
                    case "9999":


                        break;

                    default:
                        Log.i(TAG, "onPostExecuteInterrogazione-> default()" + ri.codEsitoInterrogazione);
                        break;

                }



                // Each ns3:NreUtilRecord becomes one Ricetta built from six values in a fixed
                // constructor order: nre, compilation date, prescription type, authentication
                // code, patient fiscal code, batch.
                NodeList ElencoNreUtilRecord = doc.getElementsByTagName("ns3:NreUtilRecord");
                Log.i(TAG, "onPostExecute-> ElencoNreUtilRecord.getLength()" + ElencoNreUtilRecord.getLength());



                for (int i = 0; i < ElencoNreUtilRecord.getLength(); i++) {

                    Element element = (Element) ElencoNreUtilRecord.item(i);
                    String nre = parser.getValue(element, "ns3:nre");
                    String ns3_dataCompilazioneRicetta = parser.getValue(element, "ns3:dataCompilazioneRicetta");
                    String ns3_tipoPrescrizione = parser.getValue(element, "ns3:tipoPrescrizione");
                    String ns3_codAutenticazione = parser.getValue(element, "ns3:codAutenticazione");
                    String ns3_cfAssistito = parser.getValue(element, "ns3:cfAssistito");
                    String ns3_lotto = parser.getValue(element, "ns3:lotto");
                    Log.i(TAG, "onPostExecute-> ElencoNreUtilRecord.nre()" + nre + "- " + ns3_cfAssistito + "- " + ns3_dataCompilazioneRicetta);
                    ResponseInterrogaNreUtilizzati.Ricetta r = new ResponseInterrogaNreUtilizzati.Ricetta(nre, ns3_dataCompilazioneRicetta, ns3_tipoPrescrizione, ns3_codAutenticazione, ns3_cfAssistito, ns3_lotto);
                    ri.Ricette.add(r);

                }

                // Iterates ns2:ErroreRicetta elements directly, not the ElencoErroriRicette
                // container used by getResponseInvioRicetta. The child lookup for
                // "ns2:ErroreRicetta" inside each one therefore searches beneath the element
                // itself.
                NodeList nl = doc.getElementsByTagName("ns2:ErroreRicetta");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    HashMap<String, String> theErroriRicette = new HashMap<>();
                    Element element = (Element) nl.item(i);

                    // adding each child node to HashMap key => value
                    Log.i(TAG, "-> onPostExecute()ErroreRicetta->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> onPostExecute()codEsito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:codEsito"));
                    Log.i(TAG, "-> onPostExecute()Esito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:esito"));
                    Log.i(TAG, "-> onPostExecute()Esito getTextContent->" + String.valueOf(i) + " " + element.getTextContent());


                    String ErroreRicetta = parser.getValue(element, "ns2:ErroreRicetta");
                    String codEsito = parser.getValue(element, "ns2:codEsito");
                    // Unlike getResponseInvioRicetta, tipoErrore is not kept in a local variable;
                    // it is read inline in the constructor call below.
                    String Esito = parser.getValue(element, "ns2:esito");

                    theErroriRicette.put("ErroreRicetta", ErroreRicetta);
                    theErroriRicette.put("codEsito", codEsito);
                    theErroriRicette.put("Esito", Esito);
                    theErroriRicette.put("TextContent", element.getTextContent());

                    ResponseInterrogaNreUtilizzati.ErroreRicetta rr = new ResponseInterrogaNreUtilizzati.ErroreRicetta(codEsito, Esito, parser.getValue(element, "ns2:progPresc"), parser.getValue(element, "ns2:tipoErrore"));
                    ri.errori.add(rr);

                    // adding HashList to ArrayList
                    ri.ErroriRicetteList.add(theErroriRicette);
                }

                // Same code/message handling as in getResponseInvioRicetta, including the 15- and
                // 12-character cuts for 0199 and 0198.
                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element element = (Element) nlComunicazioni.item(i);

                    String codice = parser.getValue(element, "ns2:codice");
                    String messaggio = parser.getValue(element, "ns2:messaggio");


                    if (codice.equals("0199"))
                        ri.CognomeMedico = messaggio.substring(15);
                    if (codice.equals("0198"))
                        ri.NomeMedico = messaggio.substring(12);


                    ResponseInterrogaNreUtilizzati.Comunicazione C = new ResponseInterrogaNreUtilizzati.Comunicazione(codice, messaggio);
                    ri.comunicazioni.add(C);

                }


            }

        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace.
            Log.i(TAG, "WS sirpe->Exception" + e.getMessage());
        }


        return ri;
    }


    /**
     * The fully qualified name selects the package-level ResponseRichiestaLotti. Inside this class
     * the simple name resolves to the nested class declared at the bottom, which has no
     * no-argument constructor.
     */
    it.fensario.tsmed.ResponseRichiestaLotti getResponseRichiestaLotti(String xml) {
        it.fensario.tsmed.ResponseRichiestaLotti ri = new it.fensario.tsmed.ResponseRichiestaLotti();

        XMLParser parser = new XMLParser();
        try {
            // On a marker-prefixed reply, only xml, the "9999" code and the faultstring are
            // filled; the batch fields stay as the class initialises them.
            if (xml.startsWith("Fallito.Risposta server non valida")) {
                ri.xml = xml.substring(34);
                Document doc = parser.getDomElement(ri.xml);
                ri.codEsitoInterrogazione = "9999";
                Log.i(TAG, "-> ResponseRichiestaLotti()  avvio->" + ri.xml);
                ri.ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                Log.i(TAG, "-> ResponseRichiestaLotti()  ContentText():->" + ri.ContentText);
                Log.i(TAG, "-> ResponseRichiestaLotti()  codEsitoInterrogazione():->" + ri.codEsitoInterrogazione);
            } else {
                // The success path does not store the reply in ri.xml. The five reads run in
                // order, and the first missing element throws, leaving every later field unset.
                Document doc = parser.getDomElement(xml);
                ri.CodEsito = doc.getElementsByTagName("ns2:CodEsito").item(0).getTextContent();
                ri.CodRegione = doc.getElementsByTagName("ns2:CodRegione").item(0).getTextContent();
                ri.CodRagLotto = doc.getElementsByTagName("ns2:CodRagLotto").item(0).getTextContent();
                ri.IdentificativoLotto = doc.getElementsByTagName("ns2:IdentificativoLotto").item(0).getTextContent();
                ri.CodLotto = doc.getElementsByTagName("ns2:CodLotto").item(0).getTextContent();
            }

        } catch (Exception e) {
            Log.i(TAG, "ResponseRichiestaLotti Excp " + e.getMessage());
        }


        return ri;
    }


    /**
     * Parses a VisualizzaPrescritto reply into a ResponseVisualizzaRicetta. Most header fields are
     * read only if present, then prescription lines, errors and communications are collected. A
     * failure in a line or loop ends parsing there.
     */
    ResponseVisualizzaRicetta getResponseVisualizzaRicetta(String xml) {
        ResponseVisualizzaRicetta ri = new ResponseVisualizzaRicetta();

        XMLParser parser = new XMLParser();
        try {

            if (xml.startsWith("Fallito.Risposta server non valida")) {
                ri.xml = xml.substring(34);
                Document doc = parser.getDomElement(ri.xml);
                ri.codEsitoInterrogazione = "Fallito";
                ri.ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
            } else {
                ri.xml = xml;
                Document doc = parser.getDomElement(xml);

                // Each optional header element is guarded by a null check on item(0), so a missing
                // element leaves that field unset instead of aborting the parse.
                if (doc.getElementsByTagName("ns2:nre").item(0) != null)
                    ri.nre = doc.getElementsByTagName("ns2:nre").item(0).getTextContent();
                if (doc.getElementsByTagName("ns2:dataCompilazione").item(0) != null) {

                    String datecomp = doc.getElementsByTagName("ns2:dataCompilazione").item(0).getTextContent();
                    // The date is parsed only to validate it; the parsed Date is discarded and the
                    // original string stored. For example, "2021-05-04 10:30:00" is kept, while
                    // "04/05/2021" raises ParseException and leaves dataCompilazione unset.
                    // Because parse(String) accepts a valid prefix, "2021-05-04 10:30:00.0" is
                    // also kept.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        sdf.parse(datecomp);
                        ri.dataCompilazione = datecomp;
                        Log.i(TAG, "-> onPostExecute() ns2:dataCompilazione()dataCompilazione:->" + ri.dataCompilazione);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        Log.i(TAG, "-> onPostExecute() ns2:dataCompilazione()ParseException:->" + ex.getMessage());
                    }

                }

                // the element may be missing
                try {
                    // The local try guards against failures beyond the null check; any exception
                    // here is ignored and parsing continues.
                    if (doc.getElementsByTagName("ns2:cognNome").item(0) != null) {
                        ri.cognNome = doc.getElementsByTagName("ns2:cognNome").item(0).getTextContent();
                    }
                } catch (Exception ex) {

                }

                // Like the other guarded reads, a missing cfMedico1 element just leaves the field
                // at its previous value.
                if (doc.getElementsByTagName("ns2:cfMedico1").item(0) != null) {

                    ri.cfMedico1 = doc.getElementsByTagName("ns2:cfMedico1").item(0).getTextContent();

                }

                if (doc.getElementsByTagName("ns2:codASLAo").item(0) != null) {

                    ri.codASLAo = doc.getElementsByTagName("ns2:codASLAo").item(0).getTextContent();

                }

                if (doc.getElementsByTagName("ns2:codRegione").item(0) != null) {

                    ri.codRegione = doc.getElementsByTagName("ns2:codRegione").item(0).getTextContent();

                }

                if (doc.getElementsByTagName("ns2:tipoPrescrizione").item(0) != null) {

                    ri.tipoPrescrizione = doc.getElementsByTagName("ns2:tipoPrescrizione").item(0).getTextContent();

                }

                // The try and the null check both let a missing or unreadable exemption code be
                // skipped without stopping the parse.
                try {
                    if (doc.getElementsByTagName("ns2:codEsenzione").item(0) != null) {

                        ri.codEsenzione = doc.getElementsByTagName("ns2:codEsenzione").item(0).getTextContent();

                    }

                } catch (Exception ex) {

                }

                try {
                    if (doc.getElementsByTagName("ns2:descrizioneDiagnosi").item(0) != null) {

                        ri.descrizioneDiagnosi = doc.getElementsByTagName("ns2:descrizioneDiagnosi").item(0).getTextContent();

                    }
                } catch (Exception ex) {

                }

                if (doc.getElementsByTagName("ns2:tipoVisita").item(0) != null) {

                    ri.tipoVisita = doc.getElementsByTagName("ns2:tipoVisita").item(0).getTextContent();

                }

                if (doc.getElementsByTagName("ns2:statoProcesso").item(0) != null) {

                    ri.statoProcesso = doc.getElementsByTagName("ns2:statoProcesso").item(0).getTextContent();

                }


                if (doc.getElementsByTagName("ns2:codAutenticazione").item(0) != null) {

                    ri.codAutenticazione = doc.getElementsByTagName("ns2:codAutenticazione").item(0).getTextContent();

                }

                // The visualisation result code is stored only if present; it is not used for any
                // decision in this method.
                if (doc.getElementsByTagName("ns2:codEsitoVisualizzazione").item(0) != null) {

                    ri.codEsitoVisualizzazione = doc.getElementsByTagName("ns2:codEsitoVisualizzazione").item(0).getTextContent();

                }

                // There is no null check here; if the element is missing, the NullPointerException
                // is caught locally and parsing continues with the lines below.
                try {

                    ri.oscuramDati = doc.getElementsByTagName("ns2:oscuramDati").item(0).getTextContent();

                } catch (Exception ex) {

                }


                // The cases are empty, and this branch of the method never assigns the value being
                // switched on.
                switch (ri.codEsitoInterrogazione) {

                    case "0000":


                        break;
                    case "0001":


                        break;
                    case "9999":


                        break;

                }
                // The DettaglioPrescrizione lines are read according to ri.tipoPrescrizione: "F"
                // gives drug lines and "P" gives exam lines. Any other value, including an empty
                // one, adds no items.
                NodeList DettaglioPrescrizione = doc.getElementsByTagName("ns3:DettaglioPrescrizione");


                for (int i = 0; i < DettaglioPrescrizione.getLength(); i++) {

                    Element element = (Element) DettaglioPrescrizione.item(i);

                    switch (ri.tipoPrescrizione) {
                        case "F": {
                            String codProdPrest = parser.getValue(element, "ns3:codProdPrest");
                            String descrGruppoEquival = parser.getValue(element, "ns3:descrGruppoEquival");
                            String codGruppoEquival = parser.getValue(element, "ns3:codGruppoEquival");
                            String notaProd = parser.getValue(element, "ns3:notaProd");
                            String descrizione = parser.getValue(element, "ns3:descrProdPrest");
                            String stringQta = parser.getValue(element, "ns3:quantita");
                            // parseInt throws NumberFormatException for an empty or non-numeric
                            // quantity. The outer catch then abandons the remaining lines and the
                            // error and communication loops.
                            int qta = Integer.parseInt(stringQta);
                            // The equivalence-group description wins when it is non-empty,
                            // otherwise the product description is used. For example, group ""
                            // with product "ABC 10mg" gives "ABC 10mg". The last two arguments are
                            // an empty string and the fixed text "descrizione2".
                            PrescriptionItem p = new PrescriptionItem(descrGruppoEquival.isEmpty() ? descrizione : descrGruppoEquival, codProdPrest, codGruppoEquival, qta, notaProd, "", "descrizione2");
                            ri.Prescriptions.add(p);
                            break;
                        }

                        case "P": {
                            String codProdPrest = parser.getValue(element, "ns3:codProdPrest");
                            String descrProdPrest = parser.getValue(element, "ns3:descrProdPrest");
                            String codCatalogoPrescr = parser.getValue(element, "ns3:codCatalogoPrescr");
                            String tipoAccesso = parser.getValue(element, "ns3:tipoAccesso");
                            String stringQta = parser.getValue(element, "ns3:quantita");
                            int qta = Integer.parseInt(stringQta);
                            String descrizione = parser.getValue(element, "ns3:descrProdPrest");
                            // For exam lines, the third slot carries the catalogue code and the
                            // fifth carries the access type, whereas drug lines put the group code
                            // and the product note there.
                            PrescriptionItem p = new PrescriptionItem(descrProdPrest, codProdPrest, codCatalogoPrescr, qta, tipoAccesso, "", "descrizione2");
                            ri.Prescriptions.add(p);
                            break;
                        }
                    } // Switch


                }// for per dettagli


                // Reads ns2:ErroreRicetta elements the same way as
                // getResponseInterrogaNreUtilizzati, but the maps go into this instance's list
                // instead of ri's.
                NodeList nl = doc.getElementsByTagName("ns2:ErroreRicetta");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    HashMap<String, String> theErroriRicette = new HashMap<>();
                    Element element = (Element) nl.item(i);

                    // adding each child node to HashMap key => value
                    Log.i(TAG, "-> ElencoErroriRicette()ErroreRicetta->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:ErroreRicetta"));
                    Log.i(TAG, "-> ElencoErroriRicette()codEsito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:codEsito"));
                    Log.i(TAG, "-> ElencoErroriRicette()Esito->" + String.valueOf(i) + " " + parser.getValue(element, "ns2:esito"));
                    Log.i(TAG, "-> ElencoErroriRicette()Esito getTextContent->" + String.valueOf(i) + " " + element.getTextContent());


                    String ErroreRicetta = parser.getValue(element, "ns2:ErroreRicetta");
                    String codEsito = parser.getValue(element, "ns2:codEsito");
                    String Esito = parser.getValue(element, "ns2:esito");

                    theErroriRicette.put("ErroreRicetta", ErroreRicetta);
                    theErroriRicette.put("codEsito", codEsito);
                    theErroriRicette.put("Esito", Esito);
                    theErroriRicette.put("TextContent", element.getTextContent());

                    ResponseVisualizzaRicetta.ErroreRicetta rr = new ResponseVisualizzaRicetta.ErroreRicetta(codEsito, Esito, parser.getValue(element, "ns2:progPresc"), parser.getValue(element, "ns2:tipoErrore"));
                    ri.errori.add(rr);

                    // adding HashList to ArrayList
                    ErroriRicetteList.add(theErroriRicette);
                }

                // Same code/message handling and 15- and 12-character cuts as the other parsers.
                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:Comunicazione");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element element = (Element) nlComunicazioni.item(i);

                    String codice = parser.getValue(element, "ns2:codice");
                    String messaggio = parser.getValue(element, "ns2:messaggio");


                    if (codice.equals("0199"))
                        ri.CognomeMedico = messaggio.substring(15);
                    if (codice.equals("0198"))
                        ri.NomeMedico = messaggio.substring(12);


                    ResponseVisualizzaRicetta.Comunicazione C = new ResponseVisualizzaRicetta.Comunicazione(codice, messaggio);
                    ri.comunicazioni.add(C);

                }


            }
        } catch (Exception ex) {
            // Logs only the message; the caller still gets the partly filled object.
            Log.i(TAG, "onPostExecute->Exception nl.visualizza ric()" + ex.getMessage());
        }


        return ri;
    }


    /**
     * Parses an AnnullaPrescritto reply. The cancellation result code is stored in the
     * codEsitoInserimento field, and on failure or exception that field is "Fallito" or whatever
     * was set before the error. The catch block below discards exceptions without logging.
     */
    ResponseAnnullaRicetta getResponseAnnullaRicetta(String xml) {
        ResponseAnnullaRicetta ri = new ResponseAnnullaRicetta();

        XMLParser parser = new XMLParser();
        try {

            if (xml.startsWith("Fallito.Risposta server non valida")) {
                ri.xml = xml.substring(34);
                Document doc = parser.getDomElement(ri.xml);
                ri.codEsitoInserimento = "Fallito";
                Log.i(TAG, "-> onPostExecute()  doc.xml():->" + ri.xml);
                ri.ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
            } else {

                ri.xml = xml;
                Document doc = parser.getDomElement(xml);
                // If the cancellation code element is missing, the NullPointerException is
                // swallowed silently, and neither list nor any detail field is filled.
                ri.codEsitoInserimento = doc.getElementsByTagName("ns2:codEsitoAnnullamento").item(0).getTextContent();

                switch (ri.codEsitoInserimento) {

                    // Codes 0000 and 0001 both read the compilation date and the NRE; a missing
                    // element stops the parse here.
                    case "0000":
                        ri.dataCompilazione = doc.getElementsByTagName("ns2:dataCompilazione").item(0).getTextContent();
                        ri.nre = doc.getElementsByTagName("ns2:nre").item(0).getTextContent();


                        break;
                    case "0001":
                        ri.dataCompilazione = doc.getElementsByTagName("ns2:dataCompilazione").item(0).getTextContent();
                        ri.nre = doc.getElementsByTagName("ns2:nre").item(0).getTextContent();

                        break;
                    case "9999":

                        break;

                }


                // Errors sit in an ns2 container but their children use the ns3 prefix. progPresc
                // is passed as an empty string because this reply is not read for it.
                NodeList nl = doc.getElementsByTagName("ns2:ElencoErroriRicette");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nl.getLength()" + nl.getLength());
                for (int i = 0; i < nl.getLength(); i++) {

                    HashMap<String, String> theErroriRicette = new HashMap<>();
                    Element element = (Element) nl.item(i);

                    // adding each child node to HashMap key => value
                    Log.i(TAG, "-> onPostExecute()ErroreRicetta->" + String.valueOf(i) + " " + parser.getValue(element, "ns3:ErroreRicetta"));
                    Log.i(TAG, "-> onPostExecute()codEsito->" + String.valueOf(i) + " " + parser.getValue(element, "ns3:codEsito"));
                    Log.i(TAG, "-> onPostExecute()Esito->" + String.valueOf(i) + " " + parser.getValue(element, "ns3:esito"));
                    Log.i(TAG, "-> onPostExecute()Esito getTextContent->" + String.valueOf(i) + " " + element.getTextContent());


                    String ErroreRicetta = parser.getValue(element, "ns3:ErroreRicetta");
                    String codEsito = parser.getValue(element, "ns3:codEsito");
                    String Esito = parser.getValue(element, "ns3:esito");
                    String tipoErrore = parser.getValue(element, "ns3:tipoErrore");


                    theErroriRicette.put("ErroreRicetta", ErroreRicetta);
                    theErroriRicette.put("codEsito", codEsito);
                    theErroriRicette.put("Esito", Esito);
                    theErroriRicette.put("TextContent", element.getTextContent());

                    ResponseAnnullaRicetta.ErroreRicetta rr = new ResponseAnnullaRicetta.ErroreRicetta(codEsito, Esito, "", tipoErrore);
                    ri.errori.add(rr);


                    // adding HashList to ArrayList
                    ErroriRicetteList.add(theErroriRicette);
                }


                // Iterates the ElencoComunicazioni container rather than individual Comunicazione
                // elements, with children looked up under ns3.
                NodeList nlComunicazioni = doc.getElementsByTagName("ns2:ElencoComunicazioni");
                Log.i(TAG, "onPostExecute->ElencoErroriRicette nlComunicazioni.getLength()" + nlComunicazioni.getLength());
                for (int i = 0; i < nlComunicazioni.getLength(); i++) {

                    Element element = (Element) nlComunicazioni.item(i);

                    String codice = parser.getValue(element, "ns3:codice");
                    String messaggio = parser.getValue(element, "ns3:messaggio");


                    if (codice.equals("0199"))
                        ri.CognomeMedico = messaggio.substring(15);
                    if (codice.equals("0198"))
                        ri.NomeMedico = messaggio.substring(12);


                    ResponseAnnullaRicetta.Comunicazione C = new ResponseAnnullaRicetta.Comunicazione(codice, messaggio);
                    ri.comunicazioni.add(C);

                }

            }

        } catch (Exception ex) {

        }


        // Always reached, because the catch above swallows every Exception thrown while parsing.
        return ri;
    }


    /**
     * Inserts pad at the front until the length reaches n. For example, padLeft("123", 9, '0')
     * gives "000000123". Strings already n characters or longer come back unchanged, never
     * truncated, and a null s throws NullPointerException from the StringBuffer constructor.
     */
    public String padLeft(String s, int n, char pad) {
        StringBuffer bf = new StringBuffer(s);
        while (bf.length() < n) {
            bf.insert(0, pad); // Pad with 'pad' chars.
        }
        return bf.toString();
    }

    /**
     * Requests a batch of NREs for a region, batch identifier and doctor. It returns the raw
     * reply, or the marker followed by the error body, which is meant to be passed to a
     * ResponseRichiestaLotti parser. Network errors other than the swallowed write errors
     * propagate as IOException.
     */
    String SendRichiestaLottiNRE(Context context, String Url, String SOAPAction, String codRegione, String IdentificativoLotto, String CFMedico, String username, String password) throws IOException {


        StringBuffer response = new StringBuffer();
        URL u;
        try {
            // Both branches assign the same host, so the test URL and the production URL send the
            // same Host header.
            if (Url.equals(SIRPE_RichiestaLotto_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            // A malformed Url leaves u null, so the openConnection call below throws
            // NullPointerException instead of the MalformedURLException.
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        // For a non-HTTPS URL, conn becomes null and the first setRequestProperty call throws
        // NullPointerException. Every URL constant above is https.
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;
            if (Url.equals(SIRPE_RichiestaLotto_test)) {
                Log.i(TAG, "-> WS_SendRequest_Ricetta() test:  ");

                // The socket factory comes from an SSL context that SslUtils builds from the named
                // certificate file. The verifier accepts only an exact, case-sensitive match of
                // one host name.
                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it"))
                            return true;

                        return false;
                    }
                });
            } else {
                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());


                conn.setHostnameVerifier(new HostnameVerifier() {


                    @Override
                    public boolean verify(String hostname, SSLSession session) {


                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {


                            Log.i(TAG, "-> SendRichiestaLottiNRE()setHostnameVerifier: true");
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

            }
        } else
            conn = null;


        Log.i(TAG, "-> SendRichiestaLottiNRE()Url:" + u);
        Log.i(TAG, "-> SendRichiestaLottiNRE() SOAPAction:  " + SOAPAction);


        // Parameter values are concatenated into the XML verbatim, so callers must pass text
        // without markup characters such as < or &.
        parxml = " <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:lot='http://lottorichiesta.xsd.nre.mirsac.sanita.finanze.it'>\n";
        parxml += " <soapenv:Header/>\n";
        parxml += " <soapenv:Body>\n";
        parxml += "   <lot:LottoRichiestaNRE>\n";
        parxml += "    <lot:CodRegione>" + codRegione + "</lot:CodRegione>\n";
        parxml += "   <lot:IdentificativoLotto>" + IdentificativoLotto + "</lot:IdentificativoLotto>\n";
        parxml += "    <!--Optional:-->\n";
        parxml += " <lot:CFMedico>" + CFMedico + "</lot:CFMedico>\n";
        parxml += " </lot:LottoRichiestaNRE>\n";
        parxml += " </soapenv:Body>\n";
        parxml += "</soapenv:Envelope>\n";


        // getBytes() uses the platform default charset, which is UTF-8 on Android, matching the
        // charset declared in Content-Type. Content-Length counts bytes, not characters: "è"
        // counts as 2.
        byte[] postData = (parxml).getBytes();


        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + postData.length + " bytes");
        // This local variable hides the static field of the same name; the value is
        // "username:password" before Base64 encoding.
        String text = username + ":" + password;

        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }

        // NO_WRAP keeps the encoded credentials on one line, because an embedded newline would
        // break the Authorization header. For example, "a:b" encodes to "YTpi".
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);


        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        conn.setRequestProperty("SOAPAction", SOAPAction);
        conn.setRequestProperty("Authorization", " Basic " + base64);
        // Set by hand to the byte count of postData, so the body must not change after this line.
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
        Log.i(TAG, "WS_SendRequest_Ricetta Read the Content-Length " + String.valueOf(postData.length));

        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");

        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        // setDoOutput(true) is needed before getOutputStream can be used to send the body.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Write failures are only logged. getResponseCode below is still attempted, so the caller
        // sees either a later IOException or whatever status the server returned.
        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {
            Log.i(TAG, "WS_SendRequest_ecc:" + ex.getMessage());
        }

        // getResponseCode completes the exchange if it has not happened yet and blocks until the
        // status line is read.
        int responseCode = conn.getResponseCode();
        Log.i(TAG, "SendRichiestaLottiNRE_responseCode:" + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // getErrorStream may be null, for example when there is no error body;
            // InputStreamReader then throws NullPointerException, which propagates to the caller.
            BufferedReader httpError = new BufferedReader(
                    new InputStreamReader((urlConnection.getErrorStream()), "UTF-8"));
            // Starting with the marker lets the parsers tell a transport failure from a normal
            // reply and strip exactly 34 characters to reach the fault XML.
            String inputLine = "Fallito.Risposta server non valida";
            String errorLine;
            while ((errorLine = httpError.readLine()) != null) {
                // readLine drops line terminators, so a multi-line body is joined into one line.
                // Tags still parse, but newlines inside element text are lost.
                inputLine += errorLine;
            }

            httpError.close();
            Log.i(TAG, "WS_SendRequest_response Message:" + inputLine);
            response.append(inputLine);
        } else {


            // The success body is decoded with the default charset; lines are appended without
            // separators, as in the error branch.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            String line = "";
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();
        }


        return response.toString();
    }


    /**
     * Sends a drug prescription (tipoPrescrizione "F"). It takes the next NRE from the local batch
     * store, builds one DettaglioPrescrizione per item, and returns the raw reply or the
     * marker-prefixed error body. Only this sender and SendRichiestaLottiNRE update the host
     * field.
     */
    String SendRicettaFarmacologica(Context context, String Url, String SOAPAction, String codiceAss, String pinCode, String cfMedico1, String username, String password, String CodRegione, String codASLAo, String CodStruttura, String CodSpecializzazione, String CognNome, String Indirizzo, String OscuramDati, String CodEsenzione, String nonEsente,
                                    String DescrizioneDiagnosi, String dataCompilazione, PrescriptionItem[] prescriptionArray, String CFAssistito, String provAssistito, String aslAssistito
    ) throws IOException {


        StringBuffer response = new StringBuffer();
        URL u;
        try {
            if (Url.equals(SIRPE_InvioPrescrizione_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;
            // The test URL gets the shared certificate file and a plain hostname match. Any other
            // URL gets a separate certificate file and a verifier that also inspects the peer
            // certificate chain.
            if (Url.equals(SIRPE_InvioPrescrizione_test)) {
                Log.i(TAG, "-> WS_SendRequest_Ricetta() test:  ");

                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it"))
                            return true;

                        return false;
                    }
                });
            } else {
                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.28-09-2020.cer").getSocketFactory());


                conn.setHostnameVerifier(new HostnameVerifier() {


                    @Override
                    public boolean verify(String hostname, SSLSession session) {


                        // Only the expected host can pass. It then passes only if the first
                        // certificate's subject DN string equals the expected value exactly; any
                        // difference in attribute order or spacing fails.
                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {
                            boolean foundFlag = false;

                            Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier: session.isValid() " + session.isValid());
                            X509Certificate[] chain = null;
                            try {
                                // Uses the javax.security.cert chain API. If the peer is
                                // unverified, the exception is caught and the verifier returns
                                // false.
                                chain = session.getPeerCertificateChain();
                                // Every entry is logged, but each iteration tests chain[0], so the
                                // result depends only on the first certificate. An empty chain
                                // leaves foundFlag false.
                                for (int i = 0; i < chain.length; i++) {
                                    Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier: chain " + i + ": " + chain[i].getSubjectDN().toString());
                                    if (chain[0].getSubjectDN().toString().equals("CN=svc-sanita-internet.reteunitaria.piemonte.it, OU=Centro Tecnico CSI Piemonte, O=CSI PIEMONTE, L=Torino, ST=Torino, C=IT")) {
                                        Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier: chain 0 OK");
                                        foundFlag = true;
                                    } else
                                        Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier: chain 0 FAILED ");

                                }
                            } catch (SSLPeerUnverifiedException sp) {
                                sp.printStackTrace();
                            }
                            return foundFlag;
                        } else {
                            Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier false: session.isValid() " + session.isValid());
                            return false;
                        }
                    }
                });
            }
        } else
            conn = null;

        // The NRE is fetched after the connection is configured and before the envelope is built.
        // The store is opened and closed around this single lookup, keyed by region code and
        // doctor fiscal code.
        GestioneDBLotti db = new GestioneDBLotti(context);
        db.open();
        Log.i(TAG, "numNre:cfMedico1 " + cfMedico1);
        String nre = db.GetNextNREDisponibile(CodRegione, cfMedico1);
        Log.i(TAG, "-> WS_SendRequest_Ricetta() nre:  " + nre);
        db.close();

        parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";
        parxml += "<soapenv:Header/>\n";
        parxml += "<soapenv:Body>\n";
        parxml += "<inv:InvioPrescrittoRichiesta>\n";
        parxml += "<inv:pinCode>" + pinCode + "</inv:pinCode>\n";
        parxml += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        parxml += "<inv:cfMedico2></inv:cfMedico2>\n";
        parxml += "<inv:codRegione>" + CodRegione + "</inv:codRegione>\n";
        parxml += "<inv:codASLAo>" + codASLAo + "</inv:codASLAo>\n";
        // An empty CodStruttura is sent as a self-closing element; a null one throws
        // NullPointerException on isEmpty.
        if (!CodStruttura.isEmpty())
            parxml += "<inv:codStruttura>" + CodStruttura + "</inv:codStruttura>\n";
        else
            parxml += "<inv:codStruttura/>\n";
        parxml += "<inv:codSpecializzazione>" + CodSpecializzazione + "</inv:codSpecializzazione>\n";
        parxml += "<inv:testata1/>\n";
        parxml += "<inv:testata2/>\n";
        parxml += "<inv:nre>" + nre + "</inv:nre>\n";
        parxml += "<inv:tipoRic/>\n";

        parxml += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        // htmlEncode escapes &, <, >, ' and " for the patient name, address and diagnosis only;
        // every other value is inserted as given.
        parxml += "<inv:cognNome>" + TextUtils.htmlEncode(CognNome) + "</inv:cognNome>\n";
        parxml += "<inv:indirizzo>" + TextUtils.htmlEncode(Indirizzo) + "</inv:indirizzo>\n";
        parxml += "<inv:oscuramDati>" + OscuramDati + "</inv:oscuramDati>\n";

        parxml += "<inv:numTessSasn/>\n";
        parxml += "<inv:socNavigaz/>\n";

        // This sender always sends prescription type F and visit type A.
        parxml += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";

        parxml += "<inv:ricettaInterna/>\n";

        parxml += "<inv:codEsenzione>" + CodEsenzione + "</inv:codEsenzione>\n";
        parxml += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        parxml += "<inv:reddito/>\n";
        parxml += "<inv:codDiagnosi/>\n";
        parxml += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(DescrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        parxml += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";

        parxml += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        parxml += "<inv:dispReg/>\n";


        parxml += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        parxml += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        parxml += "<inv:indicazionePrescr/>\n";
        parxml += "<inv:altro/>\n";
        parxml += "<inv:classePriorita/>\n";


        parxml += "<!--ASSISTITO ESTERO-->\n";


        parxml += "<inv:ElencoDettagliPrescrizioni>\n";


        // Each item becomes one DettaglioPrescrizione block; an empty array sends an empty
        // ElencoDettagliPrescrizioni element, and a null array throws NullPointerException.
        for (int i = 0; i < prescriptionArray.length; i++) {
            parxml += "<tip:DettaglioPrescrizione>\n";

            // The product code is left-padded with zeros to 9 characters, for example "12345"
            // becomes "000012345"; longer codes are sent unchanged.
            parxml += "<tip:codProdPrest>" + padLeft(prescriptionArray[i].codicePrestazione, 9, '0') + "</tip:codProdPrest>\n";
            parxml += "<tip:descrProdPrest>" + prescriptionArray[i].Descrizione + "</tip:descrProdPrest>\n";
            parxml += "<tip:codGruppoEquival>" + prescriptionArray[i].codicePrestazione2 + "</tip:codGruppoEquival>\n";
            parxml += "<tip:descrGruppoEquival>" + prescriptionArray[i].DescrizioneGruppoEquivalente + "</tip:descrGruppoEquival>\n";
            parxml += "<tip:testoLibero></tip:testoLibero>\n";
            parxml += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            // Prescrizione1, trimmed, is sent as the motivation code. Any non-empty code also sets
            // nonSost to "1": " 2 " sends codMotivazione "2" with nonSost "1", and a blank value
            // sends both empty.
            String codMotivazione = prescriptionArray[i].Prescrizione1.trim();

            String nonSost = "";
            if (!codMotivazione.isEmpty()) nonSost = "1";
            parxml += "<tip:nonSost>" + nonSost + "</tip:nonSost>\n";

            parxml += "<tip:motivazNote></tip:motivazNote>\n";
            parxml += "<tip:codMotivazione>" + codMotivazione + "</tip:codMotivazione>\n";

            String notaProd = "";
            // The note is padded to 3 characters only when it is non-blank after trimming, and the
            // padding applies to note1 as given. For example, "13" becomes "013", and a blank note
            // sends an empty notaProd.
            if (!prescriptionArray[i].note1.trim().isEmpty()) notaProd = padLeft(prescriptionArray[i].note1, 3, '0');
            parxml += "<tip:notaProd>" + notaProd + "</tip:notaProd>\n";

            parxml += "<tip:quantita>" + prescriptionArray[i].qta + "</tip:quantita>\n";

            parxml += "<tip:prescrizione1></tip:prescrizione1>\n";
            parxml += "<tip:prescrizione2></tip:prescrizione2>\n";


            parxml += "</tip:DettaglioPrescrizione>\n";
        }

        parxml += "</inv:ElencoDettagliPrescrizioni>\n";
        parxml += "</inv:InvioPrescrittoRichiesta>\n";
        parxml += "</soapenv:Body>\n";
        parxml += "</soapenv:Envelope>";


        byte[] postData = (parxml).getBytes();

        String text = username + ":" + password;

        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);


        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        conn.setRequestProperty("SOAPAction", SOAPAction);
        conn.setRequestProperty("Authorization", " Basic " + base64);
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));


        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");

        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Write failures are swallowed without logging; the status read below decides what is
        // returned.
        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {
        }

        int responseCode = conn.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + responseCode);
        // Same marker-prefixed error handling as SendRichiestaLottiNRE, including the
        // NullPointerException when there is no error stream.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            BufferedReader httpError = new BufferedReader(
                    new InputStreamReader((urlConnection.getErrorStream()), "UTF-8"));
            String inputLine = "Fallito.Risposta server non valida";
            String errorLine;
            while ((errorLine = httpError.readLine()) != null) {
                inputLine += errorLine;
            }

            httpError.close();
            Log.i(TAG, "WS_SendRequest_response Message:" + inputLine);
            response.append(inputLine);
        } else {


            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            String line = "";
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();
        }


        return response.toString();
    }


    /**
     * Sends an exam prescription (tipoPrescrizione "P"). It adds a priority class at header level
     * and the same access type to every line. It uses one certificate file and a plain hostname
     * verifier for both test and production URLs.
     */
    String SendRicettaEsami(Context context, String Url, String SOAPAction, String codiceAss, String pinCode, String cfMedico1, String username, String password, String CodRegione, String codASLAo, String CodStruttura, String CodSpecializzazione, String CognNome, String Indirizzo, String OscuramDati, String CodEsenzione, String nonEsente,
                            String DescrizioneDiagnosi, String dataCompilazione, PrescriptionItem[] prescriptionArray, String CFAssistito, String provAssistito, String aslAssistito, String TipoAccesso, String classePriorita
                           ) throws IOException {


        // This local variable hides the host field, so this sender leaves the field untouched.
        String host = "svc-sanita-internet.reteunitaria.piemonte.it";
        StringBuffer response = new StringBuffer();
        URL u;
        try {
            if (Url.equals(SIRPE_InvioPrescrizione_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;

            // Test and production URLs get the same socket factory and verifier here, unlike in
            // SendRicettaFarmacologica.
            conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {


                @Override
                public boolean verify(String hostname, SSLSession session) {


                    if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {
                        Log.i(TAG, "-> WS_SendRequest_Ricetta Esami () setHostnameVerifier: true ");
                        return true;
                    } else
                        return false;
                }
            });


        } else
            conn = null;


        // As in the drug sender, one NRE is taken from the local batch store for the region and
        // doctor before the envelope is built.
        GestioneDBLotti db = new GestioneDBLotti(context);
        db.open();
        Log.i(TAG, "numNre:cfMedico1 " + cfMedico1);
        String nre = db.GetNextNREDisponibile(CodRegione, cfMedico1);
        Log.i(TAG, "-> WS_SendRequest_Ricetta() nre:  " + nre);
        db.close();

        parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";
        parxml += "<soapenv:Header/>\n";
        parxml += "<soapenv:Body>\n";
        parxml += "<inv:InvioPrescrittoRichiesta>\n";
        parxml += "<inv:pinCode>" + pinCode + "</inv:pinCode>\n";
        parxml += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        parxml += "<inv:cfMedico2></inv:cfMedico2>\n";
        parxml += "<inv:codRegione>" + CodRegione + "</inv:codRegione>\n";
        parxml += "<inv:codASLAo>" + codASLAo + "</inv:codASLAo>\n";
        if (!CodStruttura.isEmpty())
            parxml += "<inv:codStruttura>" + CodStruttura + "</inv:codStruttura>\n";
        else
            parxml += "<inv:codStruttura/>\n";
        parxml += "<inv:codSpecializzazione>" + CodSpecializzazione + "</inv:codSpecializzazione>\n";
        parxml += "<inv:testata1/>\n";
        parxml += "<inv:testata2/>\n";
        parxml += "<inv:nre>" + nre + "</inv:nre>\n";
        parxml += "<inv:tipoRic/>\n";

        parxml += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        parxml += "<inv:cognNome>" + TextUtils.htmlEncode(CognNome) + "</inv:cognNome>\n";
        parxml += "<inv:indirizzo>" + TextUtils.htmlEncode(Indirizzo) + "</inv:indirizzo>\n";
        parxml += "<inv:oscuramDati>" + OscuramDati + "</inv:oscuramDati>\n";

        parxml += "<inv:numTessSasn/>\n";
        parxml += "<inv:socNavigaz/>\n";


        parxml += "<inv:tipoPrescrizione>P</inv:tipoPrescrizione>\n";

        parxml += "<inv:ricettaInterna/>\n";

        parxml += "<inv:codEsenzione>" + CodEsenzione + "</inv:codEsenzione>\n";
        parxml += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        parxml += "<inv:reddito/>\n";
        parxml += "<inv:codDiagnosi/>\n";
        parxml += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(DescrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        parxml += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";

        parxml += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        parxml += "<inv:dispReg/>\n";


        parxml += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        parxml += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        parxml += "<inv:indicazionePrescr/>\n";
        parxml += "<inv:altro/>\n";
        // classePriorita is inserted verbatim; an empty value sends an empty element.
        parxml += "<inv:classePriorita>" + classePriorita + "</inv:classePriorita>\n";


        // Everything between the <!-- and --> written here becomes an XML comment inside the
        // request, so the receiving parser ignores these sample foreign-patient elements.
        parxml += "<!--ASSISTITO ESTERO-->\n";
        parxml += "<!--\n";
        parxml += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        parxml += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        parxml += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        parxml += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        parxml += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        parxml += "<inv:dataScadTessera>2015-03-04 00:00:00</inv:dataScadTessera>\n";

        parxml += "        -->\n";


        parxml += "<inv:ElencoDettagliPrescrizioni>\n";


        for (int i = 0; i < prescriptionArray.length; i++) {
            parxml += "<tip:DettaglioPrescrizione>\n";

            // Unlike drug lines, exam product codes are sent without zero padding;
            // codicePrestazione2 goes into codCatalogoPrescr below.
            parxml += "<tip:codProdPrest>" + prescriptionArray[i].codicePrestazione + "</tip:codProdPrest>\n";
            parxml += "<tip:descrProdPrest>" + prescriptionArray[i].Descrizione + "</tip:descrProdPrest>\n";
            parxml += "<tip:testoLibero></tip:testoLibero>\n";
            parxml += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            parxml += "<tip:motivazNote></tip:motivazNote>\n";

            parxml += "<tip:quantita>" + prescriptionArray[i].qta + "</tip:quantita>\n";

            parxml += "<tip:prescrizione1></tip:prescrizione1>\n";
            parxml += "<tip:prescrizione2></tip:prescrizione2>\n";
            parxml += "<tip:codCatalogoPrescr>" + prescriptionArray[i].codicePrestazione2 + "</tip:codCatalogoPrescr>\n";
            // The single TipoAccesso argument is repeated on every line.
            parxml += "<tip:tipoAccesso>" + TipoAccesso + "</tip:tipoAccesso>\n";


            parxml += "</tip:DettaglioPrescrizione>\n";
        }  // For tag prestazioni per esami

        parxml += "</inv:ElencoDettagliPrescrizioni>\n";
        parxml += "</inv:InvioPrescrittoRichiesta>\n";
        parxml += "</soapenv:Body>\n";
        parxml += "</soapenv:Envelope>";


        byte[] postData = (parxml).getBytes();


        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + postData.length + " bytes");
        String text = username + ":" + password;

        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }

        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);


        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        conn.setRequestProperty("SOAPAction", SOAPAction);
        conn.setRequestProperty("Authorization", " Basic " + base64);
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));


        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");


        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {
        }

        int responseCode = conn.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            BufferedReader httpError = new BufferedReader(
                    new InputStreamReader((urlConnection.getErrorStream()), "UTF-8"));
            String inputLine = "Fallito.Risposta server non valida";
            String errorLine;
            while ((errorLine = httpError.readLine()) != null) {
                inputLine += errorLine;
            }

            httpError.close();
            response.append(inputLine);
        } else {


            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            String line = "";
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();
        }



        // Only the response length is logged, not its content.
        Log.i(TAG, "WS_SendRicettaEsami:response "+response.length() + " chars");
        return response.toString();
    }


    /**
     * Cancels a prescription identified by its NRE, PIN and doctor fiscal code. There is no batch
     * store lookup, and the reply, or the marker-prefixed error body, is meant for
     * getResponseAnnullaRicetta.
     */
    String SendCancellazioneRicetta(Context context, String Url, String SOAPAction, String nre, String pinCode, String cfMedico, String username, String password) throws IOException {


        // This local variable hides the host field; both branches below set the same value.
        String host = "svc-sanita-internet.reteunitaria.piemonte.it";
        URL u;
        try {
            if (Url.equals(SIRPE_AnnullamentoPrescrizione_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;

            // One certificate file and an exact hostname match serve both the test and production
            // URLs.
            conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {
                        Log.i(TAG, "-> WS_SendAnnullaRicetta() setHostnameVerifier: true ");
                        return true;
                    } else
                        return false;
                }
            });


        } else
            conn = null;

        // The nre, pinCode and cfMedico values are inserted verbatim into the envelope.
        parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ann='http://annullaprescrittorichiesta.xsd.dem.sanita.finanze.it'>";
        parxml += "<soapenv:Header/>\n";
        parxml += "<soapenv:Body>\n";
        parxml += "<ann:AnnullaPrescrittoRichiesta>\n";
        parxml += "<ann:pinCode>" + pinCode + "</ann:pinCode>\n";
        parxml += "<ann:nre>" + nre + "</ann:nre>\n";
        parxml += "<ann:cfMedico>" + cfMedico + "</ann:cfMedico>\n";
        parxml += "</ann:AnnullaPrescrittoRichiesta>\n";

        parxml += "</soapenv:Body>\n";
        parxml += "</soapenv:Envelope>";
        byte[] postData = (parxml).getBytes();


        String text = username + ":" + password;
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }

        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        conn.setRequestProperty("SOAPAction", SOAPAction);
        conn.setRequestProperty("Authorization", " Basic " + base64);
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));

        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");


        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {
        }
        // The response buffer is created only after the status is known, and in both branches it
        // receives exactly one body.
        int responseCode = conn.getResponseCode();
        StringBuffer response = new StringBuffer();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            BufferedReader httpError = new BufferedReader(
                    new InputStreamReader((urlConnection.getErrorStream()), "UTF-8"));
            String inputLine = "Fallito.Risposta server non valida";
            String errorLine;
            while ((errorLine = httpError.readLine()) != null) {
                inputLine += errorLine;
            }

            httpError.close();

            response.append(inputLine);
        } else {


            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            String line = "";
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();
        }


        return response.toString();

    }

    /**
     * Requests the full details of one prescription by NRE. Unlike the other senders, it returns
     * the error body without the marker prefix, so getResponseVisualizzaRicetta parses an error
     * reply through its normal branch, not the faultstring branch.
     */
    String SendVisualizzaRicetta(Context context, String Url, String SOAPAction, String nre, String pinCode, String cfMedico, String username, String password) throws IOException {


        String host = "svc-sanita-internet.reteunitaria.piemonte.it";
        URL u;
        try {
            if (Url.equals(SIRPE_VisualizzaPrescrizione_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;

            // Same certificate file and exact hostname check for test and production URLs.
            conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {
                        Log.i(TAG, "-> WS_SendVisualizzaRicetta() setHostnameVerifier: true ");
                        return true;
                    } else
                        return false;
                }
            });
        } else
            conn = null;

        parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:vis='http://visualizzaprescrittorichiesta.xsd.dem.sanita.finanze.it'>";
        parxml += "<soapenv:Header/>\n";
        parxml += "<soapenv:Body>\n";
        parxml += "<vis:VisualizzaPrescrittoRichiesta>\n";
        parxml += "<vis:pinCode>" + pinCode + "</vis:pinCode>\n";
        parxml += "<vis:nre>" + nre + "</vis:nre>\n";
        parxml += "<vis:cfMedico>" + cfMedico + "</vis:cfMedico>\n";
        parxml += "</vis:VisualizzaPrescrittoRichiesta>\n";

        parxml += "</soapenv:Body>\n";
        parxml += "</soapenv:Envelope>";
        byte[] postData = (parxml).getBytes();


        String text = username + ":" + password;
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }

        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        conn.setRequestProperty("SOAPAction", SOAPAction);
        conn.setRequestProperty("Authorization", " Basic " + base64);
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));

        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");


        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {
        }
        int responseCode = conn.getResponseCode();

        // Picks the error stream for any non-200 status and the input stream otherwise, decoding
        // both with the default charset. A null error stream throws NullPointerException here.
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(responseCode != HttpURLConnection.HTTP_OK ? urlConnection.getErrorStream() : conn.getInputStream()));
        String line = "";
        StringBuffer response = new StringBuffer();
        while ((line = rd.readLine()) != null) {
            response.append(line);
        }

        rd.close();


        return response.toString();

    }


    /**
     * Queries used NREs. An empty NRE sends a search by batch, doctor, patient, prescription type
     * and compilation date range. A non-empty NRE sends a lookup without the type and date fields.
     * The reply is meant for getResponseInterrogaNreUtilizzati.
     */
    String SendInterrogazione(Context context, String Url, String SOAPAction, String NRE, String pinCode, String cfMedico, String username, String password, String codLotto, String cfAssistito, String CodRegione, String dataDal, String dataAl, String tipoPrescr) throws IOException {


        String host = "svc-sanita-internet.reteunitaria.piemonte.it";
        URL u;
        try {
            if (Url.equals(SIRPE_InterrogaNREUtilizzati_test))
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            else
                host = "svc-sanita-internet.reteunitaria.piemonte.it";
            u = new URL(Url);
        } catch (MalformedURLException e) {
            u = null;
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        HttpsURLConnection conn;
        if (urlConnection instanceof HttpsURLConnection) {

            conn = (HttpsURLConnection) urlConnection;

            // Both branches install the same certificate file and the same exact hostname check;
            // only their log messages differ.
            if (Url.equals(SIRPE_InterrogaNREUtilizzati_test))
            {
                Log.i(TAG, "-> WS_SendRequest_Ricetta() test:  ");

                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {
                            Log.i(TAG, "-> WS_SendRequest_Ricetta() setHostnameVerifier true: ");
                            return true;
                        }

                        return false;
                    }
                });

            } else
            {
                Log.i(TAG, "-> WS_SendRequest_Ricetta()setHostnameVerifier: produzione");
                conn.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context, "piemonte-svc-sanita-internet.reteunitaria.crt").getSocketFactory());


                conn.setHostnameVerifier(new HostnameVerifier() {


                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("svc-sanita-internet.reteunitaria.piemonte.it")) {


                            Log.i(TAG, "-> WS_SendRequest_Ricetta()setHostnameVerifier: true");
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

            }


        } else
            conn = null;


        Log.i(TAG, "-> WS_SendRequest_Ricetta()Url:" + u);
        Log.i(TAG, "-> WS_SendRequest_Ricetta() SOAPAction:  " + SOAPAction);

        // With NRE empty, the nre element is sent empty and the tipoPrescr and date-range elements
        // are added. Otherwise those three elements are left out entirely.
        if (NRE.isEmpty()) {
            parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:int='http://interroganreutilrichiesta.xsd.dem.sanita.finanze.it'>";
            parxml += "<soapenv:Header/>\n";
            parxml += "<soapenv:Body>\n";
            parxml += "<int:InterrogaNreUtilRichiesta>\n";
            parxml += "<int:pinCode>" + pinCode + "</int:pinCode>\n";
            parxml += "<int:codRegione>" + CodRegione + "</int:codRegione>\n";
            parxml += "<int:nre>" + NRE + "</int:nre>\n";
            parxml += "<int:codLotto>" + codLotto + "</int:codLotto>\n";
            parxml += "<int:cfMedico>" + cfMedico + "</int:cfMedico>\n";
            parxml += "<int:cfAssistito>" + cfAssistito + "</int:cfAssistito>\n";
            parxml += "<int:tipoPrescr>" + tipoPrescr + "</int:tipoPrescr>\n";
            parxml += "<int:dataCompilazioneRicettaDal>" + dataDal + "</int:dataCompilazioneRicettaDal>\n";
            parxml += "<int:dataCompilazioneRicettaAl>" + dataAl + "</int:dataCompilazioneRicettaAl>\n";
            parxml += "</int:InterrogaNreUtilRichiesta>\n";
            parxml += "</soapenv:Body>\n";
            parxml += "</soapenv:Envelope>";
        } else {
            parxml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:int='http://interroganreutilrichiesta.xsd.dem.sanita.finanze.it'>";
            parxml += "<soapenv:Header/>\n";
            parxml += "<soapenv:Body>\n";
            parxml += "<int:InterrogaNreUtilRichiesta>\n";
            parxml += "<int:pinCode>" + pinCode + "</int:pinCode>\n";
            parxml += "<int:codRegione>" + CodRegione + "</int:codRegione>\n";
            parxml += "<int:nre>" + NRE + "</int:nre>\n";
            parxml += "<int:codLotto>" + codLotto + "</int:codLotto>\n";
            parxml += "<int:cfMedico>" + cfMedico + "</int:cfMedico>\n";
            parxml += "<int:cfAssistito>" + cfAssistito + "</int:cfAssistito>\n";
            parxml += "</int:InterrogaNreUtilRichiesta>\n";
            parxml += "</soapenv:Body>\n";
            parxml += "</soapenv:Envelope>";
        }

        byte[] postData = (parxml).getBytes();


        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + postData.length + " bytes");
        String text = username + ":" + password;
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unEx) {
            unEx.printStackTrace();
        }

        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);


        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        // The header carries a fixed action value here; the SOAPAction argument appears only in
        // the log line above.
        conn.setRequestProperty("SOAPAction", "http://interroganreassociati.wsdl.dem.sanita.finanze.it/InterrogaNreUtilizzati");

        conn.setRequestProperty("Authorization", " Basic " + base64);
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));


        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Connection", "keep-alive");


        conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        String line = "";
        StringBuffer response = new StringBuffer();
        // On a write failure, this sender alone records the marker and the exception message
        // before reading the status. If the status is then also non-200, a second marker and the
        // error body are appended after them.
        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postData);
        } catch (Exception ex) {

            Log.i(TAG, "WS_SendRequest_ecc:" + ex.getMessage());
            response.append("Fallito.Risposta server non valida");
            response.append(ex.getMessage());
        }

        int responseCode = conn.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            BufferedReader httpError = new BufferedReader(
                    new InputStreamReader((urlConnection.getErrorStream()), "UTF-8"));
            String inputLine = "Fallito.Risposta server non valida";
            String errorLine;
            while ((errorLine = httpError.readLine()) != null) {
                inputLine += errorLine;
            }

            httpError.close();
            response.append(inputLine);
        } else {


            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();
        }
        // Only the length is logged, so the body itself does not appear in the log.
        Log.i(TAG, "WS_SendRequest_response:" + response.length() + " chars");


        return response.toString();
    }


    /**
     * Copies until read returns -1, in chunks of up to 256 bytes, while holding the monitors of
     * both streams, taken in from-then-to order. It neither flushes nor closes either stream; the
     * caller keeps ownership of both.
     */
    public static void copy(InputStream from, OutputStream to)
            throws IOException {
        synchronized (from) {
            synchronized (to) {
                byte[] buf = new byte[256];
                int len = 0;

                while ((len = from.read(buf)) != -1) {
                    to.write(buf, 0, len);
                }
            }
        }
    }


    /**
     * Parses a batch-request reply in its constructor, with the same rules as
     * getResponseRichiestaLotti. Inside this file, the simple name ResponseRichiestaLotti refers
     * to this nested class, not the package-level one.
     */
    public static class ResponseRichiestaLotti implements Serializable {
        private static final String TAG = "Response Ricetta Ogg";
        private String codice;
        private String messaggio;
        public String CodEsito;
        public String CodRegione;
        public String CodRagLotto;
        public String IdentificativoLotto = "";
        public String CodLotto = "";
        private String CFMedico = "";
        private String codEsitoInterrogazione = "";
        public String CognomeMedico = "";
        public String NomeMedico = "";
        public String ContentText;

        /**
         * Holds the reply without the marker on the failure path and the unchanged reply on the
         * success path.
         */
        private String xml;

        /**
         * The constructor does all the parsing. Exceptions are logged and swallowed, so a bad
         * reply still yields an object whose batch fields are null or their empty initial values.
         */
        public ResponseRichiestaLotti(String resp) {
            xml = resp;
            Log.i(TAG, "ResponseRichiestaLotti " + resp);
            XMLParser parser = new XMLParser();
            Log.i(TAG, "-> onPostExecute()xml->" + resp);
            try {
                // The 34-character marker is stripped as in the getResponse methods, and the
                // result code is set to "9999" before the faultstring is read.
                if (resp.startsWith("Fallito.Risposta server non valida")) {
                    xml = resp.substring(34);
                    Document doc = parser.getDomElement(xml);
                    codEsitoInterrogazione = "9999";
                    Log.i(TAG, "-> ResponseRichiestaLotti()  avvio->" + xml);
                    ContentText = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                    Log.i(TAG, "-> ResponseRichiestaLotti()  ContentText():->" + ContentText);
                } else {
                    Document doc = parser.getDomElement(resp);
                    // The five batch fields are read in order, and the first missing element
                    // leaves all later fields at their initial values.
                    CodEsito = doc.getElementsByTagName("ns2:CodEsito").item(0).getTextContent();
                    CodRegione = doc.getElementsByTagName("ns2:CodRegione").item(0).getTextContent();
                    CodRagLotto = doc.getElementsByTagName("ns2:CodRagLotto").item(0).getTextContent();
                    IdentificativoLotto = doc.getElementsByTagName("ns2:IdentificativoLotto").item(0).getTextContent();
                    CodLotto = doc.getElementsByTagName("ns2:CodLotto").item(0).getTextContent();
                }

            } catch (Exception ex) {
                // Only the message is logged, so a failed parse leaves no stack trace.
                Log.i(TAG, "ResponseRichiestaLotti Excp " + ex.getMessage());
            }
        }
    }
}
