/*
 * Shows the same filter parameters as one expandable list: each parameter is a group whose
 * children are its possible values, all computed once when the view is built from the Builder's
 * maps. Child clicks go to SettingsAdapter, and ExpandListener keeps one group open at a time.
 * Reset restores defaults in the shared parameter map. Whenever the dialog stops, it reports that
 * map to the listener flagged as changed, and isSuitable tests an inventory item against the same
 * map.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.SettingsAdapter;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.tools.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FilterInventoryDialog2 extends Dialog implements IFilterInventoryDialog {
    private final String TAG = "TAG_" + getClass().getSimpleName();

    private ExpandableListView mSettingsList;
    private SettingsAdapter mSettingsAdapter;

    private FilterInventoryDialog.OnFilterDialogCancelListener mListener;
    private ExpandListener mExpandListener;

    /**
     * Shared with the Builder; reset() writes into it directly.
     */
    private Map<Integer, Long> mParameters;
    private Map<Long, Case> mCasesMap;
    private Map<Long, WeaponQuality> mQualityMap;
    private Map<Long, WeaponState> mStatesMap;


    public FilterInventoryDialog2(@NonNull Context context, FilterInventoryDialog.Builder builder) {
        super(context);

        // These must be set before setContentView, because getView() reads them to build the value
        // lists.
        mParameters = builder.mParameters;
        mCasesMap = builder.mCasesMap;
        mQualityMap = builder.mQualityMap;
        mStatesMap = builder.mStatesMap;
        mListener = builder.mListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
    }

    public View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_filter_inventory2, null);

        // Group order follows the map's iteration order. Each group's value list is filled here
        // and is not rebuilt later, including on reset.
        final ArrayList<Map.Entry<Integer, Long>> parameters = new ArrayList<>(mParameters.entrySet());
        Map<Integer, List<ParamValue>> valuesMap = new Hashtable<>();
        for (Map.Entry<Integer, Long> p : parameters) {
            final ArrayList<ParamValue> data = new ArrayList<>();
            // Only the list is needed here; the selected index that fillParamValues returns is
            // ignored.
            fillParamValues(p.getKey(), p.getValue(), data);
            valuesMap.put(p.getKey(), data);
        }
        mSettingsAdapter = new SettingsAdapter(parameters, valuesMap);
        mSettingsList = (ExpandableListView) view.findViewById(R.id.settings_list);
        mExpandListener = new ExpandListener(mSettingsList);
        mSettingsList.setOnGroupExpandListener(mExpandListener);
        mSettingsList.setAdapter(mSettingsAdapter);
        // The adapter also acts as the child-click listener.
        mSettingsList.setOnChildClickListener(mSettingsAdapter);

        view.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() dismisses the dialog, which runs onStop, and onStop reports the
                // parameters.
                cancel();
            }
        });

        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Runs whenever the dialog is dismissed or cancelled, including by the back key. The open
        // group is collapsed so the next showing starts closed, and the listener receives
        // isChanged = true regardless of edits.
        super.onStop();
        collapseList();
        if (mListener != null)
            mListener.onCancel(mParameters, true);
    }

    @Override
    public void destroy() {
        // After this, onStop neither reports nor collapses, because collapseList checks for the
        // expand listener.
        mListener = null;
        mExpandListener = null;
    }

    @Override
    public Map<Integer, Long> getParameters() {
        return mParameters;
    }

    @Override
    public boolean isSuitable(Inventory inventory) {
        return ParamValue.isSuitable(inventory, mParameters);
    }

    private void reset() {
        // Category (id 3) resets to 0, every other parameter to -1
        for (Map.Entry<Integer, Long> parameter : mParameters.entrySet()) {
            long defaultVal = parameter.getKey() == ParamValue.PARAMETER_ID_CATEGORY ? 0L : -1L;
            if (defaultVal != parameter.getValue()) {
                mParameters.put(parameter.getKey(), defaultVal);
            }
        }
        collapseList();
        // Redraws the groups so they show the reset values.
        mSettingsAdapter.notifyDataSetChanged();
    }

    private void collapseList() {
        // A previousGroup of -1 means no group is expanded. After destroy() there is no listener.
        if (mExpandListener != null && mExpandListener.previousGroup >= 0) {
            mSettingsList.collapseGroup(mExpandListener.previousGroup);
            mExpandListener.previousGroup = -1;
        }
    }

    /**
     * Collects every value for a parameter, sorts the list by value id and returns the index of
     * valueId, or 0 if it is absent.
     */
    private int fillParamValues(int parameterId, long valueId, @NonNull List<ParamValue> data) {
        switch (parameterId) {
            case ParamValue.PARAMETER_ID_CASE:
                for (Map.Entry<Long, Case> caseEntry : mCasesMap.entrySet()) {
                    data.add(new ParamValue(parameterId, caseEntry.getKey(), caseEntry.getValue().name));
                }
                break;
            case ParamValue.PARAMETER_ID_STATE:
                for (Map.Entry<Long, WeaponState> stateEntry : mStatesMap.entrySet()) {
                    data.add(new ParamValue(parameterId, stateEntry.getKey(), stateEntry.getValue().name));
                }
                break;
            case ParamValue.PARAMETER_ID_QUALITY:
                for (Map.Entry<Long, WeaponQuality> qEntry : mQualityMap.entrySet()) {
                    String name = qEntry.getValue().name;
                    if (name == null)
                        name = getContext().getString(R.string.parameter_value_any);
                    name = name.replace("_", " ");
                    data.add(new ParamValue(parameterId, qEntry.getKey(), StringUtils.capitalize(name)));
                }
                break;
            case ParamValue.PARAMETER_ID_CATEGORY:
                for (ParamValue.Category value : ParamValue.Category.values()) {
                    data.add(new ParamValue(parameterId, value.ordinal(), CasesApp.getStringVal(value.name)));
                }
                break;
        }

        Collections.sort(data, ParamValue.comparatorByValueId);

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).valueId == valueId)
                return i;
        }
        return 0;
    }

    /**
     * Keeps a single group expanded: opening a new group collapses the one recorded before.
     * Example: with group 0 open, expanding group 2 collapses 0 and records 2.
     */
    private static class ExpandListener implements ExpandableListView.OnGroupExpandListener {
        public final ExpandableListView expandableListView;
        /**
         * -1 means nothing is recorded; collapseList sets it back to -1 after collapsing.
         */
        public int previousGroup = -1;

        private ExpandListener(ExpandableListView expandableListView) {
            this.expandableListView = expandableListView;
        }

        @Override
        public void onGroupExpand(int groupPosition) {
            if (groupPosition != previousGroup) {
                expandableListView.collapseGroup(previousGroup);
            }
            previousGroup = groupPosition;
        }
    }


}
