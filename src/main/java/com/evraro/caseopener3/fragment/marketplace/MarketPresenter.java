/*
 * Drives the buy tab of the marketplace: it queries listed products with the current search
 * settings, sorts them on the client and hands them to the view, and runs a purchase when the user
 * confirms one. A purchase goes through an access check, a read of the user's balance, a database
 * transaction that sets the product's sold flag, and the interactor's buy call, and each step
 * starts the next one only when it succeeds. The search model is the shared state: init builds a
 * default one if none was restored, and save and restore carry it across recreation. Callbacks can
 * arrive after the view is cleared, so the later steps check it for null.
 */
package com.evraro.caseopener3.fragment.marketplace;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.dialog.DialogShowInventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.User;

import java.util.ArrayList;
import java.util.List;

public class MarketPresenter
        extends BaseMarketPresenter
        implements ValueEventListener, DialogShowInventory.OnButtonClickListener<Product> {
    /**
     * Bundle key for the search model; it must differ from any key the other tab's presenter
     * writes into the same bundle.
     */
    private static final String KEY_SEARCH_MODEL = "KEY_SEARCH_MODEL";
    /**
     * Query from the last refresh, kept so its keepSynced flag can be switched off when a new
     * query replaces it or the view is destroyed.
     */
    private Query mRefreshDataQuery;
    /**
     * Filter and sort settings for the product query; null until init or onRestoreInstanceState
     * sets it.
     */
    private MarketSearchModel mSearchSettingsModel;

    public MarketPresenter(Activity activity) {
        super(activity, DialogShowInventory.TYPE_BUY);
    }

    @Override
    public void init(@NonNull MarketplaceMVP.MarketView view, @NonNull MarketplaceMVP.MarketInteractor interactor) {
        // A model restored before init is kept; otherwise a default is built from copies of the
        // interactor's full lists of states, classes, cases and qualities.
        if (mSearchSettingsModel == null) {
            mSearchSettingsModel = new MarketSearchModel(
                    new ArrayList<>(interactor.getWeaponStates()),
                    new ArrayList<>(interactor.getWeaponClasses()),
                    new ArrayList<>(interactor.getCases()),
                    new ArrayList<>(interactor.getWeaponQualities())
            );
        }
        super.init(view, interactor);
    }

    @Override
    public void onDestroyView() {
        // Stops keeping the last query's data synced once no view will show it.
        if (mRefreshDataQuery != null) {
            mRefreshDataQuery.keepSynced(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle bundle) {
        // getSerializable returns null when the key is absent, which leaves the model null so that
        // init later builds the default.
        mSearchSettingsModel = (MarketSearchModel) bundle.getSerializable(KEY_SEARCH_MODEL);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        bundle.putSerializable(KEY_SEARCH_MODEL, mSearchSettingsModel);
    }

    @Override
    public void refreshData() {
        // Progress stays visible until onDataChange delivers the list.
        mView.showProgress(true);
        if (mRefreshDataQuery != null) {
            mRefreshDataQuery.keepSynced(false);
        }
        // A new query is built from the current model each time, so changed settings take effect
        // here.
        mRefreshDataQuery = mInteractor.getProducts(mSearchSettingsModel);
        mRefreshDataQuery.keepSynced(true);
        // A single-value listener fires once, so later database changes do not reach the list
        // until refreshData runs again.
        mRefreshDataQuery.addListenerForSingleValueEvent(this);
    }

    @Override
    public MarketSearchModel getSearchModel() {
        return mSearchSettingsModel;
    }

    @Override
    public void updateSearchModel(MarketSearchModel searchModel) {
        // Equal settings skip the reload; the current model must already be set, so this needs
        // init or a restore first.
        if (!mSearchSettingsModel.equals(searchModel)) {
            mSearchSettingsModel = searchModel;
            refreshData();
        }
    }

    @Override
    public void onItemClick(final Product product) {
        // Clicks on sold products are ignored and never reach the base handling.
        if (!product.isSold) {
            super.onItemClick(product);
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A result that arrives while the presenter reports itself not initialized is dropped.
        if (!isInitialized()) {
            return;
        }
        mView.showProgress(false);
        final List<Product> result = getProductList(dataSnapshot);

        // Sorting is done locally in the model's order after the query returns.
        mSearchSettingsModel.sortResult(result);

        mView.setProducts(this, result);
    }

    @Override
    public void onOkClick(final Product product) {
        //checkActivity
        BaseActivity baseActivity = (BaseActivity) mActivity;
        // With no activity nothing happens and no progress is shown.
        if (baseActivity != null) {
            // Without a connection this returns before progress is shown.
            if (!baseActivity.checkInternetConnection(false)) {
                //fail connection
                return;
            }
            //Success connection
            mView.showProgress(true);
            AccessManager.checkAccess(mActivity, new AccessManager.OnResultListener() {
                @Override
                public void result(boolean success, @Nullable AccessManager.AccessException ex) {
                    // The answer can come after the screen was left; then nothing more is done.
                    if (mView == null) return;
                    if (success) {
                        //do buy
                        buy(product);
                    } else {
                        // On success progress stays visible, because the purchase steps hide it
                        // when they finish.
                        mView.showProgress(false);
                    }
                    // Runs on both branches and passes ex, which can be null on success.
                    AccessManager.showDefaultErrorDialog(mActivity, ex);
                }
            });
        }

    }

    private void buy(final Product product) {
        buyStep1(product);
    }

    private void buyStep1(final Product product) {
        // Progress is shown again here because buy is reached only from the access check callback.
        mView.showProgress(true);
        // Marks a running task for the base presenter; each end of the purchase decrements it.
        incrementRunTask();
        mInteractor.getUser().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // The check uses strict less-than: a balance of 10.0 against a price of 12.5
                // fails, while an equal balance goes ahead.
                if (user.money < product.marketPrice) {
                    // The task count is lowered before the view check, so it drops even if the
                    // screen was left.
                    decrementRunTasks();
                    if (mView != null) {
                        mView.showProgress(false);
                        mView.showSnack(CasesApp.getStringVal(R.string.fail_not_enough_money), BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                    }
                    Log.e(TAG, "Failure not enough money!");
                } else {
                    Log.d(TAG, "1 Complete Transaction check user money");
                    // The balance read here is carried forward and used to compute the balance
                    // shown after the purchase.
                    buyStep2(product, user.money);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                decrementRunTasks();
                if (mView != null) {
                    mView.showProgress(false);
                    mView.handleDatabaseError("Buy.Step.1:Check user", databaseError);
                }
            }
        });
    }

    private void buyStep2(final Product product, final float money) {
        // The transaction runs on the product's own branch; the product passed in must be an
        // EProduct for the cast to hold.
        mInteractor.getProductByBranch((Product.EProduct) product).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Log.d(TAG, "2 Do Transaction check/update product by branch");
                Product p = mutableData.getValue(Product.class);
                // Firebase can first run the handler with a null local value and then rerun it
                // with server data; if the node is missing on the server, the commit holds null
                // and onComplete reports the item as sold.
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                // Aborting gives committed == false, which leads to the already-sold branch in
                // onComplete.
                if (p.isSold) {
                    // Already sold
                    return Transaction.abort();
                } else {
                    // The handler can run several times if the server value changes, and each run
                    // checks the flag again before setting it.
                    p.isSold = true;
                    mutableData.setValue(p);
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Transaction completed
                if (databaseError != null) {
                    decrementRunTasks();
                    if (mView != null) {
                        mView.handleDatabaseError("Get Product by branch Transaction", databaseError);
                    }
                    return;
                }

                Product p = dataSnapshot.getValue(Product.class);
                // Both conditions are needed: a committed null snapshot, where the node was
                // missing, is treated as sold.
                if (committed && (p != null)) {
                    Log.d(TAG, "2 Complete Transaction check/update product by branch");
                    // The product is rebuilt from the committed snapshot's key and value, so step
                    // 3 uses the server copy and its marketPrice.
                    buyStep3(new Product.EProduct(dataSnapshot.getKey(), p), money);
                } else {
                    decrementRunTasks();
                    if (mView != null) {
                        mView.showProgress(false);
                        mView.showSnack(CasesApp.getStringVal(R.string.this_item_already_sold), BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                        // The list is reloaded so the sold item no longer appears.
                        refreshData();
                    }
                    Log.e(TAG, "Failure already sold");
                }
            }
        });
    }

    private void buyStep3(final Product.EProduct product, final float money) {
        mInteractor
                .buyProduct(product)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // This is the last step, so it ends the running task whether or not the
                        // buy succeeded.
                        decrementRunTasks();
                        if (mView != null) {
                            mView.showProgress(false);
                            if (task.isSuccessful()) {
                                mView.showSnack(
                                        CasesApp.getStringVal(R.string.success_check_your_inventory),
                                        BaseActivity.SNACK_BAR_TYPE_SUCCESS);
                                mView.removeItem(product);
                                // The new balance is computed locally from the balance read in
                                // step 1: 100.0 minus a price of 30.0 shows 70.0, with no second
                                // read.
                                mView.updateMoney(money - product.marketPrice);
                            } else {
                                mView.showSnack(
                                        CasesApp.getStringVal(R.string.unknown_error),
                                        BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                            }
                        }
                        if (task.isSuccessful()) {
                            Log.d(TAG, "3 By Product Success");
                        } else {
                            if (task.getException() != null) {
                                Log.e(TAG, "Failure Buy Product " + task.getException().getMessage());
                            }
                        }
                    }
                });
    }

}
