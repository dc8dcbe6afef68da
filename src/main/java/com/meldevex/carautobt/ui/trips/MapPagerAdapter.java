/*
 * Builds three fixed pages for a RecyclerView: the current trip's description, a line chart and an
 * expandable list of trips. Each page reads MapActivity's static fields once, when its view is
 * created, and nothing is bound later, so a page shows the state at its creation. A tap in the
 * list sends the reload broadcast with the tapped trip's id.
 */
package com.meldevex.carautobt.ui.trips;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.adapter.TripGroupAdapter;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.unlock.model.UnitSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The three tabs under the trip map: the trip's figures, the chart of its speeds and the trips
 * similar to it. A tap on a similar trip asks MapActivity to draw that trip.
 */
public class MapPagerAdapter extends RecyclerView.Adapter<MapPagerAdapter.PageHolder> {
    static final int TRIP = 0;
    static final int CHART = 1;
    static final int SIMILAR = 2;

    private final Context context;
    private final FragmentActivity activity;

    static class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(View view) {
            super(view);
        }
    }

    public MapPagerAdapter(Context context, FragmentActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives each page its own type, so a holder built for
        // one page is never reused for another.
        return position;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View page;
        switch (viewType) {
            case TRIP:
                page = tripPage();
                break;
            case CHART:
                LineChart chart = new LineChart(activity);
                // The chart's data is MapActivity's static chartFragment, read when the page is
                // created.
                chart.setData(new LineData(MapActivity.chartFragment));
                page = chart;
                break;
            default:
                page = similarPage();
                break;
        }
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(page);
    }

    /**
     * Empty because every page is filled when its view is created.
     */
    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
    }

    private View tripPage() {
        TextView text = new TextView(activity);
        text.setPadding(24, 24, 24, 24);
        Trip trip = MapActivity.currentTrip;
        // Without a current trip the page is an empty TextView.
        if (trip != null) {
            UnitSettings units = CarAutoUtils.getSpeedUnitSettings(context);
            // Distance and speed are converted to the user's preferred units, and the unit labels
            // come from the same settings.
            text.setText(String.format("%s: %s\n%s: %s\n%s %s  %s %s  %s",
                    activity.getString(R.string.departure), trip.getStartDescription(),
                    activity.getString(R.string.arrival), trip.getEndDescription(),
                    CarAutoUtils.getDistanceInPreferredUnit(trip.getDistance(), context), units.getDistanceUnit(),
                    CarAutoUtils.getSpeedInPreferredUnit(trip.getAvgSpeed(), context), units.getSpeedUnit(),
                    CarAutoUtils.formatDuration(trip.getDuration())));
        }
        return text;
    }

    private View similarPage() {
        // A null trip list shows as an empty group rather than failing.
        List<Trip> trips = MapActivity.trips == null ? Collections.<Trip>emptyList() : MapActivity.trips;
        String title = activity.getString(R.string.similarPaths);
        final List<String> titles = new ArrayList<String>(Collections.singletonList(title));
        HashMap<String, List<Trip>> groups = new HashMap<String, List<Trip>>();
        // One group, titled with the similarPaths string, holds a copy of the list. It is expanded
        // so its trips show without a tap.
        groups.put(title, new ArrayList<Trip>(trips));
        final TripGroupAdapter adapter = new TripGroupAdapter(activity, titles, groups);
        ExpandableListView list = new ExpandableListView(activity);
        list.setAdapter(adapter);
        list.expandGroup(0);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                Trip trip = (Trip) adapter.getChild(groupPosition, childPosition);
                // TripListFragment also registers for this action, so a resumed trip list reloads
                // as well.
                Intent reload = new Intent("com.example.carautobt.app.reload.data");
                reload.putExtra("com.example.carautobt.extra.tripId", trip.getTripId());
                activity.sendBroadcast(reload);
                // Returning true marks the tap handled.
                return true;
            }
        });
        return list;
    }
}
