/*
 * A FrameLayout that reads a scrim drawable from XML attributes, keeps a copy of the insets passed
 * to fitSystemWindows, and after normal drawing paints that drawable over the four edge strips
 * those insets cover. Drawing stays switched off until insets arrive and a scrim exists. The
 * drawable's callback follows window attachment so it can request redraws only while the view is
 * attached.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status
 * and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;

    /**
     * Null until the first fitSystemWindows call, and draw paints no scrim until then.
     */
    private Rect insets;
    /**
     * Reused for each strip so draw allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }
    /**
     * Reads the same styleable as the other scrim layouts; the scrim stays null when the attribute
     * is absent.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        		defStyle, 0);

        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // The view starts out not drawing itself; fitSystemWindows turns drawing on once insets
        // arrive and a scrim exists.
        setWillNotDraw(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not also fit to them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            int state = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the visible area while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());            
         
            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(state);
        }
    }

    @Override
    protected void onAttachedToWindow() { 
        super.onAttachedToWindow();
        if (scrim != null) {
        	// Setting this view as callback lets the drawable's own invalidations redraw the view;
        	// detaching clears it so the drawable drops its reference.
        	scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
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
