/*
 * Builds the main menu in code as a scrollable vertical column of buttons, each starting one
 * activity. On first creation it also starts two background services.
 */
package it.fensario.tsmed;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main menu: one entry for each screen that no other screen starts.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        // Entries appear from top to bottom in the order of these calls.
        addEntry(menu, "Pazienti", R.drawable.ic_people_white_24dp, RicercaPazienti2Activity.class);
        addEntry(menu, "Pazienti su cloud", R.drawable.ic_contacts_white_24dp, RicercaAssistitiOnCloud.class);
        addEntry(menu, "Archivi", R.drawable.baseline_storage_white_24, GestioneArchiviActivity.class);
        addEntry(menu, "Lotti NRE", R.drawable.ic_view_agenda_white_24dp, GestioneLottiActivity.class);
        addEntry(menu, "Account cloud", R.drawable.ic_cloud_upload_white_24dp, AccountCloudActivity.class);
        addEntry(menu, "Verifica configurazione", R.drawable.ic_launcher_logo, WizardActivity.class);
        addEntry(menu, "Privacy", R.drawable.ic_launcher_logo, InfoPolicyActivity.class);
        addEntry(menu, "Segnalazioni", R.drawable.ic_launcher_logo, InviaSegnalazioneActivity.class);
        addEntry(menu, "Impostazioni", R.drawable.ic_launcher_logo, SettingsActivity.class);
        // The column is wrapped in a ScrollView so that entries below the screen height stay
        // reachable.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(menu);
        setContentView(scroll);

        // A saved state means the activity is being recreated, for example after rotation, so the
        // services are started only on the first creation.
        if (savedInstanceState == null) {
            startService(new Intent(this, RegistrationIntentService.class));
            startService(new Intent(this, MyJobService.class));
        }
    }

    /**
     * Adds one button with the icon at its left; tapping it starts screen through an explicit
     * intent from this activity.
     */
    private void addEntry(LinearLayout menu, String text, int icon, final Class<?> screen) {
        Button entry = new Button(this);
        entry.setText(text);
        entry.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        entry.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        menu.addView(entry);
    }
}
