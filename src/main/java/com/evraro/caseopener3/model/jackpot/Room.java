/*
 * Describes a room with user and weapon counts and their caps, a bank total, a creation time and a
 * finished flag. The fields travel two ways: toMap flattens them into a string-keyed map, and the
 * Parcelable methods write and read them so a Room can pass between Android components.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, or every later value reads shifted.
 */
package com.evraro.caseopener3.model.jackpot;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Room implements Parcelable {

    public static final String IS_FINISHED = "isFinished";
    public String name;
    public int maxUserCount;
    public int userCount;
    public int maxWeaponCount;
    public int weaponCount;
    public float bank;
    public long createTime;
    public boolean isFinished;

    public Room() {
    }

    protected Room(Parcel in) {
        name = in.readString();
        maxUserCount = in.readInt();
        userCount = in.readInt();
        maxWeaponCount = in.readInt();
        weaponCount = in.readInt();
        bank = in.readFloat();
        createTime = in.readLong();
        // The flag was written as a byte, 1 or 0; any nonzero byte reads back as true.
        isFinished = in.readByte() != 0;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("maxUserCount", maxUserCount);
        result.put("userCount", userCount);
        result.put("maxWeaponCount", maxWeaponCount);
        result.put("weaponCount", weaponCount);
        // bank is a float, so the map holds it boxed as a Float.
        result.put("bank", bank);
        result.put("createTime", createTime);
        result.put(IS_FINISHED, isFinished);
        return result;
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(maxUserCount);
        dest.writeInt(userCount);
        dest.writeInt(maxWeaponCount);
        dest.writeInt(weaponCount);
        dest.writeFloat(bank);
        dest.writeLong(createTime);
        dest.writeByte((byte) (isFinished ? 1 : 0));
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild Room instances and arrays
     * from a parcel.
     */
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}
