/*
 * Loads the static catalogue from FileTools into public lists and builds id-keyed lookup maps over
 * weapon types, qualities and states. initData must run before any getter; until then every getter
 * returns null. The quality map is keyed by weapon type id rather than quality id, so one lookup
 * gives the quality of a given weapon type. getUid needs a signed-in user.
 */
package com.evraro.caseopener3.fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.WeaponClass;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class BaseInteractor {

    protected final String TAG = "TAG_" + this.getClass().getSimpleName();

    public List<Case> cases;
    public List<WeaponType> weaponTypes;
    public List<WeaponQuality> weaponQualities;
    public List<WeaponState> weaponStates;
    public List<WeaponClass> weaponClasses;

    public Map<Long, WeaponType> weaponTypeMap;
    public Map<Long, WeaponQuality> weaponQualityMap;
    public Map<Long, WeaponState> weaponStateMap;

    public void initData() {
        cases = FileTools.getCases();
        weaponTypes = FileTools.getWeaponTypes();
        weaponQualities = FileTools.getWeaponQualities();
        weaponStates = FileTools.getStates();

        // Wrapped in its own ArrayList so adding or removing entries here leaves the list
        // FileTools returned unchanged.
        weaponClasses = new ArrayList<>(FileTools.getWeaponClasses());

        // Hashtable rejects null keys and values; if two types share an id, the later one replaces
        // the earlier.
        weaponTypeMap = new Hashtable<>();
        weaponQualityMap = new Hashtable<>();
        WeaponQuality quality;
        for (WeaponType type : weaponTypes) {
            weaponTypeMap.put(type.id, type);
            for (int i = 0; i < weaponQualities.size(); i++) {
                // The first quality whose id equals the type's qualityId is stored under the
                // type's id and the scan stops; e.g. type 5 with qualityId 3 maps 5 to quality 3.
                // A type with no matching quality gets no entry, so its lookup returns null.
                if (type.qualityId == weaponQualities.get(i).id) {
                    quality = weaponQualities.get(i);
                    weaponQualityMap.put(type.id, quality);
                    break;
                }
            }
        }
        // States are keyed by their own id; with duplicate ids the last state wins.
        weaponStateMap = new Hashtable<>();
        for (WeaponState state : weaponStates) {
            weaponStateMap.put(state.id, state);
        }
    }

    public List<Case> getCases() {
        return cases;
    }

    public List<WeaponType> getWeaponTypes() {
        return weaponTypes;
    }

    public List<WeaponQuality> getWeaponQualities() {
        return weaponQualities;
    }

    public List<WeaponState> getWeaponStates() {
        return weaponStates;
    }

    public List<WeaponClass> getWeaponClasses() {
        return weaponClasses;
    }

    public Map<Long, WeaponType> getWeaponTypeMap() {
        return weaponTypeMap;
    }

    public Map<Long, WeaponQuality> getWeaponQualityMap() {
        return weaponQualityMap;
    }

    public Map<Long, WeaponState> getWeaponStateMap() {
        return weaponStateMap;
    }

    protected String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

}
