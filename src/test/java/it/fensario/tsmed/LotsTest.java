/*
 * Exercises the NRE lot screen against the stub service and the cloud database. setUp sets up a
 * doctor for region "010", signs in a cloud user and clears that user's node. Most tests then go
 * through requestLot, which opens the screen from the menu, confirms a request and waits for the
 * available count to leave "0". They check the same lot in three places: the local lot table, the
 * screen's fields and the copy under the user's lotti node. The last test takes the error path and
 * also parses a refusal reply directly.
 */
package it.fensario.tsmed;

import static it.fensario.tsmed.Ui.confirm;
import static it.fensario.tsmed.Ui.fromMenu;
import static it.fensario.tsmed.Ui.text;
import static it.fensario.tsmed.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.HostSetup;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LotsTest {

    /**
     * One application context serves setUp and every GestioneDBLotti opened here, so the screen
     * and the tests read the same preferences and database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        HostSetup.doctorSettings(ctx, "010");
        uid = Ui.cloudUser(ctx, "lotti@example.org");
        // Every test signs in the same account, so clearing its node first keeps lots from earlier
        // tests out of the cloud assertions.
        FirebaseDatabase.getInstance().getReference("utenti/" + uid).removeValue();
    }

    private GestioneLottiActivity requestLot() throws InterruptedException {
        GestioneLottiActivity screen = fromMenu("Lotti NRE", GestioneLottiActivity.class).get();
        confirm(screen, R.id.buttonRichiediLotto);
        // The request finishes asynchronously, so the test polls the available-count label until
        // it changes from "0" to show that the lot has arrived.
        waitFor(() -> !text(screen, R.id.textViewNREDispo).equals("0"));
        return screen;
    }

    private Object cloud(String path) {
        // Paths are relative to this user's lotti node, for example "dispo/<nre>/cfMedico" or
        // "used/<nre>".
        return Ui.cloud("utenti/" + uid + "/lotti/" + path).getValue();
    }

    @Test
    public void requestedLotIsStoredAndShown() throws Exception {
        GestioneLottiActivity screen = requestLot();
        String cf = StubServer.account("sirpe.cf");
        GestioneDBLotti db = new GestioneDBLotti(ctx).open();
        // One request yields 1000 NREs, and all of them are still available right after it.
        assertEquals(1000, db.GetAllNREAvailable("010", cf));
        String first = db.GetNextNREDisponibile("010", cf);
        db.close();
        assertEquals(15, first.length());
        assertEquals(first, text(screen, R.id.editTextNextNRE));
        assertEquals(cf, text(screen, R.id.editTextCFLotto));
        assertEquals("1000", text(screen, R.id.textViewNREDispo));
        assertEquals("0", text(screen, R.id.textViewNREUsati));
        // The cloud copy is keyed by NRE and records the doctor's tax code.
        assertEquals(cf, cloud("dispo/" + first + "/cfMedico"));
    }

    @Test
    public void skipMovesToTheNextNre() throws Exception {
        GestioneLottiActivity screen = requestLot();
        // The expected next NRE keeps the first 12 characters and ends in "001", so the lot's
        // numbers run consecutively in their last three digits.
        String first = text(screen, R.id.editTextNextNRE), second = first.substring(0, 12) + "001";
        // the cloud copy out of step (its first free NRE is the second one): the skipped NRE is the one marked
        FirebaseDatabase.getInstance().getReference("utenti/" + uid + "/lotti/dispo/" + first).removeValue();
        // Skip marks the shown NRE as used and moves to the next one: available drops from 1000 to
        // 999 and used rises from 0 to 1.
        confirm(screen, R.id.buttonRichiediLotto2);
        assertEquals(second, text(screen, R.id.editTextNextNRE));
        assertEquals("999", text(screen, R.id.textViewNREDispo));
        assertEquals("1", text(screen, R.id.textViewNREUsati));
        // The skipped NRE is recorded under used even though its dispo entry had already been
        // removed from the cloud.
        assertNotNull(cloud("used/" + first));
        assertNotNull(cloud("dispo/" + second));
    }

    @Test
    public void secondLotHasOtherNumbers() throws Exception {
        GestioneLottiActivity screen = requestLot();
        confirm(screen, R.id.buttonRichiediLotto);
        GestioneDBLotti db = new GestioneDBLotti(ctx).open();
        // The second request adds its 1000 rows asynchronously, so the test polls until the table
        // holds 2000.
        waitFor(() -> db.GetAllNRE() == 2000);
        assertEquals(2000, db.RicercaNRE("010").length);
        db.close();
    }

    @Test
    public void serviceErrorIsShown() throws Exception {
        // An empty owner tax code makes the stub reject the request, and the screen shows error
        // 9999 as a toast.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sirpe_CFProprietario", "").commit();
        GestioneLottiActivity screen = Robolectric.buildActivity(GestioneLottiActivity.class).setup().get();
        confirm(screen, R.id.buttonRichiediLotto);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Errore 9999 - Credenziali o codice fiscale del medico non validi", ShadowToast.getTextOfLatestToast());
        // a refusal shaped like the documented ElencoLotti reply, its result code with the ns3 prefix
        ResponseRichiestaLotti rifiuto = new ResponseRichiestaLotti("<ns2:ElencoLotti xmlns:ns2=\"urn:lotti\" xmlns:ns3=\"urn:tipi\"><ElencoLottiResult>"
                + "<ElencoReturn><ns3:CodEsito>4</ns3:CodEsito></ElencoReturn></ElencoLottiResult></ns2:ElencoLotti>");
        // The parser finds CodEsito despite the ns3 prefix and returns "4".
        assertEquals("4", rifiuto.CodEsito);
    }
}
