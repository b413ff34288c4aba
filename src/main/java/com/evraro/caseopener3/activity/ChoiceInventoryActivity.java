/*
 * Lets the user select several inventory items and returns their keys to the calling activity.
 * prepareData builds the type and state maps and the filter dialog first, because the Initiator
 * given to ChoiceInventoryView reads them. The view uses that Initiator to filter items, resolve
 * type and state codes, and report cancel or confirm. Confirming finishes with RC_OK and the
 * selected keys under KEY_INVENTORY_KEYS. Cancelling finishes without setting a result.
 */
package com.evraro.caseopener3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.IFilterInventoryDialog;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.views.ChoiceInventoryView;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChoiceInventoryActivity extends BaseActivity
        implements SmallToolbar.OnSmallToolbarClickListener {

    public static final String KEY_INVENTORY_KEYS = "KEY_INVENTORY_KEYS";
    /**
     * Result code returned on confirm, carrying an ArrayList of inventory keys under
     * KEY_INVENTORY_KEYS.
     */
    public static final int RC_OK = 1000;

    private ChoiceInventoryView mInventoryView;
    private SmallToolbar mToolbar;

    private IFilterInventoryDialog mFilterDialog;

    private Map<Long, WeaponType> mTypesMap;
    private Map<Long, WeaponState> mStatesMap;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_inventory);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setCategoryText(getString(R.string.screen_choice));
        mToolbar.setLeftButtonState(SmallToolbar.LB_BACK);
        mToolbar.setRightButtonState(SmallToolbar.RB_FILTER);
        mToolbar.addOnSmallToolbarClickListener(this);

        // Has to run before setInitiator and findViews, since the Initiator's lookups use
        // mTypesMap, mStatesMap and mFilterDialog.
        prepareData();

        mInventoryView = findViewById(R.id.choiceInventoryView);
        mInventoryView.setInitiator(new ChoiceInventoryView.Initiator() {
            @Override
            public void cancelSelection() {
                onBackPressed();
            }

            @Override
            public void continueSelectedKeys(ArrayList<String> keys) {
                Intent result = new Intent();
                result.putExtra(KEY_INVENTORY_KEYS, keys);
                setResult(RC_OK, result);
                // setResult is called before finishing through onBackPressed, so the keys reach
                // the caller.
                onBackPressed();
            }

            @Override
            public boolean isSuitable(Inventory inventory) {
                // Without a filter dialog no item counts as suitable.
                return mFilterDialog != null && mFilterDialog.isSuitable(inventory);
            }

            @Override
            public WeaponType getType(long typeCode) {
                return mTypesMap.get(typeCode);
            }

            @Override
            public WeaponState getState(long stateCode) {
                return mStatesMap.get(stateCode);
            }
        });
        // Runs after setInitiator, so the view already has its Initiator when it sets up.
        mInventoryView.findViews();

    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar view, @SmallToolbar.LeftState int leftState) {
        if (leftState == SmallToolbar.LB_BACK) {
            onBackPressed();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar view, @SmallToolbar.RightState int rightState) {
        if (rightState == SmallToolbar.RB_FILTER) {
            mFilterDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each reference is checked for null before cleanup is called.
        if (mInventoryView != null) {
            mInventoryView.cleanup();
        }
        if (mToolbar != null) {
            mToolbar.removeOnSmallToolbarClickListener(this);
        }
        if (mFilterDialog != null) {
            mFilterDialog.destroy();
        }
    }

    private void prepareData() {
        List<Case> usualCases = FileTools.getCases();
        // The empty type and state lists are filled, if at all, by the FileTools prepare calls.
        // The state list then goes to the filter dialog.
        ArrayList<WeaponType> types = new ArrayList<>();
        List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        ArrayList<WeaponState> states = new ArrayList<>();

        mTypesMap = FileTools.prepareTypesMap(types);
        mStatesMap = FileTools.prepareStatesMap(states);

        mFilterDialog = new FilterInventoryDialog.Builder(this)
                .cases(usualCases)
                .category()
                .qualities(qualities)
                .states(states)
                .listener(mFilterDialogListener)
                .build2();
    }


    private FilterInventoryDialog.OnFilterDialogCancelListener mFilterDialogListener = new FilterInventoryDialog.OnFilterDialogCancelListener() {

        @Override
        public void onCancel(Map<Integer, Long> parameters, boolean isChanged) {
            Log.d(TAG, "IsChanged parameters " + isChanged);
            // The view filters its data again only when the dialog reports a change.
            if (isChanged) {
                mInventoryView.reFilterData();
            }
        }
    };

}
