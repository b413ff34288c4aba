/*
 * Pages one QualityFragment per WeaponQuality tab and keeps a map, by position, of the fragments
 * currently instantiated, so a tab's fragment can be looked up by quality id and given a filtered
 * list. Every instantiated fragment, whether new or restored by the FragmentManager, receives the
 * shared presenter.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evraro.caseopener3.model.WeaponQuality;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class QualityTabAdapter extends FragmentPagerAdapter {
    /**
     * Holds a fragment only between instantiateItem and destroyItem.
     */
    private final Map<Integer, QualityFragment> mFragmentMap = new Hashtable<>();
    private final List<WeaponQuality> mTabs;
    private final ContractsPresenter presenter;

    public QualityTabAdapter(FragmentManager fm, List<WeaponQuality> tabs, ContractsPresenter contractsPresenter) {
        super(fm);
        mTabs = tabs;
        presenter = contractsPresenter;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // super can return a fragment the FragmentManager restored instead of one from getItem, so
        // the presenter is set here in either case.
        QualityFragment fragment = (QualityFragment) super.instantiateItem(container, position);
        fragment.setPresenter(presenter);
        mFragmentMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragmentMap.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        if(mFragmentMap.containsKey(position)){
            return mFragmentMap.get(position);
        }
        return QualityFragment.make(mTabs.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Underscores become spaces and the text is upper-cased, so "field_tested" shows as "FIELD
        // TESTED".
        return mTabs.get(position).name.replace("_", " ").toUpperCase();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    public long getQuality(int position) {
        return mTabs.get(position).id;
    }

    /**
     * Returns null when the id matches no tab or when that tab's fragment is not currently
     * instantiated.
     */
    public QualityFragment getFragment(long quality){
        WeaponQuality weaponQuality = null;
        for (WeaponQuality tab : mTabs) {
            if(tab.id == quality){
                weaponQuality = tab;
                break;
            }
        }
        if(weaponQuality == null) return null;

        for (Map.Entry<Integer, QualityFragment> entry : mFragmentMap.entrySet()) {
            if(entry.getValue().getWeaponQuality().id == weaponQuality.id)
                return entry.getValue();
        }

        return null;
    }

    public int getPosition(long qualityId){
        for (int i = 0; i < mTabs.size(); i++) {
            if(qualityId == mTabs.get(i).id) {
                return i;
            }
        }
        // An id that matches no tab falls back to position 0, the first tab.
        return 0;
    }
}
