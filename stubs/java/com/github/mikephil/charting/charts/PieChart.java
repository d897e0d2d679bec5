/*
 * Stand-in for MPAndroidChart's pie chart (the chart library is not served here). It draws the
 * data's slices as a ring: each slice's sweep is its share of the total, in its colour, less the
 * slice space, the selected one pushed out by the selection shift, with a hole of the hole radius
 * (percent) in the hole colour. A tap on a slice selects it (the listener hears of it); a tap on
 * the selected slice or outside the ring selects nothing. No description, legend, slice text or
 * animation is drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private float holeRadius = 50f;
    private int holeColor;
    private int selected = -1;
    private OnChartValueSelectedListener listener;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        this.selected = -1;
        invalidate();
    }

    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDescription(String description) {
    }

    public void setDrawSliceText(boolean draw) {
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private float total() {
        float total = 0;
        for (PieEntry entry : data.getEntries()) {
            total += entry.getY();
        }
        return total;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - data.getSelectionShift();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || total() <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = radius(), angle = 270f, total = total();
        for (int i = 0; i < data.getEntries().size(); i++) {
            float sweep = data.getEntries().get(i).getY() / total * 360f;
            float shift = i == selected ? data.getSelectionShift() : 0f;
            double middle = Math.toRadians(angle + sweep / 2);
            float dx = (float) Math.cos(middle) * shift, dy = (float) Math.sin(middle) * shift;
            paint.setColor(data.getColor(i));
            canvas.drawArc(new RectF(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy),
                    angle + data.getSliceSpace() / 2, Math.max(0f, sweep - data.getSliceSpace()), true, paint);
            angle += sweep;
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
    }

    /**
     * The slice under the point, or -1.
     */
    private int sliceAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        if (data == null || total() <= 0 || distance > radius() + data.getSelectionShift()) {
            return -1;
        }
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        float start = 0, total = total();
        for (int i = 0; i < data.getEntries().size(); i++) {
            start += data.getEntries().get(i).getY() / total * 360f;
            if (angle < start) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        int slice = sliceAt(event.getX(), event.getY());
        selected = slice == selected ? -1 : slice;
        invalidate();
        if (listener != null && selected == -1) {
            listener.onNothingSelected();
        } else if (listener != null) {
            listener.onValueSelected(data.getEntries().get(selected), new Highlight());
        }
        return true;
    }
}
