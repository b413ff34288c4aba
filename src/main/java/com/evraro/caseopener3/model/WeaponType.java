/*
 * Describes one weapon type: its id, name and image, the quality it belongs to and its base price,
 * with an empty and a full constructor.
 */
package com.evraro.caseopener3.model;

public class WeaponType {
    public long id;
    public String name;
    public String image;
    public long qualityId;
    public float price;

    public WeaponType() {
    }

    public WeaponType(long id, String name, String image, long qualityId, float price) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.qualityId = qualityId;
        this.price = price;
    }
}
