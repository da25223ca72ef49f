/*
 * Robolectric tests of finding, opening, sharing and cancelling a patient's prescriptions. Most
 * tests first send prescriptions through the prescribing screen. They then reach them either
 * through the search screen and its result lists, or by fetching the reply XML directly and
 * opening the detail screen on it. setUp gives every test fresh doctor settings and its own
 * patient. The helpers drive the screens with touches and menu clicks, and poll the main looper
 * until background replies arrive.
 */
package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.HostSetup;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    private String cf;
    /**
     * Today's date as yyyy-MM-dd, used as both ends of the search range so a search covers what
     * the test sent.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so a test that calls doctorSettings again, as one does with
        // "100", overrides this "130" before it sends.
        HostSetup.doctorSettings(app, "130");
        // The patient code differs between runs, so the counts asserted on today's search can't
        // include prescriptions sent by other tests. For a non-negative nanoTime the middle part
        // is 100 to 999, e.g. SRCPZN80A01H123X, 16 characters in all.
        cf = "SRCPZN80A01H" + (System.nanoTime() % 900 + 100) + "X";
        Ui.patient(app, cf);
    }

    /** A drug prescription of the patient sent through the real screen; its NRE. */
    private String send(String... codici) throws Exception {
        Intent[] picked = new Intent[codici.length];
        // One picked-drug result per code, in the order given, handed to the prescription screen
        // as if chosen in the drug search; each drug is named "FARMACO " plus its code.
        for (int i = 0; i < codici.length; i++) picked[i] = PrescriptionsTest.drug(codici[i], "FARMACO " + codici[i]);
        return PrescriptionsTest.nre(PrescriptionsTest.send(cf, NuovaRicettaFarmacologicaActivity.class, "RicercaFarmaciActivity", picked));
    }

    /** A finger tap on the child of a laid-out list, or a long press held for a second. */
    private static void tap(ViewGroup list, int position, boolean hold) {
        // Idles first so the list has laid out its rows. getChildAt counts visible children, so
        // position equals the adapter position only while the list is scrolled to the top.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        // Touches the row's centre in the list's coordinates, e.g. a row spanning top 100 to
        // bottom 200 gives y = 150.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding advances a second of looper time while the finger is down, so the pending
        // long-press check fires before the UP arrives.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click or long-click handling posted after the UP run, along with anything it
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Annulla from the detail's menu, Si, and the dialog with this title that answers. */
    private static AlertDialog cancel(DettaglioRicettaActivity d, String title) throws InterruptedException {
        // The first confirm answers the are-you-sure dialog. The answer dialog comes only after
        // the service replies, so the wait returns null while the latest dialog has another title,
        // the confirmation included.
        shadowOf(d).clickMenuItem(R.id.action_annulla_ricetta);
        Ui.confirm();
        return Ui.waitFor(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return title.equals(shadowOf(a).getTitle()) ? a : null;
        });
    }

    private Intent search(int button, String dal, String al) throws InterruptedException {
        // Opens the search screen for this test's patient; dal and al go in as typed text, and the
        // button chooses which search runs.
        RicercaRicetteActivity ricerca = Robolectric.buildActivity(RicercaRicetteActivity.class,
                new Intent(app, RicercaRicetteActivity.class).putExtra("CFAssistito", cf)).setup().get();
        ((EditText) ricerca.findViewById(R.id.editTextRR_Dal)).setText(dal);
        ((EditText) ricerca.findViewById(R.id.editTextRR_Al)).setText(al);
        ricerca.findViewById(button).performClick();
        // The search reply comes from background work, so this polls until the screen has started
        // its result screen.
        return Ui.waitFor(() -> shadowOf(ricerca).getNextStartedActivity());
    }

    private Intent next(android.app.Activity a) throws InterruptedException {
        return Ui.waitFor(() -> shadowOf(a).getNextStartedActivity());
    }

    private String view(String nre) throws Exception {
        // The account PIN is sent encrypted with the app's certificate. The reply is the raw XML
        // that detail() and ResponseVisualizzaRicetta read.
        String pin = RSAEncryptor.getEncryptedTextFromCertificateFile(StubServer.account("ts.pin"), app);
        return new WS_SendRequest_TS().SendVisualizzaRicetta(WS_SendRequest_TS.endPointVisualizzaPrescrizione_test,
                "http://visualizzaprescritto.wsdl.dem.sanita.finanze.it/VisualizzaPrescritto", nre, pin,
                StubServer.account("ts.cf"), StubServer.account("ts.password"));
    }

    private DettaglioRicettaActivity detail(String xml) {
        // Opens the detail screen directly on a reply XML, without a search, so a test can open
        // several screens on one prescription.
        return Robolectric.buildActivity(DettaglioRicettaActivity.class,
                new Intent(app, DettaglioRicettaActivity.class).putExtra("xml", xml)).setup().get();
    }

    @Test
    public void searchOverDatesListsBothAndDetailShowsItemsAndShares() throws Exception {
        // The first prescription has two drugs and the second has one; the detail item counts
        // below tell them apart.
        send("012345678", "023456789");
        send("034567890");
        Intent started = search(R.id.buttonRR_Cerca, today, today);
        assertEquals(RecyclerListRicActivity.class.getName(), started.getComponent().getClassName());
        // The result screen receives the parsed search reply as a serializable extra named ri.
        ResponseInterrogaNreUtilizzati ri = (ResponseInterrogaNreUtilizzati) started.getSerializableExtra("ri");
        assertEquals(2, ri.Ricette.size());

        RecyclerListRicActivity lista = Robolectric.buildActivity(RecyclerListRicActivity.class, started).setup().get();
        DettaglioRicettaActivity dettaglio = null;
        // Row 1 is visited first and row 0 last, so dettaglio ends on the two-drug prescription
        // that the share checks need. Worked: row 1 expects 2 - 1 = 1 item starting 034567890, and
        // row 0 expects 2 items starting 012345678.
        for (int row = 1; row >= 0; row--) {
            tap(lista.findViewById(R.id.my_recycler_view), row, false);
            dettaglio = Robolectric.buildActivity(DettaglioRicettaActivity.class, next(lista)).setup().get();
            ListView items = dettaglio.findViewById(R.id.ListDR_Prescriptions);
            assertEquals(2 - row, items.getAdapter().getCount());
            assertTrue(items.getAdapter().getItem(0).toString().startsWith(row == 0 ? "012345678" : "034567890"));
        }
        assertEquals("Ricetta da erogare", Ui.text(dettaglio, R.id.textViewDR_Stato));

        shadowOf(dettaglio).clickMenuItem(R.id.action_condividi_ricetta);
        // Sharing starts a chooser, and the text/plain intent it wraps is under EXTRA_INTENT.
        Intent share = shadowOf(dettaglio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // Each drug code followed by ", " shows that both items of the prescription reached the
        // shared text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("012345678, "));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("023456789, "));

        // the service refuses the view (the password changed since): told, and no empty detail opens
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Password", "cambiata1").commit();
        tap(lista.findViewById(R.id.my_recycler_view), 0, false);
        Ui.waitFor(() -> "Nessuna risposta dal servizio".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void region100SendIsFoundAndItsDetailOpensAndCancels() throws Exception {
        // Overrides setUp's "130" before the send, so this prescription is made under the "100"
        // settings.
        HostSetup.doctorSettings(app, "100");
        send("045678901");
        RecyclerListRicActivity lista = Robolectric.buildActivity(RecyclerListRicActivity.class, search(R.id.buttonRR_Cerca, today, today)).setup().get();
        tap(lista.findViewById(R.id.my_recycler_view), 0, false);
        DettaglioRicettaActivity dettaglio = Robolectric.buildActivity(DettaglioRicettaActivity.class, next(lista)).setup().get();
        assertTrue(((ListView) dettaglio.findViewById(R.id.ListDR_Prescriptions)).getAdapter().getItem(0).toString().startsWith("045678901"));
        // Success is the answer dialog titled "Ricetta annullata"; without it cancel() times out.
        assertNotNull(cancel(dettaglio, "Ricetta annullata"));
    }

    @Test
    public void cancelChangesTheStateAndASecondCancelIsRefused() throws Exception {
        String nre = send("056789012");
        String xml = view(nre);
        // Opened on the reply fetched before the cancel, so this screen still shows the
        // prescription as cancellable.
        DettaglioRicettaActivity other = detail(xml);
        // A separate screen on the same XML performs the first cancel.
        assertNotNull(cancel(detail(xml), "Ricetta annullata"));

        // A new view fetched after the cancel shows the state the service now holds.
        DettaglioRicettaActivity fresh = detail(view(nre));
        assertEquals("Ricetta annullata dal Prescrittore", Ui.text(fresh, R.id.textViewDR_Stato));
        // a screen opened before the cancel still offers it: the service refuses the second one
        AlertDialog rifiuto = cancel(other, "Errore in fase d'annullamento");
        assertTrue(shadowOf(rifiuto).getMessage().toString().contains("gia' annullata"));
    }

    @Test
    public void savedRemindersHereAndOnTheCloudOpenTheirPdf() throws Exception {
        // A fresh address per run, so the single reminder expected below can only come from this
        // run's send.
        String email = "promemoria" + System.nanoTime() + "@example.com";
        Ui.cloudUser(app, email);
        String nre = send("012345678");
        // Clears the signed-in user after the send; the cloud email and password that cloudUser
        // wrote stay in the settings.
        Ui.signOut();
        // The local and the cloud reminder searches get the same checks; only the local list is
        // also long-pressed.
        for (int button : new int[]{R.id.buttonRR_Promemoria, R.id.buttonRR_PromemoriaCloud}) {
            Intent started = search(button, today, today);
            ResponseInterrogaNreUtilizzati ri = (ResponseInterrogaNreUtilizzati) started.getSerializableExtra("ri");
            assertEquals(1, ri.Ricette.size());
            // The PDF is named from the patient code and the NRE, e.g.
            // .../RIC_SRCPZN80A01H123X_<nre>.pdf.
            assertTrue(ri.Ricette.get(0).filepdf.endsWith("/RIC_" + cf + "_" + nre + ".pdf"));
            RecyclerListRicActivity lista = Robolectric.buildActivity(RecyclerListRicActivity.class, started).setup().get();
            tap(lista.findViewById(R.id.my_recycler_view), 0, false);
            Intent pdf = next(lista);
            assertEquals(Intent.ACTION_VIEW, pdf.getAction());
            assertEquals("application/pdf", pdf.getType());
            // A plain tap opens only the PDF viewer and starts nothing else.
            assertNull(shadowOf(lista).getNextStartedActivity());
            if (button != R.id.buttonRR_Promemoria) continue;
            // A long press on the same row shares the PDF instead of opening it; the chooser's
            // inner intent carries the file as EXTRA_STREAM.
            tap(lista.findViewById(R.id.my_recycler_view), 0, true);
            Intent share = next(lista).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", share.getType());
            assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/RIC_" + cf + "_" + nre + ".pdf"));
        }
    }

    @Test
    public void rowTapOfTheSimpleListOpensTheDetail() throws Exception {
        send("067890123");
        // buttonRR_Lista leads to the ListView result screen rather than the recycler list.
        Intent started = search(R.id.buttonRR_Lista, today, today);
        ListaIntRicetteActivity lista = Robolectric.buildActivity(ListaIntRicetteActivity.class, started).setup().get();
        tap(lista.findViewById(R.id.listViewIntRicette), 0, false);
        assertEquals(DettaglioRicettaActivity.class.getName(), next(lista).getComponent().getClassName());
        // This repeats the refused-view case of the recycler list: with the password changed, the
        // tap shows a toast and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Password", "cambiata1").commit();
        tap(lista.findViewById(R.id.listViewIntRicette), 0, false);
        Ui.waitFor(() -> "Nessuna risposta dal servizio".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void unknownNreOverTlsGivesNotFoundAndTheDetailStillOpens() throws Exception {
        // A number this test expects the service not to know.
        String xml = view("130099999999999");
        ResponseVisualizzaRicetta ri = new ResponseVisualizzaRicetta(xml);
        // The reply is an ordinary one with code 0001 and an error entry, not a transport failure,
        // so it still parses.
        assertEquals("0001", ri.codEsitoVisualizzazione);
        assertEquals("Ricetta non trovata", ri.errori.get(0).Esito);
        DettaglioRicettaActivity dettaglio = detail(xml);
        // With no prescription the state field stays empty and the cancel item is disabled, but
        // the screen still opens.
        assertEquals("", Ui.text(dettaglio, R.id.textViewDR_Stato));
        assertFalse(dettaglio.menu.findItem(R.id.action_annulla_ricetta).isEnabled());
    }

    @Test
    public void repliesWithErrorsKeepTheirFieldsAndSerialize() throws Exception {
        // Prefixed tags as the services send them; the prescription items inside use unprefixed
        // tags.
        String ns = " xmlns:ns2=\"http://tipodati.xsd.dem.sanita.finanze.it\">";
        // One error block is reused in all three reply types, each time with the same four fields.
        String errore = "<ns2:ElencoErroriRicette><ns2:ErroreRicetta><ns2:codEsito>5018</ns2:codEsito><ns2:esito>Avviso</ns2:esito>"
                + "<ns2:progPresc>000001</ns2:progPresc><ns2:tipoErrore>1</ns2:tipoErrore></ns2:ErroreRicetta></ns2:ElencoErroriRicette>";
        // no dataCompilazione nor tipoVisita; an item prescribed by product, its group description empty
        ResponseVisualizzaRicetta vis = new ResponseVisualizzaRicetta("<ns2:VisualizzaPrescrittoRicevuta" + ns
                + "<ns2:nre>1300A4005000001</ns2:nre><ns2:cognNome>ROSSI MARIO</ns2:cognNome><ns2:cfMedico1>RSSMRA70A01H501S</ns2:cfMedico1>"
                + "<ns2:codASLAo>204</ns2:codASLAo><ns2:codRegione>130</ns2:codRegione><ns2:tipoPrescrizione>F</ns2:tipoPrescrizione>"
                + "<ns2:statoProcesso>3</ns2:statoProcesso><ns2:codAutenticazione>104785</ns2:codAutenticazione>"
                + "<ns2:ElencoDettagliPrescrizioni><DettaglioPrescrizione><codGruppoEquival/><codProdPrest>91666</codProdPrest><descrGruppoEquival/>"
                + "<descrProdPrest>E-10ALPHA 10 COMPRESSE</descrProdPrest><notaProd>DM 1</notaProd><quantita>1</quantita></DettaglioPrescrizione>"
                + "</ns2:ElencoDettagliPrescrizioni><ns2:codEsitoVisualizzazione>0000</ns2:codEsitoVisualizzazione>" + errore
                + "</ns2:VisualizzaPrescrittoRicevuta>");
        assertEquals("3", vis.statoProcesso);
        assertEquals("0000", vis.codEsitoVisualizzazione);
        // With codGruppoEquival and its description empty, the item's description comes from
        // descrProdPrest.
        assertEquals("E-10ALPHA 10 COMPRESSE", vis.Prescriptions.get(0).Descrizione);
        assertEquals(1, vis.errori.size());
        ResponseAnnullaRicetta ann = new ResponseAnnullaRicetta("<AnnullaPrescrittoRicevuta" + ns + "<nre>1300A4005000001</nre>"
                + "<codEsitoAnnullamento>9999</codEsitoAnnullamento>" + errore + "</AnnullaPrescrittoRicevuta>");
        assertEquals(1, ann.errori.size());
        ResponseInterrogaNreUtilizzati nre = new ResponseInterrogaNreUtilizzati("<InterrogaNreUtilRicevuta" + ns
                + "<codEsitoInterrogaNreUtilizzati>9999</codEsitoInterrogaNreUtilizzati>" + errore + "</InterrogaNreUtilRicevuta>");
        assertEquals("000001", nre.errori.get(0).progPresc);
        assertEquals("1", nre.errori.get(0).tipoErrore);
        // ObjectOutputStream throws NotSerializableException when any field reachable from the
        // object isn't serializable. So this fails if a reply carrying errors can't travel as an
        // intent extra, the way ri does.
        for (Object ri : new Object[]{vis, ann, nre}) new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ri);
    }
}
