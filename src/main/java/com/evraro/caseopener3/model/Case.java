/*
 * Holds one case's data so it can be passed between Android components as a Parcel or stored
 * through Java serialization. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two methods must always change together. CREATOR is what the
 * platform calls to rebuild single instances and arrays.
 */
package com.evraro.caseopener3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Case implements Parcelable, Serializable {

    public long id;
    public String name;
    public String icon;
    public long type;
    public float price;
    public long configId;
    public long qualityId;
    public Range[] knife;
    public Range[] guns;

    public Case() {
    }

    protected Case(Parcel in) {
        id = in.readLong();
        name = in.readString();
        icon = in.readString();
        type = in.readLong();
        price = in.readFloat();
        configId = in.readLong();
        qualityId = in.readLong();
        // Both Range arrays are read with Range.CREATOR, so each element is rebuilt by Range's own
        // Parcel constructor; a null array written by writeTypedArray comes back as null.
        knife = in.createTypedArray(Range.CREATOR);
        guns = in.createTypedArray(Range.CREATOR);
    }

    public static final Creator<Case> CREATOR = new Creator<Case>() {
        @Override
        public Case createFromParcel(Parcel in) {
            return new Case(in);
        }

        @Override
        public Case[] newArray(int size) {
            return new Case[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(icon);
        parcel.writeLong(type);
        parcel.writeFloat(price);
        parcel.writeLong(configId);
        parcel.writeLong(qualityId);
        // The flags argument is handed on to every Range element so nested writes follow the same
        // parcelling mode.
        parcel.writeTypedArray(knife, i);
        parcel.writeTypedArray(guns, i);
    }
}
