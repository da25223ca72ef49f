/*
 * Robolectric tests of the sick-leave certificate screen certInvioMalattia against the stub
 * server. A send must yield a protocol and a PDF named after it, which can then be viewed and
 * shared. A direct search call must find the sent certificate. An end date before the start and a
 * bad tax code must stop the send, and a certificate must still go out with no local patient.
 * setUp stores the doctor's settings for region 130 before each test.
 */
package it.fensario.tsmed;

import static it.fensario.tsmed.Ui.patient;
import static it.fensario.tsmed.Ui.text;
import static it.fensario.tsmed.Ui.type;
import static it.fensario.tsmed.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.HostSetup;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificateTest {

    /**
     * Tax code that the screen accepts; the same code with its last character changed to T is the
     * refused one used in badTaxCodeShowsTheScreenMessage.
     */
    static final String CF = "RSSMRA85T10A562S";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.doctorSettings(app, "130");
    }

    /** The screen as the patients' context menu starts it. */
    certInvioMalattia open() {
        // CFId and CFAssistito are the extras the screen reads to pick the patient record it
        // pre-fills from.
        Intent i = new Intent(app, certInvioMalattia.class);
        i.putExtra("CFId", 1L);
        i.putExtra("CFAssistito", CF);
        return Robolectric.buildActivity(certInvioMalattia.class, i).setup().get();
    }

    /** Fills what the patient record leaves empty and presses Invia; returns the status text. */
    static String send(certInvioMalattia a) throws InterruptedException {
        // Only the house number and the diagnosis are typed here; the other fields come from the
        // stored patient or from the test. An empty status means no reply yet, so it is polled
        // until text appears.
        type(a, R.id.editTextCivico_IM, "12");
        type(a, R.id.editTextDescrizioneDiagnosi_IM, "Influenza");
        a.findViewById(R.id.buttonIMInviaMalattia).performClick();
        waitFor(() -> !text(a, R.id.textViewStatoInvioIM).isEmpty());
        return text(a, R.id.textViewStatoInvioIM);
    }

    @Test
    public void certificateGetsProtocolAndPdfThatCanBeViewedAndShared() throws Exception {
        // The stored patient lets the screen fill surname and postal code, which are checked
        // before sending.
        patient(app, CF);
        certInvioMalattia a = open();
        assertEquals("ROSSI", text(a, R.id.editTextCognome_IM));
        assertEquals("65100", text(a, R.id.editTextCAP_IM));
        assertEquals("Protocollo creato con successo: ", send(a));
        // The protocol label carries a 7-character prefix before the number, which substring(7)
        // removes.
        String protocollo = text(a, R.id.textViewProtocolloIM).substring(7);
        // The PDF is written to the prescriptions PDF directory as CERTM_, the tax code, an
        // underscore and the protocol; a length above zero shows it was written.
        File pdf = new File(QuickstartPreferences.GetDirectoryPrescrizioniPdf2(app), "CERTM_" + CF + "_" + protocollo + ".pdf");
        assertTrue(pdf.length() > 0);

        a.findViewById(R.id.buttonViewCertificato).performClick();
        // View starts an ACTION_VIEW intent typed application/pdf; share starts a chooser whose
        // EXTRA_INTENT is the ACTION_SEND that carries the protocol in its text.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        a.findViewById(R.id.buttonShareCertificato).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Protocollo: " + protocollo));

        // A second send for the same patient must receive a different protocol number.
        certInvioMalattia b = open();
        send(b);
        assertNotEquals(protocollo, text(b, R.id.textViewProtocolloIM).substring(7));
    }

    @Test
    public void searchListsTheSentCertificateAndSendsNoNewOne() throws Exception {
        patient(app, CF);
        certInvioMalattia a = open();
        send(a);
        String protocollo = text(a, R.id.textViewProtocolloIM).substring(7);
        // Calls the search service directly at the test address, with the patient's tax code and
        // the account PIN RSA-encrypted from the INPS certificate file, and the account's tax
        // code, password and ASL code.
        String risp = new WS_SendRequest_TS().certRicercaMalattia(app, WS_SendRequest_TS.MalattiaURL_Test,
                WS_SendRequest_TS.SOAPAction_RicercaMalattia, RSAEncryptor.getEncryptedTextFromCertificateINPSFile(CF, app),
                RSAEncryptor.getEncryptedTextFromCertificateINPSFile(StubServer.account("ts.pin"), app), StubServer.account("ts.cf"),
                StubServer.account("ts.password"), "130", StubServer.account("ts.asl"), "", "", "ROSSI", "VIA ROMA", "A", "I",
                "Influenza", false, false, "2026-01-10", "2026-01-10", "2026-01-12", "", "PE", "12", "65100", "PESCARA");
        // Passing the reply as the failure message shows the whole response when the search does
        // not list the protocol.
        assertTrue(risp, risp.contains("ricercaMalattiaResponse") && risp.contains("<idCertificato>" + protocollo + "</idCertificato>"));
    }

    @Test
    public void endBeforeStartShowsTheRefusal() throws Exception {
        patient(app, CF);
        certInvioMalattia a = open();
        // Sets the end date through the picker to a day before the start date; the positive button
        // fires the date listener, and idling lets it update the screen.
        a.findViewById(R.id.buttonIMChangeAl).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // send still types its fields and presses Invia, but the status carries the refusal and no
        // protocol appears.
        assertEquals("La data di fine prognosi e' precedente alla data di inizio", send(a));
        assertEquals("", text(a, R.id.textViewProtocolloIM));
    }

    @Test
    public void badTaxCodeShowsTheScreenMessage() throws Exception {
        patient(app, CF);
        certInvioMalattia a = open();
        // The status is checked right after the click, with no wait, since the tax code is refused
        // before any request.
        type(a, R.id.autoCompleteTextViewCF_IM, "RSSMRA85T10A562T");
        a.findViewById(R.id.buttonIMInviaMalattia).performClick();
        assertEquals("CF non valido", text(a, R.id.textViewStatoInvioIM));
    }

    @Test
    public void withoutLocalPatientsTheCertificateIsStillSent() throws Exception {
        // No patient is stored, so surname, address and province are typed by hand before the
        // send.
        certInvioMalattia a = open();
        type(a, R.id.editTextCognome_IM, "ROSSI");
        type(a, R.id.editTextIndirizzo_IM, "VIA ROMA");
        type(a, R.id.editTextProvincia_IM, "PE");
        assertEquals("Protocollo creato con successo: ", send(a));
    }
}
