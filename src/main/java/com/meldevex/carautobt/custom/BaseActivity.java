/*
 * Reports a screen view named after the concrete subclass on every creation, so each subclass is
 * reported under its own class name without code of its own.
 */
package com.meldevex.carautobt.custom;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meldevex.carautobt.consent.CarAutoUtils;

/**
 * The base of the trip screens: an AppCompatActivity that reports its screen view on create, as
 * the other screens do.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CarAutoUtils.trackScreenView(getClass().getSimpleName(), this);
    }
}
