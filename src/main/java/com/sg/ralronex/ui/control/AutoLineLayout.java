/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule, so the positions
 * set in layout match the size reported in measure. GONE children take neither space nor a gap.
 * Measure tracks the furthest right edge and the bottom of the last line; layout reuses the
 * measured child sizes with the width it was actually given.
 */
package com.sg.ralronex.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sg.ralronex.uitl.Screen;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit the
 * width. Children are separated by a 5 dp gap in both directions.
 */
public class AutoLineLayout extends ViewGroup {

    private final int gap;

    public AutoLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is converted once from 5 dp to pixels at construction.
        gap = Screen.dip2px(context, 5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Without a width limit everything stays on one line.
        final int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingRight();

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int usedRight = getPaddingLeft();
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children measure against the layout's own specs, so a child may be measured as wide
            // as the whole layout.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A child wider than the whole line still gets a line of its own.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            // Uses the child's right edge without the trailing gap, so the widest line sets the
            // width.
            usedRight = Math.max(usedRight, x + w);
            x += w + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }

        int width = usedRight + getPaddingRight();
        int height = y + lineHeight + getPaddingBottom();
        // resolveSize keeps the content size under AT_MOST when it fits, clips it to the limit
        // otherwise, and takes the given size under EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually given, so with an EXACTLY spec the wrap points match those
        // measure found.
        final int maxRight = r - l - getPaddingRight();

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            // Children keep their measured size; a child wider than the line is not shrunk.
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
