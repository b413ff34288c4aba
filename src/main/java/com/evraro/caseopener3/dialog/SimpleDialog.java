/*
 * Shows a title-less message dialog with an optional title, text, and OK and Cancel buttons,
 * configured through a fluent Builder that build passes to the private constructor. The dialog
 * keeps a reference to that Builder and reads the text and both click listeners from it at show
 * and click time. Later changes through setText, destroy or the Builder itself therefore reach a
 * dialog that is already built. Either button runs its listener, if one is set, and then cancels
 * the dialog.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evraro.caseopener3.R;

public class SimpleDialog extends Dialog implements View.OnClickListener {

    private TextView mTitleText;

    private TextView mMainText;

    private TextView mButtonCancel;

    private TextView mButtonOk;

    private Builder mBuilder;

    private SimpleDialog(Context context, Builder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView(context));
        // Cancelable unless Builder.isCancelable(false) was called, which stops back-key
        // cancelling.
        setCancelable(builder.isCancelable);

        mBuilder = builder;

        // A null title hides the title view rather than leaving an empty line.
        if (builder.title != null) {
            mTitleText.setText(builder.title);
        } else {
            mTitleText.setVisibility(View.GONE);
        }

        mMainText.setText(builder.text);

        // Button labels are replaced only when given, so otherwise the layout's own labels stay.
        if (mBuilder.okText != null) {
            mButtonOk.setText(mBuilder.okText);
        }

        if (mBuilder.cancelText != null) {
            mButtonCancel.setText(mBuilder.cancelText);
        }

        if (!mBuilder.isShowCancel) {
            mButtonCancel.setVisibility(View.GONE);
        }
    }

    protected View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_simple, null);

        mTitleText = view.findViewById(R.id.title_dialog);
        mMainText = view.findViewById(R.id.main_text);
        mButtonCancel = view.findViewById(R.id.button_cancel);
        mButtonOk = view.findViewById(R.id.button_ok);
        mButtonCancel.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        return view;
    }

    @Override
    public void show() {
        // The text is reapplied on every show, so a setText call made after construction appears
        // the next time the dialog is shown.
        mMainText.setText(mBuilder.text);
        if (mBuilder.isForceWrap) {
            // isForceWrap sizes the window to 90% of the screen width and to the content height.
            // For example, a 1080-pixel-wide screen gives 972.
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .9);
            getWindow().setLayout(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        super.show();
    }

    /**
     * Drops both listeners from the shared Builder, so later clicks only cancel. Another dialog
     * built from the same Builder loses them too.
     */
    public void destroy() {
        mBuilder.okListener = null;
        mBuilder.cancelListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                if (mBuilder.okListener != null) {
                    mBuilder.okListener.onClick(v);
                }
                break;
            case R.id.button_cancel:
                if (mBuilder.cancelListener != null) {
                    mBuilder.cancelListener.onClick(v);
                }
                break;
        }
        // Runs after the listener for either button, so the dialog closes even when no listener is
        // set.
        cancel();
    }

    public void setText(String text) {
        mBuilder.text = text;
    }

    public static class Builder {

        private String title;

        private String text;

        private String cancelText;

        private String okText;

        /**
         * Defaults are cancelable, Cancel shown and no forced width. Unset strings stay null,
         * which keeps the layout's button labels and hides the title.
         */
        private boolean isCancelable = true;

        private boolean isShowCancel = true;

        private boolean isForceWrap = false;

        private View.OnClickListener cancelListener;

        private View.OnClickListener okListener;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder cancelListener(View.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder okListener(View.OnClickListener listener) {
            this.okListener = listener;
            return this;
        }

        public Builder cancelText(String text) {
            this.cancelText = text;
            return this;
        }

        public Builder okText(String text) {
            this.okText = text;
            return this;
        }

        public Builder isShowCancel(boolean show) {
            this.isShowCancel = show;
            return this;
        }

        public Builder isCancelable(boolean cancelable) {
            this.isCancelable = cancelable;
            return this;
        }

        public Builder isForceWrap(boolean force) {
            this.isForceWrap = force;
            return this;
        }

        public SimpleDialog build(Context context) {
            return new SimpleDialog(context, this);
        }

    }

}
