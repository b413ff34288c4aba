package com.evraro.caseopener3.fragment.marketplace;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.fragment.BaseInteractor;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponState;

import java.util.HashMap;
import java.util.Map;

public class MarketInteractor extends BaseInteractor implements MarketplaceMVP.MarketInteractor {

    /**
     * Default constructor
     */
    public MarketInteractor() {
        initData();
    }

    /**
     * get Products query
     *
     * @param model {@link MarketSearchModel} with filter options
     * @return Firebase query
     */
    @Override
    public Query getProducts(MarketSearchModel model) {
        return model.makeQuery(getMarketReference());
    }

    /**
     * Get all Product of user
     *
     * @return Firebase query
     */
    @Override
    public Query getOwnProducts() {
        return getMarketReference().child("heap").orderByChild("owner").equalTo(getUid());
    }

    /**
     * Get product from firebase by key
     *
     * @param productKey key of product
     * @return Firebase reference to Product
     */
    @Override
    public DatabaseReference getProductFromHeap(String productKey) {
        return getMarketReference().child("heap").child(productKey);
    }

    /**
     * Get product from branches
     *
     * @param product Products
     * @return Firebase reference to Product
     */
    @Override
    public DatabaseReference getProductByBranch(Product.EProduct product) {
        return getProductReferenceByBranch(product);
    }

    /**
     * Get database reference the current signed user
     *
     * @return {@link DatabaseReference} reference to the current user
     */
    @Override
    public DatabaseReference getUser() {
        return getUserReference();
    }

    /**
     * Remove product from heap
     *
     * @param product Firebase product
     * @return Firebase {@link Task}
     */
    @Override
    public Task removeProductFromHeap(Product.EProduct product) {
        Log.d(TAG, "remove from heap task " + product.getKey());
        return getMarketReference().child("heap").child(product.getKey()).removeValue();
    }

    /**
     * Buy product
     *
     * @param product {@link Product.EProduct} to buy
     * @return Firebase {@link Task}
     */
    @Override
    public Task buyProduct(Product.EProduct product) {

        Map<String, Object> childUpdates = new HashMap<>();

        String key = getUserInventoriesReference().push().getKey();

        Inventory inventory = new Inventory(product);

        childUpdates.put(getUserInventoriesPath() + key, inventory.toMap());

        childUpdates.put(getHeapPath() + product.getKey(), product.toMap());
        childUpdates.put(getProductPathByBranch(product), null);

        // Taken off the balance the server holds, so a change since the buyer's balance was read stays.
        childUpdates.put(getUserPath() + "money", ServerValue.increment(-product.marketPrice));

        return FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
    }

    /**
     * Dismiss product
     *
     * @param product dismissed product
     * @return Firebase {@link Task}
     */
    @Override
    public Task dismissProduct(Product product) {

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put(getProductPathByBranch(product), null);
        childUpdates.put(getHeapPath() + product.getKey(), null);

        String key = getUserInventoriesReference().push().getKey();
        Inventory inventory = new Inventory(product);

        childUpdates.put(getUserInventoriesPath() + key, inventory.toMap());

        return FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
    }

    /* HELPFUL */

    private DatabaseReference getProductReferenceByBranch(Product product) {
        return FirebaseDatabase.getInstance().getReference(getProductPathByBranch(product));
    }

    private String getProductPathByBranch(Product product) {
        String stateKey = getWeaponStateMap().get(product.stateId).name;

        String branch = MarketSearchModel
                .getBranch(product.isStatTrack, stateKey);
        return "/marketplace" + branch + product.getKey();
    }

    private DatabaseReference getUserInventoriesReference() {
        return FirebaseDatabase.getInstance().getReference(getUserInventoriesPath());
    }

    private String getUserInventoriesPath() {
        return "/user-inventories/" + getUid() + "/";
    }

    private DatabaseReference getMarketReference() {
        return FirebaseDatabase.getInstance().getReference("marketplace");
    }

    private String getHeapPath() {
        return "/marketplace/heap/";
    }

    private DatabaseReference getUserReference() {
        return FirebaseDatabase.getInstance().getReference(getUserPath());
    }

    private String getUserPath() {
        return "/users/" + getUid() + "/";
    }
}
