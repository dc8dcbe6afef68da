/*
 * Hosts the settings screen. onCreate places a SettingsFragment in the settings container and
 * shows the up arrow. Sub-screens opened from a preference replace that fragment and can be left
 * with Back.
 */
package com.meldevex.carautobt.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.meldevex.carautobt.R;

public class MySettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // This commit is not added to the back stack, so Back on the top screen leaves the
        // activity rather than emptying the container.
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat c, Preference p) {
        Bundle args = p.getExtras();
        // Builds the fragment named by the preference through the fragment factory, gives it the
        // preference's extras as arguments, and targets the calling fragment so the sub-screen can
        // report back to it.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), p.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(c, 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings, fragment);
        // Lets Back return to the previous settings screen instead of closing the activity.
        transaction.addToBackStack(null);
        transaction.commit();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // All seven XML resources are merged into one screen in this order, so reordering
            // these calls reorders the screen.
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_music);
            addPreferencesFromResource(R.xml.pref_bluetooth);
            addPreferencesFromResource(R.xml.pref_automatic);
            addPreferencesFromResource(R.xml.pref_power_saving);
            addPreferencesFromResource(R.xml.pref_trip);
            addPreferencesFromResource(R.xml.pref_about);
        }
    }
}
