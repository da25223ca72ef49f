/*
 * Central holder of remote document and service addresses plus helpers that resolve the app's
 * on-device storage folders. Static string constants give fixed download links, paired test and
 * production endpoints, and web-service addresses whose trailing "?" leaves room for a query
 * string. The directory helpers share one pattern: check the external storage state through
 * isExternalStorageAvailable and isExternalStorageReadOnly, build a "TS_repository" subfolder
 * there or fall back to an app-private folder, and return its absolute path. On any exception they
 * return an empty string. A static region-code table and a Rome-time date formatter complete the
 * class.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Service URLs, preference keys and helpers for the app's storage directories.
 */
public class QuickstartPreferences {

    public static final String UrlCodiciASL="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2FElenco_Codici_ASL.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN_ASL";
    public static final String UrlCodiciErr="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2FCodice_Errore%20TS.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN_ERR";

    /**
     * Each operation has a test-host constant here and a matching production-host constant in the
     * next group, so switching environments means choosing the other constant of the pair.
     */
    public static final String endPointInvioPrescrizione_test="https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demInvioPrescritto";
    public static final String endPointVisualizzaPrescrizione_test="https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
    public static final String endPointAnnullamentoPrescrizione_test="https://demservicetest.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";
    public static final String endPointInterrogaNREUtilizzati_test="https://demservicetest.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";

    public static final String endPointInvioPrescrizione_prod="https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demInvioPrescritto";
    public static final String endPointVisualizzaPrescrizione_prod="https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demVisualizzaPrescritto";
    public static final String endPointAnnullamentoPrescrizione_prod="https://demservice.sanita.finanze.it/DemRicettaPrescrittoServicesWeb/services/demAnnullaPrescritto";
    public static final String endPointInterrogaNREUtilizzati_prod="https://demservice.sanita.finanze.it/DemRicettaInterrogazioniServicesWeb/services/demInterrogaNreUtilizzati";

    public static final String GetUrlFarmaci="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2FFileFarmaci_29-03-2019.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN_FARMACI";
    public static final String GetUrlEsami="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2Fprovisioning_Nomenclatore_tariffario_nazionale_06-06-2020.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN_ESAMI";
    public static final String GetVersionDBUrl="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2Fversiondb.xml?alt=media&token=YOUR_DOWNLOAD_TOKEN_VERSIONDB";
    public static final String UrlGuida="https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2FManuale_TSMed.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN_GUIDA";


    // Region code -> value
    private static final Map<String, String> map = new HashMap<>();
    static {

        map.put("010","Piemonte");
        map.put("020","Val D'Aosta");
        map.put("030","Lombardia");
        map.put("041","Provincia Autonoma di Bolzano");
        map.put("042","Provincia Autonoma di Trento");
        map.put("050","Veneto");
        map.put("060","Friuli Venezia Giulia");
        map.put("070","Liguria");
        map.put("080","Emilia Romagna");
        map.put("090","Toscana");
        map.put("100","Umbria");
        map.put("110","Marche");
        map.put("120","Lazio");
        map.put("130","https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2Fprovisioning_Nomenclatore_tariffario_nazionale_06-06-2020.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN_ESAMI");
        map.put("140","Molise");
        map.put("150","Campania");
        map.put("160","Puglia");
        map.put("170","Basilicata");
        map.put("180","https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/supporto%2Fprovisioning_Nomenclatore_tariffario_nazionale_06-06-2020.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN_ESAMI");
        map.put("190","Sicilia");
        map.put("200","Sardegna");


    }
    /**
     * Returns the table entry for the exact key string. An unknown code such as "999", or a code
     * without its leading zero such as "10", yields null rather than the initial empty string,
     * because HashMap.get returns null for a missing key.
     */
    public static String GetURLEsamifromCodiceRegione(String Codiceregione) {
        String sRet="";
        try {
            sRet=map.get(Codiceregione);
        }
        catch (Exception e) {

        }
        return sRet;
    }


