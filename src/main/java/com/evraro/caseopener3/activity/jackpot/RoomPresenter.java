/*
 * Presenter for one jackpot room: it creates or opens a room, mirrors four Firebase Realtime
 * Database nodes (room, bet weapons, users, roll) into fields, and turns them into view updates
 * for the join button, chance percent, user list and roll. Joining writes the user under
 * room-users, opens the item picker and starts a countdown; betting goes through JackpotService
 * with a ResultReceiver on the main handler. The weapons listener drives the chance bank, and the
 * roll listener marks the game finished. A user who joined but bet nothing is removed on cancel,
 * on timeout, on disconnect, when the roll appears, or on cleanup.
 */
package com.evraro.caseopener3.activity.jackpot;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.OnDisconnect;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.dialog.FilterInventoryDialog;
import com.evraro.caseopener3.dialog.FilterInventoryDialog2;
import com.evraro.caseopener3.dialog.RoomUserListDialog;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.model.jackpot.JInventory;
import com.evraro.caseopener3.model.jackpot.JUser;
import com.evraro.caseopener3.model.jackpot.Room;
import com.evraro.caseopener3.services.JackpotService;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.tools.TimeHelper;
import com.evraro.caseopener3.views.ChoiceInventoryView;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the jackpot MVP presenter; all view calls are guarded by mView checks in callbacks
 * because cleanup() nulls the view while Firebase and service replies may still arrive.
 */
public class RoomPresenter implements JackpotMVP.Presenter {
    /**
     * Values passed to updateJoinButton: a chance-percent button, a join button, or no button.
     */
    public static final int BTN_STATE_CHANCE = 1;
    public static final int BTN_STATE_JOIN = 2;
    public static final int BTN_STATE_NONE = 3;

    final String TAG = "TAG_" + this.getClass().getSimpleName();

    Context mContext;
    Handler mMainHandler;
    JackpotMVP.View mView;

    DatabaseReference mRoomRef,
            // Комнаты с оружием каждого пользователя
            mRoomWeaponsRef,
            // Список пользователей в комнате
            mRoomUsersRef,
            // Список пользователей для ролла
            mRoomRollRef;
    RoomUserListDialog mRoomUserListDialog;
    OnDisconnect mRemoveSelfByDisconnect;

    /**
     * Mirror of the room-users node, rebuilt from scratch on each users snapshot; read by
     * isThisContains and the user list dialog.
     */
    List<JUser> mUsers = new ArrayList<>();

    /**
     * Seconds the user gets to pick items after pressing join before the timer cancels the join.
     */
    static final int TIME_FOR_CHOICE = 120;
    /**
     * Evaluates to 86,400,000; updateChance compares it with the gap between a fetched timestamp
     * and the room's createTime, which is one day when both are milliseconds.
     */
    static final int TIME_FOR_LEAVE = 1000 * 60 * 60 * 24;
    /**
     * Created by onClickBtnJoin and cancelled by setStateCancelJoin and continueSelectedKeys.
     */
    Timer mTimer;
    Handler mTimerHandler;

    /**
     * Owner key to a pair of (sum of that owner's bet prices, that sum as a percent of all bets);
     * the percent is only filled in after the whole snapshot is totalled.
     */
    Map<String, Pair<Float, Float>> mUserChancesBank = new HashMap<>();
    /**
     * Set once in the constructor, so a signed-in user is required before this presenter is built.
     */
    String mThisUserID = null;

    /* Logic variable
    ---------------------------------------------------------------------------*/
    Room mThisRoom;
    /**
     * Данный пользователь создал текущую комнату
     */
    boolean isCreator = false,
            /**
             * Данный пользователь присоединён к текущей комнате
             */
            isAddedSelf = false,
            /**
             * Данный пользователь поставил заданное количество предметов
             */
            isAddedInventory = false,
            /**
             * Если игра уже закончилась
             */
            isFinished = false,
            /**
             * Был ли текущий пользователь выбран победителем
             */
            isThisWin = false;

