/*
 * Gathers device and app facts as plain strings: a device id that stays the same for each install,
 * a cleaned version name, the OS release with its API level, and the device's email-like account
 * names. Each method falls back to a default or an empty string instead of throwing.
 */
package it.fensario.tsmed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/** Device and app facts sent to the backend and shown by the wizard. */
public class AppInfoUtil {

    /** ANDROID_ID, or a UUID kept in preferences when the device has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty())
            return id;
        // Without an ANDROID_ID, a random UUID is generated once and stored under DeviceUUID, so
        // later calls return the same value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        id = sp.getString("DeviceUUID", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("DeviceUUID", id).apply();
        }
        return id;
    }

    public static String getAppVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Characters other than letters, digits, dot, underscore and hyphen are dropped: "1.2
            // beta" becomes "1.2beta".
            return v == null ? "" : v.replaceAll("[^A-Za-z0-9._-]", "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionAndroid(Context context) {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String GetEmailAccounts(Context context) {
        String ret = "";
        try {
            for (Account a : AccountManager.get(context).getAccounts()) {
                if (a.name.contains("@"))
                    ret += (ret.isEmpty() ? "" : ", ") + a.name;
            }
        } catch (SecurityException e) {
        }
        // A SecurityException keeps the names joined up to that point, which can be none.
        return ret;
    }
}
