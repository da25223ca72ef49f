/*
 * Robolectric tests of the cloud account screen and the cloud patient list. On the account screen
 * they cover creating an account, a failed and then a successful log-in, and a refused password
 * reset. On the list they cover importing local patients, searching, the row's context menu,
 * deleting one patient and then all of them, and signing in with a saved account. The @Before
 * method signs everybody out, and the Ui and PatientsTest helpers prepare local patients and cloud
 * users.
 */
package it.fensario.tsmed;

import static it.fensario.tsmed.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Before
    public void nobodySignedIn() throws Exception {
        // Every test starts with no signed-in user, so a session left by one test cannot affect
        // the next.
        Ui.signOut();
    }

    @Test
    public void createAccountAndLogIn() throws Exception {
        AccountCloudActivity a = Robolectric.buildActivity(AccountCloudActivity.class).setup().get();
        TextView stato = a.findViewById(R.id.textViewStatoCloud);
        ((EditText) a.findViewById(R.id.editTextTextEmailAddress)).setText("medico@example.com");
        ((EditText) a.findViewById(R.id.editTextTextPassword)).setText("segreto1");
        // Save stores the typed email in the default preferences under "cloud_email".
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("medico@example.com", PreferenceManager.getDefaultSharedPreferences(a).getString("cloud_email", ""));
        // the fixed camera photo is not on this host: the upload fails, the account is made and shown all the same
        a.findViewById(R.id.buttonCreaAccCloud).performClick();
        // Account creation finishes later, so the status is polled; the subtitle then confirms the
        // account is configured.
        waitFor(() -> stato.getText().toString().equals("Account creato con successo:"));
        assertEquals("Account configurato.", a.getSupportActionBar().getSubtitle().toString());
        ((EditText) a.findViewById(R.id.editTextTextPassword)).setText("sbagliata");
        // A wrong password must give a status starting with "Login fallito"; the correct one must
        // then log in and show the email.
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
        // Resetting for an unknown email sets the refusal status, and a toast names that email.
        a.findViewById(R.id.buttonReimpostaPswCloud).performClick();
        waitFor(() -> stato.getText().toString().startsWith("Reset Password NON inviato."));
        assertEquals("nessuno@example.com non esiste.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudListSearchAndDrugPrescription() throws Exception {
        // Three local patients are exported to a file, a cloud user is signed in, and the same
        // file is imported to fill the cloud list.
        PatientsTest.add(PatientsTest.ROSSI, "ROSSI", "MARIO");
        PatientsTest.add("BNCLCU75B41G482E", "BIANCHI", "LUCIA");
        PatientsTest.add(PatientsTest.VERDI, "VERDI", "LUIGI");
        RicercaPazienti2Activity local = PatientsTest.list();
        PatientsTest.export(local);
        // the file's patients are all stored here already: the import sends them to the cloud all the same
        Ui.cloudUser(local, "lista@example.com");
        PatientsTest.importa(local);

        RicercaAssistitiOnCloud c = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        RecyclerView list = c.findViewById(R.id.recyclerview_assistiti);
        // The list fills from the cloud later, so its size is polled; the title then carries the
        // count of 3.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Gestione Assistiti 3", c.getSupportActionBar().getTitle());

        ((SearchView) c.findViewById(R.id.searchAssisti)).setQuery("ros", false);
        // "ros" leaves only the ROSSI patient; waiting for one child as well ensures the row is
        // laid out before it is long-clicked.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        View row = list.getChildAt(0);
        row.performLongClick();
        // Builds the context menu the row would show and picks the prescription and delete items
        // by their title strings.
        ContextMenuBuilder menu = new ContextMenuBuilder(c);
        row.createContextMenu(menu);
        MenuItem farm = null, cancella = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(c.getString(R.string.menu_anagrafica_crea_ric_farm))) farm = menu.getItem(i);
            if (menu.getItem(i).getTitle().equals(c.getString(R.string.menu_anagrafica_cancella))) cancella = menu.getItem(i);
        }
        // The prescription item starts NuovaRicettaFarmacologicaActivity with the patient's tax
        // code as "CFAssistito".
        c.onContextItemSelected(farm);
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(NuovaRicettaFarmacologicaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PatientsTest.ROSSI, started.getStringExtra("CFAssistito"));

        // "Cancella" on the row, then "Cancella anagrafica": the screen opens again over what is left
        String anagrafica = "utenti/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/anagrafica";
        c.onContextItemSelected(cancella);
        Ui.confirm();
        // After confirming, the screen starts itself again; that started intent is built into a
        // new activity to see what is left.
        RicercaAssistitiOnCloud left = Robolectric.buildActivity(RicercaAssistitiOnCloud.class, shadowOf(c).getNextStartedActivity()).setup().get();
        RecyclerView rows = left.findViewById(R.id.recyclerview_assistiti);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // Two patients remain in the cloud node, and the deleted tax code's child is null.
        assertEquals(2, ((Map<?, ?>) Ui.cloud(anagrafica).getValue()).size());
        assertNull(Ui.cloud(anagrafica + "/" + PatientsTest.ROSSI).getValue());
        // Deleting all records empties the node, and the restarted screen's title reads
        // "(nessuno)".
        shadowOf(left).clickMenuItem(R.id.action_delete_anagrafica);
        Ui.confirm();
        RicercaAssistitiOnCloud none = Robolectric.buildActivity(RicercaAssistitiOnCloud.class, shadowOf(left).getNextStartedActivity()).setup().get();
        waitFor(() -> "Gestione Assistiti (nessuno)".equals(none.getSupportActionBar().getTitle()));
        assertNull(Ui.cloud(anagrafica).getValue());
    }

    @Test
    public void openingWithNobodySignedInSignsInWithTheSavedAccount() throws Exception {
        // With no saved account the screen finishes and shows a toast asking to configure the
        // cloud account.
        RicercaAssistitiOnCloud c = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        waitFor(c::isFinishing);
        assertEquals("Login cloud fallito: configurare Account cloud.", ShadowToast.getTextOfLatestToast());

        // With a saved account and nobody signed in, the screen signs in with it, then finishes
        // and starts itself again.
        Ui.cloudUser(c, "salvato@example.com");
        Ui.signOut();
        RicercaAssistitiOnCloud again = Robolectric.buildActivity(RicercaAssistitiOnCloud.class).setup().get();
        waitFor(again::isFinishing);
        assertEquals(RicercaAssistitiOnCloud.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("salvato@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
