package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import stubserver.HostSetup;
import stubserver.Prescritto;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    private String cf;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.doctorSettings(app, "130");
        cf = "SRCPZN80A01H50" + (System.nanoTime() % 90 + 10);
    }

    /** A prescription as the national send keeps it. */
    private String keep(String data, String... codici) {
        String nre = "1300A" + (System.nanoTime() % 10_000_000_000L);
        Prescritto p = new Prescritto();
        p.fields.putAll(Map.of("servizio", "TS", "nre", nre, "cfMedico1", StubServer.account("ts.cf"), "codiceAss", cf,
                "cognNome", "BIANCHI LUCA", "tipoPrescrizione", "F", "codRegione", "130", "codASLAo", "201", "tipoVisita", "A",
                "dataCompilazione", data));
        p.fields.putAll(Map.of("dataInserimento", data, "codAutenticazione", "AUT" + nre.substring(9), "stato", "3"));
        for (String c : codici) {
            p.items.add(Map.of("codProdPrest", c, "descrProdPrest", "FARMACO " + c, "codGruppoEquival", "", "descrGruppoEquival", "",
                    "notaProd", "", "quantita", "2"));
        }
        Prescritto.all.add(p);
        return nre;
    }

    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A finger tap on the child of a laid-out list. */
    private static void tap(ViewGroup list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent search(int button, String dal, String al) throws InterruptedException {
        RicercaRicetteActivity ricerca = Robolectric.buildActivity(RicercaRicetteActivity.class,
                new Intent(app, RicercaRicetteActivity.class).putExtra("CFAssistito", cf)).setup().get();
        ((EditText) ricerca.findViewById(R.id.editTextRR_Dal)).setText(dal);
        ((EditText) ricerca.findViewById(R.id.editTextRR_Al)).setText(al);
        ricerca.findViewById(button).performClick();
        return waitFor(() -> shadowOf(ricerca).getNextStartedActivity());
    }

    private Intent next(android.app.Activity a) throws InterruptedException {
        return waitFor(() -> shadowOf(a).getNextStartedActivity());
    }

    private String view(String nre) throws Exception {
        String pin = RSAEncryptor.getEncryptedTextFromCertificateFile(StubServer.account("ts.pin"), app);
        return new WS_SendRequest_TS().SendVisualizzaRicetta(WS_SendRequest_TS.endPointVisualizzaPrescrizione_test,
                "http://visualizzaprescritto.wsdl.dem.sanita.finanze.it/VisualizzaPrescritto", nre, pin,
                StubServer.account("ts.cf"), StubServer.account("ts.password"));
    }

    private DettaglioRicettaActivity detail(String xml) {
        return Robolectric.buildActivity(DettaglioRicettaActivity.class,
                new Intent(app, DettaglioRicettaActivity.class).putExtra("xml", xml)).setup().get();
    }

    @Test
    public void searchOverDatesListsBothAndDetailShowsItemsAndShares() throws Exception {
        keep("2026-03-02 10:00:00", "012345678", "023456789");
        keep("2026-03-05 09:30:00", "034567890");
        keep("2026-02-01 09:00:00", "045678901");
        Intent started = search(R.id.buttonRR_Cerca, "2026-03-01", "2026-03-06");
        assertEquals(RecyclerListRicActivity.class.getName(), started.getComponent().getClassName());
        ResponseInterrogaNreUtilizzati ri = (ResponseInterrogaNreUtilizzati) started.getSerializableExtra("ri");
        assertEquals(2, ri.Ricette.size());

        RecyclerListRicActivity lista = Robolectric.buildActivity(RecyclerListRicActivity.class, started).setup().get();
        tap(lista.findViewById(R.id.my_recycler_view), 0);
        Intent toDetail = next(lista);
        DettaglioRicettaActivity dettaglio = Robolectric.buildActivity(DettaglioRicettaActivity.class, toDetail).setup().get();
        ListView items = dettaglio.findViewById(R.id.ListDR_Prescriptions);
        assertEquals(2, items.getAdapter().getCount());
        assertTrue(items.getAdapter().getItem(0).toString().startsWith("012345678 (2)"));
        assertEquals("Ricetta da erogare", ((TextView) dettaglio.findViewById(R.id.textViewDR_Stato)).getText().toString());

        shadowOf(dettaglio).clickMenuItem(R.id.action_condividi_ricetta);
        Intent share = shadowOf(dettaglio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("012345678, "));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("023456789, "));
    }

    @Test
    public void cancelChangesTheStateAndASecondCancelIsRefused() throws Exception {
        String nre = keep("2026-03-03 11:00:00", "056789012");
        DettaglioRicettaActivity dettaglio = detail(view(nre));
        shadowOf(dettaglio).clickMenuItem(R.id.action_annulla_ricetta);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog esito = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return "Ricetta annullata".equals(shadowOf(d).getTitle()) ? d : null;
        });
        assertNotNull(esito);

        DettaglioRicettaActivity fresh = detail(view(nre));
        assertEquals("Ricetta annullata dal Prescrittore", ((TextView) fresh.findViewById(R.id.textViewDR_Stato)).getText().toString());
        fresh.CreaRichiesta();
        AlertDialog rifiuto = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return "Errore in fase d'annullamento".equals(shadowOf(d).getTitle()) ? d : null;
        });
        assertTrue(shadowOf(rifiuto).getMessage().toString().contains("gia' annullata"));
    }

    @Test
    public void savedReminderOpensItsPdf() throws Exception {
        File dir = new File(QuickstartPreferences.GetDirectoryPrescrizioniPdf2(app));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "RIC_" + cf + "_130012345678901.pdf"))) {
            out.write("%PDF-1.4\n".getBytes());
        }
        RicercaRicetteActivity ricerca = Robolectric.buildActivity(RicercaRicetteActivity.class,
                new Intent(app, RicercaRicetteActivity.class).putExtra("CFAssistito", cf)).setup().get();
        ricerca.findViewById(R.id.buttonRR_Promemoria).performClick();
        Intent started = shadowOf(ricerca).getNextStartedActivity();
        assertEquals("Promemoria", started.getStringExtra("TipoRicerca"));
        RecyclerListRicActivity lista = Robolectric.buildActivity(RecyclerListRicActivity.class, started).setup().get();
        tap(lista.findViewById(R.id.my_recycler_view), 0);
        Intent pdf = shadowOf(lista).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().toString().endsWith("RIC_" + cf + "_130012345678901.pdf"));
    }

    @Test
    public void rowTapOfTheSimpleListOpensTheDetail() throws Exception {
        keep("2026-03-04 08:00:00", "067890123");
        Intent started = search(R.id.buttonRR_Lista, "2026-03-04", "2026-03-04");
        ListaIntRicetteActivity lista = Robolectric.buildActivity(ListaIntRicetteActivity.class, started).setup().get();
        tap(lista.findViewById(R.id.listViewIntRicette), 0);
        assertEquals(DettaglioRicettaActivity.class.getName(), next(lista).getComponent().getClassName());
    }

    @Test
    public void unknownNreOverTlsGivesNotFoundAndTheDetailStillOpens() throws Exception {
        String xml = view("130099999999999");
        ResponseVisualizzaRicetta ri = new ResponseVisualizzaRicetta(xml);
        assertEquals("0001", ri.codEsitoVisualizzazione);
        assertEquals("Ricetta non trovata", ri.errori.get(0).Esito);
        DettaglioRicettaActivity dettaglio = detail(xml);
        assertEquals("", ((TextView) dettaglio.findViewById(R.id.textViewDR_Stato)).getText().toString());
        assertFalse(dettaglio.menu.findItem(R.id.action_annulla_ricetta).isEnabled());
    }
}
