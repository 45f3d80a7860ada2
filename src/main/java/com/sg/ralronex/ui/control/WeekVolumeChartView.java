/*
 * Draws a line chart of this week's daily water volume, using a WeekChartAdapter that it creates
 * and exposes. The base UIXChartView calls drawValue, which draws the polyline and then the points
 * with litre labels. Both convert index and value to screen coordinates through x_rate and y_rate.
 * While the one-step entry animation runs, the animated y rate is used instead, so the curve rises
 * from the bottom of valueRect over 800 ms.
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

public class WeekVolumeChartView extends UIXChartView {
    private final static int LineColor200 = 0xffa28aea;
    private final static int LineColor400 = 0xffec4756;
    private final static int LineColor50 = 0xff5591fb;
    private final static int SharpColor200 = 0xffeadbf0;
    private final static int SharpColor400 = 0xfff29599;
    private final static int SharpColor50 = 0xffffffff;
    private final static int SharpAlpha = 180;

    /**
     * Created with the view and passed to setAdapter in the constructor. Callers use getAdapter to
     * trigger requestData.
     */
    private final WeekChartAdapter adapter = new WeekChartAdapter();

    /**
     * Animated copies of the base class's x_rate and y_rate, plus an alpha value. They are read in
     * place of the real rates only while isAnimatorRunning() is true.
     */
    float ani_y_rate = 0;
    float ani_x_rate = 0;
    int ani_sharp_alpha = 0;

    public WeekVolumeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setMinimumHeight(Screen.dip2px(getContext(), 30f));
    }

    public WeekChartAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void init() {
        super.init();
        valueTag.clear();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // At the start of step 0, the y rate resets to 0 so every point begins on the bottom edge.
        // The x rate is pinned to its final value, so only heights animate.
        if (getStep() == 0) {
            ani_y_rate = 0;
            ani_sharp_alpha  = 0;
            ani_x_rate = x_rate;
            invalidate();
        }
        super.onAnimationStart(animation);
    }

    @Override
    public Animator[] getAnimation(int step) {
        if ( adapter == null ) {
            return null;
        }

        ArrayList<ValueAnimator> animator = new ArrayList<>();
        if ( step == 0 ) {
            // Animates the vertical scale from 0 to its final y_rate, invalidating on each frame.
            ValueAnimator animatorY = ValueAnimator.ofFloat(0, y_rate);
            animatorY.setDuration(800);
            animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ani_y_rate = (float)animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.add(animatorY);

            // Runs alongside the y animator over the same 800 ms, from 0 up to SharpAlpha.
            ValueAnimator animatorAlpha = ValueAnimator.ofInt(0, SharpAlpha);
            animatorAlpha.setDuration(800);
            animatorAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ani_sharp_alpha = (int)animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.add(animatorAlpha);
        }
        // A step other than 0 returns an empty array, which matches getAnimationCount reporting
        // one step.
        return animator.toArray(new Animator[0]);
    }

    @Override
    public int getAnimationCount() {
        return 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private float valueToPosition(float value) {
        // Screen y grows downward, so larger values are placed further above valueRect.bottom.
        // With a rate of 0.02 px per unit, a value of 1000 sits 20 px above the bottom.
        return valueRect.bottom - (isAnimatorRunning() ? ani_y_rate : y_rate) * value;
    }

    private float indexToPosition(int index) {
        // The index times the horizontal rate gives the column, starting at valueRect.left.
        return valueRect.left + (isAnimatorRunning() ? ani_x_rate : x_rate) * index;
    }

    private void drawLine(Canvas canvas) {
        if ( adapter == null ) {
            return;
        }
        final int count = adapter.count();
        final int max = adapter.getMax();
        Path linePath = new Path();
        for (int i = 0; i < count; ++i) {

            int value = adapter.getValue(i);
            // Values above the adapter's fixed cap of 10000 are drawn at the cap so the line stays
            // within the chart.
            if (value > max) {
                value = max;
            }

            final float x = indexToPosition(i);
            final float y = valueToPosition(value);

            // The first point starts the path and each later point extends it. An empty adapter
            // produces an empty path.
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
    protected String getTitle() {
        return "本周饮水量";
    }

    private void drawPoint(Canvas canvas) {
        if ( adapter == null ) {
            return;
        }
        Paint valueTextPaint = new Paint();
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setColor(0xffffffff);
        valueTextPaint.setTextSize(spToPx(13));

        Paint valueMaxTextPaint = new Paint();
        valueMaxTextPaint.setTextAlign(Paint.Align.CENTER);
        valueMaxTextPaint.setAntiAlias(true);
        valueMaxTextPaint.setColor(0xffeb3f2f);
        valueMaxTextPaint.setTextSize(spToPx(13));

        final float valueTextSize = valueTextPaint.getTextSize();

        final int count = adapter.count();
        int rawmax = adapter.getRawMax();
        // The clamp limit is the week's largest value, or the adapter cap if that is smaller. As a
        // result, a point is clamped only when it exceeds the cap.
        int max = rawmax > adapter.getMax() ? adapter.getMax() : rawmax;

        Path pointPath = new Path();
        float pointRadius = dpToPx(2);
        for (int i = 0; i < count; ++i) {
            final int rawValue = adapter.getValue(i);
            // Only the position is clamped. The label below it still shows the raw value.
            int value = rawValue > max ? max : rawValue;
            final float x = indexToPosition(i);
            final float y = valueToPosition(value);
            pointPath.addCircle(x, y, pointRadius, Path.Direction.CCW);

            // Converts the stored volume to litres with one decimal, so 1500 becomes "1.5L". The
            // label is drawn one text height below the point.
            String txt = String.format("%.1fL", rawValue / 1000.0f);
            canvas.drawText(txt, x, y + valueTextSize, valueTextPaint);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // SharpColor50 is opaque white, so the dots match the white line.
        paint.setColor(SharpColor50);
        canvas.drawPath(pointPath, paint);
    }

    @Override
    protected void drawValue(Canvas canvas) {
        // The line is drawn first so the dots and their labels paint over it.
        drawLine(canvas);
        drawPoint(canvas);
    }
}
