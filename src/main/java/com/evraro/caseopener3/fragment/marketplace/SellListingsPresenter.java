/*
 * Drives the screen that lists the user's own marketplace items. It loads them with a one-shot
 * query, opens a picker activity to add new ones, collects the money for a sold listing, and
 * withdraws an unsold one. Collecting and withdrawing both pass an access check first, then run
 * Firebase transactions whose callbacks chain further writes. Each chain increments the run-task
 * count once at its start and decrements it once on whichever branch ends it. Callbacks can arrive
 * after the view is gone, so each one that touches the screen checks mView for null first.
 */
package com.evraro.caseopener3.fragment.marketplace;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.activity.ChoiceForSellActivity;
import com.evraro.caseopener3.dialog.DialogShowInventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.User;

import java.util.List;

public class SellListingsPresenter extends BaseMarketPresenter {
    /**
     * Request code that links the picker started in onAddClick to the branch in onActivityResult;
     * any other request code falls through the switch untouched.
     */
    private static final int RQ_CHOICE_INVENTORY = 1;
    /**
     * Kept so onDestroyView can stop syncing the query that refreshData told to stay synced; it is
     * null until the first refresh, hence the null check there.
     */
    private Query mOwnProductsQuery;

    public SellListingsPresenter(Activity activity) {
        super(activity, DialogShowInventory.TYPE_DISMISS);
    }

    @Override
    public void onDestroyView() {
        if (mOwnProductsQuery != null) {
            mOwnProductsQuery.keepSynced(false);
        }
        super.onDestroyView();
    }

    @Override
    public boolean isShowAddButton() {
        return true;
    }

    @Override
    public void onAddClick(Fragment fragment) {
        // The cast assumes the host activity is a BaseActivity; a detached fragment gives null,
        // and then the click does nothing.
        BaseActivity activity = ((BaseActivity) fragment.getActivity());
        if (activity != null) {
            activity.showInterstitial();

            Intent intent = new Intent(activity,
                    ChoiceForSellActivity.class);
            // Started from the fragment, so the result comes back through the fragment's
            // onActivityResult with RQ_CHOICE_INVENTORY.
            fragment.startActivityForResult(intent, RQ_CHOICE_INVENTORY);
        }
    }

    @Override
    public void refreshData() {
        // Each refresh builds a new query from the interactor and keeps its data synced locally;
        // the presenter itself is the listener and gets the single snapshot.
        mView.showProgress(true);
        mOwnProductsQuery = mInteractor.getOwnProducts();
        mOwnProductsQuery.keepSynced(true);
        mOwnProductsQuery.addListenerForSingleValueEvent(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RQ_CHOICE_INVENTORY:
                // The result code is not checked, so a cancelled picker also triggers a reload;
                // the reload is skipped while isInitialized is false.
                if (isInitialized()) {
                    refreshData();
                }
                break;
        }
    }

    @Override
    public void onItemClick(final Product item) {
        // mActivity comes from the base presenter; it is cast to BaseActivity for the connectivity
        // check and the error dialog.
        final BaseActivity activity = (BaseActivity) mActivity;
        if (activity != null) {
            // With no connection the click is dropped before any progress indicator shows.
            if (!activity.checkInternetConnection(false)) return;

            mView.showProgress(true);
            AccessManager.checkAccess(activity, new AccessManager.OnResultListener() {
                @Override
                public void result(boolean hasAccess,
                                   @Nullable AccessManager.AccessException exception) {
                    // The answer can come after the screen was left; then nothing more is done.
                    if (mView == null) return;
                    mView.showProgress(false);
                    // An unsold listing goes to the base class's handling and returns early. For a
                    // sold one, getMoney starts asynchronously and control still reaches the error
                    // dialog call below, which is also reached when access is denied.
                    if (hasAccess) {
                        if (!item.isSold) {
                            // The qualified super call is needed because a plain super inside the
                            // anonymous listener would refer to the listener's own superclass.
                            SellListingsPresenter.super.onItemClick(item);
                            return;
                        } else {
                            getMoney(item);
                        }
                    }
                    AccessManager.showDefaultErrorDialog(activity, exception);
                }
            });
        }
    }

    @Override
    public void onOkClick(final Product item) {
        final BaseActivity activity = (BaseActivity) mActivity;
        if (activity != null) {
            if (!activity.checkInternetConnection(false)) return;

            mView.showProgress(true);
            AccessManager.checkAccess(activity, new AccessManager.OnResultListener() {
                @Override
                public void result(boolean hasAccess,
                                   @Nullable AccessManager.AccessException exception) {
                    // The answer can come after the screen was left; then nothing more is done.
                    if (mView == null) return;
                    mView.showProgress(false);
                    // The withdrawal starts only with access; the error dialog call below runs in
                    // both cases.
                    if (hasAccess) {
                        dismissProduct(item);
                    }
                    AccessManager.showDefaultErrorDialog(activity, exception);
                }
            });
        }
    }

