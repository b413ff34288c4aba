/*
 * Hosts the two marketplace tabs in a ViewPager: position 0 is backed by MarketPresenter and
 * position 1 by SellListingsPresenter, and both share one interactor. The presenters are created
 * with the view, restored from the saved bundle, and bound to their page fragments when the
 * adapter instantiates a page or the user switches to it. Binding sets the presenter on the page,
 * initializes it and, on instantiation, refreshes its data. The toolbar's search button appears
 * only on the first tab and opens the search settings screen, whose result goes to the first
 * presenter's updateSearchModel.
 */
package com.evraro.caseopener3.fragment.marketplace;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.activity.settings.MarketSearchSettingsActivity;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.views.CustomTabLayout;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.Hashtable;
import java.util.Map;

public class Marketplace2Fragment extends BaseFragment
        implements SmallToolbar.OnSmallToolbarClickListener {
    /**
     * Page count; it sizes mPresenters and is the adapter's count, so positions and presenter
     * indexes match.
     */
    private static final int TAB_COUNT = 2;
    /**
     * Request code that matches the search settings result in onActivityResult.
     */
    private final int RQ_SEARCH_SETTINGS = 1;
    private CustomTabLayout mTabs;
    private ViewPager mViewPager;
    private MarketplacePageAdapter mPageAdapter;
    private MarketplaceMVP.MarketInteractor mInteractor;
    private MarketplaceMVP.MarketPresenter[] mPresenters = new MarketplaceMVP.MarketPresenter[TAB_COUNT];
    /**
     * Selected page, changed only by the page-change listener; it starts at 0 because the pager
     * opens on the first page.
     */
    private int mCurrentPosition = 0;

    public Marketplace2Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marketplace2, container, false);
        // New presenters are made each time the view is created, and their state comes only from
        // the saved bundle.
        mPresenters[0] = new MarketPresenter(getActivity());
        mPresenters[1] = new SellListingsPresenter(getActivity());

        // Restoring happens before any init, so MarketPresenter keeps its restored search model
        // instead of building a default.
        if (savedInstanceState != null) {
            for (MarketplaceMVP.MarketPresenter presenter : mPresenters) {
                presenter.onRestoreInstanceState(savedInstanceState);
            }
        }
        mInteractor = new MarketInteractor();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        mTabs = (CustomTabLayout) view.findViewById(R.id.tabs_panel);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The child fragment manager is used because the pages are nested inside this fragment.
        mPageAdapter = new MarketplacePageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        mTabs.setupWithViewPager(mViewPager);
        // Runs on every instantiateItem, including when the pager recreates a page it destroyed
        // earlier, so each time the page is rebound, re-initialized and reloaded.
        mPageAdapter.setOnInstantiateListener((position, fragment) -> {
            // getItem returns the fragment that instantiateItem has just stored, so this is the
            // live page.
            MarketplaceMVP.MarketView view1 = (MarketplaceMVP.MarketView) mPageAdapter.getItem(position);
            view1.setPresenter(mPresenters[position]);
            mPresenters[position].init(view1, mInteractor);
            mPresenters[position].refreshData();
        });

        // The search button is set at once because the pager starts on position 0.
        getSmallToolbar().setRightButtonState(SmallToolbar.RB_SEARCH);
        getSmallToolbar().addOnSmallToolbarClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress dialog is hidden when the access check answers, whether it succeeds or
        // fails.
        showProgressDialog();
        AccessManager.checkAccess(getActivity(),
                (success, exception) -> {
                    hideProgressDialog();
                    AccessManager.showDefaultErrorDialog(getActivity(), exception);
                });
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_marketplace);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every presenter writes into the same bundle, so their keys must not clash.
        for (MarketplaceMVP.MarketPresenter presenter : mPresenters) {
            presenter.onSaveInstanceState(bundle);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        getSmallToolbar().removeOnSmallToolbarClickListener(this);
        // Cleared so pages instantiated after this point no longer bind presenters to a destroyed
        // view.
        mPageAdapter.setOnInstantiateListener(null);
        super.onDestroyView();
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar smallToolbar, int button) {

    }

    @Override
    public void onToolbarRightClicked(SmallToolbar smallToolbar, int button) {
        // Search works only on the first tab; elsewhere the click is ignored.
        if (button == SmallToolbar.RB_SEARCH && mCurrentPosition == 0) {
            if (mBaseActivity != null) {
                mBaseActivity.showInterstitial();
            }
            //redirect to Search Settings
            startActivityForResult(MarketSearchSettingsActivity.create(getActivity(),
                    mPresenters[mCurrentPosition].getSearchModel()), RQ_SEARCH_SETTINGS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_DONE carries a model. A result without a model is printed and ignored.
        if (requestCode == RQ_SEARCH_SETTINGS && resultCode == MarketSearchSettingsActivity.RESULT_DONE) {
            try {
                // After recreation the first page may not be bound yet, and updateSearchModel
                // reads the current model, so the presenter is bound and initialized first.
                checkAndInitPresenter(0);//ensure that fragment has presenter
                MarketSearchModel marketSearchModel = MarketSearchSettingsActivity.getModel(data);
                mPresenters[0].updateSearchModel(marketSearchModel);
            } catch (MarketSearchSettingsActivity.ModelNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAndInitPresenter(int position) {
        // Returns the stored live page, or a new unattached fragment if that page has not been
        // instantiated.
        MarketplaceMVP.MarketView view = (MarketplaceMVP.MarketView) mPageAdapter.getItem(position);
        // A page that is already initialized keeps its presenter.
        if (!view.isInitialized()) {
            view.setPresenter(mPresenters[position]);
        }
        // FAB visibility is updated from the presenter on every call, not only on the first
        // binding.
        view.setShowFAB(mPresenters[position].isShowAddButton());
        // init runs only once per presenter.
        if (!mPresenters[position].isInitialized()) {
            mPresenters[position].init(view, mInteractor);
        }
    }

    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
            checkAndInitPresenter(mCurrentPosition);
            if (mCurrentPosition == 0) {
                getSmallToolbar().setRightButtonState(SmallToolbar.RB_SEARCH);
            } else {
                getSmallToolbar().setRightButtonState(SmallToolbar.RB_NONE);
            }
        }
    };

    private static class MarketplacePageAdapter extends FragmentStatePagerAdapter {
        /**
         * Live page fragments by position; filled in instantiateItem and emptied in destroyItem.
         */
        private final Map<Integer, MarketPageFragment> mFragmentMap = new Hashtable<>();
        private OnInstantiateListener onInstantiateListener;

        public void setOnInstantiateListener(OnInstantiateListener onInstantiateListener) {
            this.onInstantiateListener = onInstantiateListener;
        }

        public MarketplacePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter can return a fragment restored from saved state without calling
            // getItem, so the result is recorded here.
            MarketPageFragment fragment = (MarketPageFragment) super.instantiateItem(container, position);
            mFragmentMap.put(position, fragment);
            if (onInstantiateListener != null) {
                onInstantiateListener.onInstantiate(position, fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragmentMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // The base adapter calls getItem when it has to create a page, and at that point no
            // fragment is stored, so a new one is made.
            if (mFragmentMap.containsKey(position)) {
                return mFragmentMap.get(position);
            } else {
                return new MarketPageFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int id;
            switch (position) {
                case 0:
                    id = R.string.menu_marketplace;
                    break;
                case 1:
                    id = R.string.menu_sell_listings;
                    break;
                // Positions past the two tabs fall back to the base title.
                default:
                    return super.getPageTitle(position);
            }
            return CasesApp.getStringVal(id);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        public interface OnInstantiateListener {
            void onInstantiate(int position, MarketPageFragment fragment);
        }
    }

}
