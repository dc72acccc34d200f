/*
 * A RecyclerView that drops its adapter and recycles its item views whenever it is detached from
 * the window, so the adapter is released with it; the constructors only forward to RecyclerView.
 */
package com.mivorio.dev698216.app739285;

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
        // detach adapter and also remove all items
        swapAdapter(null, true);
    }
}
