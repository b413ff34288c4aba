/*
 * A from-to pair of longs used for a case's knife and gun ranges. It is parcelled as the two
 * longs, and the Parcel constructor must read them in the same order they are written.
 */
package com.evraro.caseopener3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Range implements Parcelable, Serializable {
    public long from;
    public long to;

    public Range() {
    }

    protected Range(Parcel in) {
        from = in.readLong();
        to = in.readLong();
    }

    public static final Creator<Range> CREATOR = new Creator<Range>() {
        @Override
        public Range createFromParcel(Parcel in) {
            return new Range(in);
        }

        @Override
        public Range[] newArray(int size) {
            return new Range[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(from);
        parcel.writeLong(to);
    }
}
