/*
 * Adapts grouped trips for an ExpandableListView. Group titles come in order from a list, and each
 * title is the key to its trips in a map. Child rows show a trip's start time, start and end
 * places, distance, average speed and duration, using the user's preferred units through
 * CarAutoUtils. Group and child ids are their positions, and removeChild edits the map's lists in
 * place, so the owner notifies or rebuilds after a deletion.
 */
package com.meldevex.carautobt.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.unlock.model.UnitSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TripGroupAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groupNames;
    private HashMap<String, List<Trip>> tripsByGroup;
    /**
     * Unit labels are read once in the constructor, so only a new adapter picks up changed
     * settings.
     */
    private UnitSettings units;
    /**
     * Day/month/two-digit year plus 24-hour time, in the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());

    public TripGroupAdapter(Context context, List<String> groupNames, HashMap<String, List<Trip>> tripsByGroup) {
        this.context = context;
        this.groupNames = groupNames;
        this.tripsByGroup = tripsByGroup;
        this.units = CarAutoUtils.getSpeedUnitSettings(context);
    }


    public void removeChild(int groupPosition, int childPosition) {
        // The trip is found by position and then removed by value from the same list. That list is
        // the one passed in, so the caller's map changes too.
        Trip trip = this.tripsByGroup.get(groupNames.get(groupPosition)).get(childPosition);
        this.tripsByGroup.get(groupNames.get(groupPosition)).remove(trip);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no guard here, unlike getChildrenCount. An unknown title or a bad position
        // fails.
        return this.tripsByGroup.get(this.groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Trip trip = (Trip) getChild(groupPosition, childPosition);
        // Only the inflate is reused. The child views are looked up again on every bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.trip_item, null);
        }
        TextView tvDate = (TextView) convertView.findViewById(R.id.date);
        TextView tvOrigin = (TextView) convertView.findViewById(R.id.origin);
        TextView tvDestination = (TextView) convertView.findViewById(R.id.destination);
        TextView tvDistance = (TextView) convertView.findViewById(R.id.distance);
        TextView tvSpeed = (TextView) convertView.findViewById(R.id.speed);
        TextView tvDuration = (TextView) convertView.findViewById(R.id.duration);


        // The trip id is parsed as a long and used as epoch milliseconds, so it must be numeric.
        Date d = new Date(Long.parseLong(trip.getTripId()));
        tvDate.setText(dateFormat.format(d));

        tvOrigin.setText(trip.getStartDescription());
        tvDestination.setText(trip.getEndDescription());

        // Speed and distance are converted on each bind, with the unit label appended from the
        // cached settings.
        tvSpeed.setText(CarAutoUtils.getSpeedInPreferredUnit(trip.getAvgSpeed(), this.context).toString() + " " + units.getSpeedUnit());
        tvDistance.setText(CarAutoUtils.getDistanceInPreferredUnit(trip.getDistance(), this.context).toString() + " " + units.getDistanceUnit());
        tvDuration.setText(CarAutoUtils.formatDuration(trip.getDuration()));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any lookup failure, such as a title missing from the map, counts as zero children.
        try {
            return this.tripsByGroup.get(this.groupNames.get(groupPosition)).size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        try {
            return this.groupNames.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // With positions as ids, the combined ids match packed positions, which TripsActivity
        // decodes on a long press.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions and shift when a trip is removed, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
