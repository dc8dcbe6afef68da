/*
 * Serves two TripListFragment pages, numbered 1 and 2 from the position. Page 1 lists every trip
 * grouped in a sort order that the filter broadcast cycles; page 2 lists the trips similar to
 * MapActivity's current trip. A fragment listens only while resumed, and with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page in front is resumed, so only that page
 * reloads on a broadcast. A tap on a trip opens MapActivity for it.
 */
package com.meldevex.carautobt.ui.trips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.adapter.TripGroupAdapter;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripGroups;

/**
 * The two pages of TripsTabbedActivity: every trip grouped, in the order that the filter
 * broadcast cycles through, and the trips similar to the one last opened on the map.
 */
public class TripsPagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    public TripsPagerAdapter(Context context, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 become pages 1 and 2, the numbers the fragment tests.
        return TripListFragment.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.trips : R.string.similarPaths);
    }

    /**
     * One page of trips, reloaded on the reload broadcast; page 1 also takes the next order on
     * the filter broadcast.
     */
    public static class TripListFragment extends Fragment {
        private int page;
        /**
         * Held only in the fragment, not in its arguments, so a recreated fragment starts again at
         * DATE.
         */
        private TripDao.SortOrder sortOrder = TripDao.SortOrder.DATE;
        private ExpandableListView tripList;
        private TextView emptyMessage;
        private TripGroupAdapter tripAdapter;

        static TripListFragment newInstance(int page) {
            TripListFragment fragment = new TripListFragment();
            Bundle args = new Bundle();
            args.putInt("page", page);
            fragment.setArguments(args);
            return fragment;
        }

        private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The order cycles DATE, DISTANCE, DURATION and back to DATE. Page 2 ignores the
                // change but, like any received action, still reloads.
                if ("com.example.carautobt.filter.change".equals(intent.getAction()) && page == 1) {
                    sortOrder = sortOrder == TripDao.SortOrder.DATE ? TripDao.SortOrder.DISTANCE
                            : sortOrder == TripDao.SortOrder.DISTANCE ? TripDao.SortOrder.DURATION
                            : TripDao.SortOrder.DATE;
                }
                loadTrips();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read here, and the receiver is registered only later in onResume, so it always sees
            // the page number.
            page = getArguments().getInt("page");
            View view = inflater.inflate(R.layout.trip_list, container, false);
            tripList = view.findViewById(R.id.lvExp);
            emptyMessage = view.findViewById(R.id.message);
            tripList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    Trip trip = (Trip) tripAdapter.getChild(groupPosition, childPosition);
                    Intent map = new Intent(getActivity(), MapActivity.class);
                    map.putExtra("tripId", trip.getTripId());
                    // filterOn is true only for taps on page 2.
                    map.putExtra("filterOn", page == 2);
                    startActivity(map);
                    return true;
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            IntentFilter filter = new IntentFilter("com.example.carautobt.filter.change");
            filter.addAction("com.example.carautobt.app.reload.data");
            // Registered on every resume and unregistered on every pause, so the pair must stay
            // balanced. The list reloads here too, picking up changes made while the page was
            // away.
            getActivity().registerReceiver(listReceiver, filter);
            loadTrips();
        }

        @Override
        public void onPause() {
            getActivity().unregisterReceiver(listReceiver);
            super.onPause();
        }

        private void loadTrips() {
            TripDao tripDao = new TripDao(getActivity());
            tripDao.open();
            // Stays null on page 2 while MapActivity has no current trip.
            TripGroups groups = null;
            if (page == 1) {
                groups = tripDao.groupTrips(sortOrder);
            } else if (MapActivity.currentTrip != null) {
                Trip trip = MapActivity.currentTrip;
                groups = tripDao.findSimilar(trip.getStartLat(), trip.getStartLong(), trip.getEndLat(),
                        trip.getEndLong(), TripDao.SortOrder.DURATION);
            }
            // The store is closed once the groups are built, before the views are touched.
            tripDao.close();

            // Only the first group is checked: titles present but an empty first group still show
            // the message.
            boolean empty = groups == null || groups.getTitles().isEmpty()
                    || groups.getGroups().get(groups.getTitles().get(0)).isEmpty();
            emptyMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (groups == null) {
                // Clearing the adapter drops a list left from an earlier load.
                tripList.setAdapter((TripGroupAdapter) null);
                return;
            }
            tripAdapter = new TripGroupAdapter(getActivity(), groups.getTitles(), groups.getGroups());
            tripList.setAdapter(tripAdapter);
            // The first group is expanded so its trips show without a tap.
            if (!groups.getTitles().isEmpty()) tripList.expandGroup(0);
        }
    }
}
