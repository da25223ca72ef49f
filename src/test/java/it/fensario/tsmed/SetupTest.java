/*
 * Robolectric tests of the setup and support screens. They cover the wizard's credential and
 * service checks under different region settings, the privacy accept-and-revoke round trip,
 * feedback mailing with and without a network, and the registration broadcast that the main screen
 * starts. Most tests prepare settings through HostSetup or the default preferences, open the
 * screen, and poll with waitFor while background requests finish.
 */
package it.fensario.tsmed;

import static it.fensario.tsmed.Ui.confirm;
import static it.fensario.tsmed.Ui.text;
import static it.fensario.tsmed.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendStub;
import stubserver.HostSetup;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Returns the resource id the view's drawable was created from, or 0 when it shows none, so
     * icons can be compared by R.drawable id.
     */
    static int icon(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wizardShowsDeviceCredentialsAndRefusedLicence() throws Exception {
        HostSetup.doctorSettings(RuntimeEnvironment.getApplication(), "100");
        // create() runs onCreate only. The first two icons are set by then, while the credential
        // and service checks finish later and are polled.
        WizardActivity w = Robolectric.buildActivity(WizardActivity.class).create().get();
        assertTrue(text(w, R.id.textViewWizardInfo).contains("ID: " + AppInfoUtil.getDeviceId(w)));
        assertEquals(R.drawable.ic_done_black_24dp, icon(w.imgVerificaCred));
        assertTrue(text(w, R.id.textViewWizardInfo).contains("CF : RSSMRA70A01H501S"));
        assertEquals(R.drawable.ic_launcher_stop, icon(w.imgVerificaArchivi));
        waitFor(() -> text(w, R.id.textViewVerificaCredenziali).startsWith("Credenziali OK"));
        // Advances two seconds of looper time so that delayed steps posted on the main looper run
        // before the service icon is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> icon(w.imgVerificaServizio) == R.drawable.ic_launcher_stop);
        assertEquals("Scadenza: 31/12/2019", text(w, R.id.textViewVerificaServizio));
    }

    @Test
    public void wizardTellsWrongCredentialsOnTheRegionalService() throws Exception {
        HostSetup.doctorSettings(RuntimeEnvironment.getApplication(), "010");
        WizardActivity right = Robolectric.buildActivity(WizardActivity.class).create().get();
        waitFor(() -> text(right, R.id.textViewVerificaCredenziali).startsWith("Credenziali OK"));
        // Same "010" settings but a wrong value under sirpe_Password, so the second wizard's check
        // fails where the first passed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sirpe_Password", "sbagliata").commit();
        WizardActivity wrong = Robolectric.buildActivity(WizardActivity.class).create().get();
        waitFor(() -> text(wrong, R.id.textViewVerificaCredenziali).startsWith("Credenziali Non valide"));
    }

    @Test
    public void wizardWithoutCredentialsForARegionTheCheckLeavesOut() throws Exception {
        HostSetup.prepare();
        // HostSetup.prepare's settings with the region list set to "030"; the credential icon then
        // shows that none are set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CodRegione_list", "030").commit();
        WizardActivity w = Robolectric.buildActivity(WizardActivity.class).create().get();
        assertEquals(R.drawable.ic_clear_white_24dp, icon(w.imgVerificaCred));
        assertTrue(text(w, R.id.textViewVerificaCredenziali).startsWith("Credenziali non impostate"));
        // the remote check leaves the result empty for this region: the screen survives and does not accept it
        waitFor(() -> text(w, R.id.textViewVerificaCredenziali).startsWith("Credenziali Non valide"));
    }

    @Test
    public void privacyAcceptAndRevokeChangeTheStateReadBack() throws Exception {
        HostSetup.prepare();
        InfoPolicyActivity p = Robolectric.buildActivity(InfoPolicyActivity.class).setup().get();
        // The state text changes only after background work, so each step is polled rather than
        // asserted at once.
        waitFor(() -> text(p, R.id.textViewStatoPrivacy).equals("Stato Privacy: N"));
        confirm(p, R.id.buttonAccettoPrivacy);
        waitFor(() -> text(p, R.id.textViewStatoPrivacy).equals("Stato Privacy: S"));
        assertTrue(p.btnRevoca.isEnabled());
        confirm(p, R.id.buttonRevocoPrivacy);
        waitFor(() -> text(p, R.id.textViewStatoPrivacy).equals("Stato Privacy: N"));
        assertTrue(p.btnAccetta.isEnabled());
    }

    @Test
    public void feedbackReachesTheMailService() throws Exception {
        HostSetup.prepare();
        InviaSegnalazioneActivity s = Robolectric.buildActivity(InviaSegnalazioneActivity.class).setup().get();
        s.edtMessage.setText("La stampa A5 esce tagliata");
        s.btnSend.performClick();
        waitFor(() -> !text(s, R.id.textViewInvioSegnalazione).isEmpty());
        assertEquals("Feedback inviato con successo.", text(s, R.id.textViewInvioSegnalazione));
        // The last mail the backend received is the one from this send.
        Map<String, String> mail = BackendStub.mails.get(BackendStub.mails.size() - 1);
        assertTrue(mail.get("Body").contains("Messaggio :La stampa A5 esce tagliata"));
        // with no network the next send says it failed
        s.client.setProxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("rete.assente", 8080)));
        s.btnSend.performClick();
        waitFor(() -> text(s, R.id.textViewInvioSegnalazione).equals("Feedback non inviato."));
    }

    @Test
    public void launchRegistrationBroadcastsCompletion() {
        List<Intent> received = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Registered before MainActivity starts, so the broadcast can't go out before anyone
        // listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built here
        // and its intent handled by hand.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so the looper must idle
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
