package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.HostSetup;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LotsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        HostSetup.doctorSettings(ctx, "010");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("cloud_email", "lotti@example.org").putString("cloud_password", "segreto1").commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lotti@example.org", "segreto1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("lotti@example.org", "segreto1");
        shadowOf(Looper.getMainLooper()).idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("utenti/" + uid).removeValue();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(GestioneLottiActivity screen, int button) {
        screen.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(GestioneLottiActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private GestioneLottiActivity requestLot() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.entry(main, "Lotti NRE").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        GestioneLottiActivity screen = Robolectric.buildActivity(GestioneLottiActivity.class, started).setup().get();
        confirm(screen, R.id.buttonRichiediLotto);
        waitFor(() -> !text(screen, R.id.textViewNREDispo).equals("0"));
        return screen;
    }

    private Object cloud(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference("utenti/" + uid + "/lotti/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot s) {
                        value[0] = s.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void requestedLotIsStoredAndShown() throws Exception {
        GestioneLottiActivity screen = requestLot();
        String cf = StubServer.account("sirpe.cf");
        GestioneDBLotti db = new GestioneDBLotti(ctx).open();
        assertEquals(1000, db.GetAllNREAvailable("010", cf));
        String first = db.GetNextNREDisponibile("010", cf);
        db.close();
        assertEquals(15, first.length());
        assertEquals(first, text(screen, R.id.editTextNextNRE));
        assertEquals(cf, ((EditText) screen.findViewById(R.id.editTextCFLotto)).getText().toString());
        assertEquals("1000", text(screen, R.id.textViewNREDispo));
        assertEquals("0", text(screen, R.id.textViewNREUsati));
        assertEquals(cf, cloud("dispo/" + first + "/cfMedico"));
    }

    @Test
    public void skipMovesToTheNextNre() throws Exception {
        GestioneLottiActivity screen = requestLot();
        String first = text(screen, R.id.editTextNextNRE);
        confirm(screen, R.id.buttonRichiediLotto2);
        assertEquals(first.substring(0, 12) + "001", text(screen, R.id.editTextNextNRE));
        assertEquals("999", text(screen, R.id.textViewNREDispo));
        assertEquals("1", text(screen, R.id.textViewNREUsati));
        assertNull(cloud("dispo/" + first));
        assertNotNull(cloud("used/" + first));
    }

    @Test
    public void secondLotHasOtherNumbers() throws Exception {
        GestioneLottiActivity screen = requestLot();
        confirm(screen, R.id.buttonRichiediLotto);
        GestioneDBLotti db = new GestioneDBLotti(ctx).open();
        waitFor(() -> db.GetAllNRE() == 2000);
        assertEquals(2000, db.RicercaNRE("010").length);
        db.close();
    }

    @Test
    public void serviceErrorIsShown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sirpe_CFProprietario", "").commit();
        GestioneLottiActivity screen = Robolectric.buildActivity(GestioneLottiActivity.class).setup().get();
        confirm(screen, R.id.buttonRichiediLotto);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Errore 9999 - Credenziali o codice fiscale del medico non validi", ShadowToast.getTextOfLatestToast());
    }
}