    /**
     * Reads the "Url_Farmaci" entry from the default shared preferences, so a stored value
     * overrides the built-in GetUrlFarmaci link. When nothing is stored, the constant is returned.
     * The empty string is returned only if reading the preferences throws.
     */
    public static String GetURLFarmaci(Context context) {
        String sRet="";
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sRet=sharedPreferences.getString("Url_Farmaci", QuickstartPreferences.GetUrlFarmaci);
        }
        catch(Exception e){

        }
        return sRet;
    }

    public static String GetDirectoryFarmaciPdf(Context context) {
         String sRet="";
         File dir=null;
        try {

            // A mounted, writable card puts the folder under the external storage root. Otherwise
            // the app-private directory from getDir is used instead. Creation happens only on the
            // external branch, because getDir itself supplies the private directory.
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                dir = new File(Environment.getExternalStorageDirectory().toString(), "TS_repository/Farmaci");
                if (!dir.exists()) {
                    dir.mkdirs();
                    Log.i(TAG, "Pdf Directory created:" + dir.getAbsolutePath());

                }
            } else
            {
                Log.i(TAG , "Pdf Directory isExternalStorageAvailablenot available") ;
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                 dir = cw.getDir("TS_repository/Farmaci", Context.MODE_PRIVATE);
            }
            // Reached only when neither branch threw, so dir is set here. Any exception skips this
            // assignment and leaves the empty string as the result.
            sRet=dir.getAbsolutePath();
        }
        catch(Exception e){
            Log.i(TAG , "Pdf Directory Exception" + e.getMessage()) ;
        }
        return sRet;
    }

    /**
     * Same placement logic as GetDirectoryPrescrizioniPdf, with extra log lines that report which
     * branch ran. The external branch uses the app-specific Documents folder from
     * getExternalFilesDir, not the storage root.
     */
    public static String GetDirectoryPrescrizioniPdf2(Context context) {
        String sRet="";
        File dir;
        try {


        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TS_repository/Prescrizioni");
            Log.i(TAG, "Pdf Directory external ") ;

            if (!dir.exists()) {
                dir.mkdirs();
                Log.i(TAG, "Pdf Directory created") ;

            }

        }
        else
        {
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            dir = cw.getDir("TS_repository/Prescrizioni", Context.MODE_PRIVATE);
            Log.i(TAG, "Pdf Directory internal " + dir) ;

        }
            sRet=dir.getAbsolutePath();
        }
        catch(Exception e){
            Log.i(TAG, "Pdf Directory excp:" + e.getMessage().toString()) ;

        }
        return sRet;
    }
    /**
     * Resolves the prescriptions folder under the app-specific external Documents directory when
     * storage is mounted writable, or under an app-private getDir folder otherwise. Callers get an
     * empty string if any step throws.
     */
    public static String GetDirectoryPrescrizioniPdf(Context context) {
        String sRet="";
        File dir;
        try {
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TS_repository/Prescrizioni");
                if (!dir.exists()) {
                    dir.mkdirs();
                    Log.i(TAG, "Pdf Directory created") ;

                }
            } else
            {
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                dir = cw.getDir("TS_repository/Prescrizioni", Context.MODE_PRIVATE);

            }
            sRet=dir.getAbsolutePath();
        }
        catch(Exception e){

        }
        return sRet;
    }

    /**
     * Unlike the other directory helpers, this one skips the storage-state check and always
     * targets the external storage root. If that throws, the empty string comes back.
     */
    public static String GetDirectoryDati() {
        String sRet="";
        File dir;
        try {
            dir = new File(Environment.getExternalStorageDirectory().toString(), "TS_repository/Dati");
            if (!dir.exists()) {
                dir.mkdirs();

            }
            sRet=dir.getAbsolutePath();
        }
        catch(Exception e){

        }
        return sRet;
    }

    // Today's date in Rome as "yyyy-MM-dd 00:00:00"
    public static String displayDate() {
        // The calendar is built for the Europe/Rome zone, so the date follows Italian local time
        // whatever the device's default zone is.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Rome"));
        // Calendar.MONTH is zero-based, so one is added. For example, index 2 becomes 3 and is
        // padded to "03" below, and day 5 becomes "05".
        int m = c.get(Calendar.MONTH); m=m+1;
        int d=c.get(Calendar.DAY_OF_MONTH);
        String mese=m<10?"0"+m:""+m;
        String giorno=d<10?"0"+d:""+d;

        // The time part is the fixed text " 00:00:00", not the current time, so every call on the
        // same Rome day returns the same string.
        return c.get(Calendar.YEAR)+"-"+mese+"-"+giorno+" 00:00:00";
    }


    /**
     * True only for the read-only mounted state. Every other state, including unmounted, counts as
     * not read-only.
     */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the MEDIA_MOUNTED state, which Android reports for a readable and writable
     * mount. A read-only mount has its own state string and therefore returns false here.
     */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }


    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String SEND_ERROR_TO_SERVER = "sendErrorToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_ID = "registrationId";
    public static final String TOKEN_TO_SERVER = "Token";

    public static final String messageUrl="https://www.provider.example/message.aspx";
    public static final String registerUrl="https://www.provider.example/registration_id.aspx";
    /**
     * Each of these service addresses ends with "?", so the request parameters are expected to be
     * appended directly after it.
     */
    public static final String creaTicketUrl="https://www.provider.example/myapp/myfilaservice.asmx/CreaTicket?";
    public static final String GetScadenzaUrl="https://www.provider.example/myapp/mytsservice.asmx/GetScadenza?";
    public static final String GetLicenzaTipoUrl="https://www.provider.example/myapp/mytsservice.asmx/GetLicenzaTipo?";
    public static final String GetStatoPrivacyUrl="https://www.provider.example/myapp/mytsservice.asmx/GetStatoPolicy?";
    public static final String SetStatoPrivacyUrl="https://www.provider.example/myapp/mytsservice.asmx/SetStatoPolicy?";
    public static final String SendSegnalazioneUrl="https://www.provider.example/myapp/mytsservice.asmx/SendMailNet?";
    public static final String SendConfermaPayPalUrl="https://www.provider.example/myapp/mytsservice.asmx/RegistraPag?";
    public static final String SendSegnalazioneDestinatario="assistenza@vendor.example";


    /**
     * Log tag used by the directory helpers above. As a static field, it is already set before any
     * of those static methods can run.
     */
    private static String TAG="QuickstartPreferences";



}
