package it.fensario.tsmed;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over res/xml/preferences.xml: the default SharedPreferences that the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
