/*
 * Lists app entries in rows that show an icon, a name and a package name, and reuses row views
 * through a holder stored in each view's tag.
 */
package com.meldevex.carautobt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.unlock.model.AppEntry;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter implements ListAdapter {

    private ArrayList<AppEntry> apps;
    private LayoutInflater inflater;

    /**
     * Caches the three child views of a row so that a recycled row skips findViewById.
     */
    private static class PackageViewHolder {
        public TextView name;
        public TextView packageName;
        public ImageView icon;
    }

    public AppListAdapter(Context c, ArrayList<AppEntry> apps) {
        this.apps = apps;
        inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the list without notifying observers. The caller has to call notifyDataSetChanged for
     * the list to redraw.
     */
    public void setApps(ArrayList<AppEntry> apps) {
        this.apps = apps;
    }

    public int getCount() {
        // A null list shows as zero rows.
        if (apps != null) {
            return apps.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return apps.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0, so ids carry no identity.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final PackageViewHolder packageViewHolder;

        // A new row is inflated once and its view lookups are cached in the tag. A recycled row
        // reuses them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.package_item, null);
            packageViewHolder = new PackageViewHolder();
            packageViewHolder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
            packageViewHolder.name = (TextView) convertView.findViewById(R.id.appName);
            packageViewHolder.packageName = (TextView) convertView.findViewById(R.id.pkgName);
            convertView.setTag(packageViewHolder);
        } else {
            packageViewHolder = (PackageViewHolder) convertView.getTag();
        }

        AppEntry entry = apps.get(position);
        packageViewHolder.icon.setImageDrawable(entry.getIcon());
        packageViewHolder.name.setText(entry.getName());
        packageViewHolder.packageName.setText(entry.getPackageName());
        return convertView;
    }
}
