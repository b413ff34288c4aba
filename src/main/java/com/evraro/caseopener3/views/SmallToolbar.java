/*
 * A title bar with a category label, a money label and left and right icon buttons. Each button's
 * meaning is an int state chosen by the host. A tap passes the current state of that button to
 * every registered listener. The money shown is also written to Preferences under one key, so any
 * new toolbar starts by showing the last value set. The static setter updates that stored value
 * without touching any view. init builds the bar with a menu button on the left, no right button
 * and the last stored money.
 */
package com.evraro.caseopener3.views;

import android.content.Context;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.tools.Preferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmallToolbar extends LinearLayout implements View.OnClickListener {

    /**
     * Left button states: NONE hides the button, and BACK and MENU pick its icon.
     */
    public static final int LB_NONE = 0;
    public static final int LB_MENU = 1;
    public static final int LB_BACK = 2;

    /**
     * Right button states: NONE hides the button, and each other state picks its icon.
     */
    public static final int RB_NONE = 0;
    public static final int RB_ADD = 1;
    public static final int RB_SORT = 2;
    public static final int RB_FILTER = 3;
    public static final int RB_DONE = 4;
    public static final int RB_SEARCH = 5;

    /**
     * Source-only annotations that let lint check arguments against these values.
     */
    @IntDef({LB_NONE, LB_MENU, LB_BACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LeftState {
    }

    @IntDef({RB_NONE, RB_ADD, RB_SORT, RB_FILTER, RB_DONE, RB_SEARCH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RightState {
    }

    /**
     * The shared Preferences key read by setMoneyLastKnown and written by setCurrentMoney.
     */
    private static final String KEY_LAST_KNOWN_MONEY = "KEY_LAST_KNOWN_MONEY";
    private TextView mCategoryTextView;
    private ImageView mLeftButton;
    private int mLeftButtonState;
    private List<OnSmallToolbarClickListener> mOnSmallToolbarClickListeners = new ArrayList<>();
    private TextView mMoneyTextView;
    private ImageView mRightButton;
    private int mRightButtonState;

    public SmallToolbar(Context context) {
        super(context);
        init();
    }

    public SmallToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only stores the value. Toolbars show it the next time they call setMoneyLastKnown or are
     * created.
     */
    public static void setCurrentMoney(float money) {
        Preferences.with(CasesApp.getInstance()).put(KEY_LAST_KNOWN_MONEY, money);
    }

    public void setCategoryText(CharSequence text) {
        mCategoryTextView.setText(text);
    }

    public void setMoneyLastKnown(){
        Preferences prefs = Preferences.with(CasesApp.getInstance());
        setMoneyText(prefs.getFloat(KEY_LAST_KNOWN_MONEY));
    }

    /**
     * Every display also persists the amount. For example, 1234.5 shows as "1234.50$", with the
     * decimal mark following the device locale.
     */
    public void setMoneyText(float amount) {
        setCurrentMoney(amount);
        String priceFormatted = String.format(Locale.getDefault(), "%.2f$", amount);
        mMoneyTextView.setText(priceFormatted);
    }

    public void addOnSmallToolbarClickListener(OnSmallToolbarClickListener listener){
        mOnSmallToolbarClickListeners.add(listener);
    }

    public void removeOnSmallToolbarClickListener(OnSmallToolbarClickListener listener) {
        mOnSmallToolbarClickListeners.remove(listener);
    }

    /**
     * An unknown value is still stored and passed to listeners, but no case matches, so the button
     * keeps its current icon and visibility.
     */
    public void setLeftButtonState(int state) {
        mLeftButtonState = state;
        switch (mLeftButtonState) {
            case LB_NONE:
                mLeftButton.setVisibility(GONE);
                break;
            case LB_BACK:
                mLeftButton.setVisibility(VISIBLE);
                mLeftButton.setImageResource(R.drawable.button_back);
                break;
            case LB_MENU:
                mLeftButton.setVisibility(VISIBLE);
                mLeftButton.setImageResource(R.drawable.button_menu);
                break;
        }
    }

    /**
     * Unlike the left button, any unknown value falls to default and hides the button.
     */
    public void setRightButtonState(int state) {
        mRightButtonState = state;
        switch (mRightButtonState) {
            case RB_NONE:
            default:
                mRightButton.setVisibility(GONE);
                break;
            case RB_ADD:
                mRightButton.setVisibility(VISIBLE);
                mRightButton.setImageResource(R.drawable.button_add);
                break;
            case RB_SORT:
                mRightButton.setVisibility(VISIBLE);
                mRightButton.setImageResource(R.drawable.button_sort);
                break;
            case RB_FILTER:
                mRightButton.setVisibility(VISIBLE);
                mRightButton.setImageResource(R.drawable.ic_filter_96);
                break;
            case RB_DONE:
                mRightButton.setVisibility(VISIBLE);
                mRightButton.setImageResource(R.drawable.icon_done);
                break;
            case RB_SEARCH:
                mRightButton.setVisibility(VISIBLE);
                mRightButton.setImageResource(R.drawable.ic_search_96);
                break;
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_small_toolbar, this, true);

        mCategoryTextView = ((TextView) findViewById(R.id.label_title));
        mMoneyTextView = ((TextView) findViewById(R.id.label_money));

        mLeftButton = ((ImageView) findViewById(R.id.button_left));
        mRightButton = ((ImageView) findViewById(R.id.button_right));

        mLeftButton.setOnClickListener(this);
        setLeftButtonState(LB_MENU);

        mRightButton.setOnClickListener(this);
        setRightButtonState(RB_NONE);

        // Runs after the views are found, because setMoneyText writes to the money label.
        setMoneyLastKnown();
    }

    @Override
    public void onClick(View v) {
        // Each listener gets the state current at the time of the tap, so hosts can tell, for
        // example, back from menu.
        for (OnSmallToolbarClickListener listener : mOnSmallToolbarClickListeners) {
            switch (v.getId()) {
                case R.id.button_left:
                    listener.onToolbarLeftClicked(this, mLeftButtonState);
                    break;
                case R.id.button_right:
                    listener.onToolbarRightClicked(this, mRightButtonState);
                    break;
            }
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Hosts register through addOnSmallToolbarClickListener and receive the tapped button's
     * current state.
     */
    public interface OnSmallToolbarClickListener{
        void onToolbarLeftClicked(SmallToolbar toolbar, int leftState);
        void onToolbarRightClicked(SmallToolbar toolbar, int rightState);
    }
}
