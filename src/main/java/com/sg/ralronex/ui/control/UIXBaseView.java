/*
 * startAnimation resets to step 0, and playStep builds an AnimatorSet for that step with this view
 * as its listener. onAnimationEnd chains on to the next step until getAnimationCount is reached or
 * a step returns no animators. step and isAnimatorRunning expose the progress, which subclasses
 * can read while drawing.
 */
package com.sg.ralronex.ui.control;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that plays its animation in steps: all animators of one step run together, and the next
 * step starts when they have all ended.
 */
public abstract class UIXBaseView extends View implements Animator.AnimatorListener {

    private AnimatorSet animatorSet;
    /**
     * Set only when a step actually starts, so after a run ends it still holds the last played
     * step.
     */
    private int step = 0;
    /**
     * True from startAnimation until playStep finds no further step.
     */
    private boolean animatorRunning = false;

    public UIXBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Number of steps; steps 0 to getAnimationCount() - 1 are played in order.
     */
    public abstract int getAnimationCount();

    /**
     * The animators of one step. null or an empty array ends the animation early.
     */
    public abstract Animator[] getAnimation(int step);

    public int getStep() {
        return step;
    }

    public boolean isAnimatorRunning() {
        return animatorRunning;
    }

    /**
     * Starts again from step 0. A running animation is dropped first; its listener is removed
     * before it is cancelled so its end does not advance the new run.
     */
    public void startAnimation() {
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
        animatorRunning = true;
        playStep(0);
    }

    private void playStep(int next) {
        // A step index at or past the count ends the run without calling getAnimation; with a
        // count of 3, steps 0, 1 and 2 play and playStep(3) ends it.
        Animator[] animators = next < getAnimationCount() ? getAnimation(next) : null;
        if (animators == null || animators.length == 0) {
            // Finished: draw the final state.
            animatorSet = null;
            animatorRunning = false;
            invalidate();
            return;
        }
        step = next;
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // Added before start, so onAnimationStart already reaches this view and redraws the first
        // frame.
        animatorSet.addListener(this);
        animatorSet.start();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Redraws at the start of every step, including steps that follow one another.
        invalidate();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android also calls this after a cancel, which is why startAnimation removes the listener
        // before cancelling.
        playStep(step + 1);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    protected float dpToPx(float dp) {
        // Uses the display density; for example, 24 dp at density 2 is 48 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    protected float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
