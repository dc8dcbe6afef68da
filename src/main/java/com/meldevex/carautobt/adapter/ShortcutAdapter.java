/*
 * Backs one page of a grid of shortcut buttons, mapping each position to a global slot id from the
 * page number. A slot's app is the package name stored in default shared preferences under
 * "shortcut_" plus the id. An empty value shows an add button that opens PackageListActivity to
 * choose an app, and a long press on an app slot offers to clear it. The last two slots of the
 * last page are fixed settings and exit buttons. More than one page exists only when pro is
 * unlocked, and the "shortcut_pages" preference then gives the count.
 */
package com.meldevex.carautobt.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldevex.carautobt.ui.main.PackageListActivity;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.SettingsActivity;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.unlock.ProUnlock;

import org.apache.log4j.Logger;

public class ShortcutAdapter extends BaseAdapter {
    private static final Logger log = Logger.getLogger(ShortcutAdapter.class);
    private Context context;
    private SharedPreferences prefs;
    private LayoutInflater inflater;
    private Integer page;
    private Integer pageCount;

    /**
     * Page numbers begin at 2, so page 2 covers slots 0 to 5 and page 3 covers slots 6 to 11.
     */
    private Integer startPage = 2;
    /**
     * getCount always returns this value, so every page has six slots.
     */
    private Integer pageSize = 6;

    public ShortcutAdapter(Context c, Integer page) {
        this.context = c;
        this.page = page;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without pro the page count is forced to 1. With pro the preference string is parsed as
        // an integer and defaults to "1".
        pageCount = ProUnlock.isProUnlocked(context) ? Integer.parseInt(prefs.getString("shortcut_pages", "1")) : 1;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return pageSize;
    }

    public Object getItem(int position) {
        // No item objects are exposed. Each view reads its slot's data from preferences instead.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    private static class ShortcutViewHolder {
        public TextView label;
        public ImageButton button;
    }

    private void launchShortcut(Integer id) {
        String shortcutId = "shortcut_" + id;
        try {

            String packageName = prefs.getString(shortcutId, "");
            Intent intent;
            // An empty slot opens the app chooser and passes the preference key, so the chooser
            // knows which slot to fill.
            if (packageName.compareTo("") == 0) {
                intent = new Intent(context, PackageListActivity.class);
                intent.putExtra("shortcut_id", shortcutId);
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(shortcutId, "");
            ed.commit();
            log.debug("Exception: ", e);
        }
    }

    private void bindExitShortcut(final ShortcutViewHolder viewHolder, final Integer id) {
        viewHolder.button.setId(id);
        viewHolder.button.setImageResource(R.drawable.exit);
        viewHolder.label.setText(this.context.getString(R.string.exit));
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarAutoUtils.trackEvent("onShortcutClick", ShortcutAdapter.this.context);
                // Exit is sent as a broadcast with this action rather than handled here.
                Intent i = new Intent("com.meldevex.carautobt.app.exit");
                ShortcutAdapter.this.context.sendBroadcast(i);
            }
        });
    }

    private void bindSettingsShortcut(final ShortcutViewHolder viewHolder, final Integer id) {
        viewHolder.button.setId(id);
        viewHolder.button.setImageResource(R.drawable.settings);
        viewHolder.label.setText(this.context.getString(R.string.settings));
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarAutoUtils.trackEvent("onShortcutClick", ShortcutAdapter.this.context);
                Intent intent = new Intent(ShortcutAdapter.this.context, SettingsActivity.class);
                // NEW_TASK lets startActivity work when the context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ShortcutAdapter.this.context.startActivity(intent);

            }
        });
    }

    private void clearShortcut(Integer id) {
        String shortcutId = "shortcut_" + id;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(shortcutId, "");
        editor.commit();
    }

    private void bindAppShortcut(final ShortcutViewHolder viewHolder, final Integer id) {
        viewHolder.button.setId(id);
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarAutoUtils.trackEvent("onShortcutClick", context);
                launchShortcut(id);
            }
        });
        viewHolder.button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(ShortcutAdapter.this.context.getString(R.string.remove_shortcut)).setCancelable(true).setPositiveButton(ShortcutAdapter.this.context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The slot is cleared and then its icon is bound again at once, so the
                        // button shows the add state without waiting for getView.
                        clearShortcut(id);
                        bindShortcutIcon(viewHolder, id);
                    }
                }).setNegativeButton(ShortcutAdapter.this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            }
        });

        bindShortcutIcon(viewHolder, id);

    }

    private void bindShortcutIcon(final ShortcutViewHolder viewHolder, final Integer id) {
        try {
            String shortcutId = "shortcut_" + id;
            String packageName = prefs.getString(shortcutId, "");
            // A stored name shows that app's icon and label. An empty name shows the add icon and
            // label.
            if (packageName.compareTo("") != 0) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                viewHolder.button.setImageDrawable(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
                viewHolder.label.setText(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            } else {
                viewHolder.button.setImageResource(R.drawable.icon_orange_add);
                viewHolder.label.setText(context.getString(R.string.add_app));
            }
        } catch (PackageManager.NameNotFoundException e) {
            viewHolder.button.setImageResource(R.drawable.icon_orange_add);
            viewHolder.label.setText(context.getString(R.string.add_app));
            log.debug("Exception: ", e);
        }
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        final ShortcutViewHolder viewHolder;
        // For example, page 3 at position 4 gives 4 + (3 - 2) * 6 = 10.
        Integer id = position + ((this.page - this.startPage) * pageSize);
        // A recycled view is bound again to this position's slot.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_shortcut, null);
            viewHolder = new ShortcutViewHolder();
            viewHolder.button = (ImageButton) convertView.findViewById(R.id.imageButton);
            viewHolder.label = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ShortcutViewHolder) convertView.getTag();
        }
        // A recycled view may still carry the long-click handler from an app slot. The settings
        // and exit bindings set no handler, so it is removed first.
        viewHolder.button.setOnLongClickListener(null);
        // The last two slots of the last page hold the settings and exit shortcuts
        if (id == (pageCount * pageSize) - 2) {
            bindSettingsShortcut(viewHolder, id);
        } else if (id == (pageCount * pageSize) - 1) {
            bindExitShortcut(viewHolder, id);
        } else {
            bindAppShortcut(viewHolder, id);
        }
        int orientation = convertView.getContext().getResources().getConfiguration().orientation;
        // Before the parent has been laid out its height is 0, which gives a minimum height of 0.
        int parentSize = parent.getHeight();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                viewHolder.button.setMinimumHeight(parentSize / 2);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                viewHolder.button.setMinimumHeight(parentSize / 3);
                break;
            default:
                break;
        }


        return convertView;
    }
}
