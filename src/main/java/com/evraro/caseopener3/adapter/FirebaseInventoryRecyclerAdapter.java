/*
 * Keeps a RecyclerView in step with a Firebase query. The constructor registers the adapter as a
 * value listener at once. Each onDataChange rebuilds the whole list from the snapshot's children,
 * reversed, and reFilterInventories copies into the shown list only the items that filter does not
 * reject. Binding and item count read only the shown list. Subclasses fill each holder in
 * populateViewHolder and may override filter, and cleanup must be called to stop receiving
 * updates.
 */
package com.evraro.caseopener3.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.viewholders.InventoryViewHolder;
import com.evraro.caseopener3.model.Inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter class for inventory RecyclerView.
 * Displays all inventory contained in the inventory query.
 */

public abstract class FirebaseInventoryRecyclerAdapter extends RecyclerView.Adapter<InventoryViewHolder>
        implements ValueEventListener {

    private Query mInventoryQuery;
    private List<Inventory> mInventories = new ArrayList<>();
    /**
     * Subset of mInventories that is actually bound; positions passed to onBindViewHolder index
     * this list.
     */
    private List<Inventory> mShowingInventories = new ArrayList<>();


    public FirebaseInventoryRecyclerAdapter(Query mInventoryQuery) {
        this.mInventoryQuery = mInventoryQuery;

        this.mInventoryQuery.addValueEventListener(this);
    }

    public void cleanup() {
        mInventoryQuery.removeEventListener(this);
    }

    @Override
    public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new InventoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InventoryViewHolder viewHolder, int position) {
        Inventory model = mShowingInventories.get(position);
        populateViewHolder(viewHolder, model, position);
    }

    @Override
    public int getItemCount() {
        return mShowingInventories.size();
    }

    protected abstract void populateViewHolder(InventoryViewHolder viewHolder, Inventory model, int position);

    /**
     * Database errors are ignored; the list keeps the last data it received.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        mInventories.clear();
        for (DataSnapshot inv : dataSnapshot.getChildren()) {
            // Each child is wrapped together with its snapshot key, so the key stays attached to
            // the item for later lookups.
            Inventory.EInventory eInventory = new Inventory.EInventory(inv.getKey(),
                    inv.getValue(Inventory.class));
            mInventories.add(eInventory);
        }
        // Reverses the query's order, so the last child in the snapshot is shown first.
        Collections.reverse(mInventories);
        reFilterInventories();
    }

    /**
     * Public so callers can rerun it after their filter criteria change; it works from the cached
     * mInventories without a new query and redraws the whole list.
     */
    public void reFilterInventories() {
        mShowingInventories.clear();
        for (Inventory inventory : mInventories) {
            if (!filter(inventory)) {
                mShowingInventories.add(inventory);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returning true hides the item; the default keeps every item.
     */
    protected boolean filter(Inventory inventory) {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.layout_grid_gun_item;
    }
}
