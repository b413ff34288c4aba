/*
 * A contracts screen with one ViewPager tab per weapon quality whose id is below 6, driven by a
 * ContractsPresenter that receives this fragment as its view. The fragment passes tab changes,
 * toolbar clicks and lifecycle events to the presenter, and the presenter calls back to show
 * progress, set money, fill the current tab or show a confirm panel for one inventory item. The
 * selected quality id is the only state saved across recreation and defaults to 3. findViews reads
 * the presenter's maps, so the presenter must exist before onViewCreated.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DatabaseError;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.views.ConfirmPanel;
import com.evraro.caseopener3.views.CustomTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ContractsFragment
        extends BaseFragment
        implements ContractsView, ViewPager.OnPageChangeListener{

    private static final String KEY_CUR_QUALITY = "KEY_CUR_QUALITY";

    private CustomTabLayout mTabLayout;
    private ViewPager mViewPager;
    private ConfirmPanel mConfirmPanel;
    private QualityTabAdapter mTabAdapter;
    private ContractsPresenter presenter;
    /**
     * True while the confirm panel shows an item; onStop uses it to confirm that item.
     */
    private boolean isConfirmPanelShowing = false;

    /**
     * Quality id of the visible tab, not a tab position; QualityTabAdapter converts between the
     * two.
     */
    private long mCurQuality = 3L;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the selected quality comes back from saved state; a new presenter is built every
        // time.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CUR_QUALITY)){
            mCurQuality = savedInstanceState.getLong(KEY_CUR_QUALITY, 3L);
        } else {
            presenter = new ContractsPresenter();
        }
        presenter = new ContractsPresenter();
        // The view is attached before findViews, which asks the presenter for weapon maps and
        // qualities.
        presenter.setView(this);
        return inflater.inflate(R.layout.fragment_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        // The tab is positioned before the page listener is added, so this initial move does not
        // reach onPageSelected.
        mViewPager.setCurrentItem(mTabAdapter.getPosition(mCurQuality));
        mViewPager.addOnPageChangeListener(this);
        getSmallToolbar().addOnSmallToolbarClickListener(presenter);
        presenter.onViewCreated();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter gets the activity here, after onViewCreated has already called
        // presenter.onViewCreated.
        presenter.setBaseActivity((BaseActivity) getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
        // A panel still open when the screen stops is confirmed with the item it shows, then
        // marked closed.
        if(isConfirmPanelShowing) {
            presenter.onConfirm(mConfirmPanel, mConfirmPanel.getCurInventory());
            isConfirmPanelShowing = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached from the pager, panel and toolbar before the presenter is
        // destroyed.
        mViewPager.removeOnPageChangeListener(this);
        mConfirmPanel.setConfirmListener(null);
        getSmallToolbar().removeOnSmallToolbarClickListener(presenter);
        presenter.onDestroy(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_CUR_QUALITY, mCurQuality);
        Log.d(TAG, "Save presenter");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "Selected page " + Integer.toString(position));
        // The page position is turned into a quality id and the presenter re-filters for that
        // quality.
        mCurQuality = mTabAdapter.getQuality(position);
        presenter.filterInventories(mCurQuality);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void showConfirmPanel(Inventory inventory) {
        // Nothing happens once the fragment is detached.
        if(!isActual())
            return;
        // A non-null item shows the panel with the presenter as listener; null hides it, and the
        // visibility and listener are cleared only when the hide callback runs.
        boolean shouldShow = inventory != null;
        if(shouldShow) {
            mConfirmPanel.setVisibility(View.VISIBLE);
            mConfirmPanel.setConfirmListener(presenter);
            mConfirmPanel.show();
        } else {
            mConfirmPanel.hide(() -> {
                mConfirmPanel.setVisibility(View.INVISIBLE);
                mConfirmPanel.setConfirmListener(null);
            });
        }
        // The panel receives the argument in both cases, null included.
        mConfirmPanel.inject(inventory);
        isConfirmPanelShowing = shouldShow;
    }

    @Override
    public void showProgress() {
        super.showProgressDialog();
    }

    @Override
    public void hideProgress() {
        super.hideProgressDialog();
    }

    @Override
    public void setMoney(float money) {
        if(getSmallToolbar() != null )
            getSmallToolbar().setMoneyText(money);
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_contracts);
    }

    @Override
    public boolean isActual() {
        // False once detached; showConfirmPanel and setContentForTab then do nothing.
        return !isDetached();
    }

    @Override
    public void handleDatabaseError(String tag, DatabaseError error) {
        super.handleDatabaseError(tag, error);
    }

    private void findViews(View view) {
        mTabLayout = (CustomTabLayout) view.findViewById(R.id.tabs_panel);
        mViewPager = (ViewPager)  view.findViewById(R.id.view_pager);
        mConfirmPanel = (ConfirmPanel) view.findViewById(R.id.confirm_panel);
        mConfirmPanel.initData(presenter.getWeaponTypesMap(),
                presenter.getWeaponQualitiesMap(),
                presenter.getWeaponStatesMap());
        mConfirmPanel.setConfirmListener(presenter);
        List<WeaponQuality> qualities = new ArrayList<>();
        for(WeaponQuality wq : presenter.getWeaponQualities()) {
            // Only qualities with id below 6 get a tab.
            if(wq.id < 6L)
                qualities.add(wq);
        }
        mTabAdapter = new QualityTabAdapter(getChildFragmentManager(), qualities, presenter);
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setLayoutId(R.layout.layout_tab_contracts);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public long getCurQuality() {
        return mCurQuality;
    }

    @Override
    public void setContentForTab(List<Inventory> inventories) {
        // Only the tab fragment for the current quality receives the list.
        if(isActual())
            mTabAdapter.getFragment(mCurQuality).setInventory(inventories, presenter);
    }
}
