/*
 * A grid screen that lets the user pick up to ten of their own inventory items, shown with prices
 * and narrowed by a filter dialog, and then hands the picks to a JackpotFragment. onCreateView
 * must run first: initData builds the lookup maps and the filter dialog, and the selection is
 * seeded from the fragment arguments. mSelectedInventories is the single record of what is picked,
 * and the grid's checked marks are rebuilt from it whenever the filtered list changes. The
 * continue button, the toolbar back button and the system back key all end in continueSelection,
 * which switches to the jackpot screen.
 */
package com.evraro.caseopener3.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.InventoryAdapter;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.FilterInventoryDialog2;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragment;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectInventoryFragment extends BaseInventoryFragment
        implements SmallToolbar.OnSmallToolbarClickListener, View.OnClickListener {

    /**
     * Argument key under which create stores the preselected list as a Serializable; onCreateView
     * reads it back.
     */
    private static final String KEY_INVENTORIES = "KEY_INVENTORIES";

    private List<Case> mCases;
    private Map<Long, WeaponType> mTypesById;
    /**
     * Keyed by weapon type id, not quality id: each entry is the quality whose id equals that
     * type's qualityId.
     */
    private Map<Long, WeaponQuality> mQualitiesByTypeId;
    private Map<Long, WeaponState> mStateById;
    private InventoryAdapter<Inventory> mInventoryAdapter;
    /**
     * Selected items, matched with Inventory.equals through contains and remove; items hidden by
     * the filter stay selected.
     */
    private List<Inventory> mSelectedInventories = new ArrayList<>();
    private GridView mInventoryGrid;
    private View mButtonReset;
    private View mButtonContinue;
    private TextView mInfoField;
    private FilterInventoryDialog2 mFilterDialog;

    public static SelectInventoryFragment create(ArrayList<Inventory> inventories) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_INVENTORIES, inventories);
        SelectInventoryFragment fragment = new SelectInventoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_inventory, container, false);
        // Must run before the adapter is built, since the adapter takes the two maps, and before
        // any filtering, since it creates mFilterDialog.
        initData();
        mInventoryAdapter = new InventoryAdapter<>(getActivity(), mTypesById, mQualitiesByTypeId, new ArrayList<>());
        mInventoryAdapter.setShowPrice(true);
        mInventoryGrid = (GridView) view.findViewById(R.id.inventory_grid);
        // Multiple-choice mode lets setItemChecked mark several positions at once to mirror the
        // selection list.
        mInventoryGrid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mInventoryGrid.setOnItemClickListener(mItemClickListener);
        mInventoryGrid.setAdapter(mInventoryAdapter);
        mButtonReset = view.findViewById(R.id.button_reset);
        mButtonContinue = view.findViewById(R.id.button_continue);
        mInfoField = (TextView) view.findViewById(R.id.text_info_field);
        mButtonReset.setOnClickListener(this);
        mButtonContinue.setOnClickListener(this);
        getSmallToolbar().setLeftButtonState(SmallToolbar.LB_BACK);
        getSmallToolbar().setRightButtonState(SmallToolbar.RB_FILTER);
        getSmallToolbar().addOnSmallToolbarClickListener(this);
        Bundle bundle = getArguments();
        // Without arguments the selection starts empty.
        if(bundle != null){
            List<Inventory> inventories = (List<Inventory>) bundle.getSerializable(KEY_INVENTORIES);
            mSelectedInventories.addAll(inventories);
        }
        // Brings the price text and buttons in line with the seeded selection; with nothing seeded
        // both buttons are hidden.
        updateBottomPanelState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The filter dialog is created in onCreateView, so it is released together with the view.
        mFilterDialog.destroy();
        mFilterDialog = null;
        // Sets the left button back to LB_MENU after the LB_BACK set in onCreateView.
        getSmallToolbar().setLeftButtonState(SmallToolbar.LB_MENU);
        getSmallToolbar().removeOnSmallToolbarClickListener(this);
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_select_inventory);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_reset:
                resetSelection();
                break;
            case R.id.button_continue:
                continueSelection();
                break;
        }
    }

    @Override
    protected Query makeQuery() {
        // Reads the current user's items under user-inventories/<uid>, sorted by their price
        // child.
        return FirebaseDatabase.getInstance()
                .getReference("user-inventories")
                .child(getUid())
                .orderByChild("price");
    }

    @Override
    public void updateInventories(List<Inventory> inventories) {
        // The passed list is not used; filterInventory rereads getInventories() and applies the
        // dialog's current parameters.
        filterInventory();
    }

    //**********************************************************************************************************
    // SmallToolbar.OnSmallToolbarClickListener methods
    //**********************************************************************************************************

    @Override
    public void onToolbarLeftClicked(SmallToolbar toolbar, int buttonId) {
        // The toolbar back arrow leaves the same way as the continue button, taking the current
        // selection along.
        if(buttonId == SmallToolbar.LB_BACK){
            continueSelection();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar toolbar, int buttonId) {
        if(buttonId == SmallToolbar.RB_FILTER){
            mFilterDialog.show();
        }
    }

    @Override
    protected boolean onBackPressed() {
        // The system back key also carries the selection forward instead of dropping it.
        continueSelection();
        return true;
    }

    //**********************************************************************************************************
    // Private helper methods
    //**********************************************************************************************************

    private void filterInventory() {
        // The adapter is cleared and refilled in the order of the filtered list, so index i of
        // that list is grid position i.
        mInventoryAdapter.clear();
        List<Inventory> inventories = new ArrayList<>();
        for(Inventory inventory : getInventories()) {
            if(ParamValue.isSuitable(inventory, mFilterDialog.getParameters())){
                inventories.add(inventory);
            }
        }
        mInventoryAdapter.addAll(inventories);
        // Every position is set explicitly, unchecked ones included, because a new filter moves
        // items to other positions.
        for(int i=0; i<inventories.size(); i++) {
            if(mSelectedInventories.contains(inventories.get(i))){
                mInventoryGrid.setItemChecked(i, true);
            } else {
                mInventoryGrid.setItemChecked(i, false);
            }
        }
    }

    /**
     * Empties the selection and unchecks every visible position, then hides both buttons through
     * updateBottomPanelState.
     */
    private void resetSelection(){
        mSelectedInventories.clear();
        for(int i=0; i<mInventoryAdapter.getCount(); i++) {
            mInventoryGrid.setItemChecked(i, false);
        }
        updateBottomPanelState();
    }

    private void continueSelection() {
        JackpotFragment fragment = null;
        // A copy of the selection is passed only when it is non-empty and checkInventories()
        // passes; otherwise the jackpot screen opens with no arguments.
        if(!mSelectedInventories.isEmpty() && checkInventories()){
            ArrayList<Inventory> inventories = new ArrayList<>(mSelectedInventories);
            fragment = JackpotFragment.create(inventories);
        } else {
            fragment = new JackpotFragment();
        }
        mBaseActivity.switchFragment(fragment);
    }

    /**
     * Sums item prices as a float; an empty collection gives 0.
     */
    private float calcTotalMoney(Collection<Inventory> inventories) {
        float price = 0;
        for(Inventory inventory : inventories) {
            price += inventory.price;
        }
        return price;
    }

    private void updateBottomPanelState() {
        float payoff = calcTotalMoney(mSelectedInventories);
        // Values of 100 and above are truncated by the int cast, e.g. 250.9 shows as "$250 3/10",
        // while 52.75 shows as "$52.75 2/10".
        String payoffString = Integer.toString((int) payoff);
        if(payoff < 100) {
            // If payoff is < 100, format in decimal
            payoffString = String.format(Locale.getDefault(), "%.2f", payoff);
        }
        mInfoField.setText("$" + payoffString + " " + mSelectedInventories.size() + "/10");
        // INVISIBLE rather than GONE keeps the space the buttons take in the layout.
        mButtonReset.setVisibility(mSelectedInventories.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        mButtonContinue.setVisibility(mSelectedInventories.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private void initData(){
        // Lists are read through FileTools and are then indexed into the maps below.
        mCases = FileTools.getCases();
        List<WeaponType> types = FileTools.getWeaponTypes();
        List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        List<WeaponState> states = FileTools.getStates();

        mTypesById = new Hashtable<>();
        mQualitiesByTypeId = new Hashtable<>();
        for(WeaponType type : types) {
            mTypesById.put(type.id, type);
            // The first quality with a matching id wins; a type with no match gets no entry in
            // mQualitiesByTypeId.
            for(WeaponQuality quality : qualities) {
                if(type.qualityId == quality.id) {
                    mQualitiesByTypeId.put(type.id, quality);
                    break;
                }
            }
        }

        List<WeaponState> states2 = FileTools.getStates();
        mStateById = new Hashtable<>();
        for(WeaponState state : states2) {
            mStateById.put(state.id, state);
        }

        // The dialog offers cases, states, category and qualities; closing it re-filters the grid
        // only when the listener reports updated as true.
        mFilterDialog = new FilterInventoryDialog.Builder(getActivity())
                .cases(mCases)
                .states(states)
                .category()
                .qualities(qualities)
                .listener(new FilterInventoryDialog.OnFilterDialogCancelListener() {

                    @Override
                    public void onCancel(Map<Integer, Long> parameters, boolean updated) {
                        if(updated)
                            filterInventory();
                    }
                })
                .build2();
    }

    private AdapterView.OnItemClickListener mItemClickListener =  new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the filtered list that filterInventory loaded into the adapter.
            Inventory selectedInventory = mInventoryAdapter.getItem(position);
            // Clicking a selected item removes it; clicking an unselected one adds it only while
            // fewer than ten are picked.
            if(mSelectedInventories.contains(selectedInventory)){
                mSelectedInventories.remove(selectedInventory);
                // The grid may already have toggled the mark on click, so each branch sets it to
                // match the list.
                mInventoryGrid.setItemChecked(position, false);
            } else if(mSelectedInventories.size() < 10){
                mSelectedInventories.add(selectedInventory);
                mInventoryGrid.setItemChecked(position, true);
            } else {
                // At the limit of ten the click is refused and the mark is cleared again.
                mInventoryGrid.setItemChecked(position, false);
            }
            updateBottomPanelState();
        }
    };
}
