/*
 * Draws a chart from a ChartAdapter. setAdapter registers this view as the adapter's listener;
 * onUpdate and size changes recompute valueRect and the pixel scales x_rate and y_rate; onDraw
 * paints the frame before calling the subclass's drawValue. updateRect and onDraw read the adapter
 * without a null check, so setAdapter has to be called before the view is sized or drawn.
 */
package com.sg.ralronex.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A line chart frame: the title at the top, the plot area (valueRect) with an axis line under it
 * and the adapter's position labels at the bottom. Subclasses draw the values in drawValue.
 */
public abstract class UIXChartView extends UIXBaseView implements ChartAdapter.AdapterListener {

    /**
     * Pixels between neighbouring positions: plot width / (maxCount - 1); for example, 300 px with
     * 7 positions gives 50 px, so position i sits at valueRect.left + 50 * i.
     */
    protected float x_rate = 0;
    /**
     * Pixels per unit of value: plot height / adapter max; for example, 200 px for a max of 100
     * gives 2 px per unit.
     */
    protected float y_rate = 0;
    /**
     * Recomputed by updateRect; subclasses read it in drawValue.
     */
    protected RectF valueRect = new RectF();
    /**
     * Initialised here, since init() runs from the constructor.
     */
    protected ArrayList<String> valueTag = new ArrayList<>();

    private ChartAdapter adapter;

    public UIXChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from the constructor, before the subclass' own fields are initialised.
     */
    protected void init() {

    }

    public void setAdapter(ChartAdapter adapter) {
        this.adapter = adapter;
        // The adapter reports later changes through onUpdate.
        adapter.setAdapterListener(this);
        updateRect();
        invalidate();
    }

    protected String getTitle() {
        return "";
    }

    protected abstract void drawValue(Canvas canvas);

    @Override
    public void onUpdate(ChartAdapter adapter) {
        updateRect();
        invalidate();
        // Every data update restarts the step animation from step 0.
        startAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The plot is recomputed from the new size.
        updateRect();
    }

    private Paint createTextPaint(float size) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        return paint;
    }

    private static float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Full line height from ascent to descent, rounded up to whole pixels.
        return (float) Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * The plot leaves room for the title above it and, below it, for the value label of a zero
     * point (13 sp, drawn under the point by the subclasses) and the position labels. The sides
     * leave 24 dp so the labels centred on the first and last points fit.
     */
    private void updateRect() {
        float side = dpToPx(24);
        // The top is the padding, an 8 dp margin, the 14 sp title line and a 12 dp gap.
        float top = getPaddingTop() + dpToPx(8) + textHeight(createTextPaint(spToPx(14))) + dpToPx(12);
        // The bottom leaves a 6 dp margin, the 12 sp position label line and the 13 sp value label
        // line.
        float bottom = getHeight() - getPaddingBottom() - dpToPx(6)
                - textHeight(createTextPaint(spToPx(12))) - textHeight(createTextPaint(spToPx(13)));
        valueRect.set(getPaddingLeft() + side, top, getWidth() - getPaddingRight() - side, bottom);
        x_rate = valueRect.width() / (adapter.getMaxCount() - 1);
        y_rate = valueRect.height() / adapter.getMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint titlePaint = createTextPaint(spToPx(14));
        // ascent is negative, so subtracting it puts the title's top 8 dp below the top padding.
        canvas.drawText(getTitle(), getWidth() / 2f,
                getPaddingTop() + dpToPx(8) - titlePaint.getFontMetrics().ascent, titlePaint);

        Paint axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(0xFFFFFFFF);
        axisPaint.setStrokeWidth(dpToPx(1));
        // The axis runs 8 dp in from each side, wider than the plot's 24 dp inset.
        canvas.drawLine(getPaddingLeft() + dpToPx(8), valueRect.bottom,
                getWidth() - getPaddingRight() - dpToPx(8), valueRect.bottom, axisPaint);

        // One label under each position, on the bottom line of the view.
        Paint labelPaint = createTextPaint(spToPx(12));
        // The baseline is placed so the text's descent ends 6 dp above the bottom padding.
        float labelY = getHeight() - getPaddingBottom() - dpToPx(6) - labelPaint.getFontMetrics().descent;
        final int maxCount = adapter.getMaxCount();
        for (int i = 0; i < maxCount; ++i) {
            // The paint is centre-aligned, so label i is centred under position i.
            canvas.drawText(adapter.getPositionText(i), valueRect.left + x_rate * i, labelY, labelPaint);
        }

        drawValue(canvas);
    }
}
