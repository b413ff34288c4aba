package com.evraro.caseopener3.views.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

/**
 * Horizontal roulette: smoothScrollToPosition(p) runs one long, slowing scroll that stops with item
 * p under the centre of the list, at a random point inside it (random offset on) or on its middle.
 * Items must be equally wide and the list must start unscrolled, as ScrollListener assumes; the
 * stop point then gives ScrollListener's (distance + width / 2) / itemWidth = p.
 */
public class SmoothLayoutManager extends LinearLayoutManager {

    private static final int ROLL_DURATION = 7000;

    private final Random mRandom = new Random();
    private boolean mRandomOffset = true;

    public SmoothLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setRandomOffset(boolean randomOffset) {
        mRandomOffset = randomOffset;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            private boolean mAimed;

            @Override
            protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, Action action) {
                aim(action);
            }

            // Once item p is laid out the scroller stops, and the scroll already running ends
            // where aim() set it.
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                aim(action);
            }

            // Sets the whole distance once, measured from the laid-out items, so the end is exact.
            // At 60 frames a second the fastest frames move about a quarter of an item, so
            // ScrollListener, which counts one item per frame, misses none.
            private void aim(Action action) {
                if (mAimed) return;
                mAimed = true;
                if (getChildCount() == 0) {
                    stop();
                    return;
                }
                View first = getChildAt(0);
                int itemWidth = first.getWidth();
                int scrolled = getPosition(first) * itemWidth - getDecoratedLeft(first);
                // Never on an item's left edge: the seek's first 1 px step reaches no scroll
                // listener, and the listener's division must still land on the item.
                int offset = mRandomOffset ? 1 + mRandom.nextInt(itemWidth - 1) : itemWidth / 2;
                int dx = getTargetPosition() * itemWidth + offset - getWidth() / 2 - scrolled;
                action.update(dx, 0, ROLL_DURATION, new DecelerateInterpolator(1.5f));
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
