/*
 * Checks two launcher and settings paths: the Impostazioni entry starts SettingsActivity, and the
 * region list stores the value that the code reads back from default preferences.
 */
package it.fensario.tsmed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherEntryStartsItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.entry(main, "Impostazioni").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started intent is read from the shadow and never launched, so only its target class
        // is checked.
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void regionChosenInSettingsIsTheValueTheCodeReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference region = (ListPreference) settings.findPreference("CodRegione_list");
        region.setValueIndex(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The "130" default appears only when nothing is stored, so reading "010" proves the
        // chosen value was written.
        assertEquals("010", prefs.getString("CodRegione_list", "130"));
        assertEquals(true, prefs.getBoolean("Demo", false));
    }
}
