/*
 * A TextView that always reports itself focused and ignores focus-loss events, so TextView
 * behaviour that depends on focus, such as marquee scrolling when configured, keeps running.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	/*
	 * following methods keep the text scrolling whereas TextView normally set ellipsis='end'
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Only focus gains reach TextView; a loss is dropped, so TextView never reacts to losing
		// focus.
		if(gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Window focus loss is swallowed the same way.
		if(hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public boolean isFocused() {
		// Always true, whatever the real focus state.
		return true;
	}
}
