/*
 * Shows the signed-in user's inventory items in a grid, filtered by a filter dialog, with a top
 * panel for one chosen item and a mass-sell panel for a multi-selection. onCreateView builds the
 * type, quality and state lookup maps that onViewCreated hands to the adapter and that showInfo,
 * showShareDialog and runSellOperation read. The grid runs in single-choice mode, where a tap
 * fills the top panel, or in multiple-choice mode after a long press, where taps toggle items into
 * mSelectedInventories. cancelSelect returns the grid to single-choice mode. A sale runs through
 * an access check and a confirm dialog, then one read of the user record and one multi-path write
 * that adds the prices to the money and deletes the sold items.
 */
package com.evraro.caseopener3.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.InventoryAdapter;
import com.evraro.caseopener3.dialog.DialogShowInventory;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.IFilterInventoryDialog;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.tools.ImageProvider;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment to show inventories of current user
 */

public class InventoryFragment extends BaseInventoryFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {


    /**
     * Created with an empty list in onViewCreated; only updateInventories fills it, after
     * filtering and reversing.
     */
    private InventoryAdapter<Inventory> mInventoryAdapter;
    private GridView mInventoryGrid;
    private ImageView mWeaponImage;
    private TextView mWeaponState;
    private TextView mWeaponName;
    private TextView mAllWeaponsText;

    private TextView mButtonSell;
    private TextView mButtonCancel;
    private TextView mButtonMassSell;

    private TextView mTopMessage;
    private View mTopPanel;
    private View mMassSellPanel;

    /**
     * Keyed by WeaponType id; built before the adapter, which receives these map objects.
     */
    private Map<Long, WeaponType> mWeaponTypeMap;
    /**
     * Looked up with an inventory's gunTypeId, not with a quality id, so it maps weapon type ids
     * to their quality.
     */
    private Map<Long, WeaponQuality> mWeaponQualityMap;
    private Map<Long, WeaponState> mWeaponStateMap;
    /**
     * Inventory to sell in mass sell panel
     */
    private List<Inventory> mSelectedInventories = new ArrayList<>();
    /**
     * Its getParameters decide which inventories updateInventories keeps.
     */
    private IFilterInventoryDialog mFilterDialog;
    /** current Inventory */
    private Inventory mCurInventory;
    /**
     * Grid position of mCurInventory, used to uncheck it when a long press enters multiple-choice
     * mode.
     */
    private int mCurPosition;
    /** is mass sell panel shown */
    private boolean isMultipleChoiceMode = false;

    /**
     * Built anew each time the access check passes, and destroyed in onDestroyView if one exists.
     */
    private SimpleDialog mSellDialog;
    private DialogShowInventory mShareDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The maps and filter dialog are built before inflating because onViewCreated and
        // updateInventories read them.
        List<Case> cases = FileTools.getCases();
        List<WeaponType> weaponTypes = FileTools.getWeaponTypes();
        List<WeaponQuality> weaponQualities = FileTools.getWeaponQualities();
        List<WeaponState> weaponStates = FileTools.getStates();
        mWeaponTypeMap = new Hashtable<>();
        CasesAppTools.fillTypesMap(weaponTypes, mWeaponTypeMap);
        mWeaponQualityMap = CasesAppTools.getQualitiesByWeapons(weaponTypes, weaponQualities);
        mWeaponStateMap = new Hashtable<>();
        for (WeaponState weaponState : weaponStates) {
            mWeaponStateMap.put(weaponState.id, weaponState);
        }

        mFilterDialog = new FilterInventoryDialog.Builder(getActivity())
                .cases(cases)
                .category()
                .qualities(weaponQualities)
                .states(weaponStates)
                .listener(mFilterDialogListener)
                .build2();

        // Paired with the removal in onDestroyView so the toolbar does not keep calling a
        // destroyed view.
        getSmallToolbar().addOnSmallToolbarClickListener(mToolbarListener);
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTopMessage = (TextView) view.findViewById(R.id.default_message);
        mTopPanel = view.findViewById(R.id.top_panel);
        mMassSellPanel = view.findViewById(R.id.mass_sell_panel);

