/*
 * A RelativeLayout that reads a scrim drawable from attributes, stores the insets handed to
 * fitSystemWindows, and once its children are drawn fills each inset edge with that drawable.
 * Self-drawing stays off until insets have arrived and a scrim exists. The drawable is hooked to
 * the view for invalidation only while the view is attached to a window.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status
 * and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrim;	
	
    /**
     * Null until fitSystemWindows is first called; until then draw only does the normal drawing.
     */
    private Rect insets;
    /**
     * Shared bounds object, reset for each edge, avoiding an allocation on every draw.
     */
    private Rect tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the ScrimInsetsFrameLayout styleable; a layout without insetForeground gets no scrim.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        		defStyle, 0);

        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // The view begins with self-drawing off; fitSystemWindows turns it on when the scrim
        // exists.
        setWillNotDraw(true);
    }

    @SuppressWarnings("deprecation")
	@Override protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so the stored insets do not follow later changes to the argument.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Consuming the insets stops them from also being applied to the children.
        return true;
    }

	@Override public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int state = canvas.save();
            // The scroll offset is added back so the scrim covers the visible edges, not
            // scrolled-away content.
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

    @Override protected void onAttachedToWindow() { 
        super.onAttachedToWindow();
        // The drawable can invalidate this view only while it is attached; the reference is
        // dropped on detach.
        if (scrim != null) {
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
