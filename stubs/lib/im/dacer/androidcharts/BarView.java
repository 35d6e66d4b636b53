/*
 * Splits the width into one equal slot per bar or label, whichever list is longer. Each bar is
 * half a slot wide and clipped at the top value, with a text band of one and a half text heights
 * kept under the bars for the labels.
 */
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Stand-in for AndroidCharts' BarView (not served): a plain bar chart, one bar per value, scaled to
 * the given top value, with a label under each bar.
 */
public class BarView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Integer> values = new ArrayList<>();
    private int top = 100;

    public BarView(Context context) {
        this(context, null);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0x42, 0xA5, 0xF5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBottomTextList(ArrayList<String> labels) {
        this.labels = labels;
        invalidate();
    }

    /** The bars' values and the value that fills the chart's height. */
    public void a(ArrayList<Integer> values, int top) {
        this.values = values;
        this.top = top > 0 ? top : 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = Math.max(values.size(), labels.size());
        if (count == 0) return;
        float slot = (float) getWidth() / count;
        float textHeight = textPaint.getTextSize() * 1.5f;
        float chartHeight = getHeight() - textHeight;
        for (int i = 0; i < count; i++) {
            float left = i * slot + slot / 4;
            if (i < values.size()) {
                float height = chartHeight * Math.min(values.get(i), top) / top;
                canvas.drawRect(left, chartHeight - height, left + slot / 2, chartHeight, barPaint);
            }
            if (i < labels.size()) canvas.drawText(labels.get(i), i * slot + slot / 2, getHeight() - textHeight / 4, textPaint);
        }
    }
}
