/*
 * Each value is fixed in a final field by the constructor and read back unchanged through its
 * getter; nothing here checks the values, so a null label, package or icon passes straight
 * through.
 */
package com.meldevex.carautobt.unlock.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app for the shortcut picker: its label, package name and icon.
 */
public class AppEntry {
    private final String name;
    private final String packageName;
    private final Drawable icon;

    public AppEntry(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
