/*
 * Holds the serializable state of one jackpot round: the pot, the rolled chips, the money totals,
 * the win percent and the round State. Catalog lists and lookup maps are transient, so init() must
 * rebuild them after every load. The case-by-type and exception lookups are built lazily on first
 * use. addStartItems fixes the staked value, addItem adds random weapons and recomputes the win
 * percent as the staked share of the total, and generateUserItems turns that percent into chips.
 */
package com.evraro.caseopener3.fragment.jackpot;

import android.util.Log;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.PriceLevelDialog;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Range;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.ContractsHelper;
import com.evraro.caseopener3.tools.FileTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class JackpotFragmentModel implements Serializable {
    private static final String TAG = "TAG_" + JackpotFragmentModel.class.getSimpleName();

    private ArrayList<Inventory> mInventories;
    private ArrayList<JUser> mUserItems;

    /**
     * Whole-number percentage of the staked value over the current total.
     */
    private int mWinPercent;
    private float mStartMoney;
    private float mCurTotalMoney;

    /**
     * Read and written directly by the fragment.
     */
    State mState = State.READY;

    /**
     * The catalog fields below are not serialized and stay null until init() runs.
     */
    private transient List<Case> mCases;
    transient List<WeaponType> mTypes;
    private transient List<WeaponState> mStates;
    private transient List<Long> mExceptions;
    private transient Map<Long, Case> mCasesByTypeId;

    transient Map<Long, WeaponType> mTypesById;
    transient Map<Long, WeaponQuality> mQualitiesByTypeId;

    public JackpotFragmentModel() {
        mInventories = new ArrayList<>();
    }

    /** Надо вызвать при любом вхождении в фрагмент */
    public void init() {
        mCases = FileTools.getCases();
        mTypes = FileTools.getWeaponTypes();
        List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        mStates = FileTools.getStates();

        mTypesById = new Hashtable<>();
        CasesAppTools.fillTypesMap(mTypes, mTypesById);
        mQualitiesByTypeId = CasesAppTools.getQualitiesByWeapons(mTypes, qualities);
    }

    public List<Inventory> getInventories() {
        return mInventories;
    }

    public void generateUserItems(int count, Random random) {
        mUserItems = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // nextInt(100) yields 0 to 99, so with 40 percent the values 0 to 39 win.
            boolean win = random.nextInt(100) < mWinPercent;
            int img = R.drawable.chip_lose;
            if (win) {
                img = R.drawable.chip_win;
            }
            mUserItems.add(new JUser(win, img));
        }
    }

    public List<JUser> getUserItems() {
        return mUserItems;
    }

    /**
     * Computed once per loaded instance and then reused.
     */
    private List<Long> getExceptions() {
        if (mExceptions == null) {
            mExceptions = ContractsHelper.getExceptions(mCases, mTypesById);
        }
        return mExceptions;
    }

    /**
     * Maps every type id inside each case's gun and knife ranges, both inclusive, to that case; a
     * later case overwrites an earlier one for shared ids. Null range arrays are replaced with
     * empty ones on the Case itself.
     */
    private Map<Long, Case> getCasesByTypeId() {
        if (mCasesByTypeId == null) {
            mCasesByTypeId = new Hashtable<>();
            for (Case curCase : mCases) {
                if (curCase.guns == null) {
                    Log.d("JackpotModel", "Case range null " + curCase.name + " " + curCase.id);
                }
                curCase.knife = (curCase.knife == null) ? new Range[0] : curCase.knife;
                curCase.guns = (curCase.guns == null) ? new Range[0] : curCase.guns;

                Range[] ranges = new Range[curCase.guns.length + curCase.knife.length];
                System.arraycopy(curCase.guns, 0, ranges, 0, curCase.guns.length);
                System.arraycopy(curCase.knife, 0, ranges, curCase.guns.length, curCase.knife.length);

                for (Range r : ranges) {
                    for (long i = r.from; i <= r.to; i++) {
                        mCasesByTypeId.put(i, curCase);
                    }
                }
            }
        }
        return mCasesByTypeId;
    }

    /**
     * Sums the price of the whole pot, including any items already present; with only staked items
     * the win percent is 100.
     */
    public void addStartItems(List<Inventory> startInventories) {
        mInventories.addAll(startInventories);
        mStartMoney = 0;
        for (Inventory inventory : mInventories) {
            mStartMoney += inventory.price;
        }
        mCurTotalMoney = mStartMoney;
        mWinPercent = 100;
    }

    public boolean addItem(Random random, PriceLevelDialog.Level level) {
        // Splits the price-sorted types into equal slices by level ordinal, and HIGH also takes
        // the remainder. For example, with 100 types and three levels perPart is 33, and ordinal 1
        // picks indices 33 to 65.
        int perPart = mTypes.size() / PriceLevelDialog.Level.values().length;
        int firstIndex = level.ordinal() * perPart;
        int lastIndex = firstIndex + perPart;

        if (level == PriceLevelDialog.Level.HIGH) {
            lastIndex = mTypes.size();
        }

        int diff = lastIndex - firstIndex;
        int index = random.nextInt(diff) + firstIndex;
        WeaponType type = mTypes.get(index);
        WeaponQuality quality = mQualitiesByTypeId.get(type.id);

        Case curCase = getCasesByTypeId().get(type.id);
        // A type with no case adds nothing but returns true, so filling continues.
        if (curCase == null) {
            Log.e("JackpotModel", "null case with id " + type.id);
            return true;
        }

        boolean isException = getExceptions().contains(type.id);
        boolean isKnife = curCase.type == 0L;
        Inventory inventory = CasesAppTools.generateInventory(curCase.id, !isException, isKnife, type, quality,
                mStates, random);

        mInventories.add(inventory);
        mCurTotalMoney += inventory.price;
        // For example, staked 200 of a total of 800 gives 25.
        mWinPercent = (int) (mStartMoney / mCurTotalMoney * 100);
        // ограничение вещей в джакпоте
        return mInventories.size() < 50;
    }

    public int getWinPercent() {
        return mWinPercent;
    }

    public float getCurTotalMoney() {
        return mCurTotalMoney;
    }

    /**
     * One roll chip: its outcome and the drawable shown for it.
     */
    static class JUser implements Serializable {
        boolean isWin;
        int imageId;

        JUser(boolean isWin, int imageId) {
            this.isWin = isWin;
            this.imageId = imageId;
        }
    }

    enum State {
        READY,
        RUNNING,
        ROLLING,
        WAITING
    }
}
