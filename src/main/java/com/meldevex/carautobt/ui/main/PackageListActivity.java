/*
 * Lets the user pick one installed app and stores its package name in the default shared
 * preferences under the key passed in the "shortcut_id" intent extra, then closes. onCreate fills
 * the list from AppState's package list through an AppListAdapter. onListItemClick reads the
 * tapped row's package name, writes it and finishes.
 */
package com.meldevex.carautobt.ui.main;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.adapter.AppListAdapter;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.unlock.model.AppEntry;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageListActivity extends ListActivity {
    private static final Logger LOG = LoggerFactory.getLogger(PackageListActivity.class);
    AppListAdapter adapter;
    public SharedPreferences preferences;
    private String shortcutId;

    private ArrayList<AppEntry> loadPackages() {
        return AppState.getPackageList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_list);

        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // If the intent has no extras, getExtras() returns null and this throws. The catch
            // below only logs it, so the adapter is never set and preferences stays null.
            shortcutId = getIntent().getExtras().getString("shortcut_id");
            adapter = new AppListAdapter(getApplicationContext(), loadPackages());
            setListAdapter(adapter);
        } catch (Exception ex) {
            LOG.debug("Exception: ", ex);
        }

    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        super.onListItemClick(list, v, position, id);

        // The package name comes from the row's visible pkgName text, not from the AppEntry at
        // this position.
        TextView textView = (TextView) v.findViewById(R.id.pkgName);

        SharedPreferences.Editor editor = preferences.edit();
        // A later pick for the same shortcut key overwrites the earlier value. commit() writes
        // synchronously, so the value is stored before finish() closes the screen.
        editor.putString(shortcutId, textView.getText().toString());
        editor.commit();

        finish();
    }
}
