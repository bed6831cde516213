// Small replacement for MPAndroidChart's pie chart (not served by any registry here), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

/**
 * A pie chart view: one slice per entry, its arc proportional to the entry's share of the total,
 * coloured from the data set, starting at the rotation angle and going clockwise. Each non-empty
 * slice gets its value as a label (as a percentage of the total when usePercentValues is set),
 * through the data's formatter. An optional hole (with a translucent ring) shows the centre text;
 * the legend is a row of the slice colours. Without data (or with a zero total) the no-data text
 * is shown. Touch rotation and highlighting are not supported.
 */
public class PieChart extends View {
    private PieData data;
    private String noDataText = "No chart data available.";
    private boolean usePercentValues;
    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean drawEntryLabels = true;
    private CharSequence centerText;
    private int centerTextColor = Color.BLACK;
    private Description description;
    private final Legend legend = new Legend();

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Value labels show each slice's share of the total in percent instead of the raw value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Hole radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    /** Radius, in percent of the pie's radius, of the translucent ring around the hole. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    /** Angle in degrees (0 = 3 o'clock, clockwise) where the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Stored only: this replacement does not rotate by touch. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Stored only: the entries the app makes carry no label text to draw. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    /** Null for none; the description type carries no text here, so none is drawn either way. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Nothing is ever highlighted here (no touch selection), so there is nothing to change. */
    public void highlightValues(Object[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        PieDataSet set = data != null ? data.getDataSet() : null;
        List<PieEntry> entries = set != null ? set.getEntries() : null;
        float total = 0f;
        if (entries != null) {
            for (PieEntry e : entries) {
                total += sliceValue(e);
            }
        }
        if (total <= 0f) {
            if (noDataText != null && noDataText.length() > 0) {
                textPaint.setColor(Color.GRAY);
                textPaint.setTextSize(12f * density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, (left + right) / 2f,
                        (top + bottom) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
            return;
        }

        if (legend.isEnabled()) {
            float box = 8f * density;
            float x = left;
            for (int i = 0; i < entries.size(); i++) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, bottom - box, x + box, bottom, slicePaint);
                x += box * 1.5f;
            }
            bottom -= box * 2f;
        }

        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - set.getSelectionShift() * density;
        if (radius <= 0f) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Slices, each narrowed by the slice space (an arc of that length at the rim).
        float gapDegrees = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sliceValue(entries.get(i)) / total * 360f;
            float gap = sweep < 360f && sweep > gapDegrees ? gapDegrees : 0f;
            if (sweep > 0f) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, slicePaint);
            }
            angle += sweep;
        }

        float holeRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (drawHole) {
            float ringRadius = radius * transparentCircleRadiusPercent / 100f;
            if (ringRadius > holeRadius) {
                holePaint.setColor(Color.argb(100, 255, 255, 255));
                canvas.drawCircle(cx, cy, ringRadius, holePaint);
            }
            holePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, holePaint);
        }

        // Value labels, halfway between the hole's edge and the rim.
        textPaint.setColor(data.getValueTextColor());
        textPaint.setTextSize(data.getValueTextSize() * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        PercentFormatter formatter = data.getValueFormatter();
        float labelRadius = (radius + Math.max(holeRadius, radius * 0.2f)) / 2f;
        angle = rotationAngle;
        for (PieEntry e : entries) {
            float value = sliceValue(e);
            float sweep = value / total * 360f;
            if (value > 0f) {
                float shown = usePercentValues ? value / total * 100f : value;
                String label = formatter != null ? formatter.getFormattedValue(shown) : String.valueOf(shown);
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(mid) * labelRadius;
                float y = cy + (float) Math.sin(mid) * labelRadius
                        - (textPaint.ascent() + textPaint.descent()) / 2f;
                canvas.drawText(label, x, y, textPaint);
            }
            angle += sweep;
        }

        // Centre text, wrapped to the hole (or to the middle of the pie without a hole).
        if (centerText != null && centerText.length() > 0) {
            int width = (int) (2f * (drawHole ? holeRadius : radius * 0.5f) * 0.9f);
            if (width > 0) {
                textPaint.setColor(centerTextColor);
                textPaint.setTextSize(12f * density);
                textPaint.setTextAlign(Paint.Align.LEFT);
                StaticLayout layout = new StaticLayout(centerText, textPaint, width,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                canvas.save();
                canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** An entry's value as drawn: NaN, infinite or negative values count as 0. */
    private static float sliceValue(PieEntry e) {
        float v = e.getValue();
        return v > 0f && !Float.isInfinite(v) ? v : 0f;
    }
}
