/*
 * A serializable pairing of a weapon class id with its name, with an empty and a full constructor.
 */
package com.evraro.caseopener3.model;

import java.io.Serializable;

public class WeaponClass implements Serializable {

    public int weaponClassId;
    public String weaponClassName;

    public WeaponClass() {
    }

    public WeaponClass(int weaponClassId, String weaponClassName) {
        this.weaponClassId = weaponClassId;
        this.weaponClassName = weaponClassName;
    }
}
