// Stand-in for AdMob's banner view (an ad service, not rebuilt here): a plain box that shows
// "Ad" once a request is loaded, and keeps the last request.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        setText("Ad");
    }


    public void destroy() {
        lastRequest = null;
        setText("");
    }
}
