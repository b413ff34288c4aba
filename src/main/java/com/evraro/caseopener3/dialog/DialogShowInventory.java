/*
 * Shows one inventory item (image, quality background, state, name and price) in a dialog whose OK
 * label and behaviour depend on the mode passed to the constructor: share, buy, dismiss or sell.
 * The constructor builds the view and sets the OK label per mode, then inject() fills it with the
 * item. In sell mode inject() also turns the price into an editable field guarded by an input
 * filter and a NumberTextWatcher, and opens the soft keyboard. onClick dispatches OK by mode to
 * sharing, the click listener, or the sell listener with the edited price, and every click closes
 * the dialog; onStop detaches the sell-mode listeners.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CommonUtils;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.Locale;
import java.util.regex.Pattern;

public class DialogShowInventory<T extends Inventory> extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final int TYPE_SHARE = 1;
    public static final int TYPE_BUY = 2;
    public static final int TYPE_DISMISS = 3;
    public static final int TYPE_SELL = 4;

    private OnButtonClickListener<T> onButtonClickListener;
    private OnButtonSellListener onButtonSellListener;

    private View mMainView;
    private TextView mTitle;

    private ImageView mWeaponImage;
    private TextView mWeaponStateText;
    private TextView mWeaponNameText;
    private TextView mWeaponPriceText;
    private EditText mWeaponPriceEdit;
    /**
     * This is created by inject() in sell mode, and its mCurPrice is the price OK reports to the
     * sell listener.
     */
    private NumberTextWatcher mTextWatcher;
    private TextView mButtonCancel;
    private TextView mButtonOk;
    private T mInventory;
    private WeaponType mWeaponType;
    private WeaponState mWeaponState;
    private int mDialogType;

    private InputMethodManager mInputMethodManager;
    /**
     * This is only created in sell mode, as is mInputMethodManager, and only the sell paths in
     * inject() and onClick use them.
     */
    private DecimalDigitsInputFilter mInputFilter;

    public DialogShowInventory(Context context) {
        this(context, TYPE_SHARE);
    }

    public DialogShowInventory(Context context, int dialogType) {
        super(context);
        mDialogType = dialogType;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
    }

    public void setOnButtonClickListener(OnButtonClickListener<T> onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setOnButtonSellListener(OnButtonSellListener onButtonSellListener) {
        this.onButtonSellListener = onButtonSellListener;
    }

    /**
     * This must run after construction and before the user presses OK, since onClick and
     * shareInventory read the fields set here.
     */
    public void inject(T inventory, WeaponType weaponType, WeaponState weaponState, WeaponQuality quality) {
        mInventory = inventory;
        mWeaponType = weaponType;
        mWeaponState = weaponState;

        ImageProvider.getInstance().show(getContext(), weaponType.image, ImageProvider.TYPE_WEAPONS, mWeaponImage);
        mWeaponImage.setBackgroundResource(quality.getBack());

        String stText = inventory.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";

        mWeaponStateText.setText(stText + weaponState.name);
        // A name like "A | B" is split onto two lines at the separator.
        mWeaponNameText.setText(weaponType.name.replace(" | ", "\n"));

        // Products show their market price; other inventory entries show their stored price.
        float price = inventory instanceof Product
                ? ((Product) inventory).marketPrice
                : inventory.price;

        String formattedPrice = formatPrice(price);

        if (mDialogType == TYPE_SELL) {

            mTextWatcher = new NumberTextWatcher(price);
            // Filters are cleared before setText so the formatted price is written without the
            // digit filter, and all text is then selected so the first keystroke replaces it.
            mWeaponPriceEdit.setFilters(new InputFilter[] {});
            mWeaponPriceEdit.addTextChangedListener(mTextWatcher);
            mWeaponPriceEdit.setText(formattedPrice);
            mWeaponPriceEdit.selectAll();
            // The filter is installed only after the initial text is in place, and this flag lets
            // the first change after that through without the pattern check.
            mInputFilter.isFirstNumber = true;
            mWeaponPriceEdit.setFilters(new InputFilter[] { mInputFilter });
            mWeaponPriceEdit.setOnEditorActionListener(this);

            showKeyboard();

        } else {
            mWeaponPriceText.setText(formattedPrice);
        }
    }

    @Override
    protected void onStop() {
        // mTextWatcher is only set by inject(), so a sell dialog that was never injected has
        // nothing to detach.
        if (mDialogType == TYPE_SELL && mTextWatcher != null) {
            mWeaponPriceEdit.setOnEditorActionListener(null);
            mWeaponPriceEdit.removeTextChangedListener(mTextWatcher);
        }

        super.onStop();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Posting the click lets the editor action finish before OK hides the keyboard, calls the
        // listener and cancels; returning true marks the action as handled.
        if (actionId == R.id.ime_done || actionId == EditorInfo.IME_ACTION_DONE) {
            mButtonOk.post(new Runnable() {
                @Override
                public void run() {
                    onClick(mButtonOk);
                }
            });

            return true;
        }

        return false;

    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_invenory, null);

        mMainView = view.findViewById(R.id.top_panel);
        mTitle = (TextView) view.findViewById(R.id.title);
        mWeaponImage = (ImageView) view.findViewById(R.id.gun_image);
        mWeaponStateText = (TextView) view.findViewById(R.id.gun_state);
        mWeaponNameText = (TextView) view.findViewById(R.id.gun_name);
        mWeaponPriceText = (TextView) view.findViewById(R.id.gun_price);
        mWeaponPriceEdit = (EditText) view.findViewById(R.id.gun_price_edit);
        mButtonCancel = (TextView) view.findViewById(R.id.button_cancel);
        mButtonOk = (TextView) view.findViewById(R.id.button_ok);

        switch (mDialogType) {
            case TYPE_SHARE:
                mButtonOk.setText(R.string.sharing_title);
                break;
            case TYPE_BUY:
                mButtonOk.setText(R.string.button_buy);
                break;
            case TYPE_DISMISS:
                mButtonOk.setText(R.string.button_dismiss);
                break;
            case TYPE_SELL:
                mButtonOk.setText(R.string.dialog_button_sell);
                // Sell mode swaps the read-only price label for the edit field.
                mWeaponPriceText.setVisibility(View.GONE);
                mWeaponPriceEdit.setVisibility(View.VISIBLE);
                mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputFilter = new DecimalDigitsInputFilter(6, 2);
                break;
        }

        // The title is shown only in share mode, where the top panel is captured as the shared
        // image.
        if (mDialogType != TYPE_SHARE) {
            mTitle.setVisibility(View.GONE);
        }

        mButtonCancel.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            switch (mDialogType) {
                case TYPE_SHARE:
                    shareInventory();
                    break;
                case TYPE_BUY:
                case TYPE_DISMISS:
                    if (this.onButtonClickListener != null)
                        onButtonClickListener.onOkClick(mInventory);
                    break;
                case TYPE_SELL:
                    hideKeyboard();
                    if (this.onButtonSellListener != null)
                        onButtonSellListener.onSellClick(mInventory, mTextWatcher.mCurPrice);
                    break;
            }
        }

        // This is reached for both buttons, so Cancel only closes the dialog and OK closes it
        // after its mode action.
        cancel();
    }

    private void shareInventory() {
        String imagePath = CommonUtils.saveImage(mMainView);

        // When the image cannot be saved nothing is shared, but onClick still closes the dialog.
        if (imagePath == null)
            return;

        String stText = mInventory.isStatTrack ? " " + getContext().getString(R.string.is_stat_track) + " " : "";

        // The shared text reads as the weapon name, the stat-track label if the item has one, then
        // the state name.
        String weaponName = mWeaponType.name +
                stText +
                " " + mWeaponState.name;

        CommonUtils.share(imagePath,
                getContext().getString(R.string.sharing_title),
                getContext().getString(R.string.sharing_message, weaponName),
                getContext());
    }

    public interface OnButtonClickListener<E> {
        void onOkClick(E item);
    }

    public interface OnButtonSellListener {
        void onSellClick(Inventory inventory, float price);
    }

    public static class NumberTextWatcher implements TextWatcher {
        public float mCurPrice;
        public final float maxPrice;

        public NumberTextWatcher(float price) {
            // The cap is three times the starting price rounded to two decimals, so a price of
            // 4.20 allows at most 12.60.
            maxPrice = Float.parseFloat(formatPrice(3 * price));
            mCurPrice = price;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit made in this method re-enters it before the edit call returns, so the
            // field is normalised pass by pass.
            try {
                int len =s.length();

                if (len == 0) {
                    // An emptied field becomes "0", and the re-entered pass parses it as 0.
                    s.append('0');
                    return;
                } else if (len == 1 && s.charAt(0) == '.') {
                    s.replace(0, 1, "0.");
                    return;
                } else {
                    // Strip leading zeros unless the text starts with "0."
                    if (s.length() > 1 && s.charAt(1) != '.') {
                        // Counting leading zeros turns "007" into "7", "00.5" into ".5" (which
                        // parses as 0.5), and "000" into empty text, which the next pass turns
                        // into "0".
                        int counter = 0;

                        for (int i = 0; i < s.length(); i++) {
                            if (s.charAt(i) == '0') {
                                counter++;
                            } else {
                                break;
                            }
                        }

                        if (counter > 0) {
                            s.delete(0, counter);
                        }
                    }
                }

                // If parsing fails, the exception is caught below and mCurPrice keeps its previous
                // value.
                mCurPrice = Float.parseFloat(s.toString());

                if (mCurPrice > maxPrice) {
                    // With a cap of 12.60, typing 13 rewrites the field to "12.60".
                    s.replace(0, s.length(), formatPrice(maxPrice));
                } else {
                    Log.d("TAG_" + this.getClass().getSimpleName(), "Cur price " + mCurPrice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // With 6 and 2 this accepts up to five digits with an optional dot and at most one
            // more digit, or an empty string, or a lone dot.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0,"
                    + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        // Lets the first change (the initial price) pass unchecked
        boolean isFirstNumber;

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned destination, int destinationStart, int destinationEnd) {

            Log.d("TAG_DigitsInputFilter", source + " " + destination);

            if (isFirstNumber) {
                isFirstNumber = false;

                return null;
            }

            // The pattern is checked against the text before the change, so it limits how far a
            // value can grow. For example, "12.5" matches and one more digit is accepted, while
            // "12.55" does not and the inserted text is replaced by nothing. Deletions have an
            // empty source, so returning "" still lets them happen.
            return !destination.toString().matches(mPattern.pattern()) ? "" : null;
        }
    }

    protected void showKeyboard() {
        // Posting runs the request on the UI thread after the current setup work finishes.
        mWeaponPriceEdit.post(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(mWeaponPriceEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    protected void hideKeyboard() {
        mWeaponPriceEdit.post(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.hideSoftInputFromWindow(mWeaponPriceEdit.getWindowToken(), 0);
            }
        });
    }

    private static String formatPrice(float price) {
        // Locale.US gives ASCII digits and a dot in every locale, so Float.parseFloat reads
        // "12.50" back as 12.5.
        return String.format(Locale.US, "%.2f", price)
                .replace(",", ".")
                .replace("\n", "");
    }
}
