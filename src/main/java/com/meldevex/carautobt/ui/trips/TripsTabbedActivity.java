/*
 * Shows the trip lists in tabbed pages and acts on them only by sending broadcasts: the floating
 * button sends a filter-change action, and the menu sends reload or settings actions. Each page
 * change stores a 1-based page number in TabState.currentPage and shows the floating button on
 * page 1, hiding it on page 2. Entering the screen marks the main screen inactive and shows the ad
 * banner unless pro is unlocked.
 */
package com.meldevex.carautobt.ui.trips;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.custom.BaseActivity;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.unlock.ProUnlock;

public class TripsTabbedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trips_tabbed);
        AppState.setMainScreenActive(false);
        CarAutoUtils.showAdBanner(this, !ProUnlock.isProUnlocked(
                this));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter change is only broadcast. Whatever receives it applies it.
                sendBroadcast(new Intent("com.example.carautobt.filter.change"));
            }
        });

        TripsPagerAdapter tripsPagerAdapter = new TripsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(tripsPagerAdapter);
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Pages are stored 1-based. For example, position 0 becomes page 1 and
                        // shows the button, and position 1 becomes page 2 and hides it. Any later
                        // page leaves visibility unchanged.
                        int selected = position + 1;
                        TabState.currentPage = selected;
                        if (selected == 2) {
                            fab.setVisibility(View.GONE);
                        } else if (selected == 1) {
                            fab.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1,
                                               int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trips, menu);
        return true;
    }

    /**
     * Returns true for every item. Only refresh and settings reach the broadcast below; refresh
     * sends the reload action that MapActivity's receiver also handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent appIntent = null;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                appIntent = new Intent("com.example.carautobt.app.reload.data");
                break;
            case R.id.action_settings:
                appIntent = new Intent("com.example.carautobt.app.settings");
                break;
            // Home calls finish() and then falls through to default, returning before the
            // broadcast, so appIntent is never sent while null.
            case android.R.id.home:
                finish();
            default:
                return true;
        }

        sendBroadcast(appIntent);

        return true;
    }

    @Override
    protected void onResume() {
        // Consumes the shared ad refresh flag once, before the normal resume.
        if (AppState.isAdRefreshNeeded()) {
            CarAutoUtils.showAdBanner(this,
                    true);
            AppState.setAdRefreshNeeded(false);
        }
        super.onResume();
    }


}
