/*
 * Robolectric tests of filling the drug and exam tables and of the pickers that read them. The
 * tables are loaded from download addresses built on FILES through three routes: the archive
 * screen's buttons, the "updateall" extra, and MyJobService reading the addresses saved in
 * preferences. setUp stores the doctor's settings for region 130 before each test, and counts()
 * reads the row totals straight from both databases. After a full load the tests expect 5 drugs
 * and 4 exams for region 130, or 3 exams for region 010, and failed loads must leave those totals
 * unchanged.
 */
package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static it.fensario.tsmed.Ui.confirm;
import static it.fensario.tsmed.Ui.fromMenu;
import static it.fensario.tsmed.Ui.text;
import static it.fensario.tsmed.Ui.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import stubserver.HostSetup;

@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

    /**
     * Prefix of every download address: a file name plus "?alt=media" completes it, and
     * "missing.txt" serves as a file whose load must not change the stored rows.
     */
    static final String FILES = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/stub%2F";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from region 130, labelled Abruzzo, whose exam file holds 4 rows;
        // updateAllRefreshesBothWithTheRegionsExamFile switches to 010 on its own.
        HostSetup.doctorSettings(app, "130");
    }

    /**
     * Opens both databases, reads the Farmaci and Esami row counts and closes them again; the
     * result is {drugs, exams}, so index 0 is drugs and index 1 is exams.
     */
    long[] counts() {
        GestioneDBFarmaci2 f = new GestioneDBFarmaci2(app);
        f.open();
        GestioneDBEsami2 e = new GestioneDBEsami2(app);
        e.open();
        long[] n = {f.GetAllRecordsCounter("Farmaci"), e.GetAllRecordsCounter("Esami")};
        f.close();
        e.close();
        return n;
    }

    /** MyJobService, as the start runs it, over the addresses stored by an earlier download. */
    void runJob() throws InterruptedException {
        runJob(FILES + "farmaci.txt?alt=media", FILES + "esami_abruzzo.txt?alt=media");
    }

    /** Returns once the job is over; it is not while its reload runs. null: no address stored. */
    void runJob(String farmaci, String esami) throws InterruptedException {
        // commit() writes synchronously, so the addresses are stored before the service starts;
        // putString with null removes the key, which leaves that archive with no address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("url_file_farmaci", farmaci).putString("url_file_esami", esami).commit();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1; the job must still
        // be running right after it, and waitFor then polls until it stops itself.
        MyJobService job = Robolectric.buildService(MyJobService.class).create().startCommand(0, 1).get();
        assertFalse(shadowOf(job).isStoppedBySelf());
        waitFor(() -> shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void firstTimeUserLoadsBothArchivesFromTheMainMenu() throws Exception {
        GestioneArchiviActivity a = fromMenu("Archivi", GestioneArchiviActivity.class).get();
        // Idling the main looper lets the counts posted at creation reach the label before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 farmaci presenti", text(a, R.id.textViewVersioneFarmaci));

        // confirm presses the button and accepts its dialog; the load finishes later, so the label
        // is polled until it shows the new total.
        confirm(a, R.id.buttonAggDBFarmaci);
        waitFor(() -> text(a, R.id.textViewVersioneFarmaci).equals("5 farmaci presenti"));
        assertEquals("5 farmaci presenti", text(a, R.id.textViewVersioneFarmaci));

        confirm(a, R.id.buttonAggDBPrestazioni);
        // endsWith is used because the exam label starts with a region line before the count.
        waitFor(() -> text(a, R.id.textViewVersionePrestazioni).endsWith("4 esami presenti"));
        assertEquals("Regione 130 Abruzzo\n4 esami presenti", text(a, R.id.textViewVersionePrestazioni));
    }

    @Test
    public void updateAllRefreshesBothWithTheRegionsExamFile() throws Exception {
        // Region 010, labelled Piemonte, selects a different exam file with 3 rows instead of 4.
        HostSetup.doctorSettings(app, "010");
        // With the "updateall" extra the screen reloads both archives as it is created, with no
        // button pressed.
        Intent intent = new Intent(app, GestioneArchiviActivity.class).putExtra("operation", "updateall");
        GestioneArchiviActivity a = Robolectric.buildActivity(GestioneArchiviActivity.class, intent).setup().get();
        waitFor(() -> text(a, R.id.textViewVersionePrestazioni).endsWith("3 esami presenti"));
        assertEquals("5 farmaci presenti", text(a, R.id.textViewVersioneFarmaci));
        assertEquals("Regione 010 Piemonte\n3 esami presenti", text(a, R.id.textViewVersionePrestazioni));
    }

    @Test
    public void failedDownloadKeepsTheRowsAndNoNetworkLeavesAMessage() throws Exception {
        // Loads 5 drugs and 4 exams first, so each failure below is checked against rows already
        // present.
        runJob();
        // the archive document does not name the region's exam file (yet)
        String key = "url_file_esami_abruzzo";
        // Clearing this field means the screen built next finds no exam address for region 130;
        // the field is restored only after the screen has read the document.
        DocumentReference doc = FirebaseFirestore.getInstance().collection("ElenchiPrestazioni").document("cS7MMeRsTJfRE021otjX");
        doc.update(key, null);
        shadowOf(Looper.getMainLooper()).idle();
        GestioneArchiviActivity a = Robolectric.buildActivity(GestioneArchiviActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        doc.update(key, FILES + "esami_abruzzo.txt?alt=media");
        // A missing file for drugs: the attempt ends when the progress dialog closes, and the
        // count must still be 5.
        a.urlFarmaci = FILES + "missing.txt?alt=media";
        confirm(a, R.id.buttonAggDBFarmaci);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("5 farmaci presenti", text(a, R.id.textViewVersioneFarmaci));
        confirm(a, R.id.buttonAggDBPrestazioni);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // pressed before the document is read: no address yet
        a.urlEsami = "";
        confirm(a, R.id.buttonAggDBPrestazioni);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Regione 130 Abruzzo\n4 esami presenti", text(a, R.id.textViewVersionePrestazioni));

        // The job runs with a drug file that fails and no exam address at all; both tables must
        // keep their rows.
        runJob(FILES + "missing.txt?alt=media", null);
        assertEquals(5, counts()[0]);
        assertEquals(4, counts()[1]);

        // With no active network the click is refused at once with a toast, so nothing needs to be
        // awaited.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.buttonAggDBPrestazioni).performClick();
        assertEquals("Attivare connessione dati", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jobServiceReloadsFromStoredAddressesAndStep2IsOk() throws Exception {
        // Before any load the tables are empty, so step 2 reports the archives to update instead
        // of "OK".
        assertNotEquals("OK", new Utils().VerificaStep2(app));
        runJob();
        assertEquals(5, counts()[0]);
        assertEquals(4, counts()[1]);
        assertEquals("OK", new Utils().VerificaStep2(app));
        // a drug's regional RCP values are stored, Piemonte's (I010) among them
        GestioneDBFarmaci2 f = new GestioneDBFarmaci2(app).open();
        assertTrue(f.aggiornaFarmacoRCP(1, "", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S",
                "S", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S"));
        f.close();
    }

    @Test
    public void pickersReturnTheDrugAndExamFoundOnTypedText() throws Exception {
        runJob();
        RicercaFarmaciActivity f = Robolectric.buildActivity(RicercaFarmaciActivity.class).setup().get();
        ListView drugs = f.findViewById(R.id.listFarmaci);
        ((SearchView) f.findViewById(R.id.searchFarmaci)).setQuery("OMEPRAZOLO", false);
        assertEquals(1, drugs.getAdapter().getCount());
        ((SearchView) f.findViewById(R.id.searchFarmaci)).setQuery("AMOXI", false);
        assertEquals(1, drugs.getAdapter().getCount());
        // Clicking the only row closes the picker with RESULT_OK and returns the drug's code and
        // active ingredient as extras.
        drugs.performItemClick(null, 0, drugs.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals("000000035", shadowOf(f).getResultIntent().getStringExtra("CODICE"));
        assertEquals("AMOXICILLINA", shadowOf(f).getResultIntent().getStringExtra("Principio"));

        RicercaEsami e = Robolectric.buildActivity(RicercaEsami.class).setup().get();
        ListView exams = e.findViewById(R.id.listEsami);
        ((SearchView) e.findViewById(R.id.searchEsami)).setQuery("ELETTRO", false);
        // "ELETTRO" matches exactly one exam, the one whose code and description are checked after
        // the click.
        assertEquals(1, exams.getCount());
        // a text that matches nothing empties the list, as the drug picker does
        ((SearchView) e.findViewById(R.id.searchEsami)).setQuery("NESSUNO", false);
        assertEquals(0, exams.getCount());
        ((SearchView) e.findViewById(R.id.searchEsami)).setQuery("ELETTRO", false);
        exams.performItemClick(null, 0, exams.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("89.52", shadowOf(e).getResultIntent().getStringExtra("CODICE"));
        assertEquals("ELETTROCARDIOGRAMMA", shadowOf(e).getResultIntent().getStringExtra("DESCRIZIONE"));
    }
}