    @Override
    protected List<Product> getProductList(DataSnapshot dataSnapshot) {
        // Delegates unchanged to the base class, so the list shown is whatever the base class
        // builds from the snapshot.
        return super.getProductList(dataSnapshot);
    }

    /**
     * Collects the price of a sold listing in three chained steps. A transaction takes the listing
     * off the heap, a second transaction credits the user, and then removeProductFromHeap runs and
     * its completion updates the screen. If the credit step fails, the listing is written back to
     * the heap.
     */
    private void getMoney(final Product item) {
        mView.showProgress(true);
        incrementRunTask();
        mInteractor.getProductFromHeap(item.getKey())
                .runTransaction(new Transaction.Handler() {
            // Holds the value read in the latest run of doTransaction; Firebase may run that
            // method several times, so onComplete sees the final attempt's value.
            private Product claimed;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A sold listing is taken off the heap in the same step that finds it sold, so only
                // one claim of it pays. A missing local value is left for the server's value.
                claimed = mutableData.getValue(Product.class);
                if (claimed == null) {
                    return Transaction.success(mutableData);
                }
                // An unsold listing aborts the transaction, so onComplete gets committed false and
                // shows the not-sold message.
                if (!claimed.isSold) {
                    return Transaction.abort();
                }
                mutableData.setValue(null);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    decrementRunTasks();
                    if (mView != null) {
                        mView.handleDatabaseError("Get Product", databaseError);
                    }
                    return;
                }
                Log.d(TAG, "1 Complete claim product, committed==" + committed);
                // Both conditions matter. A commit on an empty node leaves claimed null, and that
                // case must pay nothing, so it goes to the not-sold branch.
                if (committed && claimed != null) {
                    // The key comes from the clicked item, but the fields come from the heap copy
                    // read in the transaction, so the credited price is the stored one.
                    final Product.EProduct product = new Product.EProduct(item.getKey(), claimed);
                    mInteractor.getUser().runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            Log.d(TAG, "2 Do Transaction Add money");
                            User user = mutableData.getValue(User.class);
                            // With no local user yet, the data is returned unchanged so that
                            // Firebase can retry with the server's value.
                            if (user == null) {
                                return Transaction.success(mutableData);
                            }
                            // Money and sold count change together in one atomic write: for
                            // example, money 100 with a price of 25 becomes 125, and a sold count
                            // of 3 becomes 4.
                            user.money = user.money + product.marketPrice;
                            user.marketSoldCount = user.marketSoldCount + 1;
                            mutableData.setValue(user);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                            Log.d(TAG, "3 Complete Transaction");
                            if (databaseError != null) {
                                // The listing goes back to the heap, so its money can be collected again.
                                mInteractor.getProductFromHeap(product.getKey()).setValue(product.toMap());
                                decrementRunTasks();
                                if (mView != null) {
                                    mView.handleDatabaseError("Get Product Transaction", databaseError);
                                }
                            } else {
                                // A null user means the credit step wrote nothing, so the task
                                // ends with a generic error instead of updating money.
                                final User user = currentData.getValue(User.class);
                                if (user == null) {
                                    decrementRunTasks();
                                    if (mView != null) {
                                        mView.showProgress(false);
                                        mView.showSnack(CasesApp.getStringVal(R.string.unknown_error),
                                                BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                                    }

                                    Log.e(TAG, "Failure update money! User is null");
                                } else {
                                    // Achievements

                                    BaseActivity activity = (BaseActivity) mActivity;
                                    // Achievements and the leaderboard are touched only through a
                                    // connected Games client; without one, the money is still
                                    // shown and the flow goes on.
                                    GoogleApiClient client = null;
                                    if (activity != null) {
                                        client = activity.getGoogleApiClient();
                                    }

                                    if (client != null && client.isConnected()) {
                                        // The increment parameter is an int, so the price is cast;
                                        // one sold listing advances all four achievements by the
                                        // same number of steps.
                                        int increment = (int) product.marketPrice;
                                        // Any exception from the Games calls is only printed, so a
                                        // Games failure does not stop the money update and heap
                                        // removal below.
                                        try {
                                            Games.Achievements.increment(client,
                                                    activity.getString(R.string.achievement_newbie), increment);
                                            Games.Achievements.increment(client,
                                                    activity.getString(R.string.achievement_expirienced), increment);
                                            Games.Achievements.increment(client,
                                                    activity.getString(R.string.achievement_dealer), increment);
                                            Games.Achievements.increment(client,
                                                    activity.getString(R.string.achievement_lord_of_war), increment);
                                            // The leaderboard receives the total sold count from
                                            // the committed user, not the price.
                                            Games.Leaderboards.submitScore(client,
                                                    activity.getString(R.string.leaderboard_sold_items_on_the_marketplace),
                                                    user.marketSoldCount);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    if (mView != null) {
                                        // The new balance is shown as soon as the credit commits,
                                        // before the heap removal below finishes.
                                        mView.updateMoney(user.money);
                                    }

                                    // This completion is the last step of the success path: it
                                    // ends the task count and picks either the success snack with
                                    // the price or a generic error.
                                    mInteractor.removeProductFromHeap(product)
                                            .addOnCompleteListener(new OnCompleteListener() {
                                                @Override
                                                public void onComplete(@NonNull Task task) {
                                                    decrementRunTasks();
                                                    if (mView != null) {
                                                        mView.showProgress(false);
                                                        if (task.isSuccessful()) {
                                                            mView.showSnack(CasesApp.getStringVal(R.string.success_added_money, product.marketPrice + ""),
                                                                    BaseActivity.SNACK_BAR_TYPE_SUCCESS);
                                                            mView.removeItem(product);
                                                        } else {
                                                            mView.showSnack(CasesApp.getStringVal(R.string.unknown_error),
                                                                    BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                                                        }
                                                    }

                                                    if (task.isSuccessful()) {
                                                        Log.d(TAG, "4 Product removed");
                                                    } else if (task.getException() != null) {
                                                        Log.e(TAG, "Failure remove product from heap! " + task.getException().getMessage());
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    });
                } else {
                    // Reached when the claim aborted because the listing was not sold, or when it
                    // committed on an empty node; either way nothing is paid.
                    decrementRunTasks();
                    if (mView != null) {
                        mView.showProgress(false);
                        mView.showSnack("Item not sold", BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                    }
                }
            }
        });

    }

    /**
     * Withdraws an unsold listing. A transaction on its branch sets isSold, then
     * interactor.dismissProduct runs, and on success the item leaves the list and the data
     * reloads. The argument must be a Product.EProduct at runtime, or the cast below throws
     * ClassCastException.
     */
    private void dismissProduct(Product product) {
        mView.showProgress(true);
        incrementRunTask();
        //noinspection ConstantConditions
        mInteractor.getProductByBranch((Product.EProduct) product)
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Log.d(TAG, "1 Run Transaction Dismiss");
                        Product item = mutableData.getValue(Product.class);
                        if (item == null) {
                            Log.d(TAG, "Dismiss null data");
                            return Transaction.success(mutableData);
                        }

                        // Checking and setting isSold in one transaction means two overlapping
                        // attempts cannot both commit; the later one sees isSold true and aborts.
                        if (item.isSold) {
                            Log.d(TAG, "Dismiss already sold");
                            return Transaction.abort();
                        }

                        item.isSold = true;
                        mutableData.setValue(item);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        if (databaseError != null) {
                            decrementRunTasks();
                            if (mView != null) {
                                mView.handleDatabaseError("Get Product Transaction", databaseError);
                            }
                        } else {
                            final Product item = currentData.getValue(Product.class);
                            // An abort on an already-sold listing and a commit on an empty node
                            // both fall to the else branch, which shows the already-sold message
                            // and reloads.
                            if (committed && item != null) {
                                Log.d(TAG, "2 Complete Transaction");
                                // The key is taken from the committed snapshot and paired with the
                                // item as written, which now has isSold true.
                                final Product.EProduct eProduct = new Product.EProduct(currentData.getKey(), item);
                                mInteractor.dismissProduct(eProduct)
                                        .addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(@NonNull Task task) {
                                                decrementRunTasks();
                                                if (mView != null) {
                                                    mView.showProgress(false);
                                                    int resId;
                                                    if (task.isSuccessful()) {
                                                        mView.removeItem(eProduct);
                                                        // After the local removal, refreshData replaces the
                                                        // list with the result of a fresh query.
                                                        refreshData();
                                                        resId = R.string.moved_to_inventory;
                                                    } else {
                                                        resId = R.string.unknown_error;
                                                    }
                                                    mView.showSnack(CasesApp.getStringVal(resId), BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                                                }

                                                if (task.isSuccessful()) {
                                                    Log.d(TAG, "3 Success dismiss product");
                                                } else if (task.getException() != null) {
                                                    Log.e(TAG, "Failure dismiss product! " + task.getException().getMessage());
                                                }
                                            }
                                        });
                            } else {
                                Log.d(TAG, "Product sold");
                                decrementRunTasks();
                                if (mView != null) {
                                    mView.showProgress(false);
                                    refreshData();
                                    mView.showSnack(CasesApp.getStringVal(R.string.this_item_already_sold),
                                            BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                                }
                            }
                        }
                    }
                });
    }

}
