/*
 * Runs one jackpot round. The user's staked inventories seed a pot, and random weapons are added
 * until the model stops accepting them. A roll over win/lose chips then decides the outcome: on a
 * win the pot's non-EInventory items are pushed into the user's database inventory, and on a loss
 * the staked EInventory entries are deleted. All round data lives in JackpotFragmentModel, whose
 * State (READY, RUNNING, ROLLING, WAITING) selects the views in initViews. The model is saved in
 * onStop and restored after the access check in onStart. After a round, the server time is stored
 * and a rank-based cooldown is counted down by a Timer task posting to JackpotHandler.
 */
package com.evraro.caseopener3.fragment.jackpot;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.adapter.ScrollListener;
import com.evraro.caseopener3.dialog.PriceLevelDialog;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.fragment.SelectInventoryFragment;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.receivers.JackpotReceiver;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.tools.SerializableManager;
import com.evraro.caseopener3.tools.TimeHelper;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class JackpotFragment extends BaseFragment {
    /**
     * Used by getWaitingTime to turn a rank's interval into milliseconds.
     */
    private static final int ONE_SECOND = 1000; // 1 sec
    private static final int DEBUG_WAITING_TIME = 60*1000; // 1 min
    /**
     * Bundle key for the starting inventories; startJackpot removes it so a later onStart does not
     * add the same items to a new round.
     */
    private static final String KEY_INVENTORIES = "KEY_INVENTORIES";

    /**
     * Storage key under which SerializableManager saves the model in onStop and reads it back in
     * startInitAfterChecks.
     */
    public static final String JACKPOT_STATE = "6afe6Hu5Aprudar8swud";

    private JackpotViewHolder mViewHolder;
    private JackpotFragmentModel mJackpotModel;
    /**
     * Created only after the access check succeeds, and cleared and nulled in onStop; async
     * callbacks test it for null to detect that the fragment has stopped.
     */
    private JackpotHandler mMainHandler;
    /**
     * Non-null only while a cooldown countdown runs; it is cancelled when the countdown finishes
     * and in onStop.
     */
    private Timer mTimer;
    private PriceLevelDialog mPriceLevelDialog;
    private SoundPool mSoundPool;
    private int mScrollSoundId;
    /**
     * Either 0.8 or 0 depending on the sound preference, so ticks still play, silently, when sound
     * is off.
     */
    private float mVolume;

    /** Можно добавить изекстерней инвентари, которыми будет пополняться джекпот */
    public static JackpotFragment create(ArrayList<Inventory> startInventories) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_INVENTORIES, startInventories);

        JackpotFragment fragment = new JackpotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public JackpotFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jackpot, container, false);
        mViewHolder = new JackpotViewHolder(view, getActivity());
        getSmallToolbar().setCategoryText(getString(R.string.menu_jackpot));

        mPriceLevelDialog = new PriceLevelDialog(getActivity());
        // Refreshes the settings button label with whatever level the dialog holds when it closes.
        mPriceLevelDialog.setOnDismissListener(dialog ->
                mViewHolder.mButtonSettings.setText(mPriceLevelDialog.getCurLevel().text));

        mViewHolder.mButtonAdd.setOnClickListener(view1 -> {
            if (checkInternetConnection(false) == false) {
                return;
            }
            // The model stays null until the access check in onStart has completed.
            if (mJackpotModel == null) {
                return;
            }

            List<Inventory> inventories = mJackpotModel.getInventories();
            SelectInventoryFragment fragment;
            // With items already in the pot they are passed along, so the selection screen starts
            // from the current stake.
            if (inventories == null || inventories.isEmpty()) {
                fragment = new SelectInventoryFragment();
            } else {
                fragment = SelectInventoryFragment.create(new ArrayList<>(inventories));
            }
            if (mBaseActivity != null) {
                mBaseActivity.switchFragment(fragment);
            }
        });
        mViewHolder.mButtonStart.setOnClickListener(view1 -> {
            // Only READY may start a round, so taps while filling, rolling or cooling down are
            // ignored.
            if (mJackpotModel.mState != JackpotFragmentModel.State.READY) {
                return;
            }
            if (checkInternetConnection(false) == false) {
                return;
            }

            showProgressDialog();
            // Access is verified again right before a round is started.
            AccessManager.checkAccess(getActivity(), (isValid, isNetworkError) -> {
                hideProgressDialog();
                if (isValid) {
                    startJackpot();
                }
                AccessManager.showDefaultErrorDialog(getActivity(), isNetworkError);
            });
        });

        mViewHolder.mButtonSettings.setText(mPriceLevelDialog.getCurLevel().text);
        mViewHolder.mButtonSettings.setOnClickListener(view1 -> mPriceLevelDialog.show());

        // A single-stream pool for the scroll tick; it is released in onDestroyView.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mScrollSoundId = mSoundPool.load(getActivity(), R.raw.sound_tick, 1);
        // The preference is read once per view creation, so a change applies the next time the
        // view is built.
        mVolume = Preferences.with(getActivity()).isSoundEnabled() ? 0.8f : 0f;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The model and handler are built only inside this callback, so every path that needs them
        // starts from here.
        showProgressDialog();
        AccessManager.checkAccess(getActivity(), (isValid, isNetworkError) -> {
            hideProgressDialog();
            if (isValid) {
                startInitAfterChecks();
            }
            AccessManager.showDefaultErrorDialog(getActivity(), isNetworkError);
        });

        getSmallToolbar().setRightButtonState(SmallToolbar.RB_NONE);
    }

    private void startInitAfterChecks() {
        // Restores the round saved in onStop, or starts a fresh model; init() must follow because
        // the catalog fields are transient and are not restored.
        mJackpotModel = (JackpotFragmentModel) SerializableManager.readSerializable(getActivity(), JACKPOT_STATE);
        if (mJackpotModel == null) {
            mJackpotModel = new JackpotFragmentModel();
        }
        mJackpotModel.init();
        // onFinish ends the cooldown by returning to READY and cancelling the timer; onChangedTime
        // shows each remaining-time tick.
        mMainHandler = new JackpotHandler(new JackpotHandler.TimerListener() {
            @Override
            public void onFinish() {
                mJackpotModel.mState = JackpotFragmentModel.State.READY;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                initViews();
            }

            @Override
            public void onChangedTime(long time) {
                mViewHolder.setRemainingTime(time);
            }
        });

        // была попытка сохранения если запустили рулетку или остановили
        if (mJackpotModel.mState == JackpotFragmentModel.State.RUNNING) {
            // A round that was still filling resumes adding items with a new Random, because the
            // delayed posts were dropped in onStop.
            mViewHolder.initForStart(getActivity(), mJackpotModel.mTypesById, mJackpotModel.mQualitiesByTypeId,
                    mJackpotModel.getInventories());
            addRandomItem(new Random(System.nanoTime()));
        }

        // запускаем таймер из базы
        if (mJackpotModel.mState == JackpotFragmentModel.State.WAITING) {
            // The cooldown is recomputed from server time rather than trusted from the saved
            // state.
            setWaitingState();
        }

        initViews();

        Bundle bundle = getArguments();
        // While the key remains, every onStart adds these items again through addStartItems, which
        // resets the start money and win percent.
        if (bundle != null && bundle.containsKey(KEY_INVENTORIES)) {
            List<Inventory> startItems = (List<Inventory>) bundle.getSerializable(KEY_INVENTORIES);

            mJackpotModel.addStartItems(startItems);
            mViewHolder.initForStart(getActivity(), mJackpotModel.mTypesById, mJackpotModel.mQualitiesByTypeId,
                    mJackpotModel.getInventories());
            mViewHolder.mButtonAdd.setText(R.string.jackpot_button_change);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Stops the countdown and drops pending handler work, including the delayed addRandomItem
        // posts, so nothing reaches a stopped fragment.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMainHandler != null) {
            mMainHandler.clear();
            mMainHandler = null;
        }
        if (mJackpotModel != null) {
            // An idle pot is emptied before saving, so only a round in progress, or its cooldown,
            // survives a restart.
            if (mJackpotModel.mState == JackpotFragmentModel.State.READY) {
                mJackpotModel.getInventories().clear();
            }
            SerializableManager.saveSerializable(getActivity(), mJackpotModel, JACKPOT_STATE);
        }
        // Pauses any tick still playing; the pool itself is kept until onDestroyView.
        mSoundPool.autoPause();
        getSmallToolbar().removeOnSmallToolbarClickListener(mToolbarListener);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "DestroyView");
        mViewHolder.clear();
        // Frees the sound pool; onCreateView builds a new one with the next view.
        mSoundPool.release();
        super.onDestroyView();
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_jackpot);
    }

    private void initViews() {
        // Maps the model state to a screen. ROLLING starts the chip scroll over the generated
        // chips, and the landed index is handed to stopUserRoll.
        switch (mJackpotModel.mState) {
            case READY: mViewHolder.initForChoiceInventory(); break;
            case WAITING: mViewHolder.initWaiting(); break;
            case RUNNING:
                mViewHolder.mButtonAdd.setVisibility(View.INVISIBLE);
                mViewHolder.mButtonStart.setVisibility(View.INVISIBLE);
                mViewHolder.mButtonSettings.setVisibility(View.INVISIBLE);
                break;
            case ROLLING:
                mViewHolder.mButtonAdd.setVisibility(View.INVISIBLE);
                mViewHolder.initAndStartRolling(mJackpotModel.getUserItems(), new ScrollListener() {
                    @Override
                    public void stopScroll(int position) {
                        stopUserRoll(position);
                    }

                    @Override
                    public void playTick() {
                        mSoundPool.play(mScrollSoundId, mVolume, mVolume, 0, 0, 1.0f);
                    }
                });
                break;
        }
    }

    private void setWaitingState() {
        showProgressDialog();
        // Writes the current server time into the user record, then computes the remaining
        // cooldown as the rank interval plus lastJackpot minus that timestamp. For example, a 600
        // s interval with lastJackpot 200000 ms before now leaves 400000 ms; zero or less returns
        // straight to READY.
        TimeHelper.getTimestamp(new TimeHelper.TimestampListener() {
            @Override
            public void onSuccess(long serverTimestamp) {
                FirebaseDatabase.getInstance().getReference("users").child(getUid()).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        User p = mutableData.getValue(User.class);
                        // A missing user commits unchanged; onComplete then reports an unknown
                        // error because currentData holds no user.
                        if (p == null) {
                            return Transaction.success(mutableData);
                        }

                        p.timestamp = serverTimestamp;
                        mutableData.setValue(p.toMap());
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                        hideProgressDialog();

                        if (error != null) {
                            handleDatabaseError("Save Timestamp", error);
                            return;
                        }
                        User u = currentData.getValue(User.class);
                        if (u == null || !committed) {
                            showSnack(getString(R.string.unknown_error), BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                            return;
                        }
                        // The fragment stopped while the request was pending, so no timer is
                        // started.
                        if (mMainHandler == null) return;

                        Rank rank = CasesAppTools.getCurRank(u.casesCount);
                        long timeLeft = getWaitingTime(rank) + u.lastJackpot - u.timestamp;
                        if (timeLeft <= 0) {
                            mJackpotModel.mState = JackpotFragmentModel.State.READY;
                            initViews();
                        } else {
                            mTimer = JackpotTimer.createStart(mMainHandler, timeLeft);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                hideProgressDialog();
            }
        });

    }

    private void startJackpot() {
        if (mJackpotModel.mState == JackpotFragmentModel.State.RUNNING) {
            return;
        }
        // Drops the starting items so they are not merged into a later round.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.remove(KEY_INVENTORIES);
        }
        mJackpotModel.mState = JackpotFragmentModel.State.RUNNING;

        initViews();

        // Sorted ascending by price so that addItem's index slices per price level go from cheap
        // to expensive.
        Collections.sort(mJackpotModel.mTypes, new Comparator<WeaponType>() {
            @Override
            public int compare(WeaponType o1, WeaponType o2) {
                return Float.valueOf(o1.price).compareTo(o2.price);
            }
        });
        // One Random is shared by the whole chain of addRandomItem calls and by stopJackpot.
        addRandomItem(new Random(System.nanoTime()));
    }

    private void stopJackpot(Random random) {
        if (mJackpotModel.mState == JackpotFragmentModel.State.ROLLING) {
            return;
        }
        mJackpotModel.mState = JackpotFragmentModel.State.ROLLING;
        // Builds 45 chips, each winning independently with the current win percent.
        mJackpotModel.generateUserItems(45, random);

        initViews();
    }

    private void stopUserRoll(int position) {
        // The chip the scroll landed on decides the outcome.
        JackpotFragmentModel.JUser user = mJackpotModel.getUserItems().get(position);

        // Set before saveJackpotTime so that its completion sees WAITING and starts the countdown.
        mJackpotModel.mState = JackpotFragmentModel.State.WAITING;

        // Splits the pot into EInventory entries and all other items; the two outcomes act on
        // different groups.
        List<Inventory.EInventory> exceptions = new ArrayList<>();
        List<Inventory> other = new ArrayList<>();
        for (Inventory inventory : mJackpotModel.getInventories()) {
            if (inventory instanceof Inventory.EInventory) {
                exceptions.add((Inventory.EInventory) inventory);
            } else {
                other.add(inventory);
            }
        }

        // если выиграл - все вещи добавляем в инвентарь
        if (user.isWin) {

            // Each non-EInventory item gets a fresh push key under the user's inventory, and all
            // of them are written in one multi-path update.
            HashMap<String, Object> childUpdates = new HashMap<>();
            for (Inventory inventory : other) {
                String key = FirebaseDatabase.getInstance().getReference("user-inventories").child(getUid())
                        .push().getKey();
                childUpdates.put("/user-inventories/" + getUid() + "/" + key, inventory.toMap());
            }

            FirebaseDatabase.getInstance().getReference()
                    .updateChildren(childUpdates).addOnCompleteListener(getActivity(), task -> {
                        // Once the write completes, the rate dialog is tried first; the
                        // interstitial is shown only if that dialog was not shown.
                        if (mBaseActivity != null && mBaseActivity.tryToShowRateUsDialog() == false) {
                            mBaseActivity.forceShowInterstitial();
                        }
                    });

        } else {
            // удаляем только из вашего инвентаря то что вставлено было
            HashMap<String, Object> map = new HashMap<>();
            // Setting a child to null in updateChildren deletes it, so each staked EInventory
            // entry is removed by its key.
            for (Inventory.EInventory exception : exceptions) {
                map.put("/" + exception.getKey(), null);
            }
            FirebaseDatabase.getInstance().getReference("user-inventories").child(getUid()).updateChildren(map);
        }

        // Runs on both outcomes, so every finished round starts a cooldown.
        saveJackpotTime();
        mJackpotModel.getInventories().clear();
        mViewHolder.mButtonAdd.setText(R.string.jackpot_button_add);
        mViewHolder.initWinState(user.isWin);

        initViews();
    }

    private void saveJackpotTime() {
        showProgressDialog();
        TimeHelper.getTimestamp(new TimeHelper.TimestampListener() {
            @Override
            public void onSuccess(long serverTimestamp) {
                // Sets both timestamp and lastJackpot to the same server time, so the full rank
                // interval remains.
                FirebaseDatabase.getInstance().getReference("users").child(getUid()).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        User p = mutableData.getValue(User.class);
                        if (p == null) {
                            return Transaction.success(mutableData);
                        }
                        p.timestamp = serverTimestamp;
                        p.lastJackpot = serverTimestamp;

                        mutableData.setValue(p.toMap());
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                        hideProgressDialog();

                        if (error != null) {
                            handleDatabaseError("Save Jackpot Time", error);
                            return;
                        }
                        User u = currentData.getValue(User.class);
                        if (u == null || !committed) {
                            showSnack(getString(R.string.unknown_error), BaseActivity.SNACK_BAR_TYPE_NEUTRAL);
                            return;
                        }

                        Rank rank = CasesAppTools.getCurRank(u.casesCount);
                        long waitingTime = getWaitingTime(rank);
                        // Starts the local countdown only if the round is still cooling down, no
                        // timer runs yet and the fragment has not stopped.
                        if ((mJackpotModel.mState == JackpotFragmentModel.State.WAITING) &&
                                (mTimer == null) && mMainHandler != null) {
                            mTimer = JackpotTimer.createStart(mMainHandler, waitingTime);
                        }

                        // Hands the absolute end time, lastJackpot plus the interval, to
                        // JackpotReceiver.
                        JackpotReceiver.startTimer(CasesApp.getInstance(), u.lastJackpot + waitingTime);
                    }
                });
            }

            @Override
            public void onFailed() {
                hideProgressDialog();
            }
        });

    }

    /**
     * Both handlers are empty, so toolbar clicks do nothing on this screen.
     */
    SmallToolbar.OnSmallToolbarClickListener mToolbarListener = new SmallToolbar.OnSmallToolbarClickListener() {
        @Override
        public void onToolbarLeftClicked(SmallToolbar view, int buttonFlags) {}

        @Override
        public void onToolbarRightClicked(SmallToolbar view, int buttonFlags) {}
    };

    /**
     * One filling step. addItem returns false once the pot reaches its cap, which moves the round
     * to rolling; otherwise the next step is posted after 500 to 1499 ms.
     */
    private void addRandomItem(Random random) {
        boolean addItem = mJackpotModel.addItem(random, mPriceLevelDialog.getCurLevel());

        mViewHolder.mWeaponsAdapter.notifyDataSetChanged();
        mViewHolder.setChance(mJackpotModel.getWinPercent());
        mViewHolder.setWeaponCount(mViewHolder.mWeaponsAdapter.getCount());
        mViewHolder.setTotalMoney(mJackpotModel.getCurTotalMoney());
        // Keeps the newest item in view.
        mViewHolder.mWeaponList.smoothScrollToPosition(mJackpotModel.getInventories().size() - 1);

        int delay = random.nextInt(1000) + 500;
        if (addItem) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addRandomItem(random);
                }
            }, delay);
        } else {
            stopJackpot(random);
            // Closes an open price dialog once filling has ended.
            if (mPriceLevelDialog.isShowing()) {
                mPriceLevelDialog.cancel();
            }
        }
    }

    private long getWaitingTime(Rank rank) {
        // For example, an interval of 300 gives 300000 ms.
        return rank.jackpotTimeInterval * ONE_SECOND;
    }

    /**
     * Relays timer messages to the fragment callbacks on the thread whose looper the handler was
     * created on.
     */
    private static class JackpotHandler extends Handler {
        private TimerListener mListener;

        interface TimerListener {
            void onFinish();
            void onChangedTime(long time);
        }

        public JackpotHandler(TimerListener timerCallback) {
            mListener = timerCallback;
        }

        /**
         * Removes every pending message and posted runnable and drops the listener.
         */
        public void clear() {
            mListener = null;
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after clear() are ignored.
            if (mListener == null) {
                return;
            }
            switch (msg.what) {
                case JackpotTimer.MESSAGE_FINISH: mListener.onFinish(); break;
                case JackpotTimer.MESSAGE_CHANGE: mListener.onChangedTime((Long) msg.obj); break;
            }
        }
    }

    /**
     * Runs on the Timer's background thread. After a 500 ms start delay it subtracts one second
     * each second and posts CHANGE with the time left, or FINISH at zero or below. For example,
     * 2500 gives 1500, then 500, then FINISH; the task keeps running until onFinish cancels the
     * Timer.
     */
    private static class JackpotTimer extends TimerTask {
        private static final long ONE_SECOND = 1000;

        public static final int MESSAGE_FINISH = 1;
        public static final int MESSAGE_CHANGE = 2;

        private final Handler mHandler;
        private long mRemainingTime;

        public static Timer createStart(Handler handler, long remainingTime) {
            Timer timer = new Timer();
            timer.schedule(new JackpotTimer(handler, remainingTime), 500, ONE_SECOND);
            return timer;
        }

        private JackpotTimer(Handler handler, long remainingTime) {
            mHandler = handler;
            mRemainingTime = remainingTime;
        }

        @Override
        public void run() {
            if (mHandler == null) return;

            mRemainingTime -= ONE_SECOND;
            if (mRemainingTime <= 0) {
                mHandler.sendEmptyMessage(MESSAGE_FINISH);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHANGE, mRemainingTime));
            }
        }
    }

}
