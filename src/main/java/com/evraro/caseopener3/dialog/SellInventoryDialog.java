/*
 * Lets the user set a sale price for one inventory item in a non-cancelable dialog and reports the
 * outcome to an OnSellDialogListener. The constructor builds the view and wires the buttons, a
 * text watcher and a decimal input filter. setCurInventory then fills the image, state, quality
 * color, name and price from the three id-keyed maps and asks for the soft keyboard. Each price
 * edit is parsed into mCurPrice. Either button closes the dialog: OK passes the item with the last
 * parsed price, and Cancel reports onSellCancel.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ImageProvider;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SellInventoryDialog extends Dialog implements View.OnClickListener, TextWatcher {

    protected TextView mButtonCancel;

    protected TextView mButtonOk;

    protected ImageView mWeaponImage;

    protected View mQualityMark;

    protected TextView mWeaponState;

    protected TextView mWeaponName;

    protected EditText mWeaponPrice;

    protected float mCurPrice;

    protected Inventory mCurInventory;

    protected OnSellDialogListener mOnSellDialogListener;

    private InputMethodManager mInputMethodManager;

    protected Map<Long, WeaponType> mTypesMap;
    protected Map<Long, WeaponQuality> mQualitiesMap;
    protected Map<Long, WeaponState> mStatesMap;

    private TextView mTitleDialog;

    public SellInventoryDialog(Context context, Map<Long, WeaponType> typeMap, Map<Long, WeaponQuality> qualityMap,
        Map<Long, WeaponState> stateMap) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getView assigns every view field, so it must run before the listeners and filter below
        // are attached to those fields.
        setContentView(getView(context));

        setCancelable(false);

        mTypesMap = typeMap;
        mQualitiesMap = qualityMap;
        mStatesMap = stateMap;

        mButtonCancel.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mWeaponPrice.addTextChangedListener(this);
        // With (6, 2) the filter's pattern allows at most five digits before the separator and one
        // after it.
        mWeaponPrice.setFilters(new InputFilter[]{
            new DecimalDigitsInputFilter(6, 2)
        });

    }

    public void setOnSellListener(OnSellDialogListener listener) {
        mOnSellDialogListener = listener;
    }

    public void setCurInventory(Inventory inventory) {
        injectInventory(inventory);
        showKeyboard();
    }

    /**
     * The item's ids must have entries in the maps. A missing type, quality or state leaves a null
     * local, and dereferencing it below throws NullPointerException.
     */
    protected void injectInventory(Inventory curInventory) {
        mCurInventory = curInventory;

        WeaponType type = mTypesMap.get(mCurInventory.gunTypeId);
        WeaponQuality quality = mQualitiesMap.get(mCurInventory.gunTypeId);
        WeaponState state = mStatesMap.get(mCurInventory.stateId);

        ImageProvider.getInstance().show(getContext(), type.image, ImageProvider.TYPE_WEAPONS, mWeaponImage);

        String statTrackText = "";
        if (mCurInventory.isStatTrack) statTrackText = getContext().getString(R.string.is_stat_track) + " ";
        mWeaponState.setText(statTrackText + state.name);
        mQualityMark.setBackgroundColor(Color.parseColor(quality.mainHexColor));
        mWeaponName.setText(type.name);

        // mCurPrice is set directly and again through setText, whose afterTextChanged parses the
        // formatted text. For example, 12.5 is shown as "12.50" and parses back to 12.5.
        mCurPrice = mCurInventory.price;
        mWeaponPrice.setText(formatMoney(mCurInventory.price));
    }

    /**
     * Locale.US fixes the separator to '.', which Float.parseFloat in afterTextChanged accepts.
     * For example, 3.456 formats as "3.46".
     */
    protected static String formatMoney(float money) {
        return String.format(Locale.US, "%.2f", money);
    }

    protected void showKeyboard() {
        // The request is posted to the field's message queue, so it runs after the current work on
        // the UI thread rather than immediately.
        mWeaponPrice.post(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(mWeaponPrice, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button before the listener is checked, so it also closes
        // when no listener is set.
        cancel();

        if (mOnSellDialogListener == null) return;

        switch (v.getId()) {
            case R.id.button_ok:
                // mCurPrice holds the last text that parsed, which can differ from what the field
                // currently shows.
                if (mCurInventory != null) {
                    mOnSellDialogListener.onSellOk(mCurInventory, mCurPrice);
                }
                break;
            case R.id.button_cancel:
                mOnSellDialogListener.onSellCancel();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String price = s.toString();
        try {
            // Text that does not parse, such as an empty field or a lone '.', throws here and
            // leaves mCurPrice at its previous value.
            mCurPrice = Float.parseFloat(price);
            Log.d("SellInventoryDialog", "parsed "+ mCurPrice);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener who listening actions while sell
     */
    public interface OnSellDialogListener {
        /**
         * Cancel select dialog before sell item
         */
        void onSellCancel();

        /**
         * Sell approve when choose item and sale price
         * @param curInventory selected item
         * @param selectPrice price by user  when want sale item
         */
        void onSellOk(Inventory curInventory, float selectPrice);

    }

    @Override
    public void setTitle(CharSequence title) {
        // The constructor removes the window title, so the title goes to the layout's own title
        // view, which getView assigns during construction.
        mTitleDialog.setText(title);
    }

    protected View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_for_sell, null, false);
        mTitleDialog = view.findViewById(R.id.title_dialog);
        mWeaponImage = view.findViewById(R.id.weapon_image);
        mQualityMark = view.findViewById(R.id.quality_mark);
        mWeaponState = view.findViewById(R.id.weapon_state);
        mWeaponName = view.findViewById(R.id.weapon_name);
        mWeaponPrice = view.findViewById(R.id.weapon_price);
        mButtonCancel = view.findViewById(R.id.button_cancel);
        mButtonOk = view.findViewById(R.id.button_ok);

        return view;
    }


    /**
     * Limits typing in the price field with a regex built from the two digit counts. filter
     * matches the field's text as it stands before the edit (dest), not the incoming source. If
     * that text fails the pattern, the edit is replaced by an empty string; otherwise null keeps
     * the edit as typed.
     */
    private static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // The separator is escaped so that a '.' matches only itself in the regex. It is the
            // Locale.US one that formatMoney writes and Float.parseFloat reads.
            String separator = "\\" + new DecimalFormatSymbols(Locale.US).getDecimalSeparator();

            // With (6, 2) this becomes a possessive run of 0 to 5 digits with an optional
            // separator and at most one digit, or an empty alternative, or a lone optional
            // separator.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((" + separator + "[0-9]{0," + (digitsAfterZero - 1) + "})?)||(" + separator + ")?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = mPattern.matcher(dest);
            if (!matcher.matches()) return "";
            return null;
        }
    }
}
