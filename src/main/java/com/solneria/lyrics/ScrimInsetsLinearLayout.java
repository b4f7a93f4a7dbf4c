/*
 * A LinearLayout that takes a scrim drawable from XML attributes, copies the insets it receives
 * through fitSystemWindows, and after children draw paints the drawable into the top, bottom, left
 * and right bands those insets describe. Until insets arrive and a scrim exists, the view skips
 * its own drawing. The drawable's callback is set on attach and cleared on detach.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status
 * and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;

    /**
     * Stays null until fitSystemWindows runs; draw adds no scrim before that.
     */
    private Rect insets;
    /**
     * One Rect reused for all four bands, so drawing allocates nothing.
     */
    private Rect tempRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable; without the insetForeground attribute the scrim
     * is null and nothing is painted.
     */
    private void readAttributes(Context context, AttributeSet attrs, int
            defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        		defStyle, 0);

        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing starts disabled and is re-enabled in fitSystemWindows when a scrim is present.
        setWillNotDraw(true);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so the stored insets stay the same if the passed Rect is reused.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children do not apply them again.
        return true;
    }

	@Override public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int state = canvas.save();
            // Offsetting by the scroll position keeps the bands on the visible edges rather than
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(state);
        }
    }

    @Override
    protected void onAttachedToWindow() { 
        super.onAttachedToWindow();
        if (scrim != null) {
        	// The drawable reports invalidations to this view only while attached; the callback is
        	// cleared on detach.
        	scrim.setCallback(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
        	scrim.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) { 
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    	
    }
}
