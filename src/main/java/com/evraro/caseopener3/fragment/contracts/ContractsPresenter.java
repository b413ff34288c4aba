/*
 * Drives the contracts screen: it filters the inventory into the current quality tab, runs a
 * ten-item trade-up through an access check and a background service, and sells a received item by
 * adding its price to the user's money in a database transaction. setView must run before the
 * other methods, because it creates the interactor, the exception list and the filter dialog that
 * filterInventories reads. setBaseActivity supplies the activity and the finish sound that the
 * trade-up path uses. Inventory changes arrive through the InventoryListener callbacks, which
 * re-run filterInventories for view.getCurQuality(). onDestroy releases the interactors, the
 * dialog, the sound pool and any pending handler posts.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.InventoryInteractor;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.FilterInventoryDialog2;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.ParamValue;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.services.ContractService;
import com.evraro.caseopener3.tools.ContractsHelper;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.views.ConfirmPanel;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContractsPresenter
        implements SmallToolbar.OnSmallToolbarClickListener,
        ConfirmPanel.OnConfirmListener, InventoryInteractor.InventoryListener{
    private final String TAG = "TAG_" + getClass().getSimpleName();

    private ContractsInteractor interactor;
    private InventoryInteractor inventoryInteractor = new InventoryInteractor();
    private ContractsView view;
    private BaseActivity mBaseActivity;
    private SoundPool mSoundPool;
    private int mFinishSoundId;
    /**
     * Set once to 0.8 when sound is enabled in Preferences and to 0 otherwise, so the finish sound
     * still plays, but silently.
     */
    private float mVolume;

    /**
     * Created for each trade-up on the calling thread; it delivers the service result and the
     * confirm-panel post, and onDestroy drops whatever is still pending on it.
     */
    private Handler mMainHandler = null;
    private FilterInventoryDialog2 mFilterDialog;
    /**
     * Gun type ids that filterInventories always leaves out of every tab, computed once from the
     * interactor's cases and weapon type map.
     */
    private List<Long> mContractExceptions;

    /**
     * The interactor, the exception list and the dialog are built only on the first call; later
     * calls just swap the view, which is why the dialog listener reads this.view rather than the
     * first view it was built with.
     */
    public void setView(ContractsView view){
        if(interactor == null){
            interactor = new ContractsInteractor();
            mContractExceptions = ContractsHelper.getExceptions(interactor.getCases(), interactor.getWeaponTypeMap());
        }

        this.view = view;
        if(mFilterDialog == null){
            mFilterDialog = new FilterInventoryDialog.Builder(view.getActivity())
                    .cases(interactor.getCases())
                    .category()
                    .states(interactor.getWeaponStates())
                    .listener((parameters, isChanged) -> {
                        Log.d(TAG, "IsChanged parameters " + isChanged);
                        // Only a changed parameter set triggers a refilter, and only for the
                        // quality the view currently shows.
                        if(isChanged){
                            filterInventories(this.view.getCurQuality());
                        }
                    })
                    .build2();
        }
    }

    public void onViewCreated() {
        // Hands this presenter to the inventory interactor as its listener, the source of the
        // updateInventories, showProgress and onError calls.
        inventoryInteractor.onCreate(this);
    }

    public void setBaseActivity(BaseActivity activity){
        mBaseActivity = activity;
        // The sound pool and sound are created once; later calls only replace the activity
        // reference.
        if(mSoundPool == null){
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            mFinishSoundId = mSoundPool.load(mBaseActivity, R.raw.sound_finish_roll, 2);
            mVolume = Preferences.with(mBaseActivity).isSoundEnabled() ? 0.8f : 0;
        }
    }

    public void onStop(){
        if(mSoundPool != null)
            mSoundPool.autoPause();
    }

    /**
     * interactor and mFilterDialog are dereferenced without checks, so setView must have run
     * before this.
     */
    public void onDestroy(Context context) {
        inventoryInteractor.onDestroy();
        interactor.onDestroy(context);
        mFilterDialog.destroy();

        mBaseActivity = null;
        if(mSoundPool != null)
            mSoundPool.release();
        if(mMainHandler != null){
            // Dropping the handler's callbacks discards a confirm-panel post that has not run yet.
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar smallToolbar, int index) {
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar smallToolbar, int index) {
        if(index == SmallToolbar.RB_FILTER)
            mFilterDialog.show();
    }

    public Map<Long, WeaponType> getWeaponTypesMap(){
        return interactor.getWeaponTypeMap();
    }

    public Map<Long, WeaponQuality> getWeaponQualitiesMap(){
        return interactor.getWeaponQualityMap();
    }

    public List<WeaponQuality> getWeaponQualities(){
        return interactor.getWeaponQualities();
    }

    public Map<Long, WeaponState> getWeaponStatesMap(){
        return interactor.getWeaponStateMap();
    }

    /**
     * Does nothing and returns false unless exactly ten items are given, the inventory check
     * passes and a connection is available; true only means the attempt has started, and the
     * outcome arrives through the access-check callback.
     */
    public boolean tradeUp(List<Inventory> inventories){
        if(inventories.size() == 10 && inventoryInteractor.checkInventories() &&
                mBaseActivity.checkInternetConnection(false)){
            view.showProgress();
            AccessManager.checkAccess(mBaseActivity, new AccessManager.OnResultListener() {
                @Override
                public void result(boolean isSuccess, @Nullable AccessManager.AccessException exception) {
                    // On failure the progress is hidden here; on success tradeUpAfterCheck shows
                    // it again and carries on.
                    if(!isSuccess) {
                        view.hideProgress();
                        AccessManager.showDefaultErrorDialog(mBaseActivity, exception);
                    } else {
                        tradeUpAfterCheck(inventories);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Only the inventory keys are sent to ContractService, and because the handler is made on the
     * calling thread, onReceiveResult runs on that thread.
     */
    private void tradeUpAfterCheck(List<Inventory> inventories){
        List<String> keys = new ArrayList<>();
        for (Inventory inventory : inventories) {
            keys.add(inventory.getKey());
        }
        mMainHandler = new Handler();
        view.showProgress();
        ContractService.TradeUp(mBaseActivity, keys, new ResultReceiver(mMainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A result that arrives after the view is gone or stale is dropped whole,
                // including the inventory refresh and the achievements.
                if(view == null || !view.isActual()) return;
                view.hideProgress();
                // The inventory is reloaded whatever the result code.
                inventoryInteractor.forceUpdate();
                if (resultCode == ContractService.RC_SUCCESS) {
                    final Inventory inventory = (Inventory) resultData.getSerializable(ContractService.EXTRA_RESULT_INVENTORY);
                    mSoundPool.play(mFinishSoundId, mVolume, mVolume, 0, 0, 1);
                    // The confirm panel is shown on a later pass of the same thread's loop, and
                    // the view is checked again at that time.
                    mMainHandler.post(() -> {
                        if(view != null)
                            view.showConfirmPanel(inventory);
                    });

                    BaseActivity activity = (BaseActivity) view.getActivity();
                    GoogleApiClient client = null;
                    if(activity != null){
                        client = activity.getGoogleApiClient();
                    }

                    // Any exception from the games API is only printed, so it cannot break the
                    // rest of the result handling.
                    try {
                        if(client != null && client.isConnected()){
                            // Two particular gun type ids each unlock one achievement; every
                            // successful trade-up also adds 1 to three incremental achievements.
                            if(inventory.gunTypeId == 588){
                                Games.Achievements.unlock(client, activity.getString(R.string.achievement_may_i_see_your_dragon));
                            } else if(inventory.gunTypeId == 513){
                                Games.Achievements.unlock(client, activity.getString(R.string.achievement_solid_as_a_rock));
                            }
                            Games.Achievements.increment(client, activity.getString(R.string.achievement_hope_it_is_worth_it), 1);
                            Games.Achievements.increment(client, activity.getString(R.string.achievement_collector), 1);
                            Games.Achievements.increment(client, activity.getString(R.string.achievement_impressing), 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String unknownError = CasesApp.getStringVal(R.string.unknown_error);
                    view.showSnack(unknownError, BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                    // The service's error message is logged and sent as a custom Answers event,
                    // while the user sees only a generic message.
                    String errorMessage = resultData.getString(ContractService.EXTRA_ERROR_MESSAGE);
                    Log.i(TAG, errorMessage);
                    Answers.getInstance().
                            logCustom(new CustomEvent("TRADE_UP_EXCEPTION_EVENT").
                                    putCustomAttribute("TRADE_UP_EXCEPTION_ATTR_MESSAGE", errorMessage));
                }
            }
        });
    }

    @Override
    public void onConfirm(ConfirmPanel panel, Inventory inventory) {
        // Passing null hides the panel; unlike onSell, the received item stays in the inventory.
        view.showConfirmPanel(null);
        BaseActivity activity = (BaseActivity) view.getActivity();
        if(activity != null)
            activity.showInterstitial();
    }

    /**
     * The sale price is read first. The money is then raised by that price in a database
     * transaction, and the item is removed only once that transaction has committed.
     */
    @Override
    public void onSell(ConfirmPanel panel, Inventory inventory) {
        view.showConfirmPanel(null);
        view.showProgress();
        // Copied into a final local so the transaction handler adds this fixed amount.
        final float price = inventory.price;

        interactor.getUser().child("money").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // doTransaction may run more than once, each time on the latest value it is
                // handed, so it only adds the price to that value: money 100.5 and price 2.5
                // commit 103.0. With no value present, it commits the data unchanged.
                Float money = mutableData.getValue(Float.class);
                if (money == null) return Transaction.success(mutableData);
                money += price;
                mutableData.setValue(money);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot dataSnapshot) {
                // Only the progress depends on the view being current; the commit handling below
                // runs either way.
                if(view!=null && view.isActual())
                    view.hideProgress();
                if(committed){
                    // The item is removed even when the view is no longer current.
                    interactor.removeInventory(inventory.getKey());
                    final Float money = dataSnapshot.getValue(Float.class);
                    if (money != null) {
                        // Static, so the shared toolbar balance updates even if this view is
                        // stale.
                        SmallToolbar.setCurrentMoney(money);
                        if(view!=null && view.isActual()){
                            view.setMoney(money);
                            BaseActivity activity = (BaseActivity) view.getActivity();
                            if(activity != null){
                                activity.showInterstitial();
                            }
                        }
                    }
                } else {
                    // With a live view the user gets a generic snack and the view handles the
                    // error; otherwise only a log line is written, using "Unknown" when error is
                    // null.
                    if(view!=null && view.isActual()){
                        String unknownError = CasesApp.getStringVal(R.string.unknown_error);
                        view.showSnack(unknownError, BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                        view.handleDatabaseError("Add money", error);
                    } else {
                        String errorMessage = error != null ? error.getMessage() : "Unknown";
                        Log.d(TAG, "Add money error " + errorMessage);
                    }
                }
            }
        });
    }

    @Override
    public void showProgress(boolean visible) {
        if(visible) view.showProgress();
        else view.hideProgress();
    }

    @Override
    public void updateInventories(List<Inventory> inventories) {
        // The list passed in is ignored; filterInventories reads the interactor's current list
        // itself.
        filterInventories(view.getCurQuality());
    }

    @Override
    public void onError(DatabaseError de) {
        view.hideProgress();
        view.handleDatabaseError("Get Inventories", de);
        // An empty list clears the tab that is shown.
        view.setContentForTab(new ArrayList<>());
    }

    /**
     * Keeps items whose qualityId equals quality, that pass the dialog's parameters, and whose
     * gunTypeId is not in mContractExceptions; for example, a quality-3 item whose gun type is an
     * exception is dropped from tab 3.
     */
    public void filterInventories(long quality) {
        final List<Inventory> arrayList = new ArrayList<>();
        for (Inventory inventory : inventoryInteractor.getInventories()) {
            if(inventory.qualityId == quality &&
                    ParamValue.isSuitable(inventory, mFilterDialog.getParameters()) &&
                    !mContractExceptions.contains(inventory.gunTypeId)) {
                arrayList.add(inventory);
            }
        }
        // Ascending gunTypeId groups items of one weapon type together, and the stable sort keeps
        // the interactor's order within a group.
        Collections.sort(arrayList, new Comparator<Inventory>() {
            @Override
            public int compare(Inventory inventory, Inventory t1) {
                return (int) (inventory.gunTypeId - t1.gunTypeId);
            }
        });
        view.setContentForTab(arrayList);
    }
}
