/*
 * Shows one marketplace page as a product grid with pull-to-refresh and an optional add button,
 * acting as the passive view for a presenter. The presenter arrives either through setPresenter or
 * with the first setProducts call, and until then add and item clicks are ignored. isRefreshing
 * mirrors the progress indicator and survives view recreation. It also blocks repeated refresh
 * requests and suppresses item clicks while loading. onDestroyView detaches the adapter and
 * presenter, after which isInitialized is false.
 */
package com.evraro.caseopener3.fragment.marketplace;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.firebase.database.DatabaseError;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.adapter.InventoryAdapter;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.List;

public class MarketPageFragment extends Fragment
        implements MarketplaceMVP.MarketView, AdapterView.OnItemClickListener {

    private final String TAG = "TAG_" + getClass().getSimpleName();

    private GridView mInventoryGrid;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private InventoryAdapter<Product> mProductsAdapter;
    private FloatingActionButton mAddButton;

    private MarketplaceMVP.MarketPresenter mPresenter;
    /**
     * True while the refresh spinner should show. It lives on the fragment rather than the layout,
     * so onCreateView can restore it after the view is recreated.
     */
    private boolean isRefreshing;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_marketplace_page, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mInventoryGrid = (GridView) view.findViewById(R.id.inventory_grid);
        mInventoryGrid.setOnItemClickListener(this);
        mAddButton = (FloatingActionButton) view.findViewById(R.id.button_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter != null) {
                    mPresenter.onAddClick(MarketPageFragment.this);
                }
            }
        });

        // Restores the spinner state recorded by showProgress, which may have been called while no
        // view existed.
        mSwipeRefreshLayout.setRefreshing(isRefreshing);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skips a new request while one is in progress. When data arrives, the presenter
                // calls showProgress(false), which clears the flag.
                if (!isRefreshing) {
                    mPresenter.refreshData();
                    isRefreshing = true;
                }
            }
        });

        // setPresenter may have run before the view existed, when setShowFAB had no button to act
        // on, so the setting is applied here.
        if (mPresenter != null) {
            setShowFAB(mPresenter.isShowAddButton());
        }
        return view;
    }

    /**
     * Detaches the adapter and informs the presenter before dropping it. From then on
     * isInitialized is false, so activity results are ignored.
     */
    @Override
    public void onDestroyView() {
        mInventoryGrid.setAdapter(null);
        mProductsAdapter = null;
        mPresenter.onDestroyView();
        mPresenter = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isInitialized()) {
            return;
        }

        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateMoney(float money) {
        // With a toolbar present, the money text updates now; otherwise the value goes to
        // SmallToolbar.setCurrentMoney.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity.getSmallToolbar() != null) {
            activity.getSmallToolbar().setMoneyText(money);
        } else {
            SmallToolbar.setCurrentMoney(money);
        }
    }

    @Override
    public void showProgress(boolean show) {
        if (mSwipeRefreshLayout != null) {
            // setRefreshing is called only when the requested state differs from the current one.
            // The flag below is recorded even when there is no layout.
            if ((show && !mSwipeRefreshLayout.isRefreshing()) || (!show && mSwipeRefreshLayout.isRefreshing())) {
                mSwipeRefreshLayout.setRefreshing(show);
            }
        }
        isRefreshing = show;
    }

    @Override
    public void showSnack(String s, int type) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showSnackBar(s, type);
        }
    }

    @Override
    public void handleDatabaseError(String source, DatabaseError error) {
        // Clears the spinner and any shown products before passing the error on to the activity.
        showProgress(false);
        if (mProductsAdapter != null) {
            mProductsAdapter.clear();
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.handleDatabaseError(source, error);
        }
    }

    @Override
    public boolean isInitialized() {
        return mPresenter != null;
    }

    @Override
    public void setPresenter(MarketplaceMVP.MarketPresenter presenter) {
        mPresenter = presenter;
        if (mPresenter != null) setShowFAB(mPresenter.isShowAddButton());
    }

    @Override
    public void setProducts(MarketplaceMVP.MarketPresenter presenter, List<Product> products) {
        // Adopts the given presenter if none is set, since the adapter's maps come from it.
        if (mPresenter == null) {
            mPresenter = presenter;
        }
        // If the adapter hasn't been created, create it.
        if (mProductsAdapter == null && getActivity() != null) {
            // The adapter gets its own copy of the list. Without an activity nothing is created,
            // and these products are not shown.
            mProductsAdapter = new InventoryAdapter<>(
                    getActivity(),
                    mPresenter.getWeaponTypeMap(),
                    mPresenter.getQualityMap(),
                    mPresenter.getWeaponStateMap(),
                    new ArrayList<>(products)
            );
            mProductsAdapter.setShowPrice(true);
            mInventoryGrid.setAdapter(mProductsAdapter);
        } else if (mProductsAdapter != null) {
            // Later calls replace the adapter's whole contents.
            mProductsAdapter.clear();
            mProductsAdapter.addAll(products);
        }
    }

    @Override
    public void removeItem(Product product) {
        if (mProductsAdapter != null) {
            mProductsAdapter.remove(product);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while refreshing or when there is no presenter.
        if (mPresenter != null && !isRefreshing) {
            mPresenter.onItemClick(mProductsAdapter.getItem(position));
        }
    }

    @Override
    public void setShowFAB(boolean show) {
        // The button may not exist yet if setPresenter runs before onCreateView; onCreateView then
        // applies the setting.
        if (mAddButton != null) {
            if (show) {
                mAddButton.show();
            } else {
                mAddButton.hide();
            }
        }
    }
}
