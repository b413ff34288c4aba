/*
 * Shows one weapon quality's inventory in a multiple-choice grid and lets the user pick exactly
 * ten items for a trade-up. The quality comes from the arguments that make sets; the item list and
 * presenter arrive through setInventory, which also resets any selection. Selections are tracked
 * by grid position in mSelectedMap and capped at ten. The trade button is enabled only at ten, and
 * onClick then passes the selected items to ContractsPresenter.tradeUp.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.InventoryAdapter;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class QualityFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    private final static String KEY_QUALITY = "KEY_QUALITY";
    private GridView mInventoryGrid;
    private InventoryAdapter<Inventory> mInventoryAdapter;
    private ContractsPresenter presenter;
    private WeaponQuality weaponQuality;
    /**
     * Grid position to selected item; it is emptied whenever the list is replaced, since the
     * positions would then point at different items.
     */
    private Map<Integer, Inventory> mSelectedMap = new Hashtable<>();
    private TextView mButtonTrade;

    public static QualityFragment make(WeaponQuality weaponQuality){
        Bundle args = new Bundle();
        args.putSerializable(KEY_QUALITY, weaponQuality);
        QualityFragment fragment = new QualityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contracts_group, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must be non-null here, which holds for fragments built by make;
        // weaponQuality stays null if the key is absent.
        if(getArguments().containsKey(KEY_QUALITY)){
            weaponQuality = (WeaponQuality)getArguments().getSerializable(KEY_QUALITY);
        }
        mInventoryGrid = (GridView) view.findViewById(R.id.inventory_grid);
        mInventoryGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mInventoryGrid.setOnItemClickListener(this);
        mButtonTrade = (TextView) view.findViewById(R.id.button_trade_up);
        mButtonTrade.setOnClickListener(this);
        mButtonTrade.setEnabled(false);
    }

    /**
     * Drops the adapter and presenter along with the view; the next setInventory builds a fresh
     * adapter.
     */
    @Override
    public void onDestroyView() {
        mInventoryGrid.setAdapter(null);
        mInventoryAdapter = null;
        mButtonTrade.setOnClickListener(null);
        presenter = null;
        super.onDestroyView();
    }

    public void setPresenter(ContractsPresenter presenter){
        this.presenter = presenter;
    }

    /**
     * The adapter is created on the first call with the presenter's type and quality maps;
     * mInventoryGrid must already exist, so this may only run after onViewCreated.
     */
    public void setInventory(List<Inventory> inventories, ContractsPresenter presenter){
        this.presenter = presenter;
        if(mInventoryAdapter == null){
            mInventoryAdapter = new InventoryAdapter<>(getActivity(), presenter.getWeaponTypesMap(),
                    presenter.getWeaponQualitiesMap(), new ArrayList<Inventory>());
            mInventoryAdapter.setShowPrice(true);
            mInventoryGrid.setAdapter(mInventoryAdapter);
        }
        // The grid's checked state is cleared for every selected position before the map is
        // emptied, so no stale checks stay on reused positions.
        for (Map.Entry<Integer, Inventory> entry : mSelectedMap.entrySet()) {
            mInventoryGrid.setItemChecked(entry.getKey(), false);
        }
        mSelectedMap.clear();
        mInventoryAdapter.clear();
        mInventoryAdapter.addAll(inventories);

        mButtonTrade.setText("0/10");
        mButtonTrade.setEnabled(false);
    }

    public WeaponQuality getWeaponQuality(){
        return weaponQuality;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid's own multiple-choice handling toggles the check on each tap, so the check is
        // set explicitly to match the map, including undoing it on an eleventh pick that is
        // refused.
        if(mSelectedMap.containsKey(position)){
            mSelectedMap.remove(position);
            mInventoryGrid.setItemChecked(position, false);
        } else {
            if(mSelectedMap.size() < 10){
                mSelectedMap.put(position, mInventoryAdapter.getItem(position));
                mInventoryGrid.setItemChecked(position, true);
            }  else {
                mInventoryGrid.setItemChecked(position, false);
            }
        }

        // Below ten the button shows the count, for example 7/10, and stays disabled; at exactly
        // ten it shows the trade-up label and is enabled.
        if(mSelectedMap.size() < 10){
            mButtonTrade.setText(mSelectedMap.size() + "/10");
            mButtonTrade.setEnabled(false);
        } else {
            mButtonTrade.setText(R.string.button_trade_up);
            mButtonTrade.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_trade_up){
            // The list follows the Hashtable's iteration order, not the order of the taps.
            if(mSelectedMap.size() == 10 && presenter != null){
                ArrayList<Inventory> inventories = new ArrayList<>(mSelectedMap.values());
                presenter.tradeUp(inventories);
            }
        }
    }
}
