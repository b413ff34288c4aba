/*
 * Runs a trade-up of ten of the signed-in user's inventories as a background job and reports the
 * outcome through a ResultReceiver. TradeUp packs the chosen inventory keys and the receiver into
 * a start intent, and onHandleIntent unpacks them. It first binds to FileService so its file check
 * runs. Then tradeUpStart reads the user's inventories from the database, builds the new one with
 * ContractsHelper, and writes it while deleting the used ones in a single update. Outcomes reach
 * the caller as receiver.send calls with an RC_ code and a bundle from the create helpers.
 */
package com.evraro.caseopener3.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.FileService;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ContractsHelper;
import com.evraro.caseopener3.tools.FileTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContractService extends IntentService {

    @SuppressWarnings("FieldCanBeLocal")
    final String TAG = "TAG_" + getClass().getSimpleName();

    /**
     * The only action onHandleIntent acts on; any other action is ignored.
     */
    static final String ACTION_TRADE_UP = "com.evraro.caseopener3.services.action.ACTION_TRADE_UP";

    static final String EXTRA_INVENTORIES = "EXTRA_INVENTORIES";
    static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_RESULT_INVENTORY = "EXTRA_RESULT_INVENTORY";
    public static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_DB_ERROR_CODE = "EXTRA_DB_ERROR_CODE";

    /**
     * Result codes for the receiver. RC_SUCCESS carries EXTRA_RESULT_INVENTORY. RC_EXCEPTION and
     * RC_ERROR carry EXTRA_ERROR_MESSAGE. RC_DB_ERROR carries EXTRA_DB_ERROR_CODE and
     * EXTRA_ERROR_MESSAGE.
     */
    public static final int RC_SUCCESS = 1;
    public static final int RC_EXCEPTION = 2;
    public static final int RC_DB_ERROR = 3;
    public static final int RC_ERROR = 4;

    public ContractService() {
        super("ContractService");
    }

    public static void TradeUp(Context context, List<String> inventoryKeys,
                               ResultReceiver receiver) {
        Intent intent = new Intent(context, ContractService.class);
        intent.setAction(ACTION_TRADE_UP);
        // The keys are copied into an ArrayList because that is the type the string-list extra
        // takes.
        intent.putStringArrayListExtra(EXTRA_INVENTORIES, new ArrayList<>(inventoryKeys));
        // The receiver travels as a Parcelable, which lets the service reply to the caller across
        // the intent.
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        switch (action) {
            case ACTION_TRADE_UP: {
                final ArrayList<String> inventoryKeys = intent.getStringArrayListExtra(EXTRA_INVENTORIES);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                tradeUpChecks(inventoryKeys, receiver);
                break;
            }
        }
    }

    /**
     * Binding is asynchronous, so this method returns right after bindService and onHandleIntent
     * ends before any trade-up work. The rest runs later on the main thread: onServiceConnected
     * starts the file check, and only its success callback starts the trade-up.
     */
    void tradeUpChecks(ArrayList<String> inventoryKeys, ResultReceiver receiver) {
        final Context context = getApplicationContext();

        Log.d(TAG, "1 tradeUpChecks");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected");
                // The cast holds only for FileService bound in the same process, whose binder is
                // its LocalBinder.
                FileService fileService = ((FileService.LocalBinder) service).getService();
                // Kept because inside the listener "this" is the listener, and clear needs this
                // connection to unbind.
                final ServiceConnection thisServiceConnection = this;
                fileService.checkOrUpdateFiles(new FileService.BaseOnFilesCheckListener() {
                    @Override
                    public void onSuccess() {
                        clear();
                        tradeUpStart(inventoryKeys, receiver);
                    }

                    @Override
                    public void onErrorGetConfig(DatabaseError error) {
                        // A config read failure reports RC_DB_ERROR and the trade-up does not
                        // start. The service is let go of as on success.
                        clear();
                        receiver.send(RC_DB_ERROR, createDBErrorBundle(error));
                    }

                    // Detaches the listener and unbinds before the next step, so FileService stops
                    // calling back into this job. An unbind failure is printed and ignored, so it
                    // cannot stop the result from being sent.
                    private void clear() {
                        fileService.setOnFilesCheckListener(null);
                        try {
                            context.unbindService(thisServiceConnection);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Service disconnected");
            }
        };

        Intent serviceIntent = new Intent(context, FileService.class);
        // BIND_AUTO_CREATE starts FileService if needed; onServiceConnected fires once it is
        // bound.
        context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    void tradeUpStart(ArrayList<String> inventoryKeys, ResultReceiver receiver) {
        Log.d(TAG, "2 get inventories");
        // A single-value read fetches the user's whole inventory node once, so later changes do
        // not re-run the trade-up.
        FirebaseDatabase.getInstance().getReference("user-inventories").child(getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final List<Inventory> inventories = new ArrayList<>();
                        for (DataSnapshot inventorySnapshot : dataSnapshot.getChildren()) {
                            // Only children whose key was requested are kept; requested keys with
                            // no matching child are simply absent, which the count check then
                            // catches.
                            if (inventoryKeys.contains(inventorySnapshot.getKey())) {
                                inventories.add(new Inventory.EInventory(inventorySnapshot.getKey(),
                                        inventorySnapshot.getValue(Inventory.class)));
                            }
                        }
                        // Exactly ten matches are required. If ten keys are requested but one was
                        // already removed, only nine match, and RC_ERROR is sent with nothing
                        // written. Duplicate requested keys add no matches, since each child is
                        // visited once.
                        if (inventories.size() != 10) {
                            receiver.send(RC_ERROR, createError("Inventories should be 10!"));
                            return;
                        }
                        //prepare data for trade up
                        List<Case> cases = FileTools.getCases();
                        // The case list and the id-keyed type, quality and state maps come from
                        // FileTools; they are the inputs ContractsHelper.tradeUp resolves the
                        // inventories against.
                        List<WeaponType> weaponTypes = FileTools.getWeaponTypes();
                        Map<Long, WeaponType> typeMap = FileTools.prepareTypesMap(weaponTypes);
                        Map<Long, WeaponQuality> qualityMap = FileTools.prepareQualitiesMap(weaponTypes);
                        Map<Long, WeaponState> stateMap = FileTools.prepareStatesMap();

                        final Inventory inventory;
                        try {
                            inventory = ContractsHelper
                                    .tradeUp(inventories, cases, typeMap, qualityMap, stateMap);
                        } catch (ContractsHelper.TradeUpException e) {
                            // Something went wrong.
                            e.printStackTrace();
                            receiver.send(RC_EXCEPTION, createExceptionBundle(e));
                            return;
                        }
                        // push().getKey() only generates a fresh unique child key locally; nothing
                        // is written until updateChildren.
                        final String newInventoryKey = FirebaseDatabase.getInstance()
                                .getReference("user-inventories")
                                .child(getUid())
                                .push().getKey();
                        // One multi-path update writes the new inventory under its fresh key and
                        // null under each old key, which deletes it, so the database applies the
                        // addition and the removals together or not at all.
                        Map<String, Object> updates = new HashMap<>();
                        updates.put(newInventoryKey, inventory.toMap());
                        for (String inventoryKey : inventoryKeys) {
                            updates.put(inventoryKey, null);
                        }
                        Log.d(TAG, "3 add new inventory and remove old inventories");
                        FirebaseDatabase.getInstance().getReference("user-inventories")
                                .child(getUid()).updateChildren(updates)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Log.d(TAG, "4 complete trade up");
                                        Bundle data;
                                        int resultCode;
                                        // On success the caller receives the new inventory paired
                                        // with its database key.
                                        if (task.isSuccessful()) {
                                            //all ok
                                            Inventory.EInventory eInventory = new Inventory
                                                    .EInventory(newInventoryKey, inventory);
                                            data = createResult(eInventory);
                                            resultCode = RC_SUCCESS;
                                        } else {
                                            //something goes wrong
                                            if (task.getException() == null) {
                                                // A failed task that carries no exception is still
                                                // reported, as RC_ERROR with a fixed message.
                                                receiver.send(RC_ERROR, createError("Unknown error"));
                                                return;
                                            }
                                            data = createExceptionBundle(task.getException());
                                            resultCode = RC_EXCEPTION;
                                        }
                                        receiver.send(resultCode, data);
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // When the read is refused or fails, the database error code and message
                        // go back as RC_DB_ERROR.
                        receiver.send(RC_DB_ERROR, createDBErrorBundle(databaseError));
                    }
                });
    }

    String getUid() {
        // Every read and write path above is built from this uid, so the whole trade-up needs a
        // signed-in user.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    Bundle createResult(Inventory inventory) {
        Bundle data = new Bundle();
        // Stored as Serializable, so the caller reads it back with getSerializable under
        // EXTRA_RESULT_INVENTORY.
        data.putSerializable(EXTRA_RESULT_INVENTORY, inventory);
        return data;
    }

    Bundle createExceptionBundle(Exception e) {
        Bundle data = new Bundle();
        // Only the message is sent, and it is null when the exception has none.
        data.putString(EXTRA_ERROR_MESSAGE, e.getMessage());
        return data;
    }

    Bundle createDBErrorBundle(DatabaseError databaseError) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_DB_ERROR_CODE, databaseError.getCode());
        data.putString(EXTRA_ERROR_MESSAGE, databaseError.getMessage());
        return data;
    }

    Bundle createError(String errorMessage) {
        Bundle data = new Bundle();
        data.putString(EXTRA_ERROR_MESSAGE, errorMessage);
        return data;
    }
}
