/*
 * Collects the Firebase Realtime Database path names used across the app as shared constants. They
 * are grouped into user records and inventories, the inventory branches, the marketplace and the
 * jackpot subtree.
 */
package com.evraro.caseopener3.model;

public final class FireBaseNodes {
    public static final String USERS = "users";
    public static final String USER_INVENTORIES = "user-inventories";

    public static final String BRANCH_HEAP = "heap";
    public static final String BRANCH_USUAL = "usual";
    public static final String BRANCH_STAT_TRACK = "stat_track";

    public static final String MARKETPLACE = "marketplace";

    public static final String JACKPOT = "jackpot";
    public static final String JACKPOT_ROOM_ROLL = "room-roll";
    public static final String JACKPOT_USER_ROOMS = "user-rooms";
    public static final String JACKPOT_ROOMS = "rooms";
    public static final String JACKPOT_ROOM_USERS = "room-users";
    public static final String JACKPOT_ROOM_WEAPONS = "room-weapons";
}
