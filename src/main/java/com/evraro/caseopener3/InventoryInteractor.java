/*
 * Keeps a live list of the signed-in user's inventory items from a Firebase query ordered by
 * qualityId, and passes each refresh to an InventoryListener. onCreate must run first: it stores
 * the listener, attaches this object to the query and loads the saved jackpot items, which are
 * then left out of the list. onDataChange rebuilds the list and records its hash, and
 * checkInventories uses that hash to re-attach the query when the list has been altered. onDestroy
 * detaches and drops the listener.
 */
package com.evraro.caseopener3;

import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragment;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragmentModel;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.SerializableManager;

import java.util.ArrayList;
import java.util.List;

public class InventoryInteractor implements ValueEventListener {
    private InventoryListener mListener;
    private Query mQueryInventories;
    private List<Inventory> mInventories = new ArrayList<>();
    /**
     * Items found in the saved jackpot state; onDataChange skips any item that contains() matches
     * by equals.
     */
    private List<Inventory> mJackpotExceptions;

    /**
     * Hash of mInventories taken at the end of the last onDataChange; it stays null until the
     * first snapshot arrives.
     */
    private String mHashInventories;

    public void onCreate(@NonNull InventoryListener listener) {
        onCreate(listener, getDefaultQuery());
    }

    public void onCreate(@NonNull InventoryListener listener, @NonNull Query queryInventories) {
        mListener = listener;
        mQueryInventories = queryInventories;
        mQueryInventories.addValueEventListener(this);

        mJackpotExceptions = new ArrayList<>();
        JackpotFragmentModel jackPotFragmentModel = SerializableManager.readSerializable(
                CasesApp.getInstance(),
                JackpotFragment.JACKPOT_STATE
        );

        if (jackPotFragmentModel != null) {
            mJackpotExceptions.addAll(jackPotFragmentModel.getInventories());
        }
    }

    public void onDestroy() {
        mQueryInventories.removeEventListener(this);
        mListener = null;
    }

    public void forceUpdate() {
        // Removing and re-adding the listener makes the query deliver its current value to
        // onDataChange again.
        mQueryInventories.removeEventListener(this);
        mQueryInventories.addValueEventListener(this);
    }

    public boolean checkInventories() {
        String newHash = CasesAppTools.generateMD5FromInventories(mInventories);
        // A null hash never matches, so the method then forces an update and returns false.
        if ((newHash != null) && newHash.equals(mHashInventories)) {
            return true;
        }

        // inventories have changed
        forceUpdate();
        return false;
    }

    public List<Inventory> getInventories() {
        // Returns the live list, not a copy, which each onDataChange clears and refills in place.
        return mInventories;
    }

    protected Query getDefaultQuery() {
        return FirebaseDatabase.getInstance()
                .getReference("user-inventories")
                .child(getUid())
                .orderByChild("qualityId");
    }

    protected String getUid() {
        // getCurrentUser is null when nobody is signed in, so this needs a signed-in user.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        mInventories.clear();
        for (DataSnapshot inventorySnapshot : dataSnapshot.getChildren()) {
            String uniq = inventorySnapshot.getKey();
            Inventory inventory = inventorySnapshot.getValue(Inventory.class);
            // Pairs the child key with its value so each item keeps its database key.
            Inventory.EInventory item = new Inventory.EInventory(uniq, inventory);
            if(!mJackpotExceptions.contains(item))
                mInventories.add(item);
        }

        mHashInventories = CasesAppTools.generateMD5FromInventories(mInventories);

        // The listener is null after onDestroy, so late callbacks are ignored.
        if (mListener != null)
            mListener.updateInventories(mInventories);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        if (mListener != null)
            mListener.onError(databaseError);
    }

    public interface InventoryListener {
        void updateInventories(List<Inventory> inventories);

        void onError(DatabaseError databaseError);

        void showProgress(boolean show);
    }
}
