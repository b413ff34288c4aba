package com.evraro.caseopener3.fragment.marketplace;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.activity.settings.MarketSearchModel;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponClass;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contracts between the marketplace pages, their presenters and the data layer.
 */
public final class MarketplaceMVP {

    public interface MarketInteractor {
        DatabaseReference getUser();
        Query getOwnProducts();
        DatabaseReference getProductFromHeap(String key);

        Task removeProductFromHeap(Product.EProduct eProduct);

        /**
         * Builds the product query from the filters and order in the search model.
         */
        Query getProducts(MarketSearchModel marketSearchModel);

        /**
         * The price is taken off the buyer's balance as the server holds it.
         */
        Task buyProduct(Product.EProduct p);

        /**
         * @param p Product that will be removed from user products
         */
        Task dismissProduct(Product p);

        /**
         * @return list of weapon types
         */
        List<WeaponType> getWeaponTypes();
        List<WeaponQuality> getWeaponQualities();
        List<WeaponState> getWeaponStates();
        /**
         * @return Types of cases
         */
        List<Case> getCases();
        List<WeaponClass> getWeaponClasses();
        /**
         * Get Map category of weapons
         *
         * @return Map<Long, WeaponType>
         */
        Map<Long, WeaponType> getWeaponTypeMap();
        Map<Long, WeaponQuality> getWeaponQualityMap();
        Map<Long, WeaponState> getWeaponStateMap();

        /**
         * MarketPresenter runs its "mark as sold" transaction on this reference.
         */
        DatabaseReference getProductByBranch(Product.EProduct p);
    }

    /**
     * Presenters are Serializable.
     */
    public interface MarketPresenter extends Serializable {

        /**
         * Add dialog when user is: click on item
         *
         * @param product
         */
        void onItemClick(Product product);

        void onAddClick(Fragment fragment);

        /**
         * Init presenter
         */
        void init(@NonNull MarketplaceMVP.MarketView view,
                  @NonNull MarketplaceMVP.MarketInteractor interactor);

        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

        void onSaveInstanceState(@NonNull Bundle bundle);

        /**
         * The fragment calls this before init, with the bundle shared by all presenters.
         */
        void onRestoreInstanceState(@NonNull Bundle bundle);

        /**
         * Destroy
         */
        void onDestroyView();

        /**
         * Is initialized
         *
         * @return is presenter initialized
         */
        boolean isInitialized();

        /**
         *
         * @return return a map of weapon categories
         */
        Map<Long, WeaponType> getWeaponTypeMap();
        Map<Long, WeaponQuality> getQualityMap();
        Map<Long, WeaponState> getWeaponStateMap();

        void refreshData();

        MarketSearchModel getSearchModel();

        boolean isShowAddButton();

        void updateSearchModel(MarketSearchModel marketSearchModel);
    }

    public interface MarketView {

        void setPresenter(MarketplaceMVP.MarketPresenter presenter);

        void setProducts(MarketplaceMVP.MarketPresenter presenter, List<Product> list);

        void handleDatabaseError(String tag, DatabaseError databaseError);

        /**
         * Show progress
         */
        void showProgress(boolean visible);

        /**
         * Show a message
         *
         * @param message
         * @param type snack bar type
         */
        void showSnack(String message, int type);

        void setShowFAB(boolean isShow);

        /**
         * The fragment checks this to decide whether the view still needs a presenter.
         */
        boolean isInitialized();

        /**
         * Receives the balance computed after a purchase, not a value read from the server.
         */
        void updateMoney(float money);

        /**
         * Removes a product bought from the list without reloading it.
         */
        void removeItem(Product product);
    }
}