        mInventoryGrid = (GridView) view.findViewById(R.id.grid_guns);
        // Starts empty; items arrive only through updateInventories.
        mInventoryAdapter = new InventoryAdapter<>(getActivity(), mWeaponTypeMap, mWeaponQualityMap, new ArrayList<>());
        mInventoryGrid.setAdapter(mInventoryAdapter);
        mInventoryGrid.setOnItemClickListener(this);
        mInventoryGrid.setOnItemLongClickListener(this);
        mWeaponImage = (ImageView) view.findViewById(R.id.gun_image);
        mWeaponState = (TextView) view.findViewById(R.id.gun_state);
        mWeaponName = (TextView) view.findViewById(R.id.gun_name);
        mAllWeaponsText = (TextView) view.findViewById(R.id.all_weapons_text);

        mButtonSell = (TextView) view.findViewById(R.id.button_sell);
        mButtonCancel = (TextView) view.findViewById(R.id.button_reset);
        mButtonMassSell = (TextView) view.findViewById(R.id.button_mass_sell);

        mButtonSell.setOnClickListener(v -> sellCurrent());
        mButtonCancel.setOnClickListener(v -> cancelSelect());
        // Passes the mSelectedInventories list itself, not a copy, so the sale works on whatever
        // that list holds when it runs.
        mButtonMassSell.setOnClickListener(v -> showSellDialog(mSelectedInventories));
        view.findViewById(R.id.button_share).setOnClickListener(v -> showShareDialog());

    }

    @Override
    protected Query makeQuery() {
        // Reads user-inventories/<uid> ordered by qualityId ascending; if items arrive in this
        // order, updateInventories' reverse puts higher qualityId values first.
        return FirebaseDatabase.getInstance().getReference("user-inventories")
                .child(getUid())
                .orderByChild("qualityId");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the grid callbacks so they cannot reach this fragment after its view is gone.
        mInventoryGrid.setOnItemClickListener(null);
        mInventoryGrid.setOnItemLongClickListener(null);
        getSmallToolbar().removeOnSmallToolbarClickListener(mToolbarListener);

        mFilterDialog.destroy(); mFilterDialog = null;
        if(mSellDialog != null){
            mSellDialog.destroy(); mSellDialog = null;
        }
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_inventory);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In single-choice mode a tap shows details; in multiple-choice mode it toggles the item
        // in or out of the sale list.
        if(!isMultipleChoiceMode) {
            showInfo(position);
        }else {
            addForMassSell(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Entering multiple-choice mode unchecks the single-mode item and clears mCurInventory, so
        // sellCurrent does nothing until cancelSelect picks an item again.
        if(!isMultipleChoiceMode) {
            mTopPanel.setVisibility(View.INVISIBLE);
            mMassSellPanel.setVisibility(View.VISIBLE);
            mInventoryGrid.setItemChecked(mCurPosition, false);
            mCurInventory = null;
            isMultipleChoiceMode = true;
            mInventoryGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        }
        // The pressed item becomes the first selection; returning true consumes the long press so
        // no tap is also delivered.
        addForMassSell(position);
        return true;
    }

    private FilterInventoryDialog.OnFilterDialogCancelListener mFilterDialogListener = new FilterInventoryDialog.OnFilterDialogCancelListener() {
        @Override
        public void onCancel(Map<Integer, Long> parameters, boolean isChanged) {
            Log.d(TAG, "IsChanged parameters " + isChanged);
            // Re-filters the full list from getInventories only when the dialog reports changed
            // parameters.
            if(isChanged){
                updateInventories(getInventories());
            }
        }
    };

    private SmallToolbar.OnSmallToolbarClickListener mToolbarListener = new SmallToolbar.OnSmallToolbarClickListener() {
        @Override
        public void onToolbarLeftClicked(SmallToolbar toolbar, int iconPosition) {

        }

        @Override
        public void onToolbarRightClicked(SmallToolbar toolbar, int iconPosition) {
            // Only the filter icon is handled; other right icons and all left icons are ignored.
            if(iconPosition == SmallToolbar.RB_FILTER){
                mFilterDialog.show();
            }
        }
    };

    @Override
    public void updateInventories(List<Inventory> inventories) {
        // A mass sell selection does not outlive the list it was made from.
        cancelSelect();
        // mCurInventory is cleared so a stale item cannot be sold or shared once the list no
        // longer holds it.
        mInventoryAdapter.clear();
        mCurInventory = null;
        mSelectedInventories.clear();

        List<Inventory> suitableInventories = new ArrayList<>();
        for (Inventory inventory : inventories) {
            // An item is kept only when ParamValue.isSuitable accepts it for the current filter
            // parameters.
            if(ParamValue.isSuitable(inventory, mFilterDialog.getParameters())){
                suitableInventories.add(inventory);
            }
        }

        // With nothing to show, the top panel is hidden and mCurInventory stays null.
        if(suitableInventories.isEmpty()){
            mTopMessage.setVisibility(View.VISIBLE);
            mTopMessage.setText(R.string.inventory_top_message_empty);
            mTopPanel.setVisibility(View.INVISIBLE);
        }else {
            // Reverses the filtered order: items in qualityId order 1, 2, 3 are shown as 3, 2, 1.
            Collections.reverse(suitableInventories);
            mTopMessage.setVisibility(View.INVISIBLE);
            mTopPanel.setVisibility(View.VISIBLE);
            mInventoryAdapter.addAll(suitableInventories);
            // make first selected  and show it info
            mInventoryGrid.setItemChecked(0, true);
            // Fills the top panel and sets mCurInventory to the first shown item.
            showInfo(0);
        }
    }

    private void showShareDialog(){
        if(mShareDialog == null){
            mShareDialog = new DialogShowInventory(getActivity());
        }
        WeaponType type = mWeaponTypeMap.get(mCurInventory.gunTypeId);
        // Quality is looked up by gunTypeId, matching how mWeaponQualityMap is keyed.
        WeaponQuality quality = mWeaponQualityMap.get(mCurInventory.gunTypeId);
        WeaponState state = mWeaponStateMap.get(mCurInventory.stateId);
        mShareDialog.inject(mCurInventory, type, state, quality);
        mShareDialog.show();
    }

    /** Sell current Inventory (not from mass sell panel)*/
    private void sellCurrent() {
        // mCurInventory is null when the filtered list is empty or while multiple-choice mode is
        // on.
        if(mCurInventory == null){
            return;
        }
        List<Inventory> inventories = new ArrayList<>();
        inventories.add(mCurInventory);
        showSellDialog(inventories);
    }

    private void addForMassSell(int position){
        Inventory inventory = mInventoryAdapter.getItem(position);
        // contains and remove compare with Inventory.equals, so tapping a selected item again
        // deselects it.
        if(mSelectedInventories.contains(inventory)){
            mInventoryGrid.setItemChecked(position, false);
            mSelectedInventories.remove(inventory);
        }else {
            mInventoryGrid.setItemChecked(position, true);
            mSelectedInventories.add(inventory);
        }

        // Deselecting the last item leaves multiple-choice mode instead of showing an empty
        // mass-sell panel.
        if(mSelectedInventories.isEmpty()){
            cancelSelect();
            return;
        }

        // Sums the selected prices for the button label; 1.5 and 2.25 show as 3.75 in a locale
        // that uses a period.
        float sumPrice = 0f;
        for (Inventory inven : mSelectedInventories) {
            sumPrice += inven.price;
        }
        String price = String.format(Locale.getDefault(),"%.2f", sumPrice);
        mAllWeaponsText.setText(getString(R.string.selected_items_text, "" + mSelectedInventories.size()));
        mButtonMassSell.setText(getString(R.string.button_sell, price));
    }

    /**
     *
     * @param inventories if size == 1 then This Inventory is sell otherwise is mass sell operation
     */
    private void showSellDialog(final List<Inventory> inventories){
        // Stops when checkInternetConnection returns false; the progress dialog then covers only
        // the access check and is hidden in its callback whatever the result.
        if(!checkInternetConnection(false)){return;}
        showProgressDialog();
        AccessManager.checkAccess(getActivity(), new AccessManager.OnResultListener() {
            @Override
            public void result(boolean success, @Nullable AccessManager.AccessException ae) {
                hideProgressDialog();
                if(!success){
                    AccessManager.showDefaultErrorDialog(getActivity(), ae);
                    return;
                }
                // Built with empty text, then given the singular text for one item and the plural
                // text for any other count.
                mSellDialog = new SimpleDialog.Builder()
                        .text("")
                        .isForceWrap(true)
                        .okListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The OK button sells exactly the list this dialog was opened
                                // with.
                                runSellOperation(inventories);
                            }
                        })
                        .build(getActivity());
                mSellDialog.setText(getString(inventories.size() == 1 ? R.string.dialog_sell_inventory_text : R.string.dialog_sell_inventories_text ));
                mSellDialog.show();
            }
        });
    }

    /** Sell operation */
    private void runSellOperation(final List<Inventory> inventories){
        showProgressDialog();
        // Reads the user record once to get the current money before writing the new total.
        FirebaseDatabase.getInstance().getReference("users").child(getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userSnap) {
                Log.d(TAG, "1 Success get User");
                // Returns early when checkInventories returns false, before any money is changed.
                if(!checkInventories()){return;}

                User user = userSnap.getValue(User.class);
                // New money is the stored money plus every sold price: money 10 with prices 1.5
                // and 2.25 gives 13.75.
                float sumPrice = user.money;
                for (Inventory inventory : inventories) {
                    sumPrice += inventory.price;
                }

                // The toolbar shows the new total before the write finishes; the failure branch
                // below puts back user.money.
                getSmallToolbar().setMoneyText(sumPrice);
                // One multi-path map so the money change and all deletions go to the database in a
                // single updateChildren call.
                Map<String, Object> childUpdates = new HashMap<>();
                //Update money
                childUpdates.put("/users/" + getUid() + "/money", sumPrice);

                //Remove inventories
                for (Inventory inventory : inventories) {
                    String path = "/user-inventories/" + getUid() + "/" + inventory.getKey();
                    Log.d(TAG, "Remove inventory: " + mWeaponTypeMap.get(inventory.gunTypeId).name + " with path " + path);
                    // A null value at an item's path deletes that item from user-inventories.
                    childUpdates.put(path, null);
                }

                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                        .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                hideProgressDialog();
                                // Runs on success and failure alike, so multiple-choice mode
                                // always ends after a sale attempt.
                                cancelSelect();
                                if(task.isSuccessful()){
                                    Log.d(TAG, "2 Success update money and remove inventories");
                                    return;
                                }
                                // Puts the toolbar back to the money read before the sale, since
                                // the write did not succeed.
                                if(getSmallToolbar() != null){getSmallToolbar().setMoneyText(user.money);}
                                showFailure(task.getException());
                            }
                        });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressDialog();
                // A failed user read ends the sale with no write, and the selection is dropped.
                handleDatabaseError("Get User", databaseError);
                cancelSelect();
            }
        });
    }

    /** Show Inventory info in screen top */
    private void showInfo(int position){
        // Sets mCurInventory and mCurPosition, which the sell, share and long-press code rely on.
        mCurInventory = mInventoryAdapter.getItem(position);
        mCurPosition = position;
        WeaponType weaponType = mWeaponTypeMap.get(mCurInventory.gunTypeId);
        WeaponQuality quality = mWeaponQualityMap.get(mCurInventory.gunTypeId);
        WeaponState state = mWeaponStateMap.get(mCurInventory.stateId);
        ImageProvider.getInstance().show(getActivity(),
                weaponType.image,
                ImageProvider.TYPE_WEAPONS,
                mWeaponImage);
        // StatTrack items get the is_stat_track text and a space before the state name.
        String st = mCurInventory.isStatTrack ? (getString(R.string.is_stat_track) + " ") : "";
        mWeaponState.setText(st + state.name);
        mWeaponName.setText(weaponType.name);
        String price = String.format("%.2f", mCurInventory.price);
        mButtonSell.setText(getString(R.string.button_sell, price));
        // Quality id 1 maps to BACKS[0]; ids outside 1..BACKS.length keep the previous background.
        int indexBack = (int)(quality.id - 1);
        if(indexBack >= 0 && indexBack < WeaponQuality.BACKS.length){
            mWeaponImage.setBackgroundResource(WeaponQuality.BACKS[indexBack]);
        }
    }

    /** cancel mass sell */
    private void cancelSelect(){
        // Does nothing outside multiple-choice mode, so updateInventories can call it every time.
        if(!isMultipleChoiceMode){return;}
        isMultipleChoiceMode = false;
        mTopPanel.setVisibility(View.VISIBLE);
        mMassSellPanel.setVisibility(View.INVISIBLE);

        mSelectedInventories.clear();
        // Every checked item is unchecked before the choice mode changes back to single.
        for (int i = 0; i < mInventoryGrid.getCount(); i++) {
            if(mInventoryGrid.isItemChecked(i)){
                mInventoryGrid.setItemChecked(i, false);
            }
        }
        mInventoryGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Reselects the first item so the top panel and mCurInventory are valid again; with no
        // items the panel stays hidden.
        if(!mInventoryAdapter.isEmpty()){
            mInventoryGrid.setItemChecked(0, true);
            showInfo(0);
        }else {
            mTopPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean onBackPressed() {
        // The first back press leaves multiple-choice mode and is consumed; only a later press
        // goes to the base class.
        if(isMultipleChoiceMode){
            cancelSelect();
            return true;
        }
        return super.onBackPressed();
    }
}
