/*
 * Supplies three fixed pages to a pager: Cases, Souvenirs and Special. Each page is a
 * CasesGroupFragment built from the cases whose type matches that page's CaseType, sorted by id.
 * instantiateItem and destroyItem keep mFragmentMap in step with the fragments currently attached,
 * so getCurFragment returns the live fragment for a position, or null when that page is not
 * instantiated.
 */
package com.evraro.caseopener3.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evraro.caseopener3.fragment.CaseFragment;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.CaseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabAdapter extends FragmentPagerAdapter {

    private List<Case> mCases;

    /**
     * Position to fragment, filled only in instantiateItem and cleared in destroyItem.
     */
    private final Map<Integer, Fragment> mFragmentMap = new HashMap<>();

    public TabAdapter(FragmentManager fm, List<Case> cases) {
        super(fm);
        mCases = cases;
    }

    public Fragment getCurFragment(int pos) {
        return mFragmentMap.get(pos);
    }

    @Override
    public Fragment getItem(int position) {
        // The CASES default covers any position outside 0 to 2, although getCount never asks for
        // one.
        CaseType type = CaseType.CASES;
        switch (position) {
            case 0:
                type = CaseType.CASES;
                break;
            case 1:
                type = CaseType.SOUVENIRS;
                break;
            case 2:
                type = CaseType.SPECIAL;
                break;
        }

        // FragmentPagerAdapter calls getItem only when no fragment exists yet for the position, so
        // the filtering runs once per created page.
        return CaseFragment.CasesGroupFragment.createFragment(filter(mCases, type));
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment instead of calling getItem. Recording
        // the result here covers both new and re-attached fragments.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragmentMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragmentMap.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Cases";
            case 1:
                return "Souvenirs";
            case 2:
                return "Special";
            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    private ArrayList<Case> filter(List<Case> cases, final CaseType type) {
        ArrayList<Case> list = new ArrayList<>();
        for (Case item : cases) {
            // Case.type holds an ordinal, so it is compared with the CaseType's ordinal rather
            // than the enum itself.
            if (item.type == type.ordinal()) list.add(item);
        }

        // Sort by id
        Collections.sort(list, new Comparator<Case>() {
            @Override
            public int compare(Case c1, Case c2) {
                // Ascending by id. For example, ids 7 and 3 give 4, which is positive, so the case
                // with id 3 sorts first.
                return (int) (c1.id - c2.id);
            }
        });

        return list;
    }
}
