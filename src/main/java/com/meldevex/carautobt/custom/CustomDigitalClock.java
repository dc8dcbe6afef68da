/*
 * Shows the current time in a TextView and refreshes it once a second on the main thread while the
 * view is attached to a window. The ticker starts on attach and is removed on detach, so a
 * detached clock holds no pending callback.
 */
package com.meldevex.carautobt.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A text clock that shows the time and updates itself every second while attached. The theme
 * effect gives it the time-circuit look: green digits glowing on a dark panel.
 */
public class CustomDigitalClock extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(this, 1000);
        }
    };

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the text at once, so the clock is not blank before the first tick.
        updateTime();
    }

    void updateTime() {
        // Follows the device's 12 or 24 hour setting on every tick, so a change to it shows within
        // a second.
        String pattern = DateFormat.is24HourFormat(getContext()) ? "kk:mm:ss" : "hh:mm:ss a";
        setText(DateFormat.format(pattern, Calendar.getInstance()));
    }

    public void enableThemeEffect() {
        setTextColor(Color.GREEN);
        setShadowLayer(12f, 0f, 0f, Color.GREEN);
        setBackgroundColor(Color.rgb(40, 40, 40));
    }

    public void disableThemeEffect() {
        setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
