// Part of the stand-in for support-v13's pager adapters: what FragmentPagerAdapter and
// FragmentStatePagerAdapter share (the open transaction, the primary page, the commit).
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of both pager adapters: one transaction gathers an update's changes until finishUpdate
 * commits them, and setPrimaryItem moves menu visibility and the user-visible hint to the new
 * page.
 */
abstract class FragmentPages extends PagerAdapter {
    final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    Fragment mPrimary;

    FragmentPages(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /** The transaction that collects this update's changes, committed in finishUpdate. */
    FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mPrimary) {
            return;
        }
        if (mPrimary != null) {
            mPrimary.setMenuVisibility(false);
            mPrimary.setUserVisibleHint(false);
        }
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
        mPrimary = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitNowAllowingStateLoss();
            mTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
