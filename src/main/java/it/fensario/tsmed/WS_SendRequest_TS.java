/*
 * Builds SOAP 1.1 request envelopes by string concatenation for the electronic prescription and
 * sickness certificate web services, posts them over HTTPS with HTTP Basic authentication, and
 * returns the response body as one string. Most sending methods follow one path: choose the Host
 * header from the endpoint URL, give the connection a TLS socket factory and hostname verifier,
 * build the envelope, set headers, write the body, then read the reply. Most of them also store
 * the envelope in parxml, which getXml returns afterwards. Send also replaces the process-wide
 * default SSLContext before it connects.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.SSLCertificateSocketFactory;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-call state in parxml and host. Each call that sets them overwrites the
 * previous value, so getXml reflects whichever such call ran last on that instance.
 */
public class WS_SendRequest_TS {

    /**
     * The cert* methods compare these by exact string equality. Matching the production URL
     * switches the Host header to the production host, and matching the test URL selects the test
     * certificate file. A URL that differs only by letter case or a trailing slash matches
     * neither.
     */
    public final static String MalattiaURL_Test = "https://certservicetest.sanita.finanze.it/CertServiceWeb/CertificatiMedici";
    public final static String MalattiaURL_Produzione = "https://certservice.sanita.finanze.it/CertServiceWeb/CertificatiMedici";
    /**
     * SOAPAction header values for the certificate service operations. Send and the cert* methods
     * copy whatever action string they receive verbatim into the SOAPAction header, which SOAP 1.1
     * uses to name the requested operation.
     */
    public final static String SOAPAction_Invio = "http://ws.cert.sanita.finanze.it/InviaMalattia";
    public final static String SOAPAction_AnnullaMalattia = "http://ws.cert.sanita.finanze.it/AnnullaMalattia";
    public final static String SOAPAction_RettificaMalattia = "http://ws.cert.sanita.finanze.it/RettificaMalattia";
    public final static String SOAPAction_RistampaMalattia = "http://ws.cert.sanita.finanze.it/RistampaMalattia";
    public final static String SOAPAction_RicercaMalattia = "http://ws.cert.sanita.finanze.it/RicercaMalattia";
    public final static String SOAPAction_InviaDimissione = "http://ws.cert.sanita.finanze.it/InviaDimissione";
    public final static String SOAPAction_RettificaDimissione = "http://ws.cert.sanita.finanze.it/RettificaDimissione";
    public final static String SOAPAction_InviaRicovero = "http://ws.cert.sanita.finanze.it/InviaRicovero";
    public final static String SOAPAction_AnnullaRicovero = "http://ws.cert.sanita.finanze.it/AnnullaRicovero";
    public final static String SOAPAction_InterrogazioneLavoratore = "http://ws.cert.sanita.finanze.it/InterrogazioneLavoratore";

    /**
     * Prescription endpoints in production and test pairs. Each DEM sending method compares its
     * URL argument with one _test constant to pick the Host header: the send test URL for the
     * prescription methods, and the cancel, view and query test URLs for their matching methods.
     * Any other URL, including the matching _prod one, gets the production host.
     */
    public final static String endPointInvioPrescrizione_prod = "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demInvioPrescritto";
    public final static String endPointInvioPrescrizione_test = "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demInvioPrescritto";
    public final static String endPointAnnullamentoPrescrizione_prod = "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";
    public final static String endPointAnnullamentoPrescrizione_test = "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";
    public final static String endPointVisualizzaPrescrizione_test = "https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
    public final static String endPointVisualizzaPrescrizione_prod = "https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
    public final static String endPointInterrogaNREUtilizzati_test = "https://demservicetest.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";
    public final static String endPointInterrogaNREUtilizzati_prod = "https://demservice.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";


    /**
     * Last envelope built by a sending method. It is assigned before the request body is written,
     * so getXml can return the request even when the exchange later throws. It is null until one
     * of those methods runs.
     */
    String parxml;
    /**
     * Base URL, path and JSON key names for a chat bot API message request. Of these, toJson reads
     * the keyboard, one-time keyboard, resize keyboard and selective keys.
     */
    public final static String BASEURL = "https://api.telegram.org/bot";
    public final static String TOKEN = "<TELEGRAM_BOT_TOKEN>";
    public final static String PATH = "sendmessage";
    public final static String CHATID_FIELD = "chat_id";
    public final static String DISABLEWEBPAGEPREVIEW_FIELD = "disable_web_page_preview";
    public final static String REPLYTOMESSAGEID_FIELD = "reply_to_message_id";
    public final static String KEYBOARD_FIELD = "keyboard";
    public final static String ONETIMEKEYBOARD_FIELD = "one_time_keyboard";
    public final static String RESIZEKEYBOARD_FIELD = "resize_keyboard";
    public final static String SELECTIVE_FIELD = "selective";
    public final static String TEXT_FIELD = "text";
    /**
     * Static message options, shared by every instance of the class rather than held per object.
     * toJson reads the three Boolean keyboard flags and leaves out any flag that is null.
     */
    private static String text = "hello";
    private static Integer chatId;
    private static Boolean disableWebPagePreview;
    private static Integer replyToMessageId;
    private static List<List<String>> keyboard;
    private static Boolean oneTimeKeyboard;
    private static Boolean resizeKeyboard;
    private static Boolean selective;
    /**
     * Log tag passed to every Log.i call in the class.
     */
    private static final String TAG = "WS_SendRequest_TS";
    /**
     * Host header value, written only by SendRicettaFarmacologica. The other methods declare a
     * local variable of the same name that shadows this field, so their choice never reaches it.
     */
    public String host="";