    /**
     * Этот параметр будет передаваться в view, для определения какая кнока должна быть видимой.
     * 1 - кнопка со статусом процент шанса
     * 2 - кнопка присоединение к игре = "Учавствовать"
     * 3 - без кнопки
     */
    int btnState = BTN_STATE_CHANCE;

    /**
     * Текущий процент шанса
     */
    float curPercent = 100;

    /* Constructor
    ---------------------------------------------------------------------------*/
    Map<Long, WeaponType> mTypesMap;
    /**
     * Lookup maps keyed by id, used by the getters here and by the choice inventory initiator.
     */
    Map<Long, WeaponState> mStatesMap;
    Map<Long, WeaponQuality> mQualitiesMap;
    FilterInventoryDialog2 mFilterDialog;

    /**
     * The same empty type, quality and state lists are handed to the FileTools prepare methods and
     * then to the filter dialog builder, so the dialog sees whatever those methods put in them.
     */
    public RoomPresenter(Context context) {
        this.mContext = context;
        mMainHandler = new Handler();
        mThisUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        List<Case> cases = FileTools.getCases();
        ArrayList<WeaponType> types = new ArrayList<>();
        ArrayList<WeaponQuality> qualities = new ArrayList<>();
        ArrayList<WeaponState> states = new ArrayList<>();
        mTypesMap = FileTools.prepareTypesMap(types);
        mStatesMap = FileTools.prepareStatesMap(states);
        mQualitiesMap = FileTools.prepareQualitiesMap(types, qualities);
        mFilterDialog = new FilterInventoryDialog.Builder(mContext)
                .cases(cases)
                .category()
                .qualities(qualities)
                .states(states)
                .listener(mFilterDialogListener)
                .build2();
    }
    /* Init
    ---------------------------------------------------------------------------*/
    @Override
    public void setView(JackpotMVP.View view) {
        // The initiator is passed at once so the choice grid can call back into this presenter for
        // filtering and selection.
        this.mView = view;
        this.mView.initChoiceInventory(mChoiceInventoryInitiator);
    }

