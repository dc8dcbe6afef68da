package com.meldevex.carautobt.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.meldevex.carautobt.R;

/**
 * Hosts the settings fragments in R.id.settings. Nested preference screens open through
 * onPreferenceStartFragment.
 */
public class MySettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FragmentTransaction transaction = p().i();
        transaction.s(R.id.settings, new SettingsFragment());
        transaction.j();
        ActionBar actionBar = y();

        if (actionBar != null) {
            actionBar.r(true);
        }
    }

    /**
     * The calling fragment becomes the target with request code 0. Returning true tells the
     * preference framework this screen change was handled here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat c, Preference p) {
        Bundle args = p.o();
        Fragment fragment = p().f0().a(this.getClassLoader(), p.q());
        fragment.p1(args);
        fragment.setTargetFragment(c, 0);
        FragmentTransaction transaction = p().i();
        transaction.s(R.id.settings, fragment);
        transaction.h(null);
        transaction.j();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            C1(R.xml.pref_general);
            C1(R.xml.pref_music);
            C1(R.xml.pref_bluetooth);
            C1(R.xml.pref_automatic);
            C1(R.xml.pref_power_saving);
            C1(R.xml.pref_trip);
            C1(R.xml.pref_about);
        }
    }
}