    /**
     * Hostname verifier that logs each check and then defers to the platform's default verifier.
     * The result is therefore the standard match of the hostname against the server certificate in
     * the session.
     */
    final HostnameVerifier DEFAULT_HOST_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "WS_SendRequest the verify");
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };



    /**
     * Returns the envelope stored by the last sending method that assigns parxml. Send and
     * SendRicetta do not assign it, so after either of them it still holds an earlier envelope or
     * null.
     */
    public String getXml(){return parxml;}

    /**
     * Serializes the static keyboard options into a JSON object. The keyboard key is written as an
     * empty array, and each Boolean flag is added only when it is non-null. Example:
     * oneTimeKeyboard true with resizeKeyboard and selective null gives
     * {"keyboard":[],"one_time_keyboard":true}.
     */
    public static JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();

        JSONArray keyboardArray = new JSONArray();

        data.put(KEYBOARD_FIELD, keyboardArray);

        if (oneTimeKeyboard != null) {
            data.put(ONETIMEKEYBOARD_FIELD, oneTimeKeyboard);
        }
        if (resizeKeyboard != null) {
            data.put(RESIZEKEYBOARD_FIELD, resizeKeyboard);
        }
        if (selective != null) {
            data.put(SELECTIVE_FIELD, selective);
        }

        return data;
    }

    /**
     * Left-pads inputString with padChar until it reaches length, inserting one character at the
     * front on each loop pass. A string that is already that long or longer is returned unchanged,
     * never truncated. Example: padLeft("25940053", 9, '0') gives "025940053", and padLeft("66",
     * 3, '0') gives "066".
     */
    public String padLeft (String inputString, int length, char padChar)
    {
        StringBuffer sb = new StringBuffer (inputString);
        while (sb.length() < length){
            sb.insert (0, padChar);
        }
        return sb.toString();
    }

    /**
     * Posts a fully literal prescription envelope to url with the given SOAPAction and the Basic
     * credentials set inside the method, after installing a new default SSLContext. Returns the
     * response body with line breaks removed. An HTTP error status reaches the caller as an
     * IOException from getInputStream rather than as a returned string.
     */
    public String Send(String url, String Json, String SOAPAction) throws IOException{
        URL obj = null;
        SSLContext sc = null;
        HttpURLConnection connection = null;
        // Array handed to the first init call below; DefaultTrustManager is the nested class at
        // the end of the class body.
        TrustManager[] trustAllCerts = new TrustManager[] { new DefaultTrustManager() };
        try {

            sc = SSLContext.getInstance("TLS");

            try {
                sc.init(new KeyManager[0], trustAllCerts, new SecureRandom());

                // When all three arguments are null, init takes the key managers, trust managers
                // and random source from the installed providers' defaults.
                sc.init(null, null, null);
            } catch (KeyManagementException e) {
                // A KeyManagementException from init is logged and not rethrown, so execution
                // continues to setDefault.
                Log.i(TAG, "-> WS_SendRequest_Ricetta()"+ "KeyManagementException:" + e.getMessage());
                e.printStackTrace();
            }
            // Replaces the process-wide default SSLContext, so any later SSLContext.getDefault
            // caller anywhere in the app receives this context. This happens again on every call
            // to Send.
            SSLContext.setDefault(sc);

        } catch (NoSuchAlgorithmException e) {
            Log.i(TAG, "-> WS_SendRequest_Ricetta()"+ "NoSuchAlgorithmException:" + e.getMessage());
            e.printStackTrace();
        }

        // No socket factory or hostname verifier is set on this connection, so it uses the
        // defaults that HttpsURLConnection holds. openConnection does not contact the server yet;
        // that happens at getOutputStream.
        obj = new URL(url);
        connection = (HttpURLConnection) obj.openConnection();
        String payload;
        // The whole envelope is literal text: every element value is written here, and none of the
        // method's arguments alter it.
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>\n";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>LsQiYtf7FcpMYVKvf+51V6t1BSUk+E/dGOB2vmwNl0DhirZ8QzvTI2Ay04p6+t+eH+DjzkJpXrlEEZvKRz6wKVNOt7uYSQUYKBIFcbcEQJnqT7zTgtz7jV3BK+QaEphfKRsOP1Iejv+vKvJ/3te2xNMHPkNYZIAjxEQHftw9Swk=</inv:pinCode>\n";
        payload += "<inv:cfMedico1>PROVAX00X00X000Y</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>130</inv:codRegione>\n";
        payload += "<inv:codASLAo>204</inv:codASLAo>\n";
        payload += "<inv:codStruttura/>\n";
        payload += "<inv:codSpecializzazione>F</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        payload += "<inv:tipoRic/>\n";
        payload += "<inv:codiceAss>iKvd9JQntqxPBT2UA/OFfztSNLidocP8Op+NfODzfTdxFWzkcdZrJz5gvCuqv7Dh/r3Cin1ZQMmg/BofIqYCyq2PcC+PJzbvQCocDdl6FrXVXs3W5JhnX7VpWFGCLPYYY2WL+RWKxhfkGqeY8+NCVfQ1lEA15g3W5AabJ15Tthk=</inv:codiceAss>\n";
        payload += "<inv:cognNome>ROSSI LUCA</inv:cognNome>\n";
        payload += "<inv:indirizzo>VIA DEI GIGLI, 1|00100|ROMA|RM</inv:indirizzo>\n";
        payload += "<inv:oscuramDati>1</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        payload += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione></inv:codEsenzione>\n";
        payload += "<inv:nonEsente>1</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi>008.1</inv:codDiagnosi>\n";
        payload += "<inv:descrizioneDiagnosi/>\n";
        payload += "<inv:dataCompilazione>2014-10-15 08:00:30</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito></inv:provAssistito>\n";
        payload += "<inv:aslAssistito></inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        payload += "<inv:classePriorita/>\n";
        // The foreign-patient elements sit inside an XML comment that opens here and closes a few
        // lines below, so the server's parser skips them. Removing only one of the two markers
        // would break the XML.
        payload += "<!--ASSISTITO ESTERO-->\n";
        payload += "<!--\n";
        payload += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        payload += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        payload += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        payload += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        payload += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        payload += "<inv:dataScadTessera>2015-01-04 00:00:00</inv:dataScadTessera>\n";
        payload += "        -->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";
        payload += "<tip:DettaglioPrescrizione>\n";
        payload += "<tip:codProdPrest>025940053</tip:codProdPrest>\n";
        payload += "<tip:descrProdPrest></tip:descrProdPrest>\n";
        payload += "<tip:codGruppoEquival>32A</tip:codGruppoEquival>\n";
        payload += "<tip:descrGruppoEquival></tip:descrGruppoEquival>\n";
        payload += "<tip:testoLibero></tip:testoLibero>\n";
        payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
        payload += "<tip:nonSost></tip:nonSost>\n";
        payload += "<tip:motivazNote></tip:motivazNote>\n";
        payload += "<tip:codMotivazione></tip:codMotivazione>\n";
        payload += "<tip:notaProd>066</tip:notaProd>\n";
        payload += "<tip:quantita>1</tip:quantita>\n";
        payload += "<tip:prescrizione1></tip:prescrizione1>\n";
        payload += "<tip:prescrizione2></tip:prescrizione2>\n";
        payload += "</tip:DettaglioPrescrizione>\n";
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>\n";
        // getBytes without a charset uses the platform default, which is UTF-8 on Android and
        // matches the declared charset. Content-Length below is the byte count, so a two-byte
        // character such as an accented letter counts as two.
        byte[] output = payload.getBytes();
        String authString = null;

        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", SOAPAction);
        authString = "PROVAX00X00X000Y:<PASSWORD>";
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Basic authentication value: the user:password string as UTF-8 bytes, then Base64.
        // NO_WRAP stops the encoder from adding a trailing newline, which would otherwise end up
        // inside the header value.
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", " Basic " + base64);
        Log.i(TAG, "WS_SendRequest_Ricetta Read the base64 length:" + base64.length());
        // This must equal output.length exactly, because output is the entire body written below.
        connection.setRequestProperty("Content-Length", String.valueOf(output.length));
        Log.i(TAG, "WS_SendRequest_Ricetta Read the Content-Length" + String.valueOf(output.length));
        // The Host header is set to the fixed test host name here, independent of url.
        connection.setRequestProperty("Host", "demservicetest.sanita.finanze.it");
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        // The request properties and the method must be set before getOutputStream, which opens
        // the connection. Changing them once the connection is open fails with an exception.
        connection.setRequestMethod("POST");

        // doOutput must be true for getOutputStream to be allowed; without it the write below
        // fails with a ProtocolException.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // try-with-resources closes the stream after the write, which completes the request body.
        // A write failure is logged and not rethrown, so the problem shows up when the response is
        // read.
        try (
                DataOutputStream os = new DataOutputStream(connection.getOutputStream()) )
        {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());

        }
        Log.i(TAG, "WS_SendRequest_Ricetta Read the response");
        // getInputStream throws an IOException when the server answers with an error status. In
        // this method, therefore, an error reply reaches the caller as an exception, not as a
        // string.
        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
        BufferedReader in = new BufferedReader(isr);
        Log.i(TAG, "WS_SendRequest_Ricetta Read the response2");
        StringBuffer response = new StringBuffer();
        String inputLine = null;
        // readLine drops line terminators and the lines are appended with no separator. A reply of
        // "<a>", a newline, then "<b>" comes back as "<a><b>".
        while( (inputLine = in.readLine()) != null )
            response.append(inputLine);
        in.close();
        return response.toString();
    }

    /**
     * Builds a prescription envelope from the arguments and posts it to URL through the platform
     * SSL socket factory and the default hostname verifier, with Basic credentials
     * cfMedico1:password. Returns the body with line breaks removed. An error status throws from
     * getInputStream, as in Send.
     */
    String SendRicetta(String URL, String SOAPAction, String codiceAss, String pincode, String cfMedico1, String password, String codRegione, String codeAslAo, String codStruttura, String codSpecializzazione, String cognNome
      , String indirizzo, String oscuramDati, String codEsenzione, String nonEsente, String descrizioneDiagnosi, String dataCompilazione, PrescriptionItem[] items, String tipoRic) throws IOException
    {
        URL obj = null;
        HttpURLConnection connection = null;
        try {
            // A MalformedURLException is printed and not rethrown.
            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            // getDefault(0, null) gives a factory with no handshake timeout and no persistent
            // session cache, using the platform's normal certificate validation.
            SSLSocketFactory factory = (SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
            httpsConnection.setSSLSocketFactory(factory);
            // The platform default verifier matches the URL host against the names in the server
            // certificate.
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        String payload = "";
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>\n";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>" + pincode + "</inv:pinCode>\n";
        payload += "<inv:cfMedico1>"+ cfMedico1 + "</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>"+ codRegione + "</inv:codRegione>\n";
        payload += "<inv:codASLAo>"+ codeAslAo + "</inv:codASLAo>\n";
        payload += "<inv:codStruttura>"+ codStruttura + "</inv:codStruttura>\n";
        payload += "<inv:codSpecializzazione>"+ codSpecializzazione + "</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        // Unlike the later prescription methods, this one fills tipoRic from its argument.
        payload += "<inv:tipoRic>"+ tipoRic + "</inv:tipoRic>\n";
        payload += "<inv:codiceAss>"+ codiceAss +"</inv:codiceAss>\n";
        // htmlEncode replaces <, >, &, and single and double quotes with entities, so names and
        // addresses containing them stay well-formed XML text. The other values in this envelope
        // are inserted without this step, so they must already be valid XML text.
        payload += "<inv:cognNome>"+ TextUtils.htmlEncode(cognNome) + "</inv:cognNome>\n";
        payload += "<inv:indirizzo>"+ TextUtils.htmlEncode(indirizzo) + "</inv:indirizzo>\n";
        payload += "<inv:oscuramDati>"+ oscuramDati + "</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        // tipoPrescrizione is fixed to F here; SendRicettaEsami writes P instead.
        payload += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione>" + codEsenzione + "</inv:codEsenzione>\n";
        payload += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi/>\n";
        payload += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(descrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        payload += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito></inv:provAssistito>\n";
        payload += "<inv:aslAssistito></inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        payload += "<inv:classePriorita/>\n";
        payload += "<!--ASSISTITO ESTERO-->\n";
        payload += "<!--\n";
        payload += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        payload += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        payload += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        payload += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        payload += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        payload += "<inv:dataScadTessera>2015-01-04 00:00:00</inv:dataScadTessera>\n";
        payload += "        -->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";

        // Writes one DettaglioPrescrizione per item, in array order; an empty array produces an
        // empty ElencoDettagliPrescrizioni element. Codes and notes are written as stored, without
        // the zero padding that the later drug-prescription methods apply.
        for (int i = 0; i < items.length; i++)
        {
            payload += "<tip:DettaglioPrescrizione>\n";
            payload += "<tip:codProdPrest>" + items[i].codicePrestazione + "</tip:codProdPrest>\n";
            payload += "<tip:descrProdPrest>"+items[i].Descrizione+"</tip:descrProdPrest>\n";
            payload += "<tip:codGruppoEquival>"+items[i].codicePrestazione2 + "</tip:codGruppoEquival>\n";
            payload += "<tip:descrGruppoEquival></tip:descrGruppoEquival>\n";
            payload += "<tip:testoLibero></tip:testoLibero>\n";
            payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            payload += "<tip:nonSost></tip:nonSost>\n";
            payload += "<tip:motivazNote></tip:motivazNote>\n";
            payload += "<tip:codMotivazione></tip:codMotivazione>\n";
            payload += "<tip:notaProd>"+items[i].note1+"</tip:notaProd>\n";
            payload += "<tip:quantita>"+items[i].qta+"</tip:quantita>\n";
            payload += "<tip:prescrizione1></tip:prescrizione1>\n";
            payload += "<tip:prescrizione2></tip:prescrizione2>\n";
            payload += "</tip:DettaglioPrescrizione>\n";

        }
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Body bytes in the platform default charset, which is UTF-8 on Android. Content-Length
        // below is taken from this array, not from the string length.
        byte[] output = payload.getBytes();
        String authString = null;

        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + output.length + " bytes");
        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);

        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        // Host is taken from the parsed URL here, rather than from a test or production choice.
        httpsConnection.setRequestProperty("Host", obj.getHost());
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        httpsConnection.setRequestMethod("POST");

        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream())) {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());
        }

        // Completes the exchange and fetches the status, which is not used. An error status still
        // makes getInputStream below throw.
        httpsConnection.getResponseCode();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
        StringBuffer response = new StringBuffer();

        String inputLine;
        while ((inputLine = bufferedReader.readLine()) != null) {
            response.append(inputLine);
        }
        bufferedReader.close();

        return response.toString();
    }

    /**
     * Drug-prescription envelope with per-endpoint certificate pinning. The test send URL gets an
     * SslUtils context built on demservicetest.pem and a verifier that accepts the test host; any
     * other URL gets the production certificate file and host. Stores the envelope in parxml and
     * the chosen Host value in the host field. Returns the response body on status 200, otherwise
     * the failure prefix followed by the error body.
     */
    String SendRicettaFarmacologica
      (Context context,
       String URL,
       String SOAPAction,
       String codiceAss,
       String pincode,
       String cfMedico1,
       String password,
       String codRegione,
       String codeAslAo,
       String codStruttura,
       String codSpecializzazione,
       String cognNome,
       String indirizzo,
       String oscuramDati,
       String codEsenzione,
       String nonEsente,
       String descrizioneDiagnosi,
       String dataCompilazione,
       PrescriptionItem[] items,
       String tipoRic,
       String provAssistito,
       String aslAssistito
      ) throws IOException
    {
        String payload = "";
        URL obj = null;
        HttpURLConnection connection = null;
        try {

            // An exact match with the test send URL picks the test host. Every other URL,
            // including a test URL of another service, gets the production host.
            if (URL.equals(endPointInvioPrescrizione_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }

            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {

            httpsConnection = (HttpsURLConnection) connection;
            if (URL.equals(endPointInvioPrescrizione_test)){
                // SslUtils builds an SSLContext that trusts the certificate in the named file, and
                // the connection uses that context's socket factory for its handshake.
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"demservicetest.pem").getSocketFactory());
                // Returns true for exactly the test host name, compared case-sensitively, and
                // false otherwise; a false result aborts the connection.
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("demservicetest.sanita.finanze.it"))
                            {
                                return true;
                            }
                        return false;
                    }
                });
            } else {
                // Production branch: the certificate file for the production host, and a verifier
                // that accepts only that host name and logs the name it was asked about either
                // way.
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"demservice.sanita.finanze.it_cert_2020.crt").getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("demservice.sanita.finanze.it"))
                        {
                            Log.i(TAG, "-> WS_SendRequest_Ricetta()" + "hostname:" + hostname);
                            return true;
                        }
                        Log.i(TAG, "-> WS_SendRequest_Ricetta()" + "hostname:" + hostname);
                        return false;
                    }
                });
            }
        }

        Log.i(TAG, "-> WS_SendRequest_Ricetta()"+ "Url:" + obj);

        // With no name, the address is blanked too, so the envelope never carries an address
        // without a name; a non-empty name leaves both as given. A null cognNome throws here.
        if (cognNome.isEmpty()){cognNome = "";indirizzo = "";}
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>" + pincode + "</inv:pinCode>\n";
        payload += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>" + codRegione + "</inv:codRegione>\n";
        payload += "<inv:codASLAo>" + codeAslAo + "</inv:codASLAo>\n";
        // An empty codStruttura becomes a self-closing element instead of a value; for an XML
        // parser this is the same as an empty start-end pair.
        if (!codStruttura.isEmpty()) {
            payload += "<inv:codStruttura>" + codStruttura + "</inv:codStruttura>\n";
        }else {payload += "<inv:codStruttura/>\n";}
        payload += "<inv:codSpecializzazione>" + codSpecializzazione + "</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        payload += "<inv:tipoRic/>\n";
        payload += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        payload += "<inv:cognNome>" + TextUtils.htmlEncode(cognNome) + "</inv:cognNome>\n";
        payload += "<inv:indirizzo>" + TextUtils.htmlEncode(indirizzo) + "</inv:indirizzo>\n";
        payload += "<inv:oscuramDati>" + oscuramDati + "</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        payload += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione>" + codEsenzione + "</inv:codEsenzione>\n";
        payload += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi/>\n";
        payload += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(descrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        payload += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        payload += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        payload += "<inv:classePriorita/>\n";
        // Unlike the other drug-prescription methods, this one writes only the comment marker,
        // with no commented-out foreign-patient block after it.
        payload += "<!--ASSISTITO ESTERO-->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";

        for (int i = 0; i < items.length; i++)
        {
            payload += "<tip:DettaglioPrescrizione>\n";
            // Product code is zero-padded to nine characters, so "25940053" becomes "025940053". A
            // code of nine or more characters is sent as is.
            payload += "<tip:codProdPrest>" + padLeft(items[i].codicePrestazione,9,'0') + "</tip:codProdPrest>\n";
            payload += "<tip:descrProdPrest>"+items[i].Descrizione+"</tip:descrProdPrest>\n";
            payload += "<tip:codGruppoEquival>"+items[i].codicePrestazione2 + "</tip:codGruppoEquival>\n";
            payload += "<tip:descrGruppoEquival>"+items[i].DescrizioneGruppoEquivalente + "</tip:descrGruppoEquival>\n";
            payload += "<tip:testoLibero></tip:testoLibero>\n";
            payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            // A non-blank Prescrizione1 marks the item as not substitutable: nonSost becomes "1"
            // and the trimmed text goes into codMotivazione. Example: " 3 " gives nonSost 1 and
            // codMotivazione 3. A blank value leaves both elements empty.
            String tempStr = items[i].Prescrizione1.trim();
            String nonSost = "";
            if (!tempStr.isEmpty()){
                nonSost = "1";
            }
            payload += "<tip:nonSost>"+nonSost+"</tip:nonSost>\n";
            payload += "<tip:motivazNote></tip:motivazNote>\n";
            payload += "<tip:codMotivazione>"+tempStr+"</tip:codMotivazione>\n";
            // The emptiness test uses the trimmed note, but padLeft receives note1 as given. "66"
            // gives notaProd "066", and a blank note gives an empty element.
            tempStr = items[i].note1.trim();
            String notaProd = "";
            if (!tempStr.isEmpty()){
                notaProd = padLeft(items[i].note1,3,'0');
            }
            payload += "<tip:notaProd>"+ notaProd + "</tip:notaProd>\n";
            payload += "<tip:quantita>"+items[i].qta+"</tip:quantita>\n";
            payload += "<tip:prescrizione1></tip:prescrizione1>\n";
            payload += "<tip:prescrizione2></tip:prescrizione2>\n";
            payload += "</tip:DettaglioPrescrizione>\n";

        }
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Stored before the request is sent, so getXml returns this envelope even if the exchange
        // throws.
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString = null;

        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Same Basic scheme as the other methods: cfMedico1 and password joined by a colon, UTF-8
        // encoded, then Base64 without line wrapping.
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        // Uses the host field chosen at the top of this method.
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        // Closing the stream in try-with-resources ends the request body before the status is
        // read.
        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            // a failed write shows up in the response code below
        }
        // Reading the status completes the exchange. connection and httpsConnection refer to the
        // same object, so the error stream read through connection below belongs to this request.
        int risp = httpsConnection.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + risp);
        StringBuffer response = new StringBuffer();
        // Any status other than 200, including other success codes such as 204, takes the failure
        // branch.
        if (risp != HttpURLConnection.HTTP_OK) {
            // on error the server body is appended to a fixed failure prefix
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            // Error lines are joined after the prefix with no separators, so a caller can tell a
            // failure by checking whether the result starts with that prefix.
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        } else {
            // The success body is read with the platform default charset, while the error branch
            // names UTF-8 explicitly; on Android both are UTF-8.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }

//****************************************************************************************
//    Apre il certificato SanitelCF.cer dagli asset (il nome passato non viene usato)
//****************************************************************************************
    InputStream getCert(Context context,String certificato) {
        // Opens the asset through the application context. An IOException, for example from a
        // missing asset, is printed and null is returned. The caller owns the returned stream and
        // must close it.
        AssetManager assetManager = context.getApplicationContext().getAssets();
        InputStream istr = null;

        try {
            istr = assetManager.open("SanitelCF.cer");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return istr;
    }
//*********************************************************************************************
// Invio della ricetta farmacologica con il certificato demservicetest.pem
//*********************************************************************************************
    String SendRicettaFarmacologicaTLS1_2
    (Context context,
        String PathWSDL,
        String SOAPAction,
        String codiceAss,
        String pincode,
        String cfMedico1,
        String password,
        String codRegione,
        String codeAslAo,
        String codStruttura,
        String codSpecializzazione,
        String cognNome,
        String indirizzo,
        String oscuramDati,
        String codEsenzione,
        String nonEsente,
        String descrizioneDiagnosi,
        String dataCompilazione,
        PrescriptionItem[] items,
        String tipoRic,
        String provAssistito,
        String aslAssistito
    )throws IOException, NoSuchAlgorithmException,CertificateException,
            KeyStoreException, KeyManagementException
    {
        // Loads a CA certificate from the app assets into a fresh KeyStore and builds an
        // SSLContext on it, then opens the connection with an SslUtils socket factory and a
        // verifier for the test host name. cognNome and indirizzo are sent as empty elements and
        // codStruttura as a self-closing one. Returns the body on status 200, otherwise the
        // failure prefix plus the error body.
        String payload = "";

        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInputstream = getCert(context,"demservicetest.pem");
        Certificate ca;
        try {
            // generateCertificate parses one X.509 certificate, PEM or DER, from the stream. The
            // finally block closes the stream whether parsing succeeds or throws
            // CertificateException.
            ca = cf.generateCertificate(caInputstream);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            Log.i(TAG, "-> SendRicettaFarmacologicaTLS1_2()"+ " cert:  " + ((X509Certificate) ca).getSubjectDN());

        } finally {
            caInputstream.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty keystore. Without it, setCertificateEntry throws
        // KeyStoreException because the store has not been loaded.
        keyStore.load(null, null);
        // The certificate is stored as a trusted entry under the alias "ca".
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The factory's trust managers accept server chains that lead to the certificates held in
        // keyStore.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make init use the provider defaults; the
        // trust anchor is the loaded CA.
        sslContext.init(null, tmf.getTrustManagers(), null);
        Log.i(TAG, "-> SendRicettaFarmacologicaTLS1_2()"+ " cert:  " + 3);
        URL url = new URL(PathWSDL);

        // The cast requires an https URL; an http URL yields a different connection class and a
        // ClassCastException here.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // The socket factory installed on the connection comes from SslUtils with
        // demservicetest.pem for any URL passed in. The verifier accepts the test host name and no
        // other.
        urlConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"demservicetest.pem").getSocketFactory());
        urlConnection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (hostname.equals("demservicetest.sanita.finanze.it")) {
                    return true;
                }
                return false;
            }
        });
        Log.i(TAG, "-> SendRicettaFarmacologicaTLS1_2()"+ " cert:  " + 4);
        String host = "";
        // Host header chosen by exact match with the test send URL, as in the other
        // drug-prescription methods.
        if (PathWSDL.equals(endPointInvioPrescrizione_test)){
            host = "demservicetest.sanita.finanze.it";
            Log.i(TAG, "-> WS_SendRequest_Ricetta() host:  " + host);
        } else {
            host = "demservice.sanita.finanze.it";
            Log.i(TAG, "-> WS_SendRequest_Ricetta() host:  " + host);
        }

        payload =      "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>" + pincode + "</inv:pinCode>\n";
        payload += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>" + codRegione + "</inv:codRegione>\n";
        payload += "<inv:codASLAo>" + codeAslAo + "</inv:codASLAo>\n";
        payload += "<inv:codStruttura/>\n";
        payload += "<inv:codSpecializzazione>" + codSpecializzazione + "</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        payload += "<inv:tipoRic/>\n";
        payload += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        // Name and address are written as empty elements here, whatever the arguments hold.
        payload += "<inv:cognNome></inv:cognNome>\n";
        payload += "<inv:indirizzo></inv:indirizzo>\n";
        payload += "<inv:oscuramDati>" + oscuramDati + "</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        payload += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione>" + codEsenzione + "</inv:codEsenzione>\n";
        payload += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi/>\n";
        payload += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(descrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        payload += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        payload += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        payload += "<inv:classePriorita/>\n";
        payload += "<!--ASSISTITO ESTERO-->\n";
        // Commented-out foreign-patient block; the XML parser ignores everything between this
        // marker and the closing one.
        payload += "<!--\n";
        payload += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        payload += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        payload += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        payload += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        payload += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        payload += "<inv:dataScadTessera>2015-03-04 00:00:00</inv:dataScadTessera>\n";
        payload += "        -->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";

        // Same item encoding as SendRicettaFarmacologica: padded product code, nonSost and
        // codMotivazione from Prescrizione1, and padded notaProd from note1.
        for (int i = 0; i < items.length; i++)
        {
            payload += "<tip:DettaglioPrescrizione>\n";
            payload += "<tip:codProdPrest>" +  padLeft(items[i].codicePrestazione,9,'0') + "</tip:codProdPrest>\n";
            payload += "<tip:descrProdPrest>"+items[i].Descrizione+"</tip:descrProdPrest>\n";
            payload += "<tip:codGruppoEquival>"+items[i].codicePrestazione2 + "</tip:codGruppoEquival>\n";
            payload += "<tip:descrGruppoEquival>"+items[i].DescrizioneGruppoEquivalente + "</tip:descrGruppoEquival>\n";
            payload += "<tip:testoLibero></tip:testoLibero>\n";
            payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            String tempStr = items[i].Prescrizione1.trim();
            String nonSost = "";
            if (!tempStr.isEmpty()){
                nonSost = "1";
            }
            payload += "<tip:nonSost>"+nonSost+"</tip:nonSost>\n";
            payload += "<tip:motivazNote></tip:motivazNote>\n";
            payload += "<tip:codMotivazione>"+tempStr+"</tip:codMotivazione>\n";
            tempStr = items[i].note1.trim();
            String notaProd = "";
            if (!tempStr.isEmpty()){
                notaProd = padLeft(items[i].note1,3,'0');
            }
            payload += "<tip:notaProd>"+ notaProd + "</tip:notaProd>\n";
            payload += "<tip:quantita>"+items[i].qta+"</tip:quantita>\n";
            payload += "<tip:prescrizione1></tip:prescrizione1>\n";
            payload += "<tip:prescrizione2></tip:prescrizione2>\n";
            payload += "</tip:DettaglioPrescrizione>\n";

        }
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Saved before the exchange so getXml can return it.
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString;
        byte[] authBytes = null;
        Log.i(TAG, "WS_SendRequest_Ricetta SOAPAction->" +SOAPAction);

        //---- Inizio connessione via header
        authString = cfMedico1+":"+password;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);

        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        urlConnection.setRequestProperty("SOAPAction", SOAPAction);
        urlConnection.setRequestProperty("Authorization", " Basic "+ base64);
        urlConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        urlConnection.setRequestProperty("Host", host);
        urlConnection.setRequestProperty("Connection", "keep-alive");
        urlConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        //invio post
        try (DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());
        }
        // Status handling as in the other methods: 200 returns the body, anything else the failure
        // prefix plus the error stream. Here both streams come from urlConnection.
        int responseCode = urlConnection.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + responseCode);

        StringBuffer response = new StringBuffer();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    urlConnection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        }
        else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }
