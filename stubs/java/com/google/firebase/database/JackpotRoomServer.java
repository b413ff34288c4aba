package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the game's server side of the jackpot rooms, which no file of the app does: it keeps
 * each open room's userCount (the users who have bet), weaponCount and bank (the sum of the bet
 * items' prices) up to date from /jackpot/room-weapons, and once the users who have bet reach
 * maxUserCount it finishes the room and writes its draw to /jackpot/room-roll/{room}: users in key
 * order, each drawn by their share of the bank; the one at index size-5, where the app's roll
 * stops, wins. The database stand-in starts one for each fresh server.
 */
class JackpotRoomServer implements ValueEventListener {

    private static final int ROLL_SIZE = 30;

    private final Random mRandom = new Random();
    /** Rooms drawn already: a snapshot may still show them open. */
    private final Set<String> mDrawn = new HashSet<>();

    static void start() {
        FirebaseDatabase.getInstance().getReference("/jackpot").addValueEventListener(new JackpotRoomServer());
    }

    @Override
    public void onDataChange(DataSnapshot jackpot) {
        Map<String, Object> update = new HashMap<>();
        for (DataSnapshot room : jackpot.child("rooms").getChildren()) {
            String key = room.getKey();
            if (mDrawn.contains(key) || Boolean.TRUE.equals(room.child("isFinished").getValue(Boolean.class))) {
                continue;
            }
            Map<String, Float> banks = new LinkedHashMap<>();
            Map<String, Map<String, Object>> users = new HashMap<>();
            float bank = 0;
            long weapons = 0;
            for (DataSnapshot weapon : jackpot.child("room-weapons").child(key).getChildren()) {
                String owner = weapon.child("ownerKey").getValue(String.class);
                float price = weapon.child("price").getValue(Float.class);
                Float sum = banks.get(owner);
                banks.put(owner, sum == null ? price : sum + price);
                bank += price;
                weapons++;
                Map<String, Object> user = new HashMap<>();
                user.put("key", owner);
                user.put("username", weapon.child("ownerName").getValue(String.class));
                user.put("iconPath", jackpot.child("room-users/" + key + "/" + owner + "/iconPath").getValue(String.class));
                users.put(owner, user);
            }
            String path = "/jackpot/rooms/" + key + "/";
            update.put(path + "userCount", banks.size());
            update.put(path + "weaponCount", weapons);
            update.put(path + "bank", bank);
            if (!banks.isEmpty() && banks.size() >= room.child("maxUserCount").getValue(Long.class)) {
                mDrawn.add(key);
                List<Map<String, Object>> roll = new ArrayList<>();
                for (int i = 0; i < ROLL_SIZE; i++) {
                    roll.add(users.get(draw(banks, bank)));
                }
                update.put(path + "isFinished", true);
                update.put("/jackpot/room-roll/" + key, roll);
            }
        }
        if (!update.isEmpty()) {
            FirebaseDatabase.getInstance().getReference().updateChildren(update);
        }
    }

    /** A user drawn by their share of the bank. */
    private String draw(Map<String, Float> banks, float bank) {
        float left = mRandom.nextFloat() * bank;
        String user = null;
        for (Map.Entry<String, Float> e : banks.entrySet()) {
            user = e.getKey();
            left -= e.getValue();
            if (left < 0) {
                break;
            }
        }
        return user;
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
