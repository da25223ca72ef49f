package stubserver;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Host stand-in for what a device gives the app before it starts: mounted external storage and the
 * stand-in server that answers for the code's fixed hosts; a fresh device for each run.
 */
public final class HostSetup {

    private HostSetup() {
    }

    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // each Robolectric run has its own files folder: forget the roots FileProvider kept
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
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