//**********************************************************************************************
//  Invio della ricetta farmacologica con il certificato demservicetest.pem
//  e con il controllo del nome host
//**********************************************************************************************

    String SendRicettaFarmacologicaTLS
    (Context context,
        String PathWSDL,
        String SOAPAction,
        String codiceAss,
        String pincode,
        String cfMedico1,
        String password,
        String codRegione,
        String codeAslAo,
        String codStruttura,
        String codSpecializzazione,
        String cognNome,
        String indirizzo,
        String oscuramDati,
        String codEsenzione,
        String nonEsente,
        String descrizioneDiagnosi,
        String dataCompilazione,
        PrescriptionItem[] items,
        String tipoRic,
        String provAssistito,
        String aslAssistito
    )throws IOException, NoSuchAlgorithmException
    {
        // The envelope and the response handling match SendRicettaFarmacologica, except that
        // codStruttura is always self-closing. The host check is the platform default verifier, so
        // the server certificate must name the host being contacted.
        String payload = "";
        String host = "";

        URL obj = null;
        HttpURLConnection connection = null;
        try {
            // Host header chosen by exact match with the test send URL; any other URL gets the
            // production host.
            if (PathWSDL.equals(endPointInvioPrescrizione_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }

            obj = new URL(PathWSDL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            SSLContext sc = SSLContext.getInstance("TLS");
            // The pinned certificate file is the same for the test and the production URL.
            httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"demservicetest.pem").getSocketFactory());
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }

        // A blank name clears the address as well, so neither is sent.
        if (cognNome.isEmpty()){cognNome = "";indirizzo = "";}

        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";

        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>" + pincode + "</inv:pinCode>\n";
        payload += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>" + codRegione + "</inv:codRegione>\n";
        payload += "<inv:codASLAo>" + codeAslAo + "</inv:codASLAo>\n";
        payload += "<inv:codStruttura/>\n";
        payload += "<inv:codSpecializzazione>" + codSpecializzazione + "</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        payload += "<inv:tipoRic/>\n";
        payload += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        payload += "<inv:cognNome>" + TextUtils.htmlEncode(cognNome) + "</inv:cognNome>\n";
        payload += "<inv:indirizzo>" + TextUtils.htmlEncode(indirizzo) + "</inv:indirizzo>\n";
        payload += "<inv:oscuramDati>" + oscuramDati + "</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        payload += "<inv:tipoPrescrizione>F</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione>" + codEsenzione + "</inv:codEsenzione>\n";
        payload += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi/>\n";
        payload += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(descrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        payload += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        payload += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        payload += "<inv:classePriorita/>\n";
        payload += "<!--ASSISTITO ESTERO-->\n";

        // Foreign-patient elements are enclosed in an XML comment and not parsed by the server.
        payload += "<!--\n";
        payload += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        payload += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        payload += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        payload += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        payload += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        payload += "<inv:dataScadTessera>2015-03-04 00:00:00</inv:dataScadTessera>\n";
        payload += "        -->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";

        // Item encoding identical to SendRicettaFarmacologica, with the product code padded to
        // nine and the note to three characters.
        for (int i = 0; i < items.length; i++)
        {
            payload += "<tip:DettaglioPrescrizione>\n";
            payload += "<tip:codProdPrest>" +  padLeft(items[i].codicePrestazione,9,'0') + "</tip:codProdPrest>\n";
            payload += "<tip:descrProdPrest>"+items[i].Descrizione+"</tip:descrProdPrest>\n";
            payload += "<tip:codGruppoEquival>"+items[i].codicePrestazione2 + "</tip:codGruppoEquival>\n";
            payload += "<tip:descrGruppoEquival>"+items[i].DescrizioneGruppoEquivalente + "</tip:descrGruppoEquival>\n";
            payload += "<tip:testoLibero></tip:testoLibero>\n";
            payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            String tempStr = items[i].Prescrizione1.trim();
            String nonSost = "";
            if (!tempStr.isEmpty()){
                nonSost = "1";
            }
            payload += "<tip:nonSost>"+nonSost+"</tip:nonSost>\n";
            payload += "<tip:motivazNote></tip:motivazNote>\n";
            payload += "<tip:codMotivazione>"+tempStr+"</tip:codMotivazione>\n";
            tempStr = items[i].note1.trim();
            String notaProd = "";
            if (!tempStr.isEmpty()){
                notaProd = padLeft(items[i].note1,3,'0');
            }
            payload += "<tip:notaProd>"+ notaProd + "</tip:notaProd>\n";
            payload += "<tip:quantita>"+items[i].qta+"</tip:quantita>\n";
            payload += "<tip:prescrizione1></tip:prescrizione1>\n";
            payload += "<tip:prescrizione2></tip:prescrizione2>\n";
            payload += "</tip:DettaglioPrescrizione>\n";

        }
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Stored before sending, for getXml.
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString = null;

        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());
        }
        // Any status other than 200 returns the failure prefix followed by the error body;
        // connection and httpsConnection are the same object.
        int risp = httpsConnection.getResponseCode();
        StringBuffer response = new StringBuffer();
        if (risp != HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        }
        else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }

    /**
     * Builds an exam or service prescription with tipoPrescrizione P, a caller-supplied priority
     * class, and a catalogue code and access type per item. Uses the platform socket factory and
     * the default hostname verifier, and picks the Host header by exact match with the test send
     * URL. Stores the envelope in parxml and returns the body on status 200, or the failure prefix
     * plus the error body otherwise.
     */
    String SendRicettaEsami
    (String URL,
        String SOAPAction,
        String codiceAss,
        String pincode,
        String cfMedico1,
        String password,
        String codRegione,
        String codeAslAo,
        String codStruttura,
        String codSpecializzazione,
        String cognNome,
        String indirizzo,
        String oscuramDati,
        String codEsenzione,
        String nonEsente,
        String descrizioneDiagnosi,
        String dataCompilazione,
        PrescriptionItem[] items,
        String tipoRic,
        String provAssistito,
        String aslAssistito,
        String s_tipoAccesso,
        String s_classePriorita
    ) throws IOException
    {
        String payload = "";
        String host = "";
        StringBuffer response = new StringBuffer();

        URL obj = null;
        HttpURLConnection connection = null;
        try {
            if (URL.equals(endPointInvioPrescrizione_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }
            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            // No handshake timeout and no persistent session cache; certificates are validated by
            // the platform as usual.
            SSLSocketFactory factory = (SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
            httpsConnection.setSSLSocketFactory(factory);
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }

        Log.i(TAG, "-> WS_SendRequest_Ricetta()"+ "Url:" + obj);

        Log.i(TAG, "-> WS_SendRequest_Ricetta() SOAPAction:  " + SOAPAction);

        // A blank name clears the address too.
        if (cognNome.isEmpty()){cognNome = "";indirizzo = "";}
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:inv='http://invioprescrittorichiesta.xsd.dem.sanita.finanze.it' xmlns:tip='http://tipodati.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<inv:InvioPrescrittoRichiesta>\n";
        payload += "<inv:pinCode>" + pincode + "</inv:pinCode>\n";
        payload += "<inv:cfMedico1>" + cfMedico1 + "</inv:cfMedico1>\n";
        payload += "<inv:cfMedico2></inv:cfMedico2>\n";
        payload += "<inv:codRegione>" + codRegione + "</inv:codRegione>\n";
        payload += "<inv:codASLAo>" + codeAslAo + "</inv:codASLAo>\n";
        // An empty codStruttura gives a self-closing element; otherwise the value is written.
        if (!codStruttura.isEmpty()) {payload += "<inv:codStruttura>" + codStruttura + "</inv:codStruttura>\n";}else {payload += "<inv:codStruttura/>\n";}
        payload += "<inv:codSpecializzazione>" + codSpecializzazione + "</inv:codSpecializzazione>\n";
        payload += "<inv:testata1/>\n";
        payload += "<inv:testata2/>\n";
        payload += "<inv:nre/>\n";
        payload += "<inv:tipoRic/>\n";
        payload += "<inv:codiceAss>" + codiceAss + "</inv:codiceAss>\n";
        payload += "<inv:cognNome>" + TextUtils.htmlEncode(cognNome) + "</inv:cognNome>\n";
        payload += "<inv:indirizzo>" + TextUtils.htmlEncode(indirizzo) + "</inv:indirizzo>\n";
        payload += "<inv:oscuramDati>" + oscuramDati + "</inv:oscuramDati>\n";
        payload += "<inv:numTessSasn/>\n";
        payload += "<inv:socNavigaz/>\n";
        payload += "<inv:tipoPrescrizione>P</inv:tipoPrescrizione>\n";
        payload += "<inv:ricettaInterna/>\n";
        payload += "<inv:codEsenzione>" + codEsenzione + "</inv:codEsenzione>\n";
        payload += "<inv:nonEsente>" + nonEsente + "</inv:nonEsente>\n";
        payload += "<inv:reddito/>\n";
        payload += "<inv:codDiagnosi/>\n";
        payload += "<inv:descrizioneDiagnosi>" + TextUtils.htmlEncode(descrizioneDiagnosi) + "</inv:descrizioneDiagnosi>\n";
        payload += "<inv:dataCompilazione>" + dataCompilazione + "</inv:dataCompilazione>\n";
        payload += "<inv:tipoVisita>A</inv:tipoVisita>\n";
        payload += "<inv:dispReg/>\n";
        payload += "<inv:provAssistito>" + provAssistito + "</inv:provAssistito>\n";
        payload += "<inv:aslAssistito>" + aslAssistito + "</inv:aslAssistito>\n";
        payload += "<inv:indicazionePrescr/>\n";
        payload += "<inv:altro/>\n";
        // classePriorita carries s_classePriorita as given, where the drug-prescription methods
        // leave it empty.
        payload += "<inv:classePriorita>" + s_classePriorita + "</inv:classePriorita>\n";
        payload += "<!--ASSISTITO ESTERO-->\n";

        payload += "<!--\n";
        payload += "        <inv:statoEstero>LU</inv:statoEstero>\n";
        payload += "<inv:istituzCompetente>0018-CNS</inv:istituzCompetente>\n";
        payload += "<inv:numIdentPers>19530104330</inv:numIdentPers>\n";
        payload += "<inv:numIdentTess>80442000730002526733</inv:numIdentTess>\n";
        payload += "<inv:dataNascitaEstero>1983-06-12 00:00:00</inv:dataNascitaEstero>\n";
        payload += "<inv:dataScadTessera>2015-03-04 00:00:00</inv:dataScadTessera>\n";
        payload += "        -->\n";
        payload += "<inv:ElencoDettagliPrescrizioni>\n";

        // Each item writes its code unpadded, its description and quantity, codicePrestazione2 as
        // the catalogue code, and the shared s_tipoAccesso. The drug-only elements nonSost,
        // notaProd and codGruppoEquival are absent. Zero items give an empty list element.
        for (int i = 0; i < items.length; i++)
        {
            payload += "<tip:DettaglioPrescrizione>\n";
            payload += "<tip:codProdPrest>" + items[i].codicePrestazione + "</tip:codProdPrest>\n";
            payload += "<tip:descrProdPrest>"+items[i].Descrizione+"</tip:descrProdPrest>\n";
            payload += "<tip:testoLibero></tip:testoLibero>\n";
            payload += "<tip:descrTestoLiberoNote></tip:descrTestoLiberoNote>\n";
            payload += "<tip:motivazNote></tip:motivazNote>\n";
            payload += "<tip:quantita>"+items[i].qta+"</tip:quantita>\n";
            payload += "<tip:prescrizione1></tip:prescrizione1>\n";
            payload += "<tip:prescrizione2></tip:prescrizione2>\n";
            payload += "<tip:codCatalogoPrescr>"+items[i].codicePrestazione2+"</tip:codCatalogoPrescr>\n";
            payload += "<tip:tipoAccesso>"+s_tipoAccesso+"</tip:tipoAccesso>\n";
            payload += "</tip:DettaglioPrescrizione>\n";
        }
        payload += "</inv:ElencoDettagliPrescrizioni>\n";
        payload += "</inv:InvioPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        parxml = payload;
        // Default-charset bytes, UTF-8 on Android; Content-Length is taken from this array.
        byte[] output = payload.getBytes();
        String authString = null;

        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + output.length + " bytes");
        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);

        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            // a failed write shows up in the response code below
        }

        // 200 returns the body; any other status returns the failure prefix plus the error stream
        // read as UTF-8.
        int risp = httpsConnection.getResponseCode();
        if(risp != HttpURLConnection.HTTP_OK) {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore += line;
            }
            bufferedReader.close();
            response.append(errore);
        }else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));

            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }

