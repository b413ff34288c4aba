/*
 * Defines the filter parameters used to pick inventory items and one selectable value of each
 * parameter. A ParamValue acts as a CharSequence of its display name, so it can be shown wherever
 * text is expected. isSuitable checks an item against a map from parameter id to chosen value id.
 */
package com.evraro.caseopener3.model;

import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;

import java.util.Comparator;
import java.util.Map;

public class ParamValue implements CharSequence {

    /**
     * These ids are the keys of the filter map that isSuitable reads.
     */
    public static final int PARAMETER_ID_CASE = 1;
    public static final int PARAMETER_ID_STATE = 2;
    public static final int PARAMETER_ID_CATEGORY = 3;
    public static final int PARAMETER_ID_QUALITY = 4;
    public static final int PARAMETER_ID_CLASS = 5;

    public final int parameterId;
    public final long valueId;
    public final String valueName;

    public ParamValue(int parameter, long valueId, String valueName) {
        this.parameterId = parameter;
        this.valueId = valueId;
        // A null name becomes the localized "any" string, so valueName is never null after
        // construction; this needs the CasesApp instance to exist.
        this.valueName = valueName == null ? CasesApp.getInstance().getString(R.string.parameter_value_any) : valueName;
    }

    /**
     * length, charAt and subSequence all delegate to valueName.
     */
    @Override
    public int length() {
        return valueName.length();
    }

    @Override
    public char charAt(int i) {
        return valueName.charAt(i);
    }

    @Override
    public CharSequence subSequence(int i, int i1) {
        return valueName.subSequence(i, i1);
    }

    @Override
    public String toString() {
        return valueName;
    }

    public static final Comparator<ParamValue> comparatorByValueId = new Comparator<ParamValue>() {
        @Override
        public int compare(ParamValue o1, ParamValue o2) {
            // Orders values by the difference of their value ids; for example, 3 against 5 gives
            // -2, so 3 sorts first.
            return (int)(o1.valueId - o2.valueId);
        }
    };

    public static String getTitleByParameterId(int parameterId) {
        int resId;
        switch (parameterId) {
            case PARAMETER_ID_CASE:
                resId = R.string.parameter_collection;
                break;
            case PARAMETER_ID_QUALITY:
                resId = R.string.parameter_quality;
                break;
            case PARAMETER_ID_STATE:
                resId = R.string.parameter_state;
                break;
            case PARAMETER_ID_CATEGORY:
                resId = R.string.parameter_category;
                break;
            // Any other id, including PARAMETER_ID_CLASS, gets the unknown title.
            default:
                resId = R.string.parameter_unknown;
        }
        return CasesApp.getStringVal(resId);
    }

    // A filter value of -1 matches any item.
    public static boolean isSuitable(Inventory itemData, Map<Integer, Long> filterData) {
        long valueId;
        // The case check passes when there is no case entry, when it is -1, or when it equals the
        // item's caseId; otherwise the method falls through to return false.
        if (!filterData.containsKey(PARAMETER_ID_CASE) ||
                (valueId = filterData.get(PARAMETER_ID_CASE)) == -1L ||
                valueId == itemData.caseId) {
            if (filterData.containsKey(PARAMETER_ID_QUALITY)) {
                valueId = filterData.get(PARAMETER_ID_QUALITY);
                if (valueId != -1L && valueId != itemData.qualityId) return false;
            }
            if (filterData.containsKey(PARAMETER_ID_STATE)) {
                valueId = filterData.get(PARAMETER_ID_STATE);
                if (valueId != -1L && valueId != itemData.stateId) return false;
            }
            if (filterData.containsKey(PARAMETER_ID_CATEGORY)) {
                valueId = filterData.get(PARAMETER_ID_CATEGORY);
                // The category value is used as an ordinal of Category, so it must be 0, 1 or 2.
                // Example: {CASE: 7, CATEGORY: 2} with an item whose caseId is 7 and which is not
                // stat-track returns false, while ANY (0) rejects nothing.
                final Category category = Category.values()[(int)valueId];
                if ((category == Category.USUAL && itemData.isStatTrack) ||
                        (category == Category.STAT_TRACK && !itemData.isStatTrack)) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The name field holds a string resource id, not the text itself.
     */
    public enum Category {
        ANY(R.string.parameter_value_any),
        USUAL(R.string.parameter_value_usual),
        STAT_TRACK(R.string.parameter_value_stat_track);

        public final int name;

        Category(int name) {
            this.name = name;
        }
    }
}
