/*
 * Shows a title-less, non-cancelable rating prompt with five stars and three buttons. It turns a
 * click into one call on an OnRateUsClickListener. Stars one to three report badStar. Stars four
 * and five or OK report goToMarket, and the other two buttons report notNow or never. The listener
 * is dropped after its first report, and a cancel() while one is still set reports notNow, so each
 * listener that is set hears at most one call.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.evraro.caseopener3.R;

public class RateUsDialog extends Dialog implements View.OnClickListener{

    OnRateUsClickListener mListener;

    public RateUsDialog(@NonNull Context context, OnRateUsClickListener listener) {
        this(context);
        setListener(listener);
    }

    public RateUsDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        setCancelable(false);
    }

    public void setListener(OnRateUsClickListener listener) {
        mListener = listener;
    }

    View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rate_us, null);
        view.findViewById(R.id.star1).setOnClickListener(this);
        view.findViewById(R.id.star2).setOnClickListener(this);
        view.findViewById(R.id.star3).setOnClickListener(this);
        view.findViewById(R.id.star4).setOnClickListener(this);
        view.findViewById(R.id.star5).setOnClickListener(this);
        view.findViewById(R.id.button_not_now).setOnClickListener(this);
        view.findViewById(R.id.button_never).setOnClickListener(this);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is ignored and the dialog stays open, because cancel()
        // below is never reached.
        if (mListener == null) return;
        switch (v.getId()) {
            case R.id.star1:
            case R.id.star2:
            case R.id.star3:
                mListener.badStar();
                break;
            case R.id.star4:
            case R.id.star5:
            case R.id.button_ok:
                mListener.goToMarket();
                break;
            case R.id.button_not_now:
                mListener.notNow();
                break;
            case R.id.button_never:
                mListener.never();
                break;
        }
        // Cleared before cancel() so the cancel override does not add a second notNow after the
        // choice just reported.
        mListener = null;
        cancel();
    }

    @Override
    public void cancel() {
        super.cancel();
        // A listener is still set here only when the dialog is cancelled other than through
        // onClick, and that case is reported as notNow.
        if (mListener != null) {
            mListener.notNow();
            mListener = null;
        }
    }

    public interface OnRateUsClickListener {
        void goToMarket();
        void badStar();
        void notNow();
        void never();
    }
}
