/*
 * Shared presenter logic for marketplace pages. After init it holds the view and interactor,
 * receives Firebase value events for a product list, filters them and hands them to the view. Item
 * clicks open a buy dialog. The metadata maps come from the interactor, so init must run before
 * any lookup. A counter of running operations lets the interactor outlive onDestroyView until the
 * last operation reports back, while search, add button and state-saving hooks are no-ops here.
 */
package com.evraro.caseopener3.fragment.marketplace;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.dialog.DialogShowInventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseMarketPresenter
        implements MarketplaceMVP.MarketPresenter, ValueEventListener,
        DialogShowInventory.OnButtonClickListener<Product> {

    /**
     * getClass returns the runtime subclass, so each concrete presenter gets its own tag.
     */
    protected final String TAG = "TAG_" + getClass().getSimpleName();

    protected MarketplaceMVP.MarketView mView;
    protected MarketplaceMVP.MarketInteractor mInteractor;
    protected DialogShowInventory<Product> mDialogBuyProduct;
    protected Activity mActivity;

    /**
     * Counts operations started but not yet finished; incrementRunTask raises it and
     * decrementRunTasks lowers it. While it is above zero, onDestroyView keeps the interactor.
     */
    protected int countRunningOperations = 0;

    /**
     * The dialog is created here, but its button listener is attached only in init.
     */
    public BaseMarketPresenter(Activity activity, int dialogType) {
        mDialogBuyProduct = new DialogShowInventory<>(activity, dialogType);
        mActivity = activity;
    }

    @Override
    public void init(MarketplaceMVP.MarketView view, MarketplaceMVP.MarketInteractor interactor) {
        mView = view;
        mInteractor = interactor;
        mDialogBuyProduct.setOnButtonClickListener(this);
    }

    @Override
    public boolean isInitialized() {
        // False both before init and after onDestroyView, which nulls the view.
        return mView != null && mInteractor != null;
    }

    @Override
    public void updateSearchModel(MarketSearchModel model) {
        // do nothing
    }

    @Override
    public MarketSearchModel getSearchModel() {
        // do nothing
        return null;
    }

    /**
     * Drops the view and activity at once, but the interactor only when nothing is running. With 2
     * running operations it stays until the second decrementRunTasks brings the count to 0.
     */
    @Override
    public void onDestroyView() {
        mView = null;
        if (countRunningOperations <= 0) {
            mInteractor = null;
        }
        mActivity = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    @Override
    public Map<Long, WeaponType> getWeaponTypeMap() {
        return mInteractor.getWeaponTypeMap();
    }

    @Override
    public Map<Long, WeaponQuality> getQualityMap() {
        return mInteractor.getWeaponQualityMap();
    }

    @Override
    public Map<Long, WeaponState> getWeaponStateMap() {
        return mInteractor.getWeaponStateMap();
    }

    @Override
    public boolean isShowAddButton() {
        // do nothing
        return false;
    }

    @Override
    public void onAddClick(Fragment fragment) {
        // do nothing
    }

    /**
     * Type and quality are both looked up by gunTypeId, and state by stateId. Button clicks in the
     * dialog come back to this presenter through the listener set in init.
     */
    @Override
    public void onItemClick(Product product) {
        mDialogBuyProduct.inject(
                product,
                getWeaponTypeMap().get(product.gunTypeId),
                getWeaponStateMap().get(product.stateId),
                getQualityMap().get(product.gunTypeId)
        );
        mDialogBuyProduct.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Callbacks that arrive after onDestroyView are dropped, because the view is gone.
        if (!isInitialized()) {
            return;
        }

        mView.showProgress(false);
        mView.setProducts(this, getProductList(dataSnapshot));
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        if (!isInitialized()) {
            return;
        }

        mView.handleDatabaseError("Get Products", databaseError);
    }

    protected List<Product> getProductList(DataSnapshot dataSnapshot) {
        List<Product> userProducts = new ArrayList<>();

        for (DataSnapshot productData : dataSnapshot.getChildren()) {
            Product product = null;
            // A child that fails to convert is logged and then skipped, just like one that
            // converts to null.
            try {
                product = productData.getValue(Product.class);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (product == null) {
                continue;
            }

            WeaponType weaponType = getWeaponTypeMap().get(
                    product.gunTypeId
            );
            WeaponQuality weaponQuality = getQualityMap().get(
                    product.gunTypeId
            );
            WeaponState weaponState = getWeaponStateMap().get(
                    product.stateId
            );

            // Keeps only listings priced below three times the computed item price plus 0.5. If
            // the computed price is 10, the cutoff is 30.5, so a price of 30 is kept and 31 is
            // dropped.
            float threeTimePrice = 3 * CasesAppTools.price(
                    weaponType.price,
                    weaponState.factor,
                    weaponQuality.factor,
                    product.isStatTrack
            ) + 0.5f;

            if (product.marketPrice < threeTimePrice) {
                // Wrapped together with the child's key, so later heap and branch operations can
                // address this listing.
                userProducts.add(
                        new Product.EProduct(
                                productData.getKey(),
                                product
                        )
                );
            }
        }
        return userProducts;
    }

    protected void incrementRunTask() {
        ++countRunningOperations;
    }

    /**
     * Releases the interactor once the view is already destroyed and this was the last running
     * operation.
     */
    protected void decrementRunTasks() {
        --countRunningOperations;
        if (mView == null && countRunningOperations <= 0) {
            mInteractor = null;
        }
    }
}
