package it.fensario.tsmed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference access and the set-up checks shown by the wizard and sent with error reports.
 */
public class Utils {

    public Utils() {
    }

    /** The stored text, "Non presente" when the key was never set. */
    public String GetPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "Non presente");
    }

    public void SetPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /** "OK" when the credentials of the chosen region are set, else what is missing. */
    public String VerificaStep1(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String prefix = "010".equals(sp.getString("CodRegione_list", "130")) ? "sirpe_" : "";
        String mancanti = "";
        for (String k : new String[]{"CFProprietario", "Username", "Password", "pincode", "CodiceASL"}) {
            if (sp.getString(prefix + k, "").trim().isEmpty())
                mancanti += (mancanti.isEmpty() ? "" : ", ") + prefix + k;
        }
        return mancanti.isEmpty() ? "OK" : "Credenziali non impostate: " + mancanti;
    }

    /** "OK" when the drug and exam tables hold rows, else which archive is empty. */
    public String VerificaStep2(Context context) {
        GestioneDBFarmaci2 dbFarmaci = new GestioneDBFarmaci2(context);
        dbFarmaci.open();
        long farmaci = dbFarmaci.GetAllRecordsCounter("Farmaci");
        dbFarmaci.close();
        GestioneDBEsami2 dbEsami = new GestioneDBEsami2(context);
        dbEsami.open();
        long esami = dbEsami.GetAllRecordsCounter("Esami");
        dbEsami.close();
        if (farmaci > 0 && esami > 0)
            return "OK";
        return "Archivi da aggiornare: " + (farmaci == 0 ? "farmaci vuoto " : "") + (esami == 0 ? "esami vuoto" : "");
    }
}
