/*
 * Common contract letting callers show either filter dialog, read its parameters, test items and
 * release its listener.
 */
package com.evraro.caseopener3.dialog;

import com.evraro.caseopener3.model.Inventory;

import java.util.Map;

public interface IFilterInventoryDialog {
    void show();
    void destroy();
    Map<Integer,Long> getParameters();
    boolean isSuitable(Inventory item);
}
