/*
 * Shows stored trips in an expandable list, either all of them grouped and ordered by date,
 * distance or duration, or, when the activity is started with extras, only trips similar to one
 * source trip. loadTrips gets a TripGroups result from the trip DAO, and showGroup wraps its
 * titles and groups in a new TripGroupAdapter, expands one group and toggles the empty message. A
 * child tap opens the trip on a map, a long press on a child offers to delete it with its
 * positions, and the menu reloads the list in another order. The two DAOs are opened in onCreate
 * and onResume and closed in onPause.
 */
package com.meldevex.carautobt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldevex.carautobt.adapter.TripGroupAdapter;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripGroups;
import com.meldevex.carautobt.store.TripPositionDao;
import com.meldevex.carautobt.ui.trips.MapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripsActivity extends AppCompatActivity {

    TripGroupAdapter tripAdapter;
    TripGroups tripGroups;
    ExpandableListView tripList;
    TextView emptyMessage;

    private TripDao tripRepository;
    private TripPositionDao tripPositionDao;
    /**
     * Extras from the starting intent. When they are non-null the whole screen is in filtered
     * mode: similar trips only, the light menu, and filterOn set to true for the map.
     */
    private Bundle filterExtras;

    /**
     * Only SHOW is ever checked, by the long-press handler. Once the find-best item sets
     * CALCULATE, a long press no longer offers deletion until a filtered reload resets the mode.
     */
    enum Mode {DELETE, STARRING, CALCULATE, SHOW}

    private Mode mode = Mode.SHOW;
    int groupIndex = 0;
    int childIndex = 0;

    /**
     * The order last picked from the menu, which refresh reuses. It starts as DATE.
     */
    TripDao.SortOrder sortOrder = TripDao.SortOrder.DATE;


    List<String> groupNames = new ArrayList<String>();
    HashMap<String, List<Trip>> tripsByGroup = new HashMap<String, List<Trip>>();


    /**
     * Asks for confirmation, then deletes the trip and its stored positions. The list is then
     * regrouped in the selected order, or keeps its similar trips when filtered, and the same
     * group is expanded again.
     */
    private void confirmDelete(final int groupPosition, final int childPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_dialog_title));

        builder.setMessage(getString(R.string.delete_dialog_body)).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The trip is read through the adapter at the positions the long press decoded,
                // before anything is removed.
                Trip trip = (Trip) tripAdapter.getChild(groupPosition, childPosition);
                tripRepository.deleteTrip(trip);
                // Stored positions are keyed by the trip id and are deleted after the trip row.
                tripPositionDao.deleteForTrip(trip.getTripId());

                // Only the unfiltered list is queried again. In filtered mode tripGroups is not
                // rebuilt, so the similar-trip grouping is kept instead of being replaced by the
                // date grouping.
                if (filterExtras == null) tripGroups = tripRepository.groupTrips(sortOrder);
                tripAdapter.removeChild(groupPosition, childPosition);
                tripAdapter.notifyDataSetChanged();
                // This builds a new adapter from tripGroups, replacing the one just
                // edited.
                showGroup(groupPosition);
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void loadTrips(TripDao.SortOrder sortOrder) {
        if (filterExtras != null) {
            // The "filterTrips" extra carries the source trip's id. Its start and end coordinates
            // are the search keys passed to findSimilar.
            String tripId = filterExtras.getString("filterTrips");
            Trip sourceTrip = tripRepository.getTrip(tripId);
            // A null order means the first load. It defaults to DURATION here and to DATE in the
            // unfiltered branch.
            tripGroups = tripRepository.findSimilar(sourceTrip.getStartLat(), sourceTrip.getStartLong(), sourceTrip.getEndLat(), sourceTrip.getEndLong(), sortOrder == null ? TripDao.SortOrder.DURATION : sortOrder);
            // Each filtered load puts the mode back to SHOW, so long-press deletion works again.
            mode = Mode.SHOW;
        } else {
            tripGroups = tripRepository.groupTrips(sortOrder == null ? TripDao.SortOrder.DATE : sortOrder);
        }

        // Each load rebuilds the adapter and expands the first group.
        showGroup(0);
    }

    private void showGroup(Integer group) {
        // A new adapter is built on every call, so it also reads the current unit settings.
        tripAdapter = new TripGroupAdapter(this, tripGroups.getTitles(), tripGroups.getGroups());
        tripList.setAdapter(tripAdapter);
        tripList.expandGroup(group);

        // The empty message is shown only when there are no groups at all.
        int emptyVisibility = View.GONE;
        if (tripGroups.getGroups().isEmpty()) {
            emptyVisibility = View.VISIBLE;
        }
        emptyMessage.setVisibility(emptyVisibility);
    }

    private void setupChildClick() {
        tripList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                                        int childPosition, long id) {

                // The tapped positions are kept in fields and then used to read the trip from the
                // current adapter.
                groupIndex = groupPosition;
                childIndex = childPosition;
                Trip t = (Trip) tripAdapter.getChild(groupIndex, childIndex);
                Intent i = new Intent(getBaseContext(), MapActivity.class);
                i.putExtra("tripId", t.getTripId());
                // filterOn tells the map screen whether this list is the filtered one.
                if (filterExtras != null) {
                    i.putExtra("filterOn", true);
                } else {
                    i.putExtra("filterOn", false);
                }
                CarAutoUtils.trackEvent("onShowMapClick", getBaseContext());
                startActivity(i);
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_list);
        CarAutoUtils.trackScreenView("TripsActivity", this);

        tripList = (ExpandableListView) findViewById(R.id.lvExp);
        emptyMessage = (TextView) findViewById(R.id.message);

        tripRepository = new TripDao(this);
        tripPositionDao = new TripPositionDao(this);
        tripRepository.open();
        tripPositionDao.open();

        // getExtras returns null when the intent has no extras, and only then is the list
        // unfiltered.
        filterExtras = getIntent().getExtras();

        // A null order lets loadTrips choose the default for the current mode.
        loadTrips(null);

        tripList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (mode == Mode.SHOW) {

                    // The adapter reports each group and child position as its id, so the combined
                    // id passed here decodes directly to group and child positions.
                    int packedPosition = ExpandableListView.getPackedPositionType(id);
                    int group;
                    int child;
                    if (packedPosition == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        child = ExpandableListView.getPackedPositionChild(id);
                        group = ExpandableListView.getPackedPositionGroup(id);
                        // Returning true consumes the long press once the delete dialog is shown.
                        confirmDelete(group, child);
                        return true;
                    } else if (packedPosition == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        group = ExpandableListView.getPackedPositionGroup(id);
                    }
                }
                return false;
            }
        });


        setupChildClick();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filtered screen inflates the lighter menu.
        if (filterExtras == null) {
            getMenuInflater().inflate(R.menu.menu_trips, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_trips_light, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_order_by_distance) {
            CarAutoUtils.trackEvent("onOrderClick", getBaseContext());
            sortOrder = TripDao.SortOrder.DISTANCE;
            loadTrips(sortOrder);
        } else if (id == R.id.action_order_by_duration) {
            CarAutoUtils.trackEvent("onOrderClick", getBaseContext());
            sortOrder = TripDao.SortOrder.DURATION;
            loadTrips(sortOrder);
        } else if (id == R.id.action_order_by_date) {
            CarAutoUtils.trackEvent("onOrderClick", getBaseContext());
            sortOrder = TripDao.SortOrder.DATE;
            loadTrips(sortOrder);
        } else if (id == R.id.action_find_best) {
            // Switching to CALCULATE turns off long-press deletion. The child-click listener is
            // attached again unchanged.
            mode = Mode.CALCULATE;
            setupChildClick();
        } else if (id == R.id.action_refresh) {
            loadTrips(sortOrder);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The DAOs are closed while the activity is paused and reopened in onResume, so database
        // work runs only while the activity is in the foreground.
        tripRepository.close();
        tripPositionDao.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        tripRepository.open();
        tripPositionDao.open();
        super.onResume();
    }

}
