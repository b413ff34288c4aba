/*
 * Lets the user pick an inventory item and list it for sale in the Firebase "marketplace" node.
 * InventoryInteractor loads the user's inventories and calls back through showProgress,
 * updateInventories and onError; each load and each changed filter runs filterInventory, which
 * passes the interactor's list through the filter dialog's parameters into the grid adapter.
 * Tapping a cell fills DialogShowInventory from the lookup maps built in initViews, and its sell
 * button calls onSellClick. onSellClick removes the item from "user-inventories" and then writes
 * the product under two marketplace paths. After a successful listing, leaving the screen returns
 * RESULT_OK so the caller can reload.
 */
package com.evraro.caseopener3.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evraro.caseopener3.InventoryInteractor;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.adapter.InventoryAdapter;
import com.evraro.caseopener3.dialog.DialogShowInventory;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.FilterInventoryDialog2;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponClass;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceForSellActivity extends BaseActivity
        implements SmallToolbar.OnSmallToolbarClickListener, AdapterView.OnItemClickListener,
        DialogShowInventory.OnButtonSellListener, InventoryInteractor.InventoryListener{

    /**
     * Has the value 1, not the platform's Activity.RESULT_OK, so a caller has to compare against
     * this constant.
     */
    public static final int RESULT_OK = 1;


    private DialogShowInventory<Inventory> mSellInventoryDialog;
    private FilterInventoryDialog2 mFilterDialog;

    private SmallToolbar mSmallToolbar;
    private InventoryAdapter<Inventory> mInventoryAdapter;

    /**
     * All four maps are filled once in initViews. They are keyed by ids stored on Inventory:
     * states by stateId, types and qualities both by gunTypeId, and classes by the weapon type's
     * id.
     */
    private Map<Long, WeaponState> mStatesMap;
    private Map<Long, WeaponType> mTypesMap;
    private Map<Long, WeaponQuality> mQualitiesMap;
    private Map<Long, WeaponClass> mClassesMap;

    private InventoryInteractor inventoryInteractor = new InventoryInteractor();

    private GridView mInventoryGrid;
    /**
     * Set only after a product reaches the marketplace. onBackPressed reads it to decide whether
     * to return a result.
     */
    private boolean isRefresh = false;

    ///////////////////////////////////////////////////////////////////////////
    // OVERRIDE METHODS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_for_sell);

        // initViews has to run before the interactor starts. updateInventories and onError use the
        // adapter and the filter dialog that it creates.
        initViews();

        inventoryInteractor.onCreate(this);
    }

    @Override
    protected boolean isInitAd() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCurrentScreen(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the toolbar, the sell dialog and the interactor, so no
        // callback reaches a destroyed screen.
        mSmallToolbar.removeOnSmallToolbarClickListener(this);
        mFilterDialog.destroy();
        mSellInventoryDialog.setOnButtonSellListener(null);
        inventoryInteractor.onDestroy();
        super.onDestroy();
    }

    private void initViews() {
        mSmallToolbar = findViewById(R.id.toolbar);
        mSmallToolbar.addOnSmallToolbarClickListener(this);
        mSmallToolbar.setLeftButtonState(SmallToolbar.LB_BACK);
        mSmallToolbar.setRightButtonState(SmallToolbar.RB_SORT);
        mSmallToolbar.setCategoryText(getString(R.string.menu_inventory));

        // These lists start empty and go to the FileTools prepare methods. The same list objects
        // are later handed to the filter dialog, so it sees whatever those methods put in them.
        ArrayList<WeaponType> types = new ArrayList<>();
        ArrayList<WeaponQuality> qualities = new ArrayList<>();
        ArrayList<WeaponState> states = new ArrayList<>();

        List<WeaponClass> classes = FileTools.getWeaponClasses();

        mTypesMap = FileTools.prepareTypesMap(types);
        mQualitiesMap = FileTools.prepareQualitiesMap(types, qualities);
        mStatesMap = FileTools.prepareStatesMap(states);
        mClassesMap = FileTools.prepareWeaponClasses(types, classes);

        // Starts with an empty list. Rows appear only once filterInventory runs.
        mInventoryAdapter = new InventoryAdapter<>(this, mTypesMap, mQualitiesMap, new ArrayList<>());
        mInventoryAdapter.setShowPrice(true);

        mInventoryGrid = findViewById(R.id.inventories_grid);
        mInventoryGrid.setAdapter(mInventoryAdapter);
        mInventoryGrid.setOnItemClickListener(this);
        setMainLayoutForSnack(mInventoryGrid);

        mFilterDialog = new FilterInventoryDialog.Builder(this)
                .cases(FileTools.getCases())
                .category()
                .qualities(qualities)
                .states(states)
                .listener(mFilterDialogListener)
                .build2();
        mSellInventoryDialog = new DialogShowInventory<>(this, DialogShowInventory.TYPE_SELL);
        mSellInventoryDialog.setOnButtonSellListener(this);
        // Stays visible until the first filterInventory or onError hides it.
        showProgressDialog();
    }

    /**
     * Rebuilds the grid from the interactor's full list each time, so earlier filtering is never
     * compounded. If no item matches, the grid is left empty. It always hides the progress dialog,
     * which also ends the loading state started in initViews.
     */
    private void filterInventory() {
        List<Inventory> oldValues = inventoryInteractor.getInventories();
        List<Inventory> newValue = new ArrayList<>();
        for (Inventory value : oldValues) {
            if (ParamValue.isSuitable(value, mFilterDialog.getParameters())) {
                newValue.add(value);
            }
        }
        mInventoryAdapter.clear();
        mInventoryAdapter.addAll(newValue);
        hideProgressDialog();
    }

    ///////////////////////////////////////////////////////////////////////////
    // CLICK LISTENERS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onToolbarLeftClicked(SmallToolbar view, @SmallToolbar.LeftState int leftState) {
        if (leftState == SmallToolbar.LB_BACK) {
            onBackPressed();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar view, @SmallToolbar.RightState int rightState) {
        if(rightState == SmallToolbar.RB_SORT) {
            mFilterDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the dialog is open, so a second tap cannot load another item into
        // it.
        if (mSellInventoryDialog.isShowing()) {
            return;
        }
        Inventory inventory = mInventoryAdapter.getItem(position);

        mSellInventoryDialog.inject(inventory,
                mTypesMap.get(inventory.gunTypeId),
                mStatesMap.get(inventory.stateId),
                mQualitiesMap.get(inventory.gunTypeId));
        mSellInventoryDialog.show();
    }

    @Override
    public void onSellClick(final Inventory inventory, float price) {
        if (price == 0) {
            showSnackBar(R.string.price_cant_be_null, SNACK_BAR_TYPE_NEUTRAL);
            return;
        }
        // When the interactor's check fails, nothing is removed or written and the user is asked
        // to retry.
        if (!inventoryInteractor.checkInventories()) {
            showSnackBar(R.string.try_again, SNACK_BAR_TYPE_NEUTRAL);
            return;
        }
        WeaponType weaponType = mTypesMap.get(inventory.gunTypeId);
        WeaponState weaponState = mStatesMap.get(inventory.stateId);
        WeaponClass weaponClass = mClassesMap.get(weaponType.id);
        // Keeps the trimmed text after the first '|'. For example, "AK-47 | Redline" gives
        // "Redline". A name without '|' throws ArrayIndexOutOfBoundsException here.
        String shortName = weaponType.name.split("\\|")[1].trim();
        final Product product = new Product(inventory,
                getUid(),
                price,
                weaponClass.weaponClassId,
                shortName);
        final long start = System.currentTimeMillis();
        showProgressDialog();
        // The item is removed from the inventory before it is listed. If the marketplace write
        // fails, the inventory entry is written back under its key.
        DatabaseReference inventoriesRef = FirebaseDatabase.getInstance().getReference("user-inventories");
        // These outer listeners are registered with the activity, so the Tasks API drops them when
        // the activity stops. The inner marketplace listeners are not bound to it.
        inventoriesRef.child(getUid()).child(inventory.getKey()).removeValue()
                .addOnSuccessListener(this, aVoid -> {
                    long finish = System.currentTimeMillis();
                    Log.d(TAG, "Success remove inventory " + (finish - start));
                    // This also hides the progress dialog, so the dialog disappears before the
                    // marketplace write below has finished.
                    filterInventory();
                    DatabaseReference marketplaceRef = FirebaseDatabase.getInstance().getReference("marketplace");

                    // push() creates a unique key locally without a network round trip. The same
                    // key is used for both marketplace paths.
                    String uniqueKey = marketplaceRef.child("heap").push().getKey();
                    // The branch depends on the StatTrak flag and the state name. It is joined
                    // directly to the key, with no separator added here.
                    String branch = MarketSearchModel.getBranch(product.isStatTrack, weaponState.name);
                    Log.d(TAG, "removed " + inventory.getKey() + " added " + branch + uniqueKey + "\n" + weaponClass.weaponClassId + " " + shortName);
                    Map<String, Object> productValues = product.toMap();

                    Map<String, Object> childUpdates = new HashMap<>();
                    // Both paths go into one updateChildren call, which Firebase applies
                    // atomically. Either both copies of the listing exist or neither does.
                    childUpdates.put("/heap/" + uniqueKey, productValues);
                    childUpdates.put(branch + uniqueKey, productValues);

                    marketplaceRef.updateChildren(childUpdates)
                            .addOnSuccessListener(aVoid1 -> {
                                hideProgressDialog();
                                isRefresh = true;
                                long finishAdded = System.currentTimeMillis();
                                Log.d(TAG, "Success add to market " + (finishAdded - finish));
                                showSnackBar(R.string.success_check_your_sell_listings, SNACK_BAR_TYPE_SUCCESS);
                            })
                            .addOnFailureListener(e -> {
                                // Rolls back by writing the inventory map under its original key.
                                // The result of this write is not observed.
                                inventoriesRef.child(getUid()).child(inventory.getKey()).setValue(inventory.toMap());
                                hideProgressDialog();
                                Log.e(TAG, "Error, can't add product to market" + e.getMessage());
                                showSnackBar(R.string.unknown_error, SNACK_BAR_TYPE_NEUTRAL);
                            });
                })
                .addOnFailureListener(ChoiceForSellActivity.this, e -> {
                    // Removal failed, so nothing was written to the marketplace and the item stays
                    // in the inventory.
                    hideProgressDialog();
                    Log.e(TAG, "Error, can't remove inventory " + e.getMessage());
                    showSnackBar(R.string.unknown_error, SNACK_BAR_TYPE_NEUTRAL);
                });
    }

    @Override
    public void onBackPressed() {
        // Both the system back button and the toolbar back button come through here. The result is
        // set only when at least one sale succeeded.
        if (isRefresh) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /////////////////////////////////////////////////////
    // IMPLEMENTS INVENTORY INTERACTOR
    ////////////////////////////////////////////////////
    @Override
    public void showProgress(boolean show) {
        if (show) {
            showProgressDialog();
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public void updateInventories(List<Inventory> inventories) {
        filterInventory();
    }

    @Override
    public void onError(DatabaseError error) {
        hideProgressDialog();
        handleDatabaseError("Get Inventory", error);
        // After a load error the grid is emptied rather than left showing stale items.
        mInventoryAdapter.clear();
    }


    /////////////////////////////////////////////////////
    // FILTER DIALOG
    ////////////////////////////////////////////////////

    private FilterInventoryDialog.OnFilterDialogCancelListener mFilterDialogListener = (parameters, isChanged) -> {
        if (isChanged) {
            filterInventory();
        }
    };
}
