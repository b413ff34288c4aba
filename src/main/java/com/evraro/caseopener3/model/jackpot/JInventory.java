/*
 * Extends the base inventory with owner identity: an owner key and display name. The copy
 * constructors carry these over, and toMap adds them to the parent's map. A nested subclass adds
 * one more key field, set alongside a copy of an existing owner-tagged inventory.
 */
package com.evraro.caseopener3.model.jackpot;

import com.evraro.caseopener3.model.Inventory;

import java.util.Map;

public class JInventory extends Inventory {

    /**
     * Map key under which toMap stores ownerKey; the owner name is stored under a literal key
     * instead.
     */
    public static final String OWNER_KEY = "ownerKey";
    public String ownerKey;
    public String ownerName;

    public JInventory() {
        super();
    }

    public JInventory(String ownerKey, String ownerName, Inventory inventory) {
        super(inventory);
        this.ownerKey = ownerKey;
        this.ownerName = ownerName;
    }

    public JInventory(JInventory oldInventory) {
        // The same object is both the source of the owner fields and the Inventory handed to the
        // base copy constructor.
        this(oldInventory.ownerKey, oldInventory.ownerName, oldInventory);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        result.put(OWNER_KEY, ownerKey);
        result.put("ownerName", ownerName);
        return result;
    }

    /**
     * inventory with additional field key
     */
    public static class EJInventory extends JInventory {
        public String key;

        public EJInventory() {
        }

        public EJInventory(String key, JInventory inventory) {
            super(inventory);
            this.key = key;
        }
    }
}
