/*
 * Turns a list of GraphPoint objects into a white bitmap with a polyline and four text labels.
 * initialize must run first to build the density-scaled paints. render then calls select, which
 * refills shown, values, min and max, and drawMarker reads that same selection, so it reflects the
 * last render.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;

/**
 * Draws a graph's points as a line on a bitmap of the graph's size, left to right in their order,
 * with the highest and lowest value and the first and last date. The day shows all its points; a
 * history range only the points (dated yyyy-MM-dd) of its last months up to the latest one. A
 * point whose value is no number is left out.
 */
public final class GraphRenderer {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final Context context;
    private final int width;
    private final int height;
    /**
     * Raw list; select casts each element to GraphPoint, so any other type throws
     * ClassCastException.
     */
    private List data;
    /**
     * shown and values stay parallel: values.get(i) is the parsed value of shown.get(i).
     */
    private final List<GraphPoint> shown = new ArrayList<GraphPoint>();
    private final List<Double> values = new ArrayList<Double>();
    private double min;
    private double max;
    private float margin;
    private Paint linePaint;
    private Paint textPaint;

    public GraphRenderer(final Context context, final List data, final Template.TemplateElement xAxisElement,
            final Template.TemplateElement yAxisElement, final int width, final int height) {
        this.context = context;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public void initialize() {
        final float density = context.getResources().getDisplayMetrics().density;
        margin = 24 * density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(context.getResources().getColor(R.color.text_teal));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(context.getResources().getColor(R.color.text_color_gray));
    }

    public void reset() {
        shown.clear();
        values.clear();
    }

    public void setData(final List data, final Template.TemplateElement xAxisElement, final Template.TemplateElement yAxisElement) {
        this.data = data;
    }

    /**
     * Null when the graph has no size yet.
     */
    public Bitmap render(final GraphVariance variance) {
        select(variance);
        // select runs first, so even a graph with no size updates the selection that drawMarker
        // uses.
        if (width <= 0 || height <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (shown.isEmpty()) {
            return bitmap;
        }
        final Path path = new Path();
        for (int i = 0; i < shown.size(); i++) {
            if (i == 0) {
                path.moveTo(x(i), y(values.get(i)));
            } else {
                path.lineTo(x(i), y(values.get(i)));
            }
        }
        canvas.drawPath(path, linePaint);
        // Max sits top-left with its baseline one text size down and min at the bottom margin.
        // Both dates sit on the bottom edge, lifted by the descent, with the last right-aligned by
        // its measured width.
        canvas.drawText(format(max), 0, textPaint.getTextSize(), textPaint);
        canvas.drawText(format(min), 0, height - margin, textPaint);
        canvas.drawText(shown.get(0).date, 0, height - textPaint.descent(), textPaint);
        final String last = shown.get(shown.size() - 1).date;
        canvas.drawText(last, width - textPaint.measureText(last), height - textPaint.descent(), textPaint);
        return bitmap;
    }

    /**
     * A line at the touched place, with the date and value of the point nearest to it.
     */
    public void drawMarker(final Canvas canvas, final float x) {
        if (shown.isEmpty()) {
            return;
        }
        // Maps the clamped touch x back to an index by rounding: width 400 and 5 points put x 250
        // at 2.5, which rounds to 3, drawn at x(3) = 300.
        final int index = shown.size() == 1 ? 0 : Math.round(Math.max(0, Math.min(x, width)) * (shown.size() - 1) / width);
        canvas.drawLine(x(index), 0, x(index), height, textPaint);
        final GraphPoint point = shown.get(index);
        canvas.drawText(point.date + "  " + point.value, margin, textPaint.getTextSize() * 2, textPaint);
    }

    private void select(final GraphVariance variance) {
        shown.clear();
        values.clear();
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date from = null;
        // A null variance or DAILY skips the date window and keeps every numeric point without
        // parsing dates.
        if (variance != null && variance.months > 0) {
            Date latest = null;
            for (Object item : data) {
                final Date date = parse(format, ((GraphPoint) item).date);
                if (date != null && (latest == null || date.after(latest))) {
                    latest = date;
                }
            }
            // When no date parses, nothing is shown and render draws only the white background.
            if (latest == null) {
                return;
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(latest);
            // The window starts the given number of months before the latest date and includes
            // that day; a point whose date fails to parse falls outside it.
            calendar.add(Calendar.MONTH, -variance.months);
            from = calendar.getTime();
        }
        for (Object item : data) {
            final GraphPoint point = (GraphPoint) item;
            final Date date = from == null ? null : parse(format, point.date);
            final Double value = parseValue(point.value);
            if (value != null && (from == null || (date != null && !date.before(from)))) {
                shown.add(point);
                values.add(value);
                // The first kept point seeds min and max, so values from an earlier selection
                // never leak in.
                min = values.size() == 1 ? value : Math.min(min, value);
                max = values.size() == 1 ? value : Math.max(max, value);
            }
        }
    }

    private static Date parse(final SimpleDateFormat format, final String date) {
        try {
            return date == null ? null : format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Double parseValue(final String value) {
        try {
            // Null throws NullPointerException and text such as abc throws NumberFormatException;
            // both are caught so the point is dropped.
            return Double.valueOf(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String format(final double value) {
        // Locale.US keeps a dot as the decimal separator on every device, so 3.14159 shows as
        // 3.14.
        return String.format(Locale.US, "%.2f", value);
    }

    private float x(final int index) {
        // Spacing is by index, not by date: 5 points on width 400 land at 0, 100, 200, 300 and
        // 400, and a single point is centred.
        return shown.size() == 1 ? width / 2f : index * (float) width / (shown.size() - 1);
    }

    private float y(final double value) {
        final float top = margin;
        final float bottom = height - margin;
        // Height 200 and margin 24 give top 24 and bottom 176. With min 10 and max 20, the value
        // 15 maps to 176 - 5 * 152 / 10 = 100, and equal min and max put every point on that
        // midline.
        return max == min ? (top + bottom) / 2 : (float) (bottom - (value - min) * (bottom - top) / (max - min));
    }
}
