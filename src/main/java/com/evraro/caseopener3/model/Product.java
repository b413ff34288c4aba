/*
 * Turns an inventory item into a marketplace listing that has an owner, a market price, a sold
 * flag and a coloring. toMap adds these to the base item's map and asks the server to stamp the
 * update time. EProduct adds a storage key, which getKey and equals use to compare listings.
 */
package com.evraro.caseopener3.model;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class Product extends Inventory {

    public static final String OWNER = "owner";
    public static final String IS_SOLD = "isSold";

    public String owner;
    public float marketPrice;
    public boolean isSold;
    /**
     * This int field hides the long weaponClass in Inventory; the constructors set this one from
     * their argument, and toMap replaces the base weaponClass entry with it.
     */
    public int weaponClass;
    public String weaponColoring;
    public long lastUpdate;

    public Product() {
    }

    public Product(Inventory inventory, String owner, float marketPrice, int weaponClass, String weaponColoring) {
        super(inventory);
        this.owner = owner;
        this.marketPrice = marketPrice;
        // Every new listing starts as unsold.
        isSold = false;
        this.weaponClass = weaponClass;
        this.weaponColoring = weaponColoring;
    }

    public Product(Product product) {
        super(product);
        this.owner = product.owner;
        this.marketPrice = product.marketPrice;
        this.isSold = product.isSold;
        this.weaponClass = product.weaponClass;
        this.weaponColoring = product.weaponColoring;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put(OWNER, owner);
        map.put("marketPrice", marketPrice);
        map.put(IS_SOLD, isSold);
        map.put("weaponClass", weaponClass);
        map.put("weaponColoring", weaponColoring);

        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time when writing, so this value is the server's time.
        map.put("lastUpdate", ServerValue.TIMESTAMP);
        return map;
    }

    /**
     * EProduct does not extend EInventory, so the key has to be looked up through this override.
     */
    @Override
    public String getKey() {
        return this instanceof EProduct ? ((EProduct)this).key : null;
    }

    public static class EProduct extends Product {

        public String key;

        public EProduct() {
        }

        public EProduct(String key, Product product) {
            super(product);
            this.key = key;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal when it is the same object or when both listings have the same key. Plain
        // products have no key, so they equal only themselves.
        return super.equals(o) || (o instanceof Product && getKey() != null && getKey().equals(((Product) o).getKey()));
    }
}
