package stubserver;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host stand-in for what a device gives the app before it starts: mounted external storage and the
 * stand-in server that answers for the code's fixed hosts.
 */
public final class HostSetup {

    private HostSetup() {
    }

    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    /** Settings of the doctor account the stand-in services know, for the given region. */
    public static void doctorSettings(Context context, String region) {
        prepare();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("CodRegione_list", region)
                .putString("CFProprietario", StubServer.account("ts.cf"))
                .putString("Username", StubServer.account("ts.username"))
                .putString("Password", StubServer.account("ts.password"))
                .putString("pincode", StubServer.account("ts.pin"))
                .putString("CodiceASL", StubServer.account("ts.asl"))
                .putString("CognomeNome", "ROSSI MARIO")
                .putString("sirpe_CFProprietario", StubServer.account("sirpe.cf"))
                .putString("sirpe_Username", StubServer.account("sirpe.username"))
                .putString("sirpe_Password", StubServer.account("sirpe.password"))
                .putString("sirpe_pincode", StubServer.account("sirpe.pin"))
                .putString("sirpe_CodiceASL", StubServer.account("sirpe.asl"))
                .commit();
    }
}
