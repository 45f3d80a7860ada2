/*
 * Shows a 0 to 100 percentage as a ring: a light blue full circle as the track, a white arc from
 * the top for the value, the percent figure in the centre, and two captions below. The second
 * caption depends on whether 100 has been reached. setVolume clamps the value, and update() also
 * redraws. Two animation steps run: step 0 ramps the number's alpha from 50 to 255 in 100 ms, then
 * step 1 counts the shown value from 0 to the volume in 300 ms. While an animator runs, drawing
 * uses these animated fields.
 */
package com.sg.ralronex.ui.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sg.ralronex.R;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class VolumeView extends UIXBaseView {

    private static final int lineStartColor = 0xFFFFFFFF;
    private static final int lineEndColor = 0xFFFFFFFF;

    /**
     * Stroke width shared by the track and the value arc, set to 12 dp in init.
     */
    float _lineWidth = 0;
    private int _volume = 10;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _lineWidth = dpToPx(12);
    }

    public int volume() {
        return _volume;
    }

    public void setVolume(int volume) {
        // Clamps to 0 to 100, so 130 becomes 100 and -5 becomes 0, and the arc never exceeds a
        // full turn.
        if (volume > 100) {
            volume = 100;
        }
        _volume = volume < 0 ? 0 : volume;
    }

    public void update(int volume) {
        // setVolume alone does not redraw, so update is the call that refreshes the ring.
        setVolume(volume);
        invalidate();
    }

    private int _ani_volume = 0;
    private int _ani_progress_alpha = 0;

    @Override
    public int getAnimationCount() {
        return 2;
    }

    private static final int _ani_duration = 300;

    @Override
    public Animator[] getAnimation(int step) {
        ValueAnimator animator = null;
        switch (step) {
            case 0: {
                animator = ValueAnimator.ofInt(50, 255);
                animator.setDuration(100);
            }
            break;

            case 1: {
                // The end value is read when the step's animator is built, so it counts up to the
                // volume at that moment.
                animator = ValueAnimator.ofInt(0, _volume);
                animator.setDuration(_ani_duration);
            }
            break;

            default:
                break;
        }

        if (animator == null) {
            return null;
        }
        // Both steps share one listener, which routes each value by getStep().
        animator.addUpdateListener(animatorUpdateListener);
        return new Animator[]{animator};
    }

    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int value = (int) animation.getAnimatedValue();

            switch (getStep()) {
                case 0: {
                    _ani_progress_alpha = value;
                }
                break;
                case 1: {
                    // The shown value stays at or below the current volume, even if setVolume
                    // lowers it mid-count.
                    _ani_volume = value >= _volume ? _volume : value;
                }
                break;
            }

            invalidate();
        }
    };

    @Override
    public void onAnimationStart(Animator animation) {
        // Resetting at step 0 keeps the arc empty and the number transparent until the animators
        // feed new values.
        if (getStep() == 0) {
            _ani_volume = 0;
            _ani_progress_alpha = 0;
        }
        super.onAnimationStart(animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void drawBackgroundLine(RectF rect, Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF8EC5E9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(_lineWidth);

        // Inset by half the stroke so the stroke's outer edge meets the view bounds instead of
        // being clipped.
        canvas.drawArc(new RectF(rect.left + (_lineWidth / 2f),
                rect.top + (_lineWidth / 2f),
                rect.right - (_lineWidth / 2f),
                rect.bottom - (_lineWidth / 2f)), 0, 360, false, paint);
    }

    private void drawValueLine(RectF rect, Canvas canvas, int startColor, int endColor, float value) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(startColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(_lineWidth);
        // Both gradient ends are white here, so the arc draws in solid white.
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, startColor, endColor, Shader.TileMode.REPEAT));
        // The sweep starts at -90 degrees (the top) and runs clockwise by value percent of 360, so
        // 25 gives a 90-degree quarter.
        canvas.drawArc(new RectF(rect.left + (_lineWidth / 2f),
                rect.top + (_lineWidth / 2f),
                rect.right - (_lineWidth / 2f),
                rect.bottom - (_lineWidth / 2f)), -90, (value / 100.f) * 360, false, paint);
    }

    protected void onDrawValue(Canvas canvas) {
        // During animation the counted value is drawn, otherwise the stored volume.
        drawValueLine(new RectF(0, 0, getWidth(), getHeight()), canvas, lineStartColor, lineEndColor, isAnimatorRunning() ? _ani_volume : _volume);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    protected void onDrawText(Canvas canvas) {

        Paint valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(0xFFFFFFFF);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.DEFAULT);
        valuePaint.setFakeBoldText(false);    //粗体
        valuePaint.setTextSize(spToPx(48));
        String text = null;
        if (isAnimatorRunning()) {
            // Alpha is set only while animating, so otherwise the paint stays fully opaque.
            valuePaint.setAlpha(_ani_progress_alpha);
            text = String.format("%d%%", _ani_volume);
        } else {
            text = String.format("%d%%", _volume);
        }

        // The baseline sits 10 dp above the centre, so the figure occupies the upper half.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2 - dpToPx(10), valuePaint);

        float yTextPos = getHeight() / 2;
        float textHeight = 0;

        Paint titlePaint1 = new Paint();
        titlePaint1.setAntiAlias(true);
        titlePaint1.setColor(0xFFFFFFFF);
        titlePaint1.setTextAlign(Paint.Align.CENTER);
        titlePaint1.setTypeface(Typeface.DEFAULT);
        titlePaint1.setFakeBoldText(false);
        titlePaint1.setTextSize(spToPx(14));
        text = getContext().getString(R.string.volume_view_title);

        Paint.FontMetrics fm = titlePaint1.getFontMetrics();
        // Line height comes from the font metrics, rounded up. Each caption's baseline goes one
        // line height plus a gap below the previous one: 2 dp for the first caption, 6 dp for the
        // second.
        textHeight = (float) Math.ceil(fm.descent - fm.ascent);
        yTextPos += textHeight + dpToPx(2);
        canvas.drawText(text, getWidth() / 2f, yTextPos, titlePaint1);

        Paint titlePaint2 = new Paint();
        titlePaint2.setAntiAlias(true);
        titlePaint2.setColor(0xFFFFFFFF);
        titlePaint2.setTextAlign(Paint.Align.CENTER);
        titlePaint2.setFakeBoldText(true);
        titlePaint2.setTextSize(spToPx(18));
        // The caption checks the stored volume, not the animated one, so it shows the final state
        // during the count-up.
        if (_volume >= 100) {
            text = getContext().getString(R.string.volume_view_complete);
        } else {
            text = getContext().getString(R.string.volume_view_not_complete);
        }

        fm = titlePaint2.getFontMetrics();
        textHeight = (float) Math.ceil(fm.descent - fm.ascent);
        yTextPos += textHeight + dpToPx(6);
        canvas.drawText(text, getWidth() / 2f, yTextPos, titlePaint2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Track first, then the value arc over it, then the text on top.
        drawBackgroundLine(new RectF(0, 0, getWidth(), getHeight()), canvas);
        onDrawValue(canvas);
        onDrawText(canvas);
    }
}
