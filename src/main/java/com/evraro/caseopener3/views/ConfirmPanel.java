/*
 * Shows one inventory item in a dialog that slides down over a fading shadow, with a confirm
 * button and a two-tap sell button. initData must supply the lookup maps before inject, because
 * inject reads them to fill the image, name, state, tint and sell price. setConfirmListener wires
 * both buttons to one listener, and show and hide run the entry and exit animations. inject resets
 * the sell button so each new item needs two taps again.
 */
package com.evraro.caseopener3.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.Locale;
import java.util.Map;

public class ConfirmPanel extends LinearLayout {
    /**
     * Both the shadow fade and the dialog slide use this many milliseconds.
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * Selling needs two taps. The first moves the state to SURE and changes the label, and the
     * second calls onSell.
     */
    private static final int SELL_BUTTON_STATE_SELL = 1;
    private static final int SELL_BUTTON_STATE_SURE = 2;


    private TextView confirmButton;
    private Inventory curInventory;
    private ImageView gunBack;
    private ImageView gunImage;
    private TextView gunName;
    private TextView gunState;

    private Map<Long, WeaponQuality> mWeaponQualityMap;
    private Map<Long, WeaponState> mWeaponStateMap;
    private Map<Long, WeaponType> mWeaponTypeMap;
    private View mainDialog;
    private int sellBtnState;
    private TextView sellButton;
    private View shadow;

    public ConfirmPanel(Context context) {
        super(context);
        init();
    }

    public ConfirmPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public ConfirmPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_panel, this, true);
        shadow = findViewById(R.id.shadow);

        mainDialog = findViewById(R.id.main_dialog);
        // Posted so the change runs on the UI thread after the current work. It sets the dialog
        // width to 85% of the screen: a 1080 px wide display gives 918 px. requestLayout applies
        // the new params.
        mainDialog.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                mainDialog.getLayoutParams().width = (int) (dm.widthPixels * 0.85);
                mainDialog.requestLayout();
            }
        });
        gunBack = (ImageView) findViewById(R.id.gun_image_background);
        gunImage = (ImageView) findViewById(R.id.gun_image);
        gunState = (TextView) findViewById(R.id.gun_state);
        gunName = (TextView) findViewById(R.id.gun_name);
        confirmButton = (TextView) findViewById(R.id.button_confirm);
        sellBtnState = SELL_BUTTON_STATE_SELL;
        sellButton = (TextView) findViewById(R.id.button_sell);

    }

    public void initData(Map<Long, WeaponType> mWeaponTypeMap, Map<Long, WeaponQuality> mWeaponQualityMap, Map<Long, WeaponState> mWeaponStateMap) {
        this.mWeaponTypeMap = mWeaponTypeMap;
        this.mWeaponQualityMap = mWeaponQualityMap;
        this.mWeaponStateMap = mWeaponStateMap;

    }

    public void setConfirmListener(final OnConfirmListener listener) {
        // A null listener hides the confirm button and clears both handlers. The sell button stays
        // visible but does nothing when tapped.
        confirmButton.setVisibility(listener == null ? GONE : VISIBLE);
        confirmButton.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(ConfirmPanel.this, curInventory);
            }
        });

        sellButton.setOnClickListener(listener != null ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After onSell the state goes back to SELL, but the label keeps the "sure" text
                // until the next inject.
                if (sellBtnState == SELL_BUTTON_STATE_SELL) {
                    sellBtnState = SELL_BUTTON_STATE_SURE;
                    sellButton.setText(R.string.button_sell_sure);
                } else {
                    listener.onSell(ConfirmPanel.this, curInventory);
                    sellBtnState = SELL_BUTTON_STATE_SELL;
                }
            }
        } : null);
    }

    public Inventory getCurInventory() {
        return curInventory;
    }

    public void inject(final Inventory item) {
        // Stored even when null, so getCurInventory reports the cleared item. The views keep their
        // previous content.
        this.curInventory = item;
        if (item == null) return;


        // The type, quality and state must all be present, since their fields are read without
        // checks.
        WeaponType type = mWeaponTypeMap.get(item.gunTypeId);
        WeaponQuality quality = mWeaponQualityMap.get(item.gunTypeId);
        WeaponState state = mWeaponStateMap.get(item.stateId);

        ImageProvider.getInstance().show(getContext(), type.image, ImageProvider.TYPE_WEAPONS, gunImage);

        // The stat-track label gets a trailing space and then a second space before the state
        // name.
        String isStatTrack = item.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";
        gunState.setText(isStatTrack + " " + state.name);
        gunName.setText(type.name);
        // parseColor needs a hex string such as "#FF0000". SRC_ATOP tints only the opaque pixels
        // of the background image.
        int color = Color.parseColor(quality.mainHexColor);
        gunBack.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Two decimals in the device locale: 12.5 becomes "12.50", or "12,50" where a comma is the
        // decimal mark.
        String priceFormatted = String.format(Locale.getDefault(), "%.2f", curInventory.price);
        sellBtnState = SELL_BUTTON_STATE_SELL;
        sellButton.setText(getContext().getString(R.string.button_sell, priceFormatted));
    }

    public void show() {
        shadow.setAlpha(0);
        shadow.animate().alpha(1).setDuration(ANIMATION_DURATION).start();

        // The offset is the dialog's top plus its height. With y=200 and height=600, the dialog
        // starts at -800, fully above the panel, and slides down 800 to its laid-out spot. This
        // needs the dialog to be laid out first.
        int height = (int) (mainDialog.getY() + mainDialog.getHeight());
        mainDialog.setTranslationY(-height);
        mainDialog.animate().translationYBy(height).setDuration(ANIMATION_DURATION).start();
    }

    public void hide(final Runnable endListener) {
        shadow.animate().alpha(0).setDuration(ANIMATION_DURATION).start();

        int height = (int) (mainDialog.getY() + mainDialog.getHeight());
        mainDialog.animate().translationY(-height).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting to zero matters because show reads getY, which includes the
                // translation. The listener is also removed so later animations don't run
                // endListener again. endListener must not be null.
                mainDialog.setTranslationY(0);
                mainDialog.animate().setListener(null);
                endListener.run();

            }
        });
    }

    public interface OnConfirmListener {
        void onConfirm(ConfirmPanel obj, Inventory item);
        void onSell(ConfirmPanel obj, Inventory item);
    }
}
