// Stand-in for the MPAndroidChart library (a chart renderer, not served here): the points of one line and how to draw them.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private boolean drawFilled;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    /**
     * Stored but never read: the stub chart draws no fill, values or circles whatever these
     * setters ask, unlike the library.
     */
    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public List<Entry> getEntries() {
        return new ArrayList<>(entries);
    }

    public String getLabel() {
        return label;
    }
}
