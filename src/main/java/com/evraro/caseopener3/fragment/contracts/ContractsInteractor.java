/*
 * Firebase helpers for the contracts screen: a reference to the current user's node under
 * users/<uid>, and removal of one item at user-inventories/<uid>/<key>, whose returned Task
 * reports when the delete finishes. initData runs in the constructor, and onDestroy does nothing.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evraro.caseopener3.fragment.BaseInteractor;

public class ContractsInteractor extends BaseInteractor {

    private final String TAG = "TAG_" + getClass().getSimpleName();

    public ContractsInteractor() {
        super();
        initData();
    }

    public DatabaseReference getUser() {
        return FirebaseDatabase.getInstance()
                .getReference("users")
                .child(getUid());
    }

    public Task removeInventory(String inventoryKey) {
        return FirebaseDatabase.getInstance()
                .getReference("user-inventories")
                .child(getUid())
                .child(inventoryKey)
                .removeValue();
    }

    public void onDestroy(Context context) {

    }
}
