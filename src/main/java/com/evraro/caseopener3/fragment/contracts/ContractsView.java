/*
 * Operations the contracts presenter calls on its screen: the filtered list for the current tab,
 * progress, snacks, the confirm panel, the balance, and isActual, which the presenter checks
 * before touching the view from asynchronous callbacks.
 */
package com.evraro.caseopener3.fragment.contracts;

import android.app.Activity;

import com.google.firebase.database.DatabaseError;
import com.evraro.caseopener3.model.Inventory;

import java.util.List;

public interface ContractsView {
    void setContentForTab(List<Inventory> inventories);

    long getCurQuality();

    void showProgress();

    void hideProgress();

    Activity getActivity();

    void handleDatabaseError(String eventName, DatabaseError error);

    void showSnack(String message, int type);

    /**
     * The presenter passes null to hide the panel.
     */
    void showConfirmPanel(Inventory inventory);

    void setMoney(float money);

    boolean isActual();
}