    @Override
    public Handler getMainHandler() {
        return mMainHandler;
    }
    /* Room initializer
    ---------------------------------------------------------------------------*/
    /**
     * @param selectedKeys Выбранные текущим пользователем предметы
     */
    @Override
    public void createRoom(Room room, final ArrayList<String> selectedKeys) {

        // Both checks are needed because cleanup() nulls the context and the view.
        if(mView != null && mContext != null)
            mView.showProgress();
        isCreator = true;
        btnState = BTN_STATE_CHANCE;

        // The third argument is ten times the room's max user count, e.g. 5 users gives 50.
        JackpotService.createRoom(mContext, room.name, room.maxUserCount,
                room.maxUserCount * 10, selectedKeys, new ResultReceiver(mMainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Set on every reply, whatever the result code.
                        isAddedInventory = true;

                        Log.i(TAG, "Create room result " + resultCode);

                        if(mView == null)
                            return;

                        if (resultCode == JackpotService.RC_ERROR) {
                            mView.forceBack();
                        }
                        else if (resultCode == JackpotService.RC_EXCEPTION) {
                            mView.forceBack();
                        }
                        else if (resultCode == JackpotService.RC_SUCCESS) {
                            // On success the new room's key is read from the result bundle; the
                            // room is shown first so its refs exist, then this user is written
                            // into its user list.
                            String key = resultData.getString(JackpotService.EXTRA_ROOM_KEY);

                            // Показываем созданную комнату и сразу присоединяем этого пользователя
                            showRoom(key);
                            joinSelf(key);
                        }

                        mView.hideProgress();
                    }
                });
    }

    @Override
    public void showRoom(String key) {
        // Each of the four refs is kept synced and gets its listener; cleanup() undoes both for
        // every ref that is not null.
        mRoomRef = getRoomsRef().child(key);
        mRoomRef.keepSynced(true);
        mRoomRef.addValueEventListener(mUpdateRoomListener);
        // Загружаем список предметов
        mRoomWeaponsRef = getRoomWeaponsRef(key);
        mRoomWeaponsRef.keepSynced(true);
        mRoomWeaponsRef.addValueEventListener(mUpdateRoomWeaponsListener);

        // Загружаем список пользователей
        mRoomUsersRef = getRoomUsersRef(key);
        mRoomUsersRef.keepSynced(true);
        mRoomUsersRef.addValueEventListener(mUpdateRoomUsersListener);

        mRoomRollRef = getRoomRollRef(key);
        mRoomRollRef.keepSynced(true);
        mRoomRollRef.addValueEventListener(mUpdateRoomRollListener);

        // Resets the timer and join button for a freshly opened room; this also calls removeSelf,
        // which does nothing unless this user joined without betting.
        setStateCancelJoin();
        // mView is used without a null check, so showRoom must run while a view is attached.
        mView.initInventoryList(mRoomWeaponsRef);
    }

    @Override
    public void joinSelf(String key) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        String name = firebaseUser.getDisplayName();
        // Stays null when the account has no photo.
        String photoUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;

        String lastKnowName = Preferences.with(mContext).getLastKnownName(name);
        JUser curJUser = new JUser(mThisUserID, lastKnowName, photoUrl);

        DatabaseReference userRef = getRoomUsersRef(key);
        // Writes this user's JUser under room-users/key/uid, which the users listener then reads
        // back into mUsers.
        userRef.child(mThisUserID).setValue(curJUser);
        // Marked as joined before the write is confirmed, so removeSelf and the roll listener
        // treat the user as present right away.
        isAddedSelf = true;
        updateChance();
    }

    @Override
    public void setStateCancelJoin() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mView != null) {
            mView.hideChoiceInventory();
            mView.updateTimerState(-1, 100);
            if (!isFinished) {
                // The creator keeps the chance button, since they already bet when creating the
                // room; everyone else gets the join button back.
                btnState = isCreator ? BTN_STATE_CHANCE : BTN_STATE_JOIN;
                mView.updateJoinButton(btnState);
            }
        }
        // Runs even when the view is gone, which is how cleanup() still removes a user who joined
        // without betting.
        removeSelf();
    }

    @Override
    public void removeSelf() {
        // Only a joined user who has not bet items is removed; once items are in, the entry must
        // stay for the roll.
        if (mRoomRef != null && isAddedSelf && !isAddedInventory) {

            DatabaseReference userRef = getRoomUsersRef(mRoomRef.getKey());
            // Writing null deletes the user's node in the database.
            userRef.child(mThisUserID).setValue(null);
            isAddedSelf = false;
        }
    }

    @Override
    public void leaveRoom() {
        // mRoomRef must already be set by showRoom; the view is closed whatever result code comes
        // back.
        JackpotService.leaveRoom(mContext, mRoomRef.getKey(), new ResultReceiver(mMainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                if (mView != null) {
                    mView.forceBack();
                }
            }
        });
    }

    /* User events
    ---------------------------------------------------------------------------*/
    /**
     * Вызывается при нажатии на одну из кнопок:
     * 1. "Учавствовать" - пуск таймера и открытие сетки с выбором предметов
     */
    @Override
    public void onClickBtnJoin() {

        // Возврат, если данный пользователь уже был присоединён к комнате
        if (isAddedSelf) {
            // Prevents a second join, timer and disconnect hook while one is active.
            return;
        }

        if (mRoomRef == null) {
            if (mView != null) {
                mView.forceBack();
            }
            return;
        }

        // The user is added to room-users before the picker opens, so other clients see the join
        // during selection.
        joinSelf(mRoomRef.getKey());

        mView.showChoiceInventory();
        // При отключении от базы пользователь будет удалён из списка комнаты,
        // а если не успеет закончить выбор предметов за TIME_FOR_CHOICE секунд - по таймеру

        mRemoveSelfByDisconnect = getRoomUsersRef(mRoomRef.getKey()).child(mThisUserID).onDisconnect();
        // The server deletes this user's entry if the connection drops; the hook is cancelled in
        // continueSelectedKeys after a successful bet.
        mRemoveSelfByDisconnect.removeValue().addOnCompleteListener(task -> Log.d(TAG, "remove self task is success " + task.isSuccessful() + " is complete " + task.isComplete()));

        // The handler binds to the looper of the thread calling onClickBtnJoin, so timer ticks
        // from the Timer thread reach the view on that thread.
        mTimerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UpdatedTimer.MESSAGE_CHANGE:
                        int restSeconds = (int) msg.obj;
                        if (mView != null) {
                            // Progress is the remaining share of TIME_FOR_CHOICE as a percent,
                            // e.g. 60 seconds left gives 50.
                            mView.updateTimerState(restSeconds, ((float) restSeconds / (float) TIME_FOR_CHOICE) * 100);
                        }
                        break;
                    case UpdatedTimer.MESSAGE_FINISH:
                        // Время вышло, а пользователь не подтвердил выбор
                        setStateCancelJoin();
                        break;
                }
            }
        };
        mTimer = UpdatedTimer.createStart(TIME_FOR_CHOICE, mTimerHandler);
    }

    /* Data getter
    ---------------------------------------------------------------------------*/
    @Override
    public float getPercent() {
        return curPercent;
    }

    @Override
    public WeaponType getType(long key) {
        return mTypesMap.get(key);
    }

    @Override
    public WeaponQuality getQuality(long key) {
        return mQualitiesMap.get(key);
    }

    @Override
    public boolean finishRoll(String userKey) {
        // The stored flag is sent to JackpotService.finishGame by getResultAndExit, so finishRoll
        // must be called first.
        isThisWin = userKey.equals(mThisUserID);
        return isThisWin;
    }

    @Override
    public void getResultAndExit() {
        mView.showProgress();

        // Requires a shown room; the view is closed whatever result the service returns.
        String key = mRoomRef.getKey();
        JackpotService.finishGame(mContext, key, mThisUserID, isThisWin, new ResultReceiver(mMainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                if (mView != null) {
                    mView.hideProgress();
                    mView.forceBack();
                }
            }
        });
    }

    @Override
    public boolean isThisContains() {
        // Linear scan of mUsers for this user's id.
        boolean contains = false;
        for (JUser user : mUsers) {
            try {
                if (user.key.equals(mThisUserID)) {
                    contains = true;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return contains;
    }

    /* Listeners
     ---------------------------------------------------------------------------*/
    abstract class BaseValueEventListener implements ValueEventListener {

        final String eventTag;

        protected BaseValueEventListener(String eventTag) {
            this.eventTag = eventTag;
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (mView != null) {
                mView.handleDatabaseError(eventTag, databaseError);
            }
        }
    }

    ValueEventListener mUpdateRoomListener = new BaseValueEventListener("Room update") {

        @Override
        public void onDataChange(DataSnapshot snapshot) {

            // A deleted room yields null, in which case isFinished keeps its previous value.
            mThisRoom = snapshot.getValue(Room.class);

            if (mThisRoom != null) {
                isFinished = mThisRoom.isFinished;
            }

            if (mView != null) {
                // A finished room is not redrawn, so the roll display is left in place.
                if (!isFinished) {
                    mView.updateRoom(mThisRoom);
                }

                // A full room hides the join button for users who have not joined.
                if (mThisRoom != null &&
                        !isAddedSelf &&
                        mThisRoom.userCount == mThisRoom.maxUserCount) {

                    mView.updateJoinButton(BTN_STATE_NONE);
                }
            }
        }
    };

    ValueEventListener mUpdateRoomWeaponsListener = new BaseValueEventListener("Update room weapon list") {

        @Override
        public void onDataChange(DataSnapshot snapshot) {

            // The bank is rebuilt from scratch on each snapshot. Example: A bets items of 30 and
            // 20, B bets 50; the first loop gives A 50 and B 50 with a total of 100, and the
            // second loop sets both percents to 50.
            mUserChancesBank.clear();
            float totalPrice = 0;

            for (DataSnapshot child : snapshot.getChildren()) {

                JInventory inventory = child.getValue(JInventory.class);
                totalPrice += inventory.price;

                Pair<Float, Float> pair = mUserChancesBank.containsKey(inventory.ownerKey) ?
                        mUserChancesBank.get(inventory.ownerKey) : null;
                // An owner seen for the first time starts from 0; the percent slot stays 0 until
                // the second loop.
                float value = pair == null ? 0 : pair.first;
                value += inventory.price;
                pair = new Pair<>(value, 0f);
                mUserChancesBank.put(inventory.ownerKey, pair);
            }

            for (Map.Entry<String, Pair<Float, Float>> entry : mUserChancesBank.entrySet()) {
                float currentValue = entry.getValue().first;
                // Putting an existing key only replaces its value, so the map is not structurally
                // changed while its entries are iterated.
                mUserChancesBank.put(entry.getKey(), new Pair<>(currentValue, (currentValue / totalPrice) * 100));
            }

            // Having items in the bank is the server-side proof that this user bet, so it also
            // counts as joined, e.g. after reopening the room.
            isAddedInventory = mUserChancesBank.containsKey(mThisUserID);
            if (isAddedInventory) {
                isAddedSelf = true;
            }

            if (isAddedSelf) {
                updateChance();
            }

            // Refreshes the dialog with the new percents and re-checks whether the room is full
            // for a non-member.
            updateUserList();
        }
    };

    /**
     * Rebuilds mUsers from the users node, skipping children that do not map to a JUser.
     */
    ValueEventListener mUpdateRoomUsersListener = new BaseValueEventListener("Update room weapon list") {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            mUsers.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                JUser user = child.getValue(JUser.class);
                if (user != null) {
                    mUsers.add(user);
                }
            }
            updateUserList();
        }
    };

    ValueEventListener mUpdateRoomRollListener = new BaseValueEventListener("Load room roll") {

        @Override
        public void onDataChange(DataSnapshot snapshot) {

            ArrayList<JUser> users = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                JUser roomUser = child.getValue(JUser.class);
                if (roomUser != null) {
                    users.add(roomUser);
                }
            }

            // Any entry under room-roll means the roll was made, so the game counts as finished.
            isFinished = !users.isEmpty();

            if (isFinished) {
                // A user who joined but never bet is dropped from the room and their open picker
                // is closed.
                if (isAddedSelf && !isAddedInventory) {
                    removeSelf();
                    if (mView != null) {
                        mView.hideChoiceInventory();
                    }
                }
            }

            if (mView != null) {
                // The leave button is hidden on every roll update, including an empty one.
                mView.showLeaveButton(false);
                if (isFinished) {
                    btnState = BTN_STATE_NONE;
                    mView.updateJoinButton(btnState);
                    // The button is hidden for good and the roll is passed to the view as the list
                    // of users read from room-roll.
                    mView.showUserRoll(users);
                    mView.showLeaveButton(false);
                }
            }
        }
    };

    @Override
    public void cleanup() {
        // Context and view are cleared first, so setStateCancelJoin skips all view work and only
        // runs removeSelf.
        mContext = null;
        mView = null;
        setStateCancelJoin();
        if (mRoomRef != null) {
            mRoomRef.keepSynced(false);
            mRoomRef.removeEventListener(mUpdateRoomListener);
        }

        if (mRoomWeaponsRef != null) {
            mRoomWeaponsRef.keepSynced(false);
            mRoomWeaponsRef.removeEventListener(mUpdateRoomWeaponsListener);
        }

        if (mRoomUsersRef != null) {
            mRoomUsersRef.keepSynced(false);
            mRoomUsersRef.removeEventListener(mUpdateRoomUsersListener);
        }

        if (mRoomRollRef != null) {
            mRoomRollRef.keepSynced(false);
            mRoomRollRef.removeEventListener(mUpdateRoomRollListener);
        }

        if (mTimerHandler != null) {
            // Drops pending timer ticks; the Timer itself was already cancelled by
            // setStateCancelJoin.
            mTimerHandler.removeCallbacksAndMessages(null);
            mTimerHandler = null;
        }

        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            // After this, a ResultReceiver built on the main handler can no longer be created, so
            // no service call may follow cleanup.
            mMainHandler = null;
        }

        if (mFilterDialog != null) {
            mFilterDialog.destroy();
        }
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar toolbar, int state) {
        if (state == SmallToolbar.LB_BACK) {
            mView.forceBack();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar toolbar, int state) {
        if (state == SmallToolbar.RB_FILTER && mFilterDialog != null) {
            mFilterDialog.show();
        }
    }

    /**
     * Callbacks from the choice inventory grid; these run only after onClickBtnJoin has started
     * the timer and loaded the room.
     */
    ChoiceInventoryView.Initiator mChoiceInventoryInitiator = new ChoiceInventoryView.Initiator() {
        @Override
        public void cancelSelection() {
            setStateCancelJoin();
        }

        @Override
        public void continueSelectedKeys(ArrayList<String> selectedKeys) {
            // mTimer and mThisRoom are used without null checks, so the picker can only be
            // confirmed after a join and after the room snapshot has arrived.
            mTimer.cancel();
            mView.updateTimerState(-1, 100);
            mView.hideChoiceInventory();
            mView.showProgress();

            JackpotService.betInventories(mContext, mRoomRef.getKey(), mThisRoom.name, selectedKeys, new ResultReceiver(mMainHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only a success keeps the user in the room past a disconnect; on error or
                    // exception the disconnect hook stays armed and the view closes.
                    isAddedInventory = resultCode == JackpotService.RC_SUCCESS;
                    if (isAddedInventory && mRemoveSelfByDisconnect != null) {
                        mRemoveSelfByDisconnect.cancel();
                        mRemoveSelfByDisconnect = null;
                    }

                    if (mView == null) {
                        return;
                    }

                    if (resultCode == JackpotService.RC_ERROR ||
                            resultCode == JackpotService.RC_EXCEPTION) {
                        mView.forceBack();
                    }
                    else if (resultCode == JackpotService.RC_SUCCESS) {
                        mView.updateTimerState(-1, 100);
                    }

                    mView.hideProgress();
                }
            });
        }

        @Override
        public boolean isSuitable(Inventory inventory) {
            // maybe null
            return mFilterDialog != null && mFilterDialog.isSuitable(inventory);
        }

        @Override
        public WeaponType getType(long key) {
            return mTypesMap.get(key);
        }

        @Override
        public WeaponState getState(long key) {
            return mStatesMap.get(key);
        }
    };

    /**
     * Counts down once a second and reports to the handler: a change message carrying the seconds
     * left, or finish once the count reaches zero.
     */
    static class UpdatedTimer extends TimerTask {

        public static final int MESSAGE_FINISH = 1;
        public static final int MESSAGE_CHANGE = 2;

        private static final long ONE_SECOND = 1000;

        public static Timer createStart(int seconds, Handler handler) {
            Timer timer = new Timer();
            // First tick after 200 ms, then every second. With 120 seconds the first tick reports
            // 119, and the finish message is sent on the 120th tick, about 119.2 seconds in.
            timer.schedule(new UpdatedTimer(handler, seconds), 200, ONE_SECOND);
            return timer;
        }

        private final Handler mHandler;
        private int mRemainingSeconds;

        private UpdatedTimer(Handler handler, int seconds) {
            this.mHandler = handler;
            this.mRemainingSeconds = seconds;
        }

        @Override
        public void run() {

            if (mHandler == null) {
                return;
            }

            // Decrements before checking, so the starting value itself is never reported.
            --mRemainingSeconds;

            if (mRemainingSeconds <= 0) {
                // Sent again on each later tick until the Timer is cancelled, which
                // setStateCancelJoin does when it handles this message.
                mHandler.sendEmptyMessage(MESSAGE_FINISH);
            } else {
                Message message = mHandler.obtainMessage(MESSAGE_CHANGE, mRemainingSeconds);
                mHandler.sendMessage(message);
            }
        }
    }

    /* Tools
    ---------------------------------------------------------------------------*/
    /**
     * Здесь обновляем текущий шанс, потому что UserChancesBank был заполнен
     */
    void updateChance() {

        // Nothing changes once the game is finished, so the roll view keeps its button state.
        if (mView != null && !isFinished) {

            // This user's percent from the bank, or 0 if they have no items in it yet, e.g. right
            // after joinSelf.
            curPercent = mUserChancesBank.containsKey(mThisUserID) ? mUserChancesBank.get(mThisUserID).second : 0;
            btnState = BTN_STATE_CHANCE;
            mView.updateJoinButton(btnState);

            // The leave button appears only after TIME_FOR_LEAVE has passed since the room was
            // created, and only for a bettor in a game that is still running; the state is checked
            // again inside the callback because it may have changed while the time was being
            // fetched.
            TimeHelper.getTimestamp(new TimeHelper.TimestampListener() {
                @Override
                public void onSuccess(long timestamp) {

                    if (mThisRoom != null &&
                            mView != null &&
                            !isFinished &&
                            isAddedInventory &&
                            timestamp - mThisRoom.createTime > TIME_FOR_LEAVE) {

                        mView.showLeaveButton(true);
                    }
                }

                @Override
                public void onFailed() {

                }
            });


        }
    }

    @Override
    public void showUserList() {
        if (mRoomUserListDialog == null) {
            // Created once on first use and reused; updateUserList refreshes it only while it is
            // showing.
            mRoomUserListDialog = new RoomUserListDialog(mContext);
        }
        mRoomUserListDialog.updateUserList(mUsers, mUserChancesBank);
        mRoomUserListDialog.show();
    }

    void updateUserList() {
        if (mRoomUserListDialog != null && mRoomUserListDialog.isShowing()) {
            mRoomUserListDialog.updateUserList(mUsers, mUserChancesBank);
        }

        // Matches the check in the room listener, but tests membership against the live users list
        // instead of isAddedSelf.
        if (mThisRoom != null &&
                mThisRoom.userCount == mThisRoom.maxUserCount &&
                !isThisContains() && mView != null) {

            mView.updateJoinButton(BTN_STATE_NONE);
        }
    }

    FilterInventoryDialog.OnFilterDialogCancelListener mFilterDialogListener = new FilterInventoryDialog.OnFilterDialogCancelListener() {
        @Override
        public void onCancel(Map<Integer, Long> filterMap, boolean isNeedReFilter) {

            // Only a filter change that requires it makes the choice grid filter again.
            if (isNeedReFilter) {
                if (mView != null) {
                    mView.reFilterChoiceInventory();
                }
            }
        }
    };

    /* Refs
     ---------------------------------------------------------------------------*/
    DatabaseReference getRoomUsersRef(String key) {
        // Child keyed by room id under the users node; the other helpers follow the same pattern
        // for weapons and roll.
        return FirebaseDatabase.getInstance().getReference("/jackpot/room-users").child(key);
    }

    DatabaseReference getRoomWeaponsRef(String key) {
        return FirebaseDatabase.getInstance().getReference("/jackpot/room-weapons").child(key);
    }

    DatabaseReference getRoomRollRef(String key) {
        return FirebaseDatabase.getInstance().getReference("/jackpot/room-roll").child(key);
    }

    DatabaseReference getRoomsRef() {
        // Parent of all rooms; showRoom adds the room key itself.
        return FirebaseDatabase.getInstance().getReference("/jackpot/rooms");
    }
}
