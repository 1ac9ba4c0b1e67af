/*
 * RecyclerView subclass that drops its adapter whenever the view leaves the window, so a detached
 * list holds no adapter or item views.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A standard RecyclerView that releases its adapter when detached from the window.
 */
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
        // Passing null unregisters the current adapter. With true, existing item views are removed
        // and recycled rather than kept for a compatible replacement adapter.
        swapAdapter(null, true);
    }
}
