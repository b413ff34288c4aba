package com.evraro.caseopener3.iab;

import java.util.List;

/**
 * The items the billing service reports as owned.
 */
public class Inventory {
    private final List<String> mOwnedSkus;

    Inventory(List<String> ownedSkus) {
        mOwnedSkus = ownedSkus;
    }

    public boolean hasPurchase(String sku) {
        return mOwnedSkus.contains(sku);
    }
}
