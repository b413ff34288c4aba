/*
 * Fragment base that owns an InventoryInteractor and serves as its listener, so subclasses get
 * inventory data and progress handling without wiring it themselves. The interactor is built in
 * the constructor, started in onActivityCreated with the query from makeQuery, and released in
 * onDestroy. Progress and error callbacks go to the BaseFragment helpers, which do nothing once
 * the fragment is detached. Subclasses can override makeQuery to change what is loaded.
 */
package com.evraro.caseopener3.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.InventoryInteractor;
import com.evraro.caseopener3.model.Inventory;

import java.util.List;

/**
 * Wraps communication with {@link InventoryInteractor}.
 */
abstract public class BaseInventoryFragment extends BaseFragment implements InventoryInteractor.InventoryListener {

    private InventoryInteractor mInventoryInteractor;

    public BaseInventoryFragment() {
        mInventoryInteractor = new InventoryInteractor();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // makeQuery is called here, once the fragment has an activity, rather than in the
        // constructor; it relies on getUid, so a signed-in user is required.
        mInventoryInteractor.onCreate(this, makeQuery());
    }

    @Override
    public void onDestroy() {
        // The interactor is released before super.onDestroy passes this fragment to the app's
        // reference watcher.
        mInventoryInteractor.onDestroy();
        super.onDestroy();
    }

    protected void forceUpdate() {
        mInventoryInteractor.forceUpdate();
    }

    protected boolean checkInventories() {
        return mInventoryInteractor.checkInventories();
    }

    @Override
    public void showProgress(boolean shown) {
        if (shown) {
            showProgressDialog();
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public void onError(DatabaseError error) {
        handleDatabaseError("Get Inventories", error);
    }

    protected List<Inventory> getInventories() {
        return mInventoryInteractor.getInventories();
    }

    /**
     * Default source is the current user's node under "user-inventories", ordered by each child's
     * "qualityId".
     */
    protected Query makeQuery() {
        return FirebaseDatabase
                .getInstance()
                .getReference("user-inventories")
                .child(getUid())
                .orderByChild("qualityId");
    }

}
