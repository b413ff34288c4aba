/*
 * Describes one owned weapon item and flattens it into a map keyed by field name. The copy
 * constructor is the base used by EInventory and by Product. getKey, toString and EInventory work
 * together so that an item loaded with its key can print and compare by that key.
 */
package com.evraro.caseopener3.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Inventory implements Serializable {

    /**
     * These keys are the same strings that toMap writes, so callers can address single fields of a
     * stored item.
     */
    public static final String GUN_TYPE_ID = "gunTypeId";
    public static final String QUALITY_ID = "qualityId";
    public static final String IS_CONTRACT = "isContract";
    public static final String PRICE = "price";

    public long gunTypeId;
    public long caseId;
    public long qualityId;
    public long stateId;
    public long weaponClass;
    public float price;
    public boolean isStatTrack;

    public boolean isContract;

    public Inventory() {
    }

    /**
     * Copies all eight fields, which lets subclasses wrap an existing item without sharing the
     * instance.
     */
    public Inventory(Inventory inventory) {
        this.gunTypeId = inventory.gunTypeId;
        this.caseId = inventory.caseId;
        this.qualityId = inventory.qualityId;
        this.stateId = inventory.stateId;
        this.weaponClass = inventory.weaponClass;
        this.price = inventory.price;
        this.isStatTrack = inventory.isStatTrack;
        this.isContract = inventory.isContract;
    }

    public Inventory(long gunTypeId, long caseId, long qualityId, long stateId, long weaponClass, float price,
                     boolean isStatTrack, boolean isContract) {
        this.gunTypeId = gunTypeId;
        this.caseId = caseId;
        this.qualityId = qualityId;
        this.stateId = stateId;
        this.weaponClass = weaponClass;
        this.price = price;
        this.isStatTrack = isStatTrack;
        this.isContract = isContract;
    }

    /**
     * Builds a new map on each call; the keys match the field names, so every field is written
     * under its own name.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(GUN_TYPE_ID, gunTypeId);
        result.put("caseId", caseId);
        result.put(QUALITY_ID, qualityId);
        result.put("stateId", stateId);
        result.put("weaponClass", weaponClass);
        result.put(PRICE, price);
        result.put("isStatTrack", isStatTrack);

        result.put(IS_CONTRACT, isContract);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // The key is printed first, and only when this object is an EInventory.
        final String key = getKey();
        if(key != null) sb.append("key ").append(key).append("; ");

        final Map<String, Object> map = toMap();
        // A HashMap has no fixed order, so the order of fields in the text can differ between
        // runs.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(" ").append(entry.getValue()).append("; ");
        }
        return sb.toString();
    }

    public String getKey() {
        return this instanceof EInventory ? ((EInventory)this).key : null;
    }

    /**
     * An item paired with its storage key, where two instances are equal only when their keys
     * match.
     */
    public static class EInventory extends Inventory implements Serializable {

        public String key;

        public EInventory() {
        }

        public EInventory(String key, Inventory inventory) {
            super(inventory);
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The key must be set before equals is called, because it is dereferenced here; the
            // item fields are not compared.
            return o instanceof EInventory && key.equals(((EInventory) o).key);
        }

        @Override
        public String toString() {
            return key + super.toString();
        }
    }
}
