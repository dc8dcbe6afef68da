/*
 * Reads booleans from a private SharedPreferences file named unlock_preferences and hands out its
 * editor for writes.
 */
package com.meldevex.carautobt.unlock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unlock's own store, apart from the user's settings: the pro flag that the unlock check
 * leaves.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("unlock_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        // Changes take effect only after the caller applies or commits the editor.
        return preferences.edit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