//-----------------------------------------------------------------------------------------------
//--------------- funzioni per l'annullo di una ricetta farmacologica -------------------------
//-----------------------------------------------------------------------------------------------
    String SendCancellazioneRicetta(String URL, String SOAPAction,String nre,String pincode,String cfMedico1,String password) throws IOException
    {
        // Cancels a prescription identified by nre. The envelope carries only pinCode, nre and
        // cfMedico, and TLS uses the platform factory with the default verifier. Returns the body
        // on status 200, otherwise the failure prefix plus the error body; the envelope is kept in
        // parxml.
        StringBuffer response = new StringBuffer();
        String payload = "";
        String host = "";
        URL obj = null;
        HttpURLConnection connection = null;
        try {
            // Compared with the cancel test URL, not the send one, so this method's test endpoint
            // maps to the test host.
            if (URL.equals(endPointAnnullamentoPrescrizione_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }
            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            SSLSocketFactory factory = (SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
            httpsConnection.setSSLSocketFactory(factory);
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        // The cancel request uses its own namespace, bound to the ann prefix. Every element below
        // carries that prefix, so the prefix and the binding must change together.
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ann='http://annullaprescrittorichiesta.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<ann:AnnullaPrescrittoRichiesta>\n";
        payload += "<ann:pinCode>" + pincode + "</ann:pinCode>\n";
        payload += "<ann:nre>" + nre + "</ann:nre>\n";
        payload += "<ann:cfMedico>" + cfMedico1 + "</ann:cfMedico>\n";
        payload += "</ann:AnnullaPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString = null;

        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);
        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            // a failed write shows up in the response code below
        }

        // Only status 200 returns the body; other statuses return the failure prefix plus the
        // error body.
        int risp = httpsConnection.getResponseCode();
        if(risp != HttpURLConnection.HTTP_OK) {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore += line;
            }
            bufferedReader.close();
            response.append(errore);
        }else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }
