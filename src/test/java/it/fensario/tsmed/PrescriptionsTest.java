/*
 * Sends prescriptions end to end against the stub server. setUp configures a doctor for region
 * "130" and stores the patient. send then opens a prescription screen, feeds each picked item back
 * as the picker's result, types the diagnosis, presses send and builds the result screen from the
 * intent that follows. The tests check the NRE shown and the prescription as the stub recorded it
 * in Prescritto.all. They also cover the PDF reminder with its view, share and print actions,
 * failures when the PDF cannot be written or the pin is refused, a regional send that takes a
 * local lot NRE, and parsing a reply that lists errors.
 */
package it.fensario.tsmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Random;

import stubserver.HostSetup;
import stubserver.Prescritto;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrescriptionsTest {
    static final String CF = "RSSMRA85T10A562S";
    /**
     * The diagnosis contains characters that are special in XML, and a later test checks that it
     * reaches the stub unchanged.
     */
    static final String DIAGNOSI = "Febbre > 38 & tosse";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.doctorSettings(app, "130");
        Ui.patient(app, CF);
    }

    /** Keeps what the screen hands to the print framework (no print service runs here). */
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * The fields are static so a test can read them after the screen calls print. They keep
         * the last call's values from one test to the next.
         */
        static String job;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) {
            job = name;
            adapter = a;
            attributes = at;
            // No PrintJob is returned, so the screen receives null from print.
            return null;
        }
    }

    /** Opens the screen for the patient, picks each result as the picker returns it, sends, returns the result screen. */
    static ResponseInvioActivity send(String cf, Class<? extends NuovaRicettaFarmacologicaActivity> screen, String picker, Intent... picked) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same extras the patient list passes: the row id and the tax code.
        Intent start = new Intent(app, screen).putExtra("CFId", 1L).putExtra("CFAssistito", cf);
        NuovaRicettaFarmacologicaActivity a = Robolectric.buildActivity(screen, start).setup().get();
        // The header must show the patient stored by setUp, which proves the screen loaded it from
        // the tax code.
        assertEquals("ROSSI MARIO", Ui.text(a, R.id.textViewNR_Paziente));
        for (Intent data : picked) {
            a.findViewById(R.id.buttonNR_Aggiungi).performClick();
            ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
            // Each press of Aggiungi must open the expected picker before its result is delivered.
            assertEquals("it.fensario.tsmed." + picker, req.intent.getComponent().getClassName());
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        }
        // The picker intents are cleared so the poll below returns the result screen and not a
        // picker.
        shadowOf(a).clearNextStartedActivities();
        Ui.type(a, R.id.editTextNR_Diagnosi, DIAGNOSI);
        a.findViewById(R.id.buttonNR_Invia).performClick();
        // Sending is asynchronous, so the test polls until an activity has been started.
        Intent ria = Ui.waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(ResponseInvioActivity.class.getName(), ria.getComponent().getClassName());
        return Robolectric.buildActivity(ResponseInvioActivity.class, ria).setup().get();
    }

    static Intent drug(String aic, String name) {
        // The extras a drug picker returns. Note1 is left empty.
        return new Intent().putExtra("CODICE", aic).putExtra("confezione", name).putExtra("CodGrEquiv", "G1")
                .putExtra("Descrizione_Gruppo_Equivalenza", "GRUPPO").putExtra("Note1", "");
    }

    static String nre(Activity ria) {
        return Ui.text(ria, R.id.textViewNRE);
    }

    @Test
    @Config(shadows = PrintSpy.class)
    public void drugPrescriptionWithTwoDrugsShowsNreAndReminder() throws Exception {
        ResponseInvioActivity ria = send(CF, NuovaRicettaFarmacologicaActivity.class, "RicercaFarmaciActivity",
                drug("012345678", "TACHIPIRINA 500MG"), drug("023456789", "OKI 80MG"));
        String nre = nre(ria);
        // An NRE for region 130 is "130A0" followed by ten digits, 15 characters in all.
        assertTrue(nre, nre.matches("130A0\\d{10}"));
        Prescritto p = Prescritto.all.stream().filter(x -> nre.equals(x.fields.get("nre"))).findFirst().get();
        assertEquals(CF, p.fields.get("codiceAss"));
        assertEquals("3", p.fields.get("stato"));
        // The second item is the second drug picked, so the items keep the order they were added
        // in.
        assertEquals("OKI 80MG", p.items.get(1).get("descrProdPrest"));

        // The reminder is saved as RIC_<tax code>_<nre>.pdf in the reminders folder.
        File pdf = new File(QuickstartPreferences.GetDirectoryPrescrizioniPdf2(app), "RIC_" + CF + "_" + nre + ".pdf");
        // ISO-8859-1 maps each byte to exactly one character, so the header can be checked on the
        // raw bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        ria.findViewById(R.id.buttonVisualizzaRicetta).performClick();
        Intent view = shadowOf(ria).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        ria.findViewById(R.id.buttonCondividiRicetta).performClick();
        Intent share = shadowOf(ria).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));
        ria.findViewById(R.id.buttonStampaRicetta).performClick();
        assertEquals("TS Med " + pdf.getName(), PrintSpy.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A5.asLandscape(), PrintSpy.attributes.getMediaSize());
        File printed = new File(app.getCacheDir(), "printed.pdf");
        boolean[] written = {false};
        // The adapter's onWrite is called directly with a file descriptor, standing in for the
        // print framework. The page ranges are null.
        PrintSpy.adapter.onWrite(null, ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        assertTrue(written[0]);
        // The printed bytes must match the saved PDF exactly.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
        // The PDF is deleted first so the menu item is seen to write it again.
        pdf.delete();
        shadowOf(ria).clickMenuItem(R.id.action_creapdf_ricetta);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void examPrescriptionShowsNre() throws Exception {
        Intent exam = new Intent().putExtra("CODICE", "89.7").putExtra("CODICE_REGIONE", "89.7.1").putExtra("DESCRIZIONE", "VISITA GENERALE");
        // the saved cloud account, nobody signed in when the result opens: it signs in, then the reminder goes up
        Ui.cloudUser(app, "esami" + System.nanoTime() + "@example.com");
        Ui.signOut();
        ResponseInvioActivity ria = send(CF, NuovaRicettaEsamiActivity.class, "RicercaEsami", exam);
        String nre = nre(ria);
        // The cloud status label shows the file name once the upload is done, and the test polls
        // for it.
        Ui.waitFor(() -> ("RIC_" + CF + "_" + nre + ".pdf").equals(Ui.text(ria, R.id.textViewStatoCLoud)));
        Ui.signOut();
        Prescritto p = Prescritto.all.stream().filter(x -> nre.equals(x.fields.get("nre"))).findFirst().get();
        assertEquals("P", p.fields.get("tipoPrescrizione"));
        assertEquals("U", p.fields.get("classePriorita"));
        assertEquals("89.7.1", p.items.get(0).get("codCatalogoPrescr"));
        assertEquals("1", p.items.get(0).get("tipoAccesso"));
    }

    @Test
    public void reminderNotWrittenIsNeitherViewedNorPrinted() throws Exception {
        // a file where the reminders' folder should be: the PDF cannot be written
        File dir = new File(QuickstartPreferences.GetDirectoryPrescrizioniPdf2(app));
        // The folder is emptied so it can be deleted and replaced by a plain file with the same
        // name.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete() && dir.createNewFile());
        ResponseInvioActivity ria = send(CF, NuovaRicettaFarmacologicaActivity.class, "RicercaFarmaciActivity", drug("012345678", "TACHIPIRINA 500MG"));
        // The blocking file is removed after the send, so the reminder is simply missing when the
        // buttons are pressed.
        dir.delete();
        for (int button : new int[]{R.id.buttonVisualizzaRicetta, R.id.buttonStampaRicetta}) {
            ria.findViewById(button).performClick();
            assertEquals("Promemoria PDF non disponibile", ShadowToast.getTextOfLatestToast());
        }
        // Neither button started an activity.
        assertNull(shadowOf(ria).getNextStartedActivity());
    }

    @Test
    public void wrongPinShowsTheServiceError() throws Exception {
        // The stub refuses this pin with error 5001.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pincode", "0000000000").commit();
        ResponseInvioActivity ria = send(CF, NuovaRicettaFarmacologicaActivity.class, "RicercaFarmaciActivity", drug("012345678", "TACHIPIRINA 500MG"));
        // "---" stands in for the NRE when the send fails.
        assertEquals("---", nre(ria));
        TextView error = (TextView) ((LinearLayout) ria.findViewById(R.id.llErrori)).getChildAt(0);
        assertTrue(error.getText().toString(), error.getText().toString().startsWith("5001 - Pincode non valido"));
        assertEquals(Color.RED, error.getCurrentTextColor());
    }

    @Test
    public void regionalSendUsesTheLocalLotNreAndMarksItUsed() throws Exception {
        HostSetup.doctorSettings(app, "010");
        String doctor = StubServer.account("sirpe.cf");
        // nextInt(1000000000) has at most nine digits, so the ten-digit tail always starts with 0
        // and the NRE sorts below the fixed one. For example, 42 gives "010A00000000042".
        String lotNre = "010A0" + String.format("%010d", new Random().nextInt(1000000000));
        // The stub accepts only NREs handed out to this doctor.
        StubServer.handedOutNre.put(lotNre, doctor);
        GestioneDBLotti lotti = new GestioneDBLotti(app);
        lotti.open();
        lotti.inserisciNRE("010", "R1", "L1", "C1", doctor, "0000", "", lotNre, "", "", "");
        // A second free NRE in the same lot, so the test can see which one becomes next after the
        // send.
        lotti.inserisciNRE("010", "R1", "L1", "C1", doctor, "0000", "", "010A09999999999", "", "", "");
        lotti.close();

        ResponseInvioActivity ria = send(CF, NuovaRicettaFarmacologicaActivity.class, "RicercaFarmaciActivity", drug("012345678", "TACHIPIRINA 500MG"));
        // The send took the random lot NRE and did not ask the service for one.
        assertEquals(lotNre, nre(ria));
        assertEquals(DIAGNOSI, Prescritto.all.stream().filter(x -> lotNre.equals(x.fields.get("nre"))).findFirst().get().fields.get("descrizioneDiagnosi"));
        lotti.open();
        // After use, the NRE's status holds the patient's tax code.
        assertEquals(CF, lotti.getStatoNRE(lotNre));
        // The used NRE is no longer free, so the fixed one becomes the next available.
        assertEquals("010A09999999999", lotti.GetNextNREDisponibile("010", doctor));
        lotti.close();
    }

    @Test
    public void reply0001WithoutNreKeepsItsErrors() throws Exception {
        ResponseInvioRicetta ri = new ResponseInvioRicetta("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<InvioPrescrittoRicevuta xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\"><codEsitoInserimento>0001</codEsitoInserimento>"
                + "<dataInserimento>01/08/2016 13:43:42</dataInserimento><ElencoErroriRicette><ns2:ErroreRicetta><ns2:codEsito>0068</ns2:codEsito>"
                + "<ns2:esito>Il prescritto non presenta dato anagrafico valido</ns2:esito><ns2:progPresc>000001</ns2:progPresc>"
                + "<ns2:tipoErrore>1</ns2:tipoErrore></ns2:ErroreRicetta></ElencoErroriRicette></InvioPrescrittoRicevuta></soap:Body></soap:Envelope>");
        assertEquals("01/08/2016 13:43:42", ri.dataInserimento);
        // A 0001 reply that carries only errors leaves nre empty and keeps the error list.
        assertEquals("", ri.nre);
        assertEquals(1, ri.errori.size());
        assertEquals("000001", ri.errori.get(0).progPresc);
        assertEquals("1", ri.errori.get(0).tipoErrore);
        // Writing the reply must not throw, so it and its error entries have to be serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ri);
    }
}
