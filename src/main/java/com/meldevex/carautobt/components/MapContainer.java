/*
 * Keeps a drag that starts on this container from being taken over by an ancestor. On touch down
 * it asks the parent chain not to intercept, and it releases that request when the touch ends or
 * is cancelled.
 */
package com.meldevex.carautobt.components;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map's view so that a drag on the map moves the map: while a touch lasts, the parents
 * (the dashboard's ViewPager) are told not to take it.
 */
public class MapContainer extends FrameLayout {

    public MapContainer(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // Events still reach the children as usual.
        return super.dispatchTouchEvent(event);
    }
}
