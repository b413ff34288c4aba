/*
 * Runs jackpot room operations against Firebase Realtime Database: creating a room, moving a
 * user's chosen inventory items into a room, settling a finished game, and leaving a room. Static
 * starters pack arguments into an Intent, and onHandleIntent dispatches by action to the matching
 * instance method. Each handler reads one snapshot, builds a multi-path update map and writes it
 * with a single updateChildren call, so the removals and additions in that map are applied
 * together. Handlers only start asynchronous Firebase work, so results arrive through listeners
 * after onHandleIntent has returned. Each outcome goes to the caller's ResultReceiver as
 * RC_SUCCESS, RC_ERROR for a cancelled read, or RC_EXCEPTION for a failed task.
 */
package com.evraro.caseopener3.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.jackpot.JInventory;
import com.evraro.caseopener3.model.jackpot.Room;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.tools.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JackpotService extends IntentService {
    static final String TAG = "TAG_" + JackpotService.class.getSimpleName();

    /**
     * Intent actions that onHandleIntent compares to pick a handler; each static starter sets
     * exactly one of them.
     */
    private static final String ACTION_CREATE_ROOM = "com.evraro.caseopener3.services.action.CREATE_ROOM";
    private static final String ACTION_BET_INVENTORIES = "com.evraro.caseopener3.services.action.BET_INVENTORIES";
    private static final String ACTION_FINISH_GAME = "com.evraro.caseopener3.services.action.FINISH_GAME";
    private static final String ACTION_LEAVE_ROOM = "com.evraro.caseopener3.services.action.LEAVE_ROOM";


    /**
     * Internal extras that only travel inside the starting Intent.
     */
    private static final String EXTRA_RESULT_RECEIVER = "com.evraro.caseopener3.services.extra.RESULT_RECEIVER";
    private static final String EXTRA_INVENTORY_KEYS = "com.evraro.caseopener3.services.extra.INVENTORY_KEYS";

    /**
     * Bundle keys for failure results: code and message accompany RC_ERROR, and the exception
     * message accompanies RC_EXCEPTION.
     */
    public static final String EXTRA_ER_CODE = "EXTRA_ER_CODE";
    public static final String EXTRA_ER_MESSAGE = "EXTRA_ER_MESSAGE";
    public static final String EXTRA_EXCEPTION_MESSAGE = "EXTRA_EXCEPTION_MESSAGE";

    /**
     * Keys for request extras; EXTRA_ROOM_KEY is also returned in the success bundle of
     * betInventoriesToRoom.
     */
    public static final String EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME";
    public static final String EXTRA_ROOM_KEY = "EXTRA_ROOM_KEY";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static final String EXTRA_IS_WIN = "EXTRA_IS_WIN";
    public static final String EXTRA_ROOM_MAX_USERS = "EXTRA_ROOM_MAX_USERS";
    public static final String EXTRA_ROOM_MAX_WEAPONS = "EXTRA_ROOM_MAX_WEAPONS";


    /**
     * Result codes passed to ResultReceiver.send; receivers branch on these values.
     */
    public static final int RC_ERROR = 1;
    public static final int RC_EXCEPTION = 2;
    public static final int RC_SUCCESS = 3;


    /**
     * The name is used for IntentService's worker thread.
     */
    public JackpotService() {
        super("JackpotService");
    }

    /**
     * Создать комнату
     */
    public static void createRoom(Context context, String name, int maxUsers, int maxWeapons, ArrayList<String> inventoryKeys, ResultReceiver resultReceiver) {
        // Creating a room also bets the creator's items, so the same key list and receiver are
        // passed on to betInventoriesToRoom later.
        Intent intent = new Intent(context, JackpotService.class);
        intent.setAction(ACTION_CREATE_ROOM);
        intent.putExtra(EXTRA_ROOM_NAME, name);
        intent.putExtra(EXTRA_ROOM_MAX_USERS, maxUsers);
        intent.putExtra(EXTRA_ROOM_MAX_WEAPONS, maxWeapons);
        intent.putExtra(EXTRA_INVENTORY_KEYS, inventoryKeys);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        // IntentService queues the intent and handles queued intents one at a time on its worker
        // thread.
        context.startService(intent);
    }

    /**
     * Подготовить инвентори для игры на ставки
     */
    public static void betInventories(Context context, String roomKey, String roomName, ArrayList<String> inventoryKeys, ResultReceiver resultReceiver) {
        // Used to join an existing room; the room name is stored in the user's room list, not
        // checked against the room.
        Intent intent = new Intent(context, JackpotService.class);
        intent.setAction(ACTION_BET_INVENTORIES);
        intent.putExtra(EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_INVENTORY_KEYS, inventoryKeys);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * После окончания игры
     */
    public static void finishGame(Context context, String roomKey, String userKey, boolean isUserWin, ResultReceiver resultReceiver) {
        // userKey is passed in here, while leaveRoom takes the user from the current sign-in.
        Intent intent = new Intent(context, JackpotService.class);
        intent.setAction(ACTION_FINISH_GAME);
        intent.putExtra(EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(EXTRA_USER_ID, userKey);
        intent.putExtra(EXTRA_IS_WIN, isUserWin);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * Уйти из комнаты (удалить ставленое оружие)
     */
    public static void leaveRoom(Context context, String roomKey, ResultReceiver resultReceiver) {
        // Only the room key is needed; the leaving user is resolved inside leaveRoom.
        Intent intent = new Intent(context, JackpotService.class);
        intent.setAction(ACTION_LEAVE_ROOM);
        intent.putExtra(EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing, and no receiver is ever called in that
        // case.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CREATE_ROOM.equals(action)) {
                // Defaults of 2 users and 20 weapons apply only if the extras are absent;
                // createRoom's starter always sets both.
                createRoom(intent.getStringExtra(EXTRA_ROOM_NAME),
                        intent.getIntExtra(EXTRA_ROOM_MAX_USERS, 2),
                        intent.getIntExtra(EXTRA_ROOM_MAX_WEAPONS, 20),
                        intent.getStringArrayListExtra(EXTRA_INVENTORY_KEYS),
                        intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            } else if (ACTION_BET_INVENTORIES.equals(action)) {
                betInventoriesToRoom(intent.getStringExtra(EXTRA_ROOM_KEY),
                        intent.getStringExtra(EXTRA_ROOM_NAME),
                        intent.getStringArrayListExtra(EXTRA_INVENTORY_KEYS),
                        intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            } else if (ACTION_FINISH_GAME.equals(action)) {
                finishGame(intent.getStringExtra(EXTRA_ROOM_KEY),
                        intent.getStringExtra(EXTRA_USER_ID),
                        intent.getBooleanExtra(EXTRA_IS_WIN, false),
                        intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            } else if (ACTION_LEAVE_ROOM.equals(action)) {
                leaveRoom(intent.getStringExtra(EXTRA_ROOM_KEY),
                        intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            }
        }
    }

    /**
     * Создание игры
     */
    void createRoom(String name, int maxUsers, int maxWeapons, List<String> inventoryKeys, ResultReceiver resultReceiver) {
        Log.i(TAG, "Create Room " + name);

        // The timestamp is obtained before anything is written, so a failure here reports
        // RC_EXCEPTION and leaves the database untouched.
        long createTime;
        try {
            createTime = TimeHelper.getTimestampSync();
        } catch (Exception e) {
            resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e));
            return;
        }

        Room room = new Room();
        room.name = name;
        room.maxUserCount = maxUsers;
        room.maxWeaponCount = maxWeapons;
        room.createTime = createTime;

        // push() generates the unique key on the client, so roomKey is known before the write and
        // can be handed to the bet step.
        DatabaseReference roomRef = getRoomsRef().push();
        String roomKey = roomRef.getKey();

        // The creator's items are bet only after the room record is stored; the receiver then gets
        // its final result from betInventoriesToRoom.
        roomRef.setValue(room)
                .addOnFailureListener(e -> resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e)))
                .addOnSuccessListener(v -> betInventoriesToRoom(roomKey, name, inventoryKeys, resultReceiver));
    }

    /**
     * Подготовить инвентори для игры
     */
    void betInventoriesToRoom(String roomKey, String roomName, List<String> inventoryKeys, ResultReceiver resultReceiver) {
        Log.i(TAG, "Bet inventories to Room " + roomName + " Key " + roomKey);

        // The user's whole inventory is read once and then filtered locally against inventoryKeys.
        getInventoriesRef()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String userKey = getUid();
                        String userName = getUserName();
                        // Trailing slash lets item keys be appended directly to form child paths.
                        String inventoriesGameUserPath = getUserInventoriesPath() + "/";
                        String roomPath = getRoomInventoriesPath(roomKey);
                        DatabaseReference roomRef = FirebaseDatabase.getInstance().getReference(roomPath);

                        Map<String, Object> updateMap = new HashMap<>();
                        // Each owned item whose key is listed yields two entries: a null that
                        // deletes it from the user's inventory and a JInventory copy under a fresh
                        // push key in the room. Example: keys [a, b] with an inventory holding a
                        // and c gives one deletion and one room entry for a; b is ignored and c is
                        // untouched. An empty key list writes only the user-rooms entry.
                        for (DataSnapshot s : dataSnapshot.getChildren()) {
                            if (inventoryKeys.contains(s.getKey())) {
                                updateMap.put(inventoriesGameUserPath + s.getKey(), null);

                                String pushKey = roomRef.push().getKey();
                                JInventory jItem = new JInventory(userKey, userName, s.getValue(Inventory.class));
                                updateMap.put(roomPath + pushKey, jItem.toMap());
                            }
                        }
                        // Records the room in the user's room list, which finishGame and leaveRoom
                        // later delete.
                        updateMap.put(getUserRoomsPath(userKey, roomKey), roomName);

                        // One updateChildren call, so an item never ends up both removed from the
                        // inventory and missing from the room; success returns the room key.
                        FirebaseDatabase.getInstance().getReference()
                                .updateChildren(updateMap)
                                .addOnFailureListener(e -> resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e)))
                                .addOnSuccessListener(v -> {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(EXTRA_ROOM_KEY, roomKey);
                                    resultReceiver.send(RC_SUCCESS, bundle);
                                });

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled inventory read reports RC_ERROR and writes nothing.
                        resultReceiver.send(RC_ERROR, createErrorBundle(databaseError));
                    }
                });
    }

    /**
     * Действия после окончания игры
     */
    void finishGame(String roomKey, String userKey, boolean win, ResultReceiver resultReceiver) {
        final FirebaseDatabase instance = FirebaseDatabase.getInstance();
        // Resolves to /jackpot/room-users/{roomKey}/{userKey}/isFinished; this flag keeps a
        // repeated finish call from paying out twice.
        String finishedPath = getRoomUsersPath(roomKey) + userKey + "/isFinished";

        instance.getReference(finishedPath)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Null (never set) or false both mean the game still has to be settled for
                        // this user.
                        Boolean isFinished = dataSnapshot.getValue(Boolean.class);
                        if (isFinished != null && isFinished) {
                            // Уже закончили игру некоторое время назад
                            resultReceiver.send(RC_SUCCESS, new Bundle());
                        } else {
                            // A winner receives copies of every item in the room, whoever bet it;
                            // a loser only gets the history cleanup.
                            if (win) {
                                getRoomInventoriesRef(roomKey)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot roomInvSnapshot) {
                                                // Payout goes to the signed-in user's inventory, not
                                                // to a path built from the userKey parameter.
                                                String linkToInventory = getUserInventoriesPath() + "/";
                                                DatabaseReference userInvRef = instance.getReference(linkToInventory);

                                                Map<String, Object> updateMap = new HashMap<>();
                                                // Each room entry is converted back to an Inventory
                                                // and added under a fresh push key; the room entries
                                                // themselves are not deleted here.
                                                for (DataSnapshot d : roomInvSnapshot.getChildren()) {
                                                    Inventory inventory = new Inventory(d.getValue(JInventory.class));
                                                    String pushKey = userInvRef.push().getKey();
                                                    updateMap.put(linkToInventory + pushKey, inventory.toMap());
                                                }

                                                // The payout is written first, and the finished flag
                                                // is written only after that write succeeds.
                                                instance.getReference()
                                                        .updateChildren(updateMap)
                                                        .addOnFailureListener(e -> resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e)))
                                                        .addOnSuccessListener(v -> removeHistoryAndSetFinishState());
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                resultReceiver.send(RC_ERROR, createErrorBundle(databaseError));
                                            }
                                        });
                            } else {
                                removeHistoryAndSetFinishState();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        resultReceiver.send(RC_ERROR, createErrorBundle(databaseError));
                    }

                    // Clears the user-rooms entry and sets isFinished in a single update; success
                    // sends an empty bundle.
                    void removeHistoryAndSetFinishState() {
                        Map<String, Object> updateHistoryMap = new HashMap<>();
                        updateHistoryMap.put(getUserRoomsPath(userKey, roomKey), null);
                        updateHistoryMap.put(finishedPath, true);

                        instance.getReference()
                                .updateChildren(updateHistoryMap)
                                .addOnFailureListener(e -> resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e)))
                                .addOnSuccessListener(v -> resultReceiver.send(RC_SUCCESS, new Bundle()));
                    }
                });
    }

    /**
     * Удаляем стаку юзера из комнаты
     */
    void leaveRoom(String roomKey, ResultReceiver resultReceiver) {
        // Room items are filtered by ownerKey equal to the signed-in user's id, so only that
        // user's own bets come back.
        String userKey = getUid();
        getRoomInventoriesRef(roomKey)
                .orderByChild("ownerKey")
                .equalTo(userKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String roomPath = getRoomInventoriesPath(roomKey);
                        Map<String, Object> updateMap = new HashMap<>();

                        String linkToInventory = getUserInventoriesPath() + "/";
                        // Each of the user's room items is added back to the inventory under a new
                        // key and deleted from the room. Example: three items in the room give six
                        // entries, plus the two removals below, for eight in total.
                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                            Inventory inventory = new Inventory(d.getValue(JInventory.class));
                            String pushKey = FirebaseDatabase.getInstance().getReference(linkToInventory).push().getKey();
                            updateMap.put(linkToInventory + pushKey, inventory.toMap());
                            updateMap.put(roomPath + d.getKey(), null);
                        }
                        // Also removes the user's room-users node (including any isFinished flag)
                        // and the room from the user's list.
                        updateMap.put(getRoomUsersPath(roomKey) + userKey, null);
                        updateMap.put(getUserRoomsPath(userKey, roomKey), null);

                        FirebaseDatabase.getInstance().getReference()
                                .updateChildren(updateMap)
                                .addOnSuccessListener(v -> resultReceiver.send(RC_SUCCESS, null))
                                .addOnFailureListener(e -> resultReceiver.send(RC_EXCEPTION, createExceptionBundle(e)));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        resultReceiver.send(RC_ERROR, createErrorBundle(databaseError));
                    }
                });
    }


    /**
     * getMessage() may be null; the key is then stored with a null value.
     */
    Bundle createExceptionBundle(Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EXCEPTION_MESSAGE, e.getMessage());
        return bundle;
    }

    /**
     * Carries the Firebase error code and message for RC_ERROR results.
     */
    Bundle createErrorBundle(DatabaseError databaseError) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ER_CODE, databaseError.getCode());
        bundle.putString(EXTRA_ER_MESSAGE, databaseError.getMessage());
        return bundle;
    }

    /**
     * Requires a signed-in user; getCurrentUser() returns null when nobody is signed in.
     */
    String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The auth display name is handed to Preferences, and its result becomes the owner name stored
     * with each bet item.
     */
    String getUserName() {
        String name = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        return Preferences.with(this).getLastKnownName(name);
    }

    /**
     * Parent of all room records; push() under it creates new rooms.
     */
    DatabaseReference getRoomsRef() {
        return FirebaseDatabase.getInstance().getReference("/jackpot/rooms");
    }

    DatabaseReference getInventoriesRef() {
        return FirebaseDatabase.getInstance().getReference(getUserInventoriesPath());
    }

    DatabaseReference getRoomInventoriesRef(String roomKey) {
        return FirebaseDatabase.getInstance().getReference(getRoomInventoriesPath(roomKey));
    }

    /**
     * Trailing slash lets callers append a child key directly, as betInventoriesToRoom and
     * leaveRoom do.
     */
    String getRoomInventoriesPath(String roomKey) {
        return "/jackpot/room-weapons/" + roomKey + "/";
    }

    /**
     * Also ends in a slash; callers append the user key and, for the finish flag, "/isFinished".
     */
    String getRoomUsersPath(String roomKey) {
        return "/jackpot/room-users/" + roomKey + "/";
    }

    /**
     * Full leaf path without a trailing slash; its value is the room name, and null deletes it.
     */
    String getUserRoomsPath(String userKey, String roomKey) {
        return "/jackpot/user-rooms/" + userKey + "/" + roomKey;
    }

    /**
     * No trailing slash, so callers add "/" before appending push keys.
     */
    String getUserInventoriesPath() {
        return "/user-inventories/" + getUid();
    }
}
