/*
 * Lets the signed-in user pick up to ten items from their Firebase inventory and hands the chosen
 * keys to an Initiator. findViews must be called once before use: it inflates the layout, wires
 * the reset and continue buttons and builds a price-ordered adapter. The selection lives in
 * mSelectedItems, keyed by inventory key. Binding, row taps, reset and the summary labels all read
 * or change that one map. The Initiator supplies type and state lookups and decides which items
 * are eligible. Without it, rows are not bound and every item is filtered out.
 */
package com.evraro.caseopener3.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.FirebaseInventoryRecyclerAdapter;
import com.evraro.caseopener3.adapter.viewholders.InventoryViewHolder;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragment;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragmentModel;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.SerializableManager;
import com.evraro.caseopener3.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceInventoryView extends LinearLayout {
    /**
     * Once this many keys are selected, taps on unselected rows change nothing. The same value is
     * the denominator in the counter label.
     */
    private static final int MAX_SELECT_ITEMS = 10;
    TextView btnContinue;
    View btnReset;
    FirebaseInventoryRecyclerAdapter mAdapter;
    Initiator mInitiator;
    RecyclerView mInventoryGrid;
    GridLayoutManager mLayoutManager;
    /**
     * Filled once in findViews from the saved jackpot state. filter checks it with List.contains,
     * so matching relies on Inventory's equals.
     */
    List<Inventory> mForOfflineJackpot = new ArrayList<>();
    /**
     * Keyed by inventory key, so one item can't be selected twice. Because it is a HashMap, the
     * keys passed on by continue have no fixed order.
     */
    Map<String, Inventory> mSelectedItems = new HashMap<>();
    TextView mTextBank;
    TextView mTextItems;

    public ChoiceInventoryView(Context context) {
        super(context);
    }

    public ChoiceInventoryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChoiceInventoryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * After this, populateViewHolder returns without binding and filter excludes every item until
     * setInitiator is called again.
     */
    public void cleanup(){
        mInitiator = null;
        if(mAdapter != null) mAdapter.cleanup();
    }

    public void setInitiator(Initiator initiator) {
        this.mInitiator = initiator;
    }

    /**
     * Re-runs the adapter's filtering so a changed isSuitable answer takes effect. Does nothing if
     * findViews has not run.
     */
    public void reFilterData() {
        if (mAdapter != null) mAdapter.reFilterInventories();
    }

    /**
     * The constructors inflate nothing. updateSelectedInfo and both click handlers depend on the
     * fields assigned here, so this must run before anything else touches the view.
     */
    public void findViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_choice_inventory, this, true);
        mTextBank = (TextView) findViewById(R.id.text_bank);
        mTextItems = (TextView) findViewById(R.id.text_size);
        btnReset = findViewById(R.id.button_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedItems.clear();
                // Rebinding every row makes each holder read its selected flag from the now-empty
                // map again.
                mAdapter.notifyDataSetChanged();
                updateSelectedInfo();
            }
        });
        btnContinue = (TextView) findViewById(R.id.button_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInitiator != null) {
                    // With nothing selected, continue acts as cancel, matching the "Cancel" label
                    // that updateSelectedInfo shows when the bank is zero.
                    if(mSelectedItems.isEmpty()){
                        mInitiator.cancelSelection();
                        return;
                    }
                    ArrayList<String> keys = new ArrayList<>();
                    keys.addAll(mSelectedItems.keySet());
                    mInitiator.continueSelectedKeys(keys);
                }
            }
        });
        mInventoryGrid = (RecyclerView) findViewById(R.id.inventory_grid);
        mLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        mInventoryGrid.setLayoutManager(mLayoutManager);
        // A null result means no saved state, and nothing is excluded for the jackpot.
        JackpotFragmentModel model = SerializableManager.readSerializable(CasesApp.getInstance(), JackpotFragment.JACKPOT_STATE);

        if (model != null) {
            // items already placed in the offline jackpot are excluded from selection
            mForOfflineJackpot.addAll(model.getInventories());
        }
        // Runs before the adapter exists so the labels start at zero and the button reads
        // "Cancel".
        updateSelectedInfo();
        // Items come under user-inventories/<uid>, sorted ascending by their price child.
        Query userInventoriesRef = getUserInventoriesRef().orderByChild("price");
        mAdapter = new FirebaseInventoryRecyclerAdapter(userInventoriesRef) {
            @Override
            protected void populateViewHolder(final InventoryViewHolder viewHolder, final Inventory model, final int position) {
                final String key = model.getKey();
                // Without an initiator there are no type or state lookups, so the row is left as
                // it was and gets no click handler.
                if (mInitiator == null) return;
                WeaponType type = mInitiator.getType(model.gunTypeId);
                WeaponState state = mInitiator.getState(model.stateId);
                // The selected flag comes from the map, so recycled holders show the current
                // selection rather than a stale one.
                viewHolder.bindInventory(type.image, type.name, type.qualityId, state.name, model.price, model.isStatTrack, mSelectedItems.containsKey(key));
                viewHolder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping toggles the item. With ten already selected, tapping an eleventh
                        // item leaves both the map and the holder unchanged, but the labels are
                        // still refreshed.
                        if (mSelectedItems.containsKey(key)) {
                            mSelectedItems.remove(key);
                            viewHolder.setSelected(false);
                        } else if (mSelectedItems.size() < MAX_SELECT_ITEMS) {
                            mSelectedItems.put(key,model);
                            viewHolder.setSelected(true);
                        }
                        updateSelectedInfo();
                    }
                });
            }

            @Override
            protected boolean filter(Inventory inventory) {
                // Any one condition makes the result true: the base filter, no initiator, an item
                // the initiator rejects, or an item already in the offline jackpot.
                return super.filter(inventory) || mInitiator == null || !mInitiator.isSuitable(inventory) || mForOfflineJackpot.contains(inventory);
            }
        };
        mInventoryGrid.setAdapter(mAdapter);
    }

    void updateSelectedInfo(){
        // Sums the prices of the selected items, for example 1.50 + 2.25 gives a bank of 3.75.
        float bank = 0f;
        for (Inventory i : mSelectedItems.values()) {
            bank += i.price;
        }
        if(bank == 0){
            btnContinue.setText("Cancel");
        }else {
            btnContinue.setText(R.string.button_continue);
        }
        mTextBank.setText(getContext().getString(R.string.selected_items_bank, StringUtils.formatMoney(bank)));
        // For example, three selected items give the arguments 3 and 10.
        mTextItems.setText(getContext().getString(R.string.selected_items_size, mSelectedItems.size(), MAX_SELECT_ITEMS));
    }

    DatabaseReference getUserInventoriesRef() {
        return FirebaseDatabase.getInstance()
                .getReference("user-inventories")
                .child(getUid());
    }
    String getUid(){
        // Assumes a user is signed in when called.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
    

    /**
     * The host supplies the lookups used for binding and the eligibility test used in filter. It
     * also receives either the selected keys or a cancel.
     */
    public interface Initiator {
        WeaponType getType(long id);
        WeaponState getState(long id);

        boolean isSuitable(Inventory item);

        void continueSelectedKeys(ArrayList<String> selectedKeyArray);

        void cancelSelection();
    }
}