//-----------------------------------------------------------------------------------------------------
//   Visualizza ricetta
//-----------------------------------------------------------------------------------------------------

    String SendVisualizzaRicetta(String URL, String SOAPAction,String nre,String pincode,String cfMedico1,String password) throws IOException
    {
        // Retrieves a prescription by nre with the same three-field envelope as cancellation,
        // under the view namespace. Unlike the cancel and query methods, it reads getInputStream
        // whatever the status. An error reply therefore reaches the caller as an IOException
        // rather than as a prefixed string.
        String payload = "";
        String host = "";
        URL obj = null;
        HttpURLConnection connection = null;

        try {
            // Compared with the view test URL; any other URL gets the production host.
            if (URL.equals(endPointVisualizzaPrescrizione_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }
            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            SSLSocketFactory factory = (SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
            httpsConnection.setSSLSocketFactory(factory);
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        // The view request namespace is bound to the vis prefix, which every element below uses.
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:vis='http://visualizzaprescrittorichiesta.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<vis:VisualizzaPrescrittoRichiesta>\n";
        payload += "<vis:pinCode>" + pincode + "</vis:pinCode>\n";
        payload += "<vis:nre>" + nre + "</vis:nre>\n";
        payload += "<vis:cfMedico>" + cfMedico1 + "</vis:cfMedico>\n";
        payload += "</vis:VisualizzaPrescrittoRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString = null;
        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

        httpsConnection.setRequestProperty("SOAPAction", SOAPAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            // a failed write shows up when reading the response below
        }
        // Status fetched and discarded; the read below throws for error statuses.
        httpsConnection.getResponseCode();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));

        StringBuffer response = new StringBuffer();
        String inputLine;

        while ((inputLine = bufferedReader.readLine()) != null) {
            response.append(inputLine);
        }
        bufferedReader.close();

        return response.toString();
    }
//********************************************************************************************************
//    Interrogazione
//********************************************************************************************************
    String SendInterrogazione(String URL, String SOAPAction,String nre,String pincode,String cfMedico1,String password,String codLotto,
                              String cfAssistito, String regione,String dataCompilazioneDal,String dataCompilazioneAl,String tipoPrescr) throws IOException
    {
        // Queries used prescription numbers, with an envelope whose shape depends on nre. The
        // reply is handled as in the other methods: the body on status 200, the failure prefix
        // plus the error body otherwise.
        String payload = "";
        String host = "";
        URL obj = null;
        HttpURLConnection connection = null;
        try {
            // Compared with the query test URL; any other URL gets the production host.
            if (URL.equals(endPointInterrogaNREUtilizzati_test)){
                host = "demservicetest.sanita.finanze.it";
            } else {
                host = "demservice.sanita.finanze.it";
            }

            obj = new URL(URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            SSLSocketFactory factory = (SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
            httpsConnection.setSSLSocketFactory(factory);
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:int='http://interroganreutilrichiesta.xsd.dem.sanita.finanze.it'>";
        payload += "<soapenv:Header/>\n";
        payload += "<soapenv:Body>\n";
        payload += "<int:InterrogaNreUtilRichiesta>\n";
        payload += "<int:pinCode>" + pincode + "</int:pinCode>\n";
        payload += "<int:codRegione>" + regione + "</int:codRegione>\n";
        // An empty nre selects the search form, which sends an empty nre element plus lot, doctor,
        // patient, prescription type and the compilation date range. A non-empty nre is sent with
        // lot, doctor and patient, and no type or dates. Example: nre "" puts dataCompilazioneDal
        // and dataCompilazioneAl in the envelope; any non-empty nre leaves them out, whatever they
        // hold.
        if (nre.isEmpty()) {
            payload += "<int:nre>" + nre + "</int:nre>\n";
            payload += "<int:codLotto>" + codLotto + "</int:codLotto>\n";
            payload += "<int:cfMedico>" + cfMedico1 + "</int:cfMedico>\n";
            payload += "<int:cfAssistito>" + cfAssistito + "</int:cfAssistito>\n";
            payload += "<int:tipoPrescr>" + tipoPrescr + "</int:tipoPrescr>\n";
            payload += "<int:dataCompilazioneRicettaDal>" + dataCompilazioneDal + "</int:dataCompilazioneRicettaDal>\n";
            payload += "<int:dataCompilazioneRicettaAl>" + dataCompilazioneAl + "</int:dataCompilazioneRicettaAl>\n";
        } else {
            payload += "<int:nre>" + nre + "</int:nre>\n";
            payload += "<int:codLotto>" + codLotto + "</int:codLotto>\n";
            payload += "<int:cfMedico>" + cfMedico1 + "</int:cfMedico>\n";
            payload += "<int:cfAssistito>" + cfAssistito + "</int:cfAssistito>\n";
        }
        payload += "</int:InterrogaNreUtilRichiesta>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        parxml = payload;
        byte[] output = payload.getBytes();
        String authString = null;

        Log.i(TAG, "WS_SendRequest_Ricetta Send->" + output.length + " bytes");

        authString = cfMedico1+":"+password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

        // The header value is fixed here; the SOAPAction argument does not reach the request.
        httpsConnection.setRequestProperty("SOAPAction", "http://interroganreassociati.wsdl.dem.sanita.finanze.it/InterrogaNreUtilizzati");
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "keep-alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");
        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);
        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            // a failed write shows up in the response code below
        }
        // 200 returns the body; any other status returns the failure prefix followed by the error
        // body lines.
        int risp = httpsConnection.getResponseCode();

        StringBuffer response = new StringBuffer();
        if (risp != HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }

    /**
     * Sends a sickness certificate. The Host header is production only for the exact production
     * URL, the pinned certificate file is the test one only for the exact test URL, and each
     * branch installs a verifier for its own host name. The worker's residence and availability
     * blocks reuse the same address arguments. Stores the envelope in parxml and returns the body
     * on status 200, otherwise the failure prefix plus the error body.
     */
    String certInvioMalattia (Context context
            ,String endPoint, String s_HTTPHeaderSoapAction, String s_codiceFiscaleLav, String s_pincode
            , String s_codiceFiscaleMedico, String s_password, String s_codRegioneRilascioMalattia, String s_codiceASLRilascioMalattia
            , String nomeAssistito, String s_codiceAssistenza
            , String cognNome, String indirizzo, String s_visita, String s_MalattiaINPS, String s_NoteDiagnosi
            , boolean g_giornataLavorata, boolean g_Trauma
            , String s_dataCorrente, String s_dataPrimoGiornoMalattia, String s_dataUltimoGiornoMalattia
            , String s_descrizioneDiagnosi, String s_ProvAssistito, String s_civicoRichiedente
            , String s_capAssistito, String s_comuneAssistito) throws IOException
    {
        String payload = "";
        // Defaults to the test host; only the exact production URL switches it.
        String host = "certservicetest.sanita.finanze.it";
        URL obj = null;
        HttpURLConnection connection = null;
        try {
            if (endPoint.equals(MalattiaURL_Produzione)){
                host = "certservice.sanita.finanze.it";
                Log.i(TAG, "-> WS_SendRequest_Ricetta() host:  " + host);
            }
            obj = new URL(endPoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
            // This test is against the test URL, not the production URL used for Host, so the two
            // choices are made independently of each other.
            if (endPoint.equals(MalattiaURL_Test)){
                Log.i(TAG, "-> WS_SendRequest_Ricetta() test:  " );
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"certservicetest.pem").getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("certservicetest.sanita.finanze.it")) {
                            return true;
                        }
                        return false;
                    }
                });
            }else{
                // Production branch: the certificate file for the production host, and a verifier
                // that returns true only for that exact name.
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"certservice_sanita_finanze_it_2021.pem").getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("certservice.sanita.finanze.it")) {
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // A blank name clears the address, so both via elements go out empty.
        if (cognNome.isEmpty()){cognNome = "";indirizzo = "";}

//SOAP Message 1.1
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:cert='http://cert.sanita.finanze.it/'>";
        payload += "<soapenv:Header/>";
        payload += "<soapenv:Body>\n";
        payload += "<cert:invioMalattiaRequest>\n";
        payload += "<medico>\n";
        payload += "<pincode>"+s_pincode+"</pincode>\n";
        payload += "<codiceRegione>"+s_codRegioneRilascioMalattia+"</codiceRegione>\n";
        payload += "<codiceAsl>"+s_codiceASLRilascioMalattia+"</codiceAsl>\n";
        payload += "</medico>\n";
        payload += "<lavoratore>\n";
        payload +=  "    <codiceFiscale>" + s_codiceFiscaleLav + "</codiceFiscale>\n";
        payload +=  " </lavoratore>\n";
        payload +=  " <residenza>\n";
        // The residence and availability blocks use the same via, civico, cap, comune and
        // provincia values; only the availability block adds the name.
        payload +=  "   <via>" + TextUtils.htmlEncode(indirizzo) + "</via>\n";
        payload +=  "    <civico>" + s_civicoRichiedente + "</civico>\n";
        payload +=  "   <cap>" + s_capAssistito + "</cap>\n";
        payload +=  "   <comune>" + s_comuneAssistito + "</comune>\n";
        payload +=  "   <provincia>" + s_ProvAssistito + "</provincia>\n";
        payload +=  "</residenza>\n";
        payload +=  "<reperibilita>\n";
        payload +=  "   <cognome>"+ TextUtils.htmlEncode(cognNome)+"</cognome>\n";
        payload +=  "   <indirizzo>\n";
        payload +=  "      <via>"+TextUtils.htmlEncode(indirizzo)+"</via>\n";
        payload +=  "      <civico>"+s_civicoRichiedente+"</civico>\n";
        payload +=  "     <cap>" + s_capAssistito + "</cap>\n";
        payload +=  "   <comune>"+s_comuneAssistito+"</comune>\n";
        payload +=  "   <provincia>"+ s_ProvAssistito +"</provincia>\n";
        payload +=  "   </indirizzo>\n";
        payload +=  "</reperibilita>\n";
        payload +=  "<malattia>\n";
        // ruoloMedico and agevolazioni are fixed values in this envelope.
        payload +=  "    <ruoloMedico>S</ruoloMedico>\n";
        payload +=  "   <dataRilascio>" + s_dataCorrente + "</dataRilascio>\n";
        payload +=  "   <dataInizio>"+s_dataPrimoGiornoMalattia+"</dataInizio>\n";
        payload +=  "   <dataFine>"+s_dataUltimoGiornoMalattia+"</dataFine>\n";
        payload +=  "   <visita>" + s_visita +"</visita>\n";
        payload +=  "   <tipoCertificato>" + s_MalattiaINPS +"</tipoCertificato>\n";
        payload +=  "   <diagnosi>\n";
        payload +=  "        <noteDiagnosi>" + TextUtils.htmlEncode(s_NoteDiagnosi)+ "</noteDiagnosi>\n";
        payload +=  "   </diagnosi>\n";
        // Java string concatenation prints a boolean as "true" or "false", which is the lexical
        // form that XML Schema booleans accept.
        payload +=  "   <giornataLavorata>"+ g_giornataLavorata+"</giornataLavorata>\n";
        payload +=  "   <trauma>"+ g_Trauma +"</trauma>\n";
        payload +=  "   <agevolazioni>C</agevolazioni>\n";
        payload +=  " </malattia>\n";
        payload += "</cert:invioMalattiaRequest>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Stored before the exchange, for getXml.
        parxml = payload;

        byte[] output = payload.getBytes();
        String authString = null;
        // The credentials are the doctor's tax code and password, not the worker's code used in
        // the body.
        authString = s_codiceFiscaleMedico+":"+s_password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        httpsConnection.setRequestProperty("SOAPAction", s_HTTPHeaderSoapAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        Log.i(TAG, "WS_SendRequest_Ricetta Read the base64 Header length:" + base64.length());
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        Log.i(TAG, "WS_SendRequest_Ricetta Read the Content-Length " + String.valueOf(output.length));
        Log.i(TAG, "WS_SendRequest_Host:" + host);
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "Keep-Alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);
        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());
        }

        // Status 200 returns the body; anything else returns the failure prefix plus the UTF-8
        // error stream.
        int risp = httpsConnection.getResponseCode();
        Log.i(TAG, "WS_SendRequest_responseCode:" + risp);
        StringBuffer response = new StringBuffer();
        if (risp != HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }
        return response.toString();
    }

    /**
     * Searches sickness certificates. It uses the same body layout as certInvioMalattia under a
     * ricercaMalattiaRequest element, the same Host and certificate-file selection, and the same
     * response handling. Its verifiers differ: each checks the server certificate in the session
     * against a fixed expected host name through the platform default verifier.
     */
    String certRicercaMalattia (Context context
            ,String endPoint, String s_HTTPHeaderSoapAction, String s_codiceFiscaleLav, String s_pincode
            , String s_codiceFiscaleMedico, String s_password, String s_codRegioneRilascioMalattia, String s_codiceASLRilascioMalattia
            , String nomeAssistito, String s_codiceAssistenza
            , String cognNome, String indirizzo, String s_visita, String s_MalattiaINPS, String s_NoteDiagnosi
            , boolean g_giornataLavorata, boolean g_Trauma
            , String s_dataCorrente, String s_dataPrimoGiornoMalattia, String s_dataUltimoGiornoMalattia
            , String s_descrizioneDiagnosi, String s_ProvAssistito, String s_civicoRichiedente
            , String s_capAssistito, String s_comuneAssistito) throws IOException
    {
        String payload = "";
        String host = "certservicetest.sanita.finanze.it";
        URL obj = null;
        HttpURLConnection connection = null;
        try {
            if (endPoint.equals(MalattiaURL_Produzione)){
                host = "certservice.sanita.finanze.it";
                Log.i(TAG, "-> WS_SendRequest_Ricetta() host:  " + host);
            }
            obj = new URL(endPoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        connection = (HttpURLConnection) obj.openConnection();
        HttpsURLConnection httpsConnection = null;
        if(connection instanceof HttpsURLConnection)
        {
            httpsConnection = (HttpsURLConnection) connection;
           if (endPoint.equals(MalattiaURL_Test)){
                Log.i(TAG, "-> WS_SendRequest_Ricetta() test:  " );
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"certservicetest.pem").getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.i(TAG, "-> WS_SendRequest_Ricetta() test:" + "HostnameVerifier  ");
                        // The session certificate is checked against the fixed test host name, so
                        // the outcome does not depend on the hostname argument.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify("certservicetest.sanita.finanze.it", session);
                    }
                });
           }else{
                httpsConnection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(context,"certservice_sanita_finanze_it_2021.pem").getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.i(TAG, "-> WS_SendRequest_Ricetta() prod:" + "HostnameVerifier  ");
                        // Same check against the fixed production host name.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify("certservice.sanita.finanze.it", session);
                    }
                });
            }
        }
        Log.i(TAG, "-> WS_SendRequest_Ricetta() SOAPAction:  " + s_HTTPHeaderSoapAction);

        // A blank name clears the address, as in certInvioMalattia.
        if (cognNome.isEmpty()){cognNome = "";indirizzo = "";}

