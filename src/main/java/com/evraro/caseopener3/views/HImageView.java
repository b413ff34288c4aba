/*
 * Darkens its image while a finger is down and clears the tint on release or cancel, without
 * consuming touch events.
 */
package com.evraro.caseopener3.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class HImageView extends ImageView implements View.OnTouchListener {


      public HImageView(Context context) {
        super(context);
        init(null, 0);
    }


    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With no drawable there is nothing to tint, and the event passes on untouched.
        if (getDrawable() == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A translucent black applied with SRC_ATOP darkens only the drawable's opaque
                // pixels.
                getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                getDrawable().clearColorFilter();
                invalidate();
                break;
            }
        }
        // Returning false leaves the event to the view's normal handling, such as click listeners.
        return false;
    }
}
