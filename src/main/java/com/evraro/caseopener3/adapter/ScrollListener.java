/*
 * Turns horizontal scroll distance into tick callbacks and, when scrolling stops, reports how many
 * items have passed the middle of the list.
 */
package com.evraro.caseopener3.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollListener extends RecyclerView.OnScrollListener {
    private static final String TAG = "TAG_" + ScrollListener.class.getSimpleName();

    private int mItemWidth = 0, mRecyclerWidthMiddle = 0, mCurrentDistance;

    private int mCounter = 0;

    /**
     * Plays a tick each time another item crosses the middle of the list.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Item width and half the list width are measured on the first scroll event and then kept,
        // so a child must already be laid out by then.
        if (mItemWidth == 0)
            mItemWidth = recyclerView.getChildAt(0).getWidth();

        if (mRecyclerWidthMiddle == 0)
            mRecyclerWidthMiddle = recyclerView.getWidth() / 2;

        mCurrentDistance += dx;

        // The item index now at the middle, from total distance plus half the width: 300-pixel
        // items, middle 540 and distance 100 give 640 / 300 = 2 > 0, so one tick plays. At most
        // one tick plays per event, however far dx jumps.
        if (((mCurrentDistance + mRecyclerWidthMiddle) / mItemWidth) > mCounter) {
            playTick();
            mCounter++;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Passes the total tick count, which is never reset, so a reused listener keeps
                // counting from its last value.
                stopScroll(mCounter);
                break;

            case RecyclerView.SCROLL_STATE_DRAGGING:
                break;
        }
    }

    public abstract void playTick();

    public abstract void stopScroll(int moveResult);
}
