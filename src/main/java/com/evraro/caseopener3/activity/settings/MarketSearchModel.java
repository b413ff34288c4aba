package com.evraro.caseopener3.activity.settings;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.FireBaseNodes;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponClass;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.tools.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Search of the marketplace. Category and wear state pick the branch that is read, the weapon
 * class narrows the query, and case and quality filter the result. It also holds the choices the
 * settings screen offers. Serializable, as it travels in a Bundle and in Intent extras.
 */
public class MarketSearchModel implements Serializable {

    private static final String KEY_WEAPON_CLASS = "weaponClass";
    private static final long ANY = -1L;

    /**
     * Parameter id (ParamValue.PARAMETER_ID_*) to the chosen value id, in display order. ANY
     * matches every item; the category holds a ParamValue.Category ordinal. The settings screen
     * changes the entries in place.
     */
    private final LinkedHashMap<Integer, Long> mParameters = new LinkedHashMap<>();
    private final ArrayList<WeaponState> mStates;
    private final ArrayList<WeaponClass> mClasses;
    private final ArrayList<Case> mCases;
    private final ArrayList<WeaponQuality> mQualities;

    /**
     * The default search: usual (not StatTrak) items of the first state in the list, of any class,
     * case and quality.
     */
    public MarketSearchModel(ArrayList<WeaponState> states, ArrayList<WeaponClass> classes,
                             ArrayList<Case> cases, ArrayList<WeaponQuality> qualities) {
        mStates = states;
        mClasses = classes;
        mCases = cases;
        mQualities = qualities;
        mParameters.put(ParamValue.PARAMETER_ID_CATEGORY, (long) ParamValue.Category.USUAL.ordinal());
        mParameters.put(ParamValue.PARAMETER_ID_STATE, states.isEmpty() ? ANY : states.get(0).id);
        mParameters.put(ParamValue.PARAMETER_ID_CLASS, ANY);
        mParameters.put(ParamValue.PARAMETER_ID_CASE, ANY);
        mParameters.put(ParamValue.PARAMETER_ID_QUALITY, ANY);
    }

    /**
     * Path between /marketplace and a listing's key, shared by the writer and the readers.
     * For example "/stat_track/Field-Tested/".
     */
    public static String getBranch(boolean isStatTrack, String stateName) {
        return "/" + (isStatTrack ? FireBaseNodes.BRANCH_STAT_TRACK : FireBaseNodes.BRANCH_USUAL)
                + "/" + stateName + "/";
    }

    public Query makeQuery(DatabaseReference marketplaceRef) {
        boolean isStatTrack = mParameters.get(ParamValue.PARAMETER_ID_CATEGORY)
                == ParamValue.Category.STAT_TRACK.ordinal();
        long stateId = mParameters.get(ParamValue.PARAMETER_ID_STATE);
        String stateName = null;
        for (WeaponState state : mStates) {
            if (state.id == stateId) {
                stateName = state.name;
                break;
            }
        }
        Query query = marketplaceRef.child(getBranch(isStatTrack, stateName));
        long classId = mParameters.get(ParamValue.PARAMETER_ID_CLASS);
        if (classId != ANY) {
            query = query.orderByChild(KEY_WEAPON_CLASS).equalTo((double) classId);
        }
        return query;
    }

    /**
     * Keeps the listings of the chosen case and quality and orders them by market price, lowest
     * first. Changes the list in place.
     */
    public void sortResult(List<Product> list) {
        long caseId = mParameters.get(ParamValue.PARAMETER_ID_CASE);
        long qualityId = mParameters.get(ParamValue.PARAMETER_ID_QUALITY);
        for (Iterator<Product> it = list.iterator(); it.hasNext(); ) {
            Product product = it.next();
            if ((caseId != ANY && product.caseId != caseId)
                    || (qualityId != ANY && product.qualityId != qualityId)) {
                it.remove();
            }
        }
        Collections.sort(list, (p1, p2) -> Float.compare(p1.marketPrice, p2.marketPrice));
    }

    /**
     * The chosen values as entries of this model: setValue on an entry changes the search.
     */
    public ArrayList<Map.Entry<Integer, Long>> getParameters() {
        return new ArrayList<>(mParameters.entrySet());
    }

    /**
     * The choices of each parameter, ordered by value id. Class, case and quality start with "any".
     */
    public Map<Integer, List<ParamValue>> getParamValues() {
        Map<Integer, List<ParamValue>> values = new Hashtable<>();
        List<ParamValue> data = new ArrayList<>();
        for (ParamValue.Category category : new ParamValue.Category[]{
                ParamValue.Category.USUAL, ParamValue.Category.STAT_TRACK}) {
            data.add(new ParamValue(ParamValue.PARAMETER_ID_CATEGORY, category.ordinal(),
                    CasesApp.getStringVal(category.name)));
        }
        values.put(ParamValue.PARAMETER_ID_CATEGORY, data);

        data = new ArrayList<>();
        for (WeaponState state : mStates) {
            data.add(new ParamValue(ParamValue.PARAMETER_ID_STATE, state.id, state.name));
        }
        values.put(ParamValue.PARAMETER_ID_STATE, data);

        data = anyValue(ParamValue.PARAMETER_ID_CLASS);
        for (WeaponClass weaponClass : mClasses) {
            data.add(new ParamValue(ParamValue.PARAMETER_ID_CLASS, weaponClass.weaponClassId,
                    weaponClass.weaponClassName));
        }
        values.put(ParamValue.PARAMETER_ID_CLASS, data);

        data = anyValue(ParamValue.PARAMETER_ID_CASE);
        for (Case aCase : mCases) {
            data.add(new ParamValue(ParamValue.PARAMETER_ID_CASE, aCase.id, aCase.name));
        }
        values.put(ParamValue.PARAMETER_ID_CASE, data);

        data = anyValue(ParamValue.PARAMETER_ID_QUALITY);
        for (WeaponQuality quality : mQualities) {
            // Shown the way the inventory filter shows qualities: "mil_spec" gives "Mil Spec".
            data.add(new ParamValue(ParamValue.PARAMETER_ID_QUALITY, quality.id,
                    StringUtils.capitalize(quality.name.replace("_", " "))));
        }
        values.put(ParamValue.PARAMETER_ID_QUALITY, data);

        for (List<ParamValue> list : values.values()) {
            Collections.sort(list, ParamValue.comparatorByValueId);
        }
        return values;
    }

    private static List<ParamValue> anyValue(int parameterId) {
        List<ParamValue> data = new ArrayList<>();
        // A null name is shown as "any".
        data.add(new ParamValue(parameterId, ANY, null));
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarketSearchModel && mParameters.equals(((MarketSearchModel) o).mParameters);
    }

    @Override
    public int hashCode() {
        return mParameters.hashCode();
    }
}
