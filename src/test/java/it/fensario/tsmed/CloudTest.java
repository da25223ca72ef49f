package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void nobodySignedIn() throws Exception {
        Field f = FirebaseAuth.class.getDeclaredField("currentUser");
        f.setAccessible(true);
        f.set(FirebaseAuth.getInstance(), null);
    }

    @Test
    public void createAccountAndLogIn() throws Exception {
        AccountCloudActivity a = Robolectric.buildActivity(AccountCloudActivity.class).setup().get();
        TextView stato = a.findViewById(R.id.textViewStatoCloud);
        ((EditText) a.findViewById(R.id.editTextTextEmailAddress)).setText("medico@example.com");
        ((EditText) a.findViewById(R.id.editTextTextPassword)).setText("segreto1");
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("medico@example.com", PreferenceManager.getDefaultSharedPreferences(a).getString("cloud_email", ""));
        // the fixed camera photo is not on this host: the upload fails and the screen says so
        a.findViewById(R.id.buttonCreaAccCloud).performClick();
        waitFor(() -> stato.getText().toString().startsWith("Errore:"));
        ((EditText) a.findViewById(R.id.editTextTextPassword)).setText("sbagliata");
        a.findViewById(R.id.buttonLoginAccCloud).performClick();
        waitFor(() -> stato.getText().toString().startsWith("Login fallito "));
        ((EditText) a.findViewById(R.id.editTextTextPassword)).setText("segreto1");
        a.findViewById(R.id.buttonLoginAccCloud).performClick();
        waitFor(() -> stato.getText().toString().equals("Loggato con successo medico@example.com"));
    }

    @Test
    public void resetPasswordOfUnknownEmailIsRefused() throws Exception {
        AccountCloudActivity a = Robolectric.buildActivity(AccountCloudActivity.class).setup().get();
        TextView stato = a.findViewById(R.id.textViewStatoCloud);
        ((EditText) a.findViewById(R.id.editTextTextEmailAddress)).setText("nessuno@example.com");
        a.findViewById(R.id.buttonReimpostaPswCloud).performClick();
        waitFor(() -> stato.getText().toString().startsWith("Reset Password NON inviato."));
        assertEquals("nessuno@example.com non esiste.", ShadowToast.getTextOfLatestToast());
    }

    static Assistito assistito(String cf, String cognome, String nome) {
        Assistito a = new Assistito();
        a.cf = cf;
        a.Cognome = cognome;
        a.Nome = nome;
        a.Comune_Domicilio = "Pescara";
        a.Via_Domicilio = "Via Roma 1";
        return a;
    }

    @Test
    public void cloudListSearchAndDrugPrescription() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("lista@example.com", "segreto1");
        waitFor(() -> auth.getCurrentUser() != null);
        // as ImportActivity stores the patients
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("utenti/" + auth.getCurrentUser().getUid() + "/anagrafica");
        ref.child("RSSMRA80A01G482X").setValue(assistito("RSSMRA80A01G482X", "Rossi", "Mario"));
        ref.child("BNCLCU75B41G482Y").setValue(assistito("BNCLCU75B41G482Y", "Bianchi", "Lucia"));
        ref.child("VRDGPP60C10G482Z").setValue(assistito("VRDGPP60C10G482Z", "Verdi", "Giuseppe"));

        RicercaAssistitiOnCloud c = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        RecyclerView list = c.findViewById(R.id.recyclerview_assistiti);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Gestione Assistiti 3", c.getSupportActionBar().getTitle());

        ((SearchView) c.findViewById(R.id.searchAssisti)).setQuery("ros", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        View row = list.getChildAt(0);
        row.performLongClick();
        ContextMenuBuilder menu = new ContextMenuBuilder(c);
        row.createContextMenu(menu);
        MenuItem farm = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(c.getString(R.string.menu_anagrafica_crea_ric_farm))) farm = menu.getItem(i);
        }
        c.onContextItemSelected(farm);
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(NuovaRicettaFarmacologicaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("RSSMRA80A01G482X", started.getStringExtra("CFAssistito"));
    }

    @Test
    public void openingWithNobodySignedInSignsInWithTheSavedAccount() throws Exception {
        RicercaAssistitiOnCloud c = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        waitFor(c::isFinishing);
        assertEquals("Login cloud fallito: configurare Account cloud.", ShadowToast.getTextOfLatestToast());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("salvato@example.com", "segreto1");
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        nobodySignedIn();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString("cloud_email", "salvato@example.com").putString("cloud_password", "segreto1").commit();
        RicercaAssistitiOnCloud again = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        waitFor(again::isFinishing);
        assertEquals(RicercaAssistitiOnCloud.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("salvato@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
