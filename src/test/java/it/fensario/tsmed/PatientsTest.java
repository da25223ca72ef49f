/*
 * Drives the patient registry the way a user does: patients are added by filling and saving the
 * detail screen, the list is opened from the main menu, and row actions go through the list's
 * context menu with the started activity read back. Each result is checked in two places, the
 * surnames the list shows and the raw rows read straight from GestioneDBPazienti. setUp mounts
 * external storage and grants contact permissions, which the export, import and contacts steps
 * need. The tests cover sorting and search, tax-code validation, editing and exemptions, the row
 * and options menus, copying to contacts, and an export, delete-all and import round trip that
 * also reaches the cloud.
 */
package it.fensario.tsmed;

import static it.fensario.tsmed.Ui.confirm;
import static it.fensario.tsmed.Ui.fromMenu;
import static it.fensario.tsmed.Ui.text;
import static it.fensario.tsmed.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    /**
     * Two tax codes that pass validation. Adding a patient whose tax code is already stored
     * updates that row and creates no new one.
     */
    static final String ROSSI = "RSSMRA80A01H501U", VERDI = "VRDLGU75B12F205B";

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
    }

    /** A new patient as a user enters it: the detail screen with no extras, fields, Salva. */
    static void add(String cf, String cognome, String nome) {
        DettaglioPaziente d = Robolectric.buildActivity(DettaglioPaziente.class).setup().get();
        type(d, R.id.editTextDP_CF, cf);
        type(d, R.id.editTextCognome, cognome);
        type(d, R.id.editTextNome, nome);
        type(d, R.id.editTextCitta, "Pescara");
        // The mobile number is "333" followed by the length of the first name, so a five-letter
        // name gives "3335".
        type(d, R.id.editTextCellulare, "333" + nome.length());
        type(d, R.id.editTextAslAssDettaglioPaziente, "201");
        // Saving checks the tax code first. An invalid one is refused with a toast and nothing is
        // stored.
        d.findViewById(R.id.buttonSalvaDP_DettaglioPaziente).performClick();
    }

    static RicercaPazienti2Activity list() {
        return open().get();
    }

    static ActivityController<RicercaPazienti2Activity> open() {
        return fromMenu("Pazienti", RicercaPazienti2Activity.class);
    }

    /** The list's Esporta: the file the import reads. */
    static File export(RicercaPazienti2Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_esporta_anagrafica);
        // The file sits at a fixed path under external storage, the same path the import reads.
        return new File(Environment.getExternalStorageDirectory(), "TS_repository/Dati/Anagrafica_Assistiti.csv");
    }

    /** The list's Importa: the import screen it starts, and its button. */
    static void importa(RicercaPazienti2Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_import_anagrafica);
        // The import screen is built from the intent the list started, so it receives whatever
        // extras the list put in.
        Robolectric.buildActivity(ImportActivity.class, shadowOf(a).getNextStartedActivity()).setup().get()
                .findViewById(R.id.buttonImporta).performClick();
    }

    static List<String> rows(RicercaPazienti2Activity a) {
        ListView lv = a.findViewById(R.id.listPazienti);
        List<String> out = new ArrayList<>();
        // Column 2 of the list cursor holds the surname, which is what the assertions compare
        // against.
        for (int i = 0; i < lv.getCount(); i++) out.add(((Cursor) lv.getItemAtPosition(i)).getString(2));
        return out;
    }

    static List<String> table(Activity a) {
        GestioneDBPazienti db = new GestioneDBPazienti(a).open();
        List<String> out = new ArrayList<>();
        // An empty search string returns every row. A null cursor leaves the list empty.
        Cursor c = db.RicercaPazienti("");
        if (c != null) for (c.moveToPosition(-1); c.moveToNext(); ) {
            StringBuilder row = new StringBuilder();
            // Column 0 is skipped and the other columns are joined with '|', giving rows such as
            // "<cf>|<surname>|<name>|...". The prefix and contains checks depend on that shape.
            for (int i = 1; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
            out.add(row.toString());
        }
        db.close();
        return out;
    }

    static Intent onRow(RicercaPazienti2Activity a, int itemId, int position) {
        // Only the position matters here: the view is null and the id is 0, and the activity picks
        // the row from this info.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        a.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Work posted to the main looper by the menu handler has to run before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the menu item started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void listShowsTotalSortedBySurnameAndSearchNarrowsIt() {
        add(VERDI, "VERDI", "LUIGI");
        add(ROSSI, "ROSSI", "MARIO");
        RicercaPazienti2Activity a = list();
        // The subtitle carries a leading space before the count.
        assertEquals(" Totale assistiti 2", a.getSupportActionBar().getSubtitle().toString());
        // The patients were added in reverse order, so this checks that the list sorts by surname.
        assertEquals(List.of("ROSSI", "VERDI"), rows(a));
        // The cursor shown before the search is kept to check that the list closes it when the
        // query swaps in a new one.
        Cursor shown = ((CursorAdapter) ((ListView) a.findViewById(R.id.listPazienti)).getAdapter()).getCursor();
        ((SearchView) a.findViewById(R.id.search)).setQuery("Ve", false);
        assertEquals(List.of("VERDI"), rows(a));
        assertTrue(shown.isClosed());
    }

    @Test
    public void wrongTaxCodeIsRefused() {
        // This differs from a valid code only in its last character, which fails the check.
        add("RSSMRA80A01H501X", "ROSSI", "MARIO");
        assertEquals("Attenzione Codice Fiscale NON valido.", ShadowToast.getTextOfLatestToast());
        RicercaPazienti2Activity a = list();
        assertEquals(0, table(a).size());
        // Copying an empty registry to contacts still runs and reports 0.
        shadowOf(a).clickMenuItem(R.id.action_copia_anagrafica_su_rubrica);
        confirm();
        assertEquals("Importati 0 assistiti in rubrica", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnRowEditsPatientAndItsExemptions() {
        add(ROSSI, "ROSSI", "MARIO");
        assertEquals("Anagrafica Assistito creata con successo.", ShadowToast.getTextOfLatestToast());
        RicercaPazienti2Activity a = list();
        shadowOf((ListView) a.findViewById(R.id.listPazienti)).performItemClick(0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        DettaglioPaziente d = Robolectric.buildActivity(DettaglioPaziente.class, edit).setup().get();
        assertEquals("MARIO", text(d, R.id.editTextNome));
        // Each exemption is added and then confirmed in a dialog.
        for (String code : new String[]{"E01", "048"}) {
            type(d, R.id.editTextEsenzione, code);
            d.findViewById(R.id.buttonDPAddEsen).performClick();
            confirm();
        }
        Spinner spinner = d.findViewById(R.id.spinnerDPEsenz);
        // After the two additions, position 2 is removed. The saved row keeps only E01, so that
        // position held 048.
        spinner.setSelection(2);
        d.findViewById(R.id.buttonDPRemoveEsen).performClick();
        confirm();
        type(d, R.id.editTextCellulare, "3471234567");
        d.findViewById(R.id.buttonSalvaDP_DettaglioPaziente).performClick();
        assertEquals("Anagrafica Assistito aggiornata con successo.", ShadowToast.getTextOfLatestToast());
        List<String> t = table(a);
        assertEquals(1, t.size());
        // The row keeps the new phone, the city set by add and the one remaining exemption, in
        // that column order.
        assertTrue(t.get(0), t.get(0).contains("|3471234567|Pescara|E01|"));
    }

    @Test
    public void newPatientWithKnownTaxCodeUpdatesThatPatientOnly() {
        add(VERDI, "VERDI", "LUIGI");
        add(ROSSI, "ROSSI", "MARIO");
        // Same tax code with a different first name: the stored patient takes the new name and the
        // count stays at 2.
        add(ROSSI, "ROSSI", "MARCO");
        List<String> t = table(list());
        assertEquals(2, t.size());
        // Rows come back sorted by surname, and the updated patient now carries the latest first
        // name.
        assertTrue(t.get(0), t.get(0).startsWith(ROSSI + "|ROSSI|MARCO|"));
        assertTrue(t.get(1), t.get(1).startsWith(VERDI + "|VERDI|LUIGI|"));
    }

    @Test
    public void rowMenuStartsPrescriptionCertificateAndDetailScreens() {
        add(ROSSI, "ROSSI", "MARIO");
        RicercaPazienti2Activity a = list();
        Object[][] items = {
                {R.id.menu_anagrafica_crea_ric_farm, NuovaRicettaFarmacologicaActivity.class},
                {R.id.menu_anagrafica_crea_ric_esami, NuovaRicettaEsamiActivity.class},
                {R.id.menu_anagrafica_invioMalattia, certInvioMalattia.class},
                {R.id.menu_anagrafica_dettaglio, DettaglioPaziente.class},
                {R.id.menu_anagrafica_ricercaRicette, RicercaRicetteActivity.class}};
        for (Object[] item : items) {
            Intent i = onRow(a, (Integer) item[0], 0);
            assertEquals(((Class<?>) item[1]).getName(), i.getComponent().getClassName());
            assertEquals(ROSSI, i.getStringExtra("CFAssistito"));
            // All five screens receive the tax code. All except the prescription search also
            // receive row id 1, the first patient inserted.
            if (item[1] != RicercaRicetteActivity.class) assertEquals(1L, i.getLongExtra("CFId", 0));
        }
    }

    @Test
    public void rowMenuSharesCopiesToContactsAndDeletes() {
        add(ROSSI, "ROSSI", "MARIO");
        add(VERDI, "VERDI", "LUIGI");
        RicercaPazienti2Activity a = list();
        // Position 1 is VERDI because the list is sorted. The share intent is wrapped in a chooser
        // and sits in EXTRA_INTENT.
        Intent share = onRow(a, R.id.menu_anagrafica_condividi, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dati assistito:" + VERDI + " - VERDI LUIGI\n", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Citta: Pescara\n"));

        onRow(a, R.id.menu_anagrafica_SuRubricaTel, 1);
        assertEquals("Assistito creato su rubrica telefono.", ShadowToast.getTextOfLatestToast());
        // The contact is written as content provider operations, which the shadow records under
        // the contacts authority.
        String contact = shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(contact, contact.contains("LUIGI") && contact.contains("CF: " + VERDI));

        // Position 0 is ROSSI. After the delete is confirmed, the list and the subtitle count both
        // drop to one patient.
        onRow(a, R.id.menu_anagrafica_cancella, 0);
        confirm();
        assertEquals(List.of("VERDI"), rows(a));
        assertEquals(" Totale assistiti 1", a.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void optionsMenuAddsAndCopiesEveryPatientToContacts() {
        add(VERDI, "VERDI", "LUIGI");
        ActivityController<RicercaPazienti2Activity> c = open();
        RicercaPazienti2Activity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_addpaziente);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The add entry opens the detail screen with no extras, the same way add does.
        assertEquals(null, i.getExtras());
        // Pause and resume reload the list. Before the save it still shows only the existing
        // patient.
        c.pause().resume();
        assertEquals(List.of("VERDI"), rows(a));
        DettaglioPaziente d = Robolectric.buildActivity(DettaglioPaziente.class, i).setup().get();
        type(d, R.id.editTextDP_CF, ROSSI);
        type(d, R.id.editTextCognome, "ROSSI");
        // A tax code and a surname are enough for the save to go through.
        d.findViewById(R.id.buttonSalvaDP_DettaglioPaziente).performClick();
        c.pause().resume();
        assertEquals(List.of("ROSSI", "VERDI"), rows(a));
        shadowOf(a).clickMenuItem(R.id.action_copia_anagrafica_su_rubrica);
        confirm();
        assertEquals("Importati 2 assistiti in rubrica", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportDeleteAllAndImportGiveBackThePatientsAlsoOnCloud() throws Exception {
        add(ROSSI, "ROSSI", "MARIO");
        add(VERDI, "VERDI", "LUIGI");
        RicercaPazienti2Activity a = list();
        // The cloud user signs in before the export, so the import's writes land under this user's
        // anagrafica node.
        String uid = Ui.cloudUser(a, "pazienti@example.com");
        List<String> before = table(a);
        // Two patients give three lines, so the file holds one line besides the patient rows.
        assertEquals(3, Files.readAllLines(export(a).toPath()).size());
        shadowOf(a).clickMenuItem(R.id.action_delete_anagrafica);
        confirm();
        assertEquals(0, table(a).size());

        importa(a);
        assertEquals("Importati 2 assistiti", ShadowToast.getTextOfLatestToast());
        // After the import the table matches the rows read before the export, column for column.
        assertEquals(before, table(a));

        List<Assistito> cloud = new ArrayList<>();
        for (DataSnapshot c : Ui.cloud("utenti/" + uid + "/anagrafica").getChildren()) cloud.add(c.getValue(Assistito.class));
        assertEquals(2, cloud.size());
        // The cloud record keeps the tax code, surname, first name and city read from the file.
        assertEquals(ROSSI + " ROSSI MARIO Pescara", cloud.get(0).cf + " " + cloud.get(0).Cognome + " " + cloud.get(0).Nome + " " + cloud.get(0).Comune_Domicilio);
    }
}
