/*
 * Draws today's volume as a white polyline, with a dot and an "ml" label at each point. The data
 * comes from its own DayChartAdapter, which it registers with the UIXChartView base. Values above
 * 1600 are clamped for placement, but labels show the unclamped amount. A single animation step
 * grows the vertical scale from 0 to y_rate over 800 ms, and ramps a second field from 0 to 180
 * alongside it. While an animator runs, positions use the animated scales instead of the base's.
 */
package com.sg.ralronex.ui.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sg.ralronex.uitl.Screen;

import java.util.ArrayList;

public class DayVolumeChartView extends UIXChartView {
    /**
     * Created with the view and registered in the constructor. Callers reach it through
     * getAdapter, for example to call requestData.
     */
    private final DayChartAdapter adapter = new DayChartAdapter();
    private static final int LineColor50 = 0xFF5591FB;
    private static final int LineColor200 = 0XFFA28AEA;
    private static final int LineColor400 = 0xFFEC4756;

    private static final int SharpColor50 = 0xFFFFFFFF;
    private static final int SharpColor200 = 0XFFEADBF0;
    private static final int SharpColor400 = 0XFFF29599;

    /**
     * Plotted values above this are clamped, matching DayChartAdapter.getMax.
     */
    private static final int maxYValue = 1600;

    private static final int SharpAlpha = 180;

    public DayVolumeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setMinimumHeight(Screen.dip2px(getContext(), 30));
    }

    public DayChartAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void init() {
        super.init();
        valueTag.clear();
    }

    @Override
    protected String getTitle() {
        return "今日饮水量";
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Resets before the first frame so the chart starts flat. The y scale is 0 and the x scale
        // is already final, so only heights animate.
        if (getStep() == 0) {
            ani_y_rate = 0;
            ani_x_rate = x_rate;
            ani_sharp_alpha = 0;
            invalidate();
        }
        super.onAnimationStart(animation);
    }

    private float ani_y_rate = 0;
    private float ani_x_rate = 0;
    private int ani_sharp_alpha = 0;

    @Override
    public int getAnimationCount() {
        return 1;
    }

    @Override
    public Animator[] getAnimation(int step) {
        ArrayList<ValueAnimator> animator = new ArrayList<>();
        if (adapter == null) {
            return null;
        }
        if (step == 0) {
            {
                // Every point rises together from valueRect.bottom as the y scale grows toward the
                // base's y_rate.
                ValueAnimator animatorY = ValueAnimator.ofFloat(0, y_rate);
                animatorY.setDuration(800);
                animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ani_y_rate = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.add(animatorY);
            }

            {
                ValueAnimator animatorAlpha = ValueAnimator.ofInt(0, SharpAlpha);
                animatorAlpha.setDuration(800);
                animatorAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ani_sharp_alpha = (int) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.add(animatorAlpha);
            }

        }
        // Any step other than 0 yields an empty array.
        return animator.toArray(new Animator[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    private float valueToPosition(float value) {
        // Maps a value to a y pixel measured up from valueRect.bottom. For example, with y_rate
        // 0.1 a value of 800 sits 80 px above the bottom.
        return valueRect.bottom - ((isAnimatorRunning() ? ani_y_rate : y_rate) * value);
    }

    private float indexToPosition(int index) {
        // Point i sits i times the x scale to the right of valueRect.left.
        return valueRect.left + ((isAnimatorRunning() ? ani_x_rate : x_rate) * index);
    }

    private void drawLine(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        final int count = adapter.count();

        Path linePath = new Path();
        for (int i = 0; i < count; i++) {
            int value = adapter.getValue(i);
            if (value > maxYValue) {
                value = maxYValue;
            }

            float x = indexToPosition(i);
            float y = valueToPosition(value);

            // The path starts at the first point and joins the rest, so zero or one point draws no
            // visible line.
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(dpToPx(1));
        canvas.drawPath(linePath, paint);
    }

    @Override
    protected void drawValue(Canvas canvas) {
        // The line is drawn first so the dots and labels paint over it.
        drawLine(canvas);
        drawPoint(canvas);
    }

    private void drawPoint(Canvas canvas) {
        if (adapter == null) {
            return;
        }

        Paint minText = new Paint();
        minText.setTextAlign(Paint.Align.CENTER);
        minText.setAntiAlias(true);
        minText.setColor(0xffffffff);
        minText.setTextSize(spToPx(13));

        Paint maxText = new Paint();
        maxText.setTextAlign(Paint.Align.CENTER);
        maxText.setAntiAlias(true);
        maxText.setColor(0xFFEB3F2F);
        maxText.setTextSize(spToPx(13));

        float valueTextSize = minText.getTextSize();

        final int count = adapter.count();

        Path pointPath = new Path();
        float pointRadius = dpToPx(2);
        for (int i = 0; i < count; i++) {
            int value = adapter.getValue(i);
            if (value > maxYValue) {
                value = maxYValue;
            }

            float x = indexToPosition(i);
            float y = valueToPosition(value);

            // Dots are collected into one path and filled once after the loop.
            pointPath.addCircle(x, y, pointRadius, Path.Direction.CCW);

            // The label uses the raw value, so a 2000 reading is plotted at 1600 but labelled
            // 2000ml.
            String text = String.valueOf(adapter.getValue(i)) + "ml";
            // The baseline sits one text size below the point, so the label hangs under the dot.
            canvas.drawText(text, x, y + valueTextSize, minText);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(pointPath, paint);
    }

}
