/*
 * A RecyclerView that, whenever it leaves its window, swaps its adapter for null and recycles its
 * current item views.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

public DetachingRecyclerView(Context context) {
    super(context);
}
public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
}

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

@Override
public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true removes and recycles the views already laid out; nothing shows again until a
    // new adapter is set.
    swapAdapter(null, true);
}
}
