package com.evraro.caseopener3.iab;

/**
 * A finished purchase: the item the billing service now reports as owned.
 */
public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
