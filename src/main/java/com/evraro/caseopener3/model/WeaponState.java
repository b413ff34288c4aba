/*
 * A serializable record of a weapon state's id, name and factor; the Parcel constructor reads them
 * in that order.
 */
package com.evraro.caseopener3.model;

import android.os.Parcel;

import java.io.Serializable;

public class WeaponState implements Serializable {

    public long id;
    public String name;
    public float factor;

    public WeaponState() {
    }

    protected WeaponState(Parcel in) {
        id = in.readLong();
        name = in.readString();
        factor = in.readFloat();
    }
}
