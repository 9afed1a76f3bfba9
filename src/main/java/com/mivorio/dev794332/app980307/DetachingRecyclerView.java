/*
 * Defines a RecyclerView that releases its adapter and recycles its item views whenever it is
 * detached from a window.
 */
package com.mivorio.dev794332.app980307;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * swapAdapter with a null adapter and true removes the current item views and recycles them,
     * rather than only unhooking the adapter.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
