package stubserver;

import android.os.Environment;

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
    }
}
