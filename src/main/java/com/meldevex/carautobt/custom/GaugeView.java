/*
 * Draws a round dial in onDraw from fields set by its setters: face, border, coloured range bands,
 * twelve tick intervals, the needle and the texts. Only setTargetValue and setDistanceValue redraw
 * by themselves. After the other setters a caller must call redraw() for the change to show.
 */
package com.meldevex.carautobt.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Speedometer: a dial from 0 to the end value over a 270 degree arc, the needle at the target
 * value, and the value with its unit and the trip distance written in the middle. A dark face is
 * black, a light one light grey, so that the value colour stays readable on it.
 */
public class GaugeView extends View {
    /**
     * Canvas angles grow clockwise from the positive x axis, so 135 is lower left, and the dial
     * runs clockwise through the top to 405, which is 45, lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    private float endValue = 240;
    private float targetValue;
    private float distanceValue;
    private String unit = "";
    private int unitColor = Color.WHITE;
    private int valueColor = Color.WHITE;
    private int borderColor = Color.WHITE;
    private int needleColor = Color.RED;
    private int[] rangeColors = {Color.BLACK};
    private Typeface valueFont = Typeface.DEFAULT;
    private boolean darkFace;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
        invalidate();
    }

    public void setDistanceValue(float distanceValue) {
        this.distanceValue = distanceValue;
        invalidate();
    }

    public void setUnitValue(String unit) {
        this.unit = unit;
    }

    public void setUnitColor(int unitColor) {
        this.unitColor = unitColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public void setTextBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setNeedleColor(int needleColor) {
        this.needleColor = needleColor;
    }

    public void setRangeColor(int[] rangeColors) {
        this.rangeColors = rangeColors;
    }

    public void setValueFont(Typeface valueFont) {
        this.valueFont = valueFont;
    }

    public void setIsDarkFace(boolean darkFace) {
        this.darkFace = darkFace;
    }

    public void redraw() {
        invalidate();
    }

    /** The needle's angle on the canvas, in degrees, for a value held within 0 to the end value. */
    float angleOf(float value) {
        float clamped = Math.max(0, Math.min(value, endValue));
        return START_ANGLE + SWEEP * clamped / endValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // Before layout the size is 0, and nothing is drawn.
        if (size <= 0) return;
        // The dial fills 90 percent of the smaller half side, leaving a margin for the border
        // stroke.
        float radius = size / 2 * 0.9f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        dial.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(darkFace ? Color.BLACK : Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.02f);
        paint.setColor(borderColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeWidth(radius * 0.06f);
        // The bands are drawn on a circle inset by a tenth of the radius.
        dial.inset(radius * 0.1f, radius * 0.1f);
        // The sweep is split evenly over the colours: three colours give 90 degrees each, and an
        // empty array draws no band.
        float part = SWEEP / rangeColors.length;
        for (int i = 0; i < rangeColors.length; i++) {
            paint.setColor(rangeColors[i]);
            canvas.drawArc(dial, START_ANGLE + i * part, part, false, paint);
        }

        paint.setColor(valueColor);
        paint.setStrokeWidth(radius * 0.02f);
        // Thirteen ticks at 22.5 degree steps mark both ends and every twelfth of the range, which
        // is every 20 units for end value 240.
        for (int i = 0; i <= 12; i++) {
            double a = Math.toRadians(START_ANGLE + SWEEP * i / 12);
            canvas.drawLine(cx + (float) Math.cos(a) * radius * 0.8f, cy + (float) Math.sin(a) * radius * 0.8f,
                    cx + (float) Math.cos(a) * radius * 0.95f, cy + (float) Math.sin(a) * radius * 0.95f, paint);
        }

        double needle = Math.toRadians(angleOf(targetValue));
        paint.setColor(needleColor);
        paint.setStrokeWidth(radius * 0.04f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * radius * 0.85f,
                cy + (float) Math.sin(needle) * radius * 0.85f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(valueFont);
        paint.setColor(valueColor);
        paint.setTextSize(radius * 0.4f);
        // The value is truncated to an integer, so 87.9 shows as 87.
        canvas.drawText(String.valueOf((int) targetValue), cx, cy + radius * 0.45f, paint);
        paint.setColor(unitColor);
        paint.setTextSize(radius * 0.15f);
        canvas.drawText(unit, cx, cy + radius * 0.65f, paint);
        // Locale.US keeps the decimal point a dot whatever the device language, so 12.34 shows as
        // 12.3.
        canvas.drawText(String.format(Locale.US, "%.1f", distanceValue), cx, cy - radius * 0.3f, paint);
    }
}