//SOAP Message 1.1
        payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:cert='http://cert.sanita.finanze.it/'>";
        payload += "<soapenv:Header/>";
        payload += "<soapenv:Body>\n";
        // Only the request element name differs from certInvioMalattia; the full set of sickness
        // fields is sent in the search as well.
        payload += "<cert:ricercaMalattiaRequest>\n";
        payload += "<medico>\n";
        payload += "<pincode>"+s_pincode+"</pincode>\n";
        payload += "<codiceRegione>"+s_codRegioneRilascioMalattia+"</codiceRegione>\n";
        payload += "<codiceAsl>"+s_codiceASLRilascioMalattia+"</codiceAsl>\n";
        payload += "</medico>\n";
        payload += "<lavoratore>\n";
        payload +=  "    <codiceFiscale>" + s_codiceFiscaleLav + "</codiceFiscale>\n";
        payload +=  " </lavoratore>\n";
        payload +=  " <residenza>\n";
        payload +=  "   <via>" + TextUtils.htmlEncode(indirizzo) + "</via>\n";
        payload +=  "    <civico>" + s_civicoRichiedente + "</civico>\n";
        payload +=  "   <cap>" + s_capAssistito + "</cap>\n";
        payload +=  "   <comune>" + s_comuneAssistito + "</comune>\n";
        payload +=  "   <provincia>" + s_ProvAssistito + "</provincia>\n";
        payload +=  "</residenza>\n";
        payload +=  "<reperibilita>\n";
        payload +=  "   <cognome>"+ TextUtils.htmlEncode(cognNome)+"</cognome>\n";
        payload +=  "   <indirizzo>\n";
        payload +=  "      <via>"+TextUtils.htmlEncode(indirizzo)+"</via>\n";
        payload +=  "      <civico>"+s_civicoRichiedente+"</civico>\n";
        payload +=  "     <cap>" + s_capAssistito + "</cap>\n";
        payload +=  "   <comune>"+s_comuneAssistito+"</comune>\n";
        payload +=  "   <provincia>"+ s_ProvAssistito +"</provincia>\n";
        payload +=  "   </indirizzo>\n";
        payload +=  "</reperibilita>\n";
        payload +=  "<malattia>\n";
        payload +=  "    <ruoloMedico>S</ruoloMedico>\n";
        payload +=  "   <dataRilascio>" + s_dataCorrente + "</dataRilascio>\n";
        payload +=  "   <dataInizio>"+s_dataPrimoGiornoMalattia+"</dataInizio>\n";
        payload +=  "   <dataFine>"+s_dataUltimoGiornoMalattia+"</dataFine>\n";
        payload +=  "   <visita>" + s_visita +"</visita>\n";
        payload +=  "   <tipoCertificato>" + s_MalattiaINPS +"</tipoCertificato>\n";
        payload +=  "   <diagnosi>\n";
        payload +=  "        <noteDiagnosi>" + TextUtils.htmlEncode(s_NoteDiagnosi)+ "</noteDiagnosi>\n";
        payload +=  "   </diagnosi>\n";
        payload +=  "   <giornataLavorata>"+ g_giornataLavorata+"</giornataLavorata>\n";
        payload +=  "   <trauma>"+ g_Trauma +"</trauma>\n";
        payload +=  "   <agevolazioni>C</agevolazioni>\n";
        payload +=  " </malattia>\n";
        payload += "</cert:ricercaMalattiaRequest>\n";
        payload += "</soapenv:Body>\n";
        payload += "</soapenv:Envelope>";
        // Stored before sending, for getXml.
        parxml = payload;

        byte[] output = payload.getBytes();
        String authString = null;
        Log.i(TAG, "WS_SendRequest_Ricetta Send->"+ output.length + " bytes");
        authString = s_codiceFiscaleMedico+":"+s_password;
        byte[] authBytes = null;
        try {
            authBytes = authString.getBytes("UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        httpsConnection.setRequestProperty("Accept-Encoding", "identity");
        httpsConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        httpsConnection.setRequestProperty("SOAPAction", s_HTTPHeaderSoapAction);
        httpsConnection.setRequestProperty("Authorization", " Basic "+ base64);
        httpsConnection.setRequestProperty("Content-Length", String.valueOf(output.length));
        httpsConnection.setRequestProperty("Host", host);
        httpsConnection.setRequestProperty("Connection", "Keep-Alive");
        httpsConnection.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.5)");

        httpsConnection.setRequestMethod("POST");
        httpsConnection.setDoOutput(true);
        httpsConnection.setDoInput(true);

        try (DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream()))
        {
            os.write(output);
        } catch (Exception e) {
            Log.i(TAG, "WS_SendRequest_ecc:" + e.getMessage());
        }
        // Status 200 returns the body; any other status returns the failure prefix plus the error
        // body.
        int risp = httpsConnection.getResponseCode();
        StringBuffer response = new StringBuffer();
        if (risp != HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), "UTF-8"));
            String line;
            String errore  = "Fallito.Risposta server non valida";
            while ((line = bufferedReader.readLine()) != null) {
                errore  += line;
            }
            bufferedReader.close();
            response.append(errore);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        }

        return response.toString();
    }

    /**
     * Copies input to output in 256-byte chunks until read returns -1. It holds the monitor of
     * input and then of output for the whole copy, so other code synchronizing on either stream
     * waits until the copy ends. Neither stream is flushed or closed. An empty input writes
     * nothing, and an IOException from either side propagates after the bytes copied so far have
     * been written.
     */
    public static void copy(InputStream input, OutputStream output)
            throws IOException {
        synchronized (input) {
            synchronized (output) {
                byte[] buffer = new byte[256];
                int count = 0;
                // read may return fewer than 256 bytes, so only the first count bytes of the
                // buffer are written each time.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        }
    }


    /**
     * X509TrustManager passed to the first SSLContext.init call in Send.
     */
    private static class DefaultTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
            // accepts any server certificate
        }


        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The accepted-issuer list is returned as null rather than as an empty array.
            return null;
        }
    }
}
