/*
 * Reads and writes database records for the tests, running host.settle() after each call so the
 * result is in place when it returns. uid() names whoever is signed in at the time, so give, user
 * and inventories act on that player.
 */
package com.evraro.caseopener3;

import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/** The signed-in player's records on the game server, read and written through the DB API. */
public class UserData {

    private final AppHost host;

    public UserData(AppHost host) {
        this.host = host;
    }

    public static String uid() {
        // Needs a signed-in player; the current user is looked up again on each call.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Stores an item as the app stores it (user-inventories/{uid}/{push}: Inventory.toMap()). */
    String give(long gunTypeId, long caseId, long qualityId, long stateId, float price) {
        // push() makes a new key under the player's inventory, so repeated gives add items instead
        // of replacing one.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("user-inventories").child(uid()).push();
        ref.setValue(new Inventory(gunTypeId, caseId, qualityId, stateId, 0, price, false, true).toMap());
        host.settle();
        return ref.getKey();
    }

    public User user() {
        return read("users/" + uid()).getValue(User.class);
    }

    List<Inventory> inventories() {
        List<Inventory> list = new ArrayList<>();
        for (DataSnapshot item : read("user-inventories/" + uid()).getChildren()) {
            // Wrapping each item in EInventory keeps its push key.
            list.add(new Inventory.EInventory(item.getKey(), item.getValue(Inventory.class)));
        }
        return list;
    }

    public DataSnapshot read(String path) {
        DataSnapshot[] got = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read fails the test instead of returning null.
                throw new AssertionError(error.getMessage());
            }
        });
        host.settle();
        // Holds the snapshot once settle has run the callback, or null if the callback never
        // fired.
        return got[0];
    }
}
