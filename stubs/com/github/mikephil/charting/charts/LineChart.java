// Stand-in for the MPAndroidChart library (a chart renderer, not served here): a plain view that draws the line of its data
// set scaled to its size, with the label at the top.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public void setData(LineData data) {
        this.data = data;
        // Redraws at once; the library's setData only swaps the data and needs a call to
        // invalidate() to refresh.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No axes, grid or legend, which the library draws by default.
        if (data == null || data.getDataSet() == null) return;
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        paint.setColor(Color.GRAY);
        paint.setTextSize(32);
        canvas.drawText(set.getLabel(), 16, 40, paint);
        if (entries.size() < 2) return;
        float maxX = 1, maxY = 1;
        for (Entry e : entries) {
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
        }
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = getWidth() * entries.get(i).getX() / maxX;
            float y = getHeight() - (getHeight() - 60) * entries.get(i).getY() / maxY;
            if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawPath(line, paint);
    }
}
