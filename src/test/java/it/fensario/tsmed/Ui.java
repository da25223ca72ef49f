package it.fensario.tsmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/** What the tests share: waiting for background work, dialogs, fields, the main menu, the patient, the cloud. */
final class Ui {

    /** Idles the main looper until the value is there (not null, not false) and returns it; fails after ~20 s. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        confirm();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static Button entry(MainActivity main, String text) {
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        menu = (ViewGroup) menu.getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            Button b = (Button) menu.getChildAt(i);
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError("no entry " + text);
    }

    /** The screen as the main menu's entry starts it. */
    static <T extends Activity> ActivityController<T> fromMenu(String label, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        entry(main, label).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** The patient ROSSI MARIO with this tax code in the local registry. */
    static void patient(Context app, String cf) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sendErrorToServer", "NO").commit();
        GestioneDBPazienti db = new GestioneDBPazienti(app);
        db.open();
        db.inserisciPaziente(cf, "ROSSI", "MARIO", "VIA ROMA", "PESCARA", "PE", "65100", "m@x.it", "", "", "", "", "201", "1", "10/12/1985");
        db.close();
    }

    /** A cloud account saved in the settings, created if new and signed in; its uid. */
    static String cloudUser(Context app, String email) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cloud_email", email).putString("cloud_password", "segreto1").commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "segreto1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "segreto1");
        shadowOf(Looper.getMainLooper()).idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static void signOut() throws Exception {
        Field f = FirebaseAuth.class.getDeclaredField("currentUser");
        f.setAccessible(true);
        f.set(FirebaseAuth.getInstance(), null);
    }

    /** What the cloud database holds at the path. */
    static DataSnapshot cloud(String path) {
        DataSnapshot[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                value[0] = s;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
