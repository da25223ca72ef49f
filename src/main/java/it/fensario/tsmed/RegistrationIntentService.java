/*
 * Handles each queued intent on the IntentService worker thread and sends a local
 * "registrationComplete" broadcast for receivers inside the app. It also holds a helper that posts
 * device registration fields as a form with OkHttp, blocking until the reply, and throws
 * IOException on a non-successful status.
 */
package it.fensario.tsmed;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    /**
     * One client is kept per service instance and reused for every request it sends.
     */
    final OkHttpClient client = new OkHttpClient();


    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registrationComplete");
        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the registration data to the server.
     *
     * @throws IOException if there was an error sending the registration to the server
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token, String androidId, String cellulare, String userID) throws IOException {
        // All five fields are form-encoded; Application is always "MyTS".
        RequestBody formBody = new FormEncodingBuilder()
                .add("registration_id", token)
                .add("device_id",androidId)
                .add("Cellulare",cellulare)
                .add("EmailGoogle",userID)
                .add("Application","MyTS")
                .build();
        Request request = new Request.Builder()
                .url("https://www.registrazione.example/registration_id.aspx")
                .post(formBody)
                .build();
        // execute() blocks until the response arrives, so callers must be on a worker thread such
        // as the one onHandleIntent runs on.
        Response response = client.newCall(request).execute();
        // isSuccessful is true only for 2xx codes; any other status becomes an IOException
        // carrying the response's description.
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response);
        }

    }



}
