/*
 * Shows a two-pane filter dialog: a main list of inventory filter parameters with their current
 * values, and a second list of possible values that slides in when a parameter is tapped. A
 * Builder collects the cases, weapon states, weapon qualities and category choice, and stores each
 * parameter's starting value id in a map that the dialog then edits in place. Picking a value
 * writes its id into that map and slides the main list back into view. Reset and OK close the
 * dialog and pass the map to the listener, with a flag telling whether any value changed. The
 * Builder can also create FilterInventoryDialog2 from the same data.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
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

public class FilterInventoryDialog extends Dialog implements IFilterInventoryDialog, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Alpha given to whichever list is sliding out of view; the list in front animates to 1.
     */
    private static final float SECOND_LAYOUT_ALPHA = 0.8f;
    private static final long ANIMATION_DURATION = 500L;

    private final String TAG = getClass().getSimpleName();
    private View mMainList, mSecondList, mButtonCancel, mButtonBack, mButtonOk;
    private ListView mMainListView;
    private ListView mSecondListView;
    private ParametersAdapter mParameterAdapter;
    private OnFilterDialogCancelListener mListener;
    /**
     * Becomes true during one showing when a chosen or reset value differs from the one it
     * replaces; show() clears it, and it is reported to the listener on close.
     */
    private boolean isChanged = false;
    // Parameter ids: 1 - case, 2 - state, 3 - category, 4 - quality
    private Map<Integer, Long> mParameters = new Hashtable<Integer, Long>() {{
        put(ParamValue.PARAMETER_ID_CASE, -1L);
        put(ParamValue.PARAMETER_ID_STATE, -1L);
        put(ParamValue.PARAMETER_ID_CATEGORY, -1L);
        put(ParamValue.PARAMETER_ID_QUALITY, -1L);
    }};

    /**
     * Lookup tables keyed by value id, supplied by the Builder; each one holds a -1 entry that the
     * Builder adds.
     */
    private Map<Long, Case> mCasesMap = new Hashtable<>();
    private Map<Long, WeaponState> mStatesMap = new Hashtable<>();
    private Map<Long, WeaponQuality> mQualityMap = new Hashtable<>();

    /**
     * Width of the second list, measured once after its first layout; 0 means it has not been
     * measured yet.
     */
    private int mSecondListWidth = 0;

    private FilterInventoryDialog(Context context, Builder builder) {
        super(context);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        // Back key and outside taps do not close the dialog; only the buttons do.
        setCancelable(false);

        // This is a reference assignment: the dialog edits the Builder's own map, and the
        // four-entry default above is discarded, so only parameters set through the Builder are
        // listed.
        mParameters = builder.mParameters;
        mCasesMap = builder.mCasesMap;
        mQualityMap = builder.mQualityMap;
        mStatesMap = builder.mStatesMap;
        mListener = builder.mListener;

        // The adapter rows are the map's entries, so row order follows the Hashtable's iteration
        // order.
        mParameterAdapter = new ParametersAdapter(getContext(), new ArrayList<>(mParameters.entrySet()));

        mMainListView.setAdapter(mParameterAdapter);
        mMainListView.setOnItemClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        isChanged = false;
        // The second list has no width until it is laid out, so the measurement and the off-screen
        // placement are posted to run after layout; later showings reuse the cached width and skip
        // this.
        if (mSecondListWidth == 0) {
            mSecondList.post(new Runnable() {
                @Override
                public void run() {
                    mSecondListWidth = mSecondList.getWidth();
                    // Parks the second list one full width to the right, out of view, ready to
                    // slide in.
                    mSecondList.setTranslationX(mSecondListWidth);
                    mSecondList.setAlpha(SECOND_LAYOUT_ALPHA);
                }
            });
        }
    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_filter_inventory, null);

        mMainList = view.findViewById(R.id.main_list);
        mSecondList = view.findViewById(R.id.second_list);
        mButtonCancel = view.findViewById(R.id.button_reset);
        mButtonBack = view.findViewById(R.id.button_back);
        mButtonOk = view.findViewById(R.id.button_ok);

        mButtonCancel.setOnClickListener(this);
        mButtonBack.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        mMainListView = (ListView) view.findViewById(R.id.main_list_view);
        mSecondListView = (ListView) view.findViewById(R.id.second_list_view);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns to the main list without touching the chosen value.
            case R.id.button_back:
                showMainList(true);
                break;
            case R.id.button_reset:
                // Category resets to 0, every other parameter to -1
                for (Map.Entry<Integer, Long> parameter : mParameters.entrySet()) {
                    long defaultVal = parameter.getKey() == ParamValue.PARAMETER_ID_CATEGORY ? 0L : -1L;
                    if (defaultVal != parameter.getValue()) {
                        mParameters.put(parameter.getKey(), defaultVal);
                        // isChanged turns true only when some parameter actually held a
                        // non-default value.
                        isChanged = true;
                    }
                }
            // Reset has no break and falls through here, so it also closes the dialog and reports
            // the reset map.
            case R.id.button_ok:
                cancel();
                if (mListener != null)
                    mListener.onCancel(mParameters, isChanged);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Map.Entry<Integer, Long> parameter = mParameterAdapter.getItem(position);
        List<ParamValue> data = new ArrayList<>();
        // Captured before the user chooses, so the inner click compares the new value with the
        // value held when this list was opened.
        final long oldValue = parameter.getValue();
        final int selectedIndex = fillParamValues(parameter.getKey(), parameter.getValue(), data);
        final ArrayAdapter<ParamValue> valuesAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, data);
        mSecondListView.setAdapter(valuesAdapter);
        mSecondListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Pre-checks the current value; if its id was not found, fillParamValues returned 0 and
        // the first row is checked.
        mSecondListView.setItemChecked(selectedIndex, true);
        mSecondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMainList(true);
                long newValue = valuesAdapter.getItem(position).valueId;
                // Choosing the same value again still stores it but leaves isChanged alone.
                if (newValue != oldValue)
                    isChanged = true;

                mParameters.put(parameter.getKey(), newValue);
                // Redraws the main rows so that each one reads its entry's value again and the
                // tapped parameter shows its new label.
                mParameterAdapter.notifyDataSetChanged();
            }
        });

        // Slides the value list in over the main list.
        showMainList(false);
    }

    @Override
    public Map<Integer, Long> getParameters() {
        return mParameters;
    }

    @Override
    public boolean isSuitable(Inventory inventory) {
        return true;
    }

    @Override
    public void destroy() {
        // After this, closing the dialog no longer reports the parameters to anyone.
        mListener = null;
    }

    /**
     * Both lists move by their own width relative to where they are now. false slides both left,
     * dimming the main list to 0.8 and bringing the second list to full opacity; true slides both
     * back right. Each animation runs for 500 ms.
     */
    private void showMainList(boolean show) {
        ViewPropertyAnimator animator;
        if (show) {
            mMainList.animate().translationXBy(mMainList.getWidth()).alpha(1f).setDuration(ANIMATION_DURATION);
            animator = mSecondList.animate().translationXBy(mSecondList.getWidth()).alpha(SECOND_LAYOUT_ALPHA);
        } else {
            mMainList.animate().translationXBy(-mMainList.getWidth()).alpha(SECOND_LAYOUT_ALPHA).setDuration(ANIMATION_DURATION);
            animator = mSecondList.animate().translationXBy(-mSecondList.getWidth()).alpha(1f);
        }
        animator.setDuration(ANIMATION_DURATION);
    }

    /**
     * Builds the label for one parameter's current value id. Category ids are enum ordinals, so id
     * 2 shows the third Category's string; other ids are looked up in the Builder's maps. A
     * quality with a null name shows the "any" string, and underscores in quality names become
     * spaces before the name is capitalized.
     */
    private ParamValue getParamValue(int parameterId, long valueId) {
        String value = null;
        switch (parameterId) {
            case ParamValue.PARAMETER_ID_CATEGORY:
                value = CasesApp.getStringVal(ParamValue.Category.values()[(int) valueId].name);
                break;
            case ParamValue.PARAMETER_ID_STATE:
                value = mStatesMap.get(valueId).name;
                break;
            case ParamValue.PARAMETER_ID_QUALITY:
                String qname = mQualityMap.get(valueId).name;
                if (qname == null)
                    qname = getContext().getString(R.string.parameter_value_any);
                qname = qname.replace("_", " ");
                value = StringUtils.capitalize(qname);
                break;
            case ParamValue.PARAMETER_ID_CASE:
                value = mCasesMap.get(valueId).name;
                break;
        }
        return new ParamValue(parameterId, valueId, value);
    }

    /**
     * Fills data with every selectable value for the parameter and returns the position of valueId
     * in it. Hashtable iteration order is not defined, so the list is sorted by value id to get a
     * stable order, and the index is taken after sorting. Example: if valueId is the third entry
     * after sorting, 2 is returned; if it is absent, 0 is returned.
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
                // Category values come from the enum and use each ordinal as the value id, which
                // matches how the Builder stores the category.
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
     * Main-list adapter with one row per parameter entry, showing a title and the current value's
     * label. getView inflates its own row layout, so the resource id 0 passed to the superclass is
     * not used for rows.
     */
    private class ParametersAdapter extends ArrayAdapter<Map.Entry<Integer, Long>> {
        public ParametersAdapter(Context context, List<Map.Entry<Integer, Long>> data) {
            super(context, 0, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder viewHolder;
            // A fresh row gets a Holder stored as its tag, and a recycled row reads that Holder
            // back, so findViewById runs only once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_parameter, parent, false);

                viewHolder = new Holder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.value = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (Holder) convertView.getTag();

            final Map.Entry<Integer, Long> parameter = getItem(position);
            viewHolder.title.setText(ParamValue.getTitleByParameterId(parameter.getKey()));
            viewHolder.value.setText(getParamValue(parameter.getKey(), parameter.getValue()));
            return convertView;
        }

        class Holder {
            TextView title;
            TextView value;
        }
    }


    /**
     * Receives the edited parameter map when a dialog closes, and whether any value changed;
     * FilterInventoryDialog2 passes true every time.
     */
    public interface OnFilterDialogCancelListener {
        void onCancel(Map<Integer, Long> parameters, boolean isChanged);
    }

    public static final class Builder {
        public Context mContext;
        /**
         * Starts empty; each setter below adds the parameter it configures, so only configured
         * parameters reach the dialog.
         */
        public Map<Integer, Long> mParameters = new Hashtable<>();
        public Map<Long, Case> mCasesMap;
        public Map<Long, WeaponState> mStatesMap;
        public Map<Long, WeaponQuality> mQualityMap;
        public OnFilterDialogCancelListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder cases(List<Case> cases) {
            return cases(cases, -1L);
        }

        /**
         * Stores emptyCaseId as the starting value and builds a lookup of the cases by id. A
         * default Case is added under -1 so that the reset value -1 has a row and a label; a case
         * whose own id is -1 would replace that default entry.
         */
        public Builder cases(List<Case> cases, long emptyCaseId) {
            mParameters.put(ParamValue.PARAMETER_ID_CASE, emptyCaseId);
            mCasesMap = new Hashtable<>();
            mCasesMap.put(-1L, new Case());
            for (Case c : cases)
                mCasesMap.put(c.id, c);
            return this;
        }

        public Builder qualities(List<WeaponQuality> qualities) {
            return qualities(qualities, -1L);
        }

        /**
         * Follows the same pattern as cases(): a default WeaponQuality under -1, shown with the
         * "any" string when its name is null.
         */
        public Builder qualities(List<WeaponQuality> qualities, long emptyQualityId) {
            mParameters.put(ParamValue.PARAMETER_ID_QUALITY, emptyQualityId);
            mQualityMap = new Hashtable<>();
            mQualityMap.put(-1L, new WeaponQuality());
            for (WeaponQuality q : qualities)
                mQualityMap.put(q.id, q);
            return this;
        }

        public Builder states(List<WeaponState> states) {
            return states(states, -1L);
        }

        public Builder states(List<WeaponState> states, long emptyStateId) {
            mParameters.put(ParamValue.PARAMETER_ID_STATE, emptyStateId);
            mStatesMap = new Hashtable<>();
            mStatesMap.put(-1L, new WeaponState());
            for (WeaponState s : states)
                mStatesMap.put(s.id, s);
            return this;
        }

        public Builder category() {
            return category(ParamValue.Category.ANY);
        }

        /**
         * Category is stored as the enum's ordinal, not as an id taken from a list.
         */
        public Builder category(ParamValue.Category category) {
            mParameters.put(ParamValue.PARAMETER_ID_CATEGORY, (long) category.ordinal());
            return this;
        }

        public Builder listener(OnFilterDialogCancelListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each build call creates a new dialog that shares this Builder's parameter map.
         */
        public FilterInventoryDialog build() {
            return new FilterInventoryDialog(mContext, this);
        }

        public FilterInventoryDialog2 build2() {
            return new FilterInventoryDialog2(mContext, this);
        }
    }
}
