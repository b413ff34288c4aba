/*
 * Drives the app's marketplace screens through Robolectric as two accounts, Seller and Buyer, and
 * checks both the views and the database records each step leaves. signIn switches between the two
 * accounts. Helpers chain into whole flows: giveItem puts an item in the signed-in player's
 * inventory, list sells it from the sell screen, searchFieldTested switches the market tab to
 * Field-Tested items and buy purchases the first one shown. Most steps end with host.settle(), so
 * callbacks have run before anything is asserted. The field main holds the activity of the latest
 * sign-in, so the helpers act as whoever signed in last.
 */
package com.evraro.caseopener3;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.activity.ChoiceForSellActivity;
import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.activity.settings.MarketSearchSettingsActivity;
import com.evraro.caseopener3.dialog.SellInventoryDialog;
import com.evraro.caseopener3.fragment.marketplace.MarketplaceMVP;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.FileTools;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The marketplace with two players: the seller lists an AK-47 | Redline (Field-Tested) from the
 * inventory, the buyer finds it with the search settings and buys it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

    /**
     * Each listing is stored twice, under /marketplace/heap/{key} and under an exterior branch by
     * the same key. This is the Field-Tested branch the tests' item lands in, and the tests expect
     * its entry gone once the listing is bought or withdrawn.
     */
    private static final String BRANCH = "/marketplace/usual/Field-Tested/";

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);
    /**
     * Replaced on every signIn, so grid, tab, money and lastSnack read the screens of whichever
     * player signed in last.
     */
    private MainActivity main;

    @Test
    public void sellerListsAnItemFromTheInventory() {
        String seller = signIn("Seller");
        giveItem();
        // Only one item is listed, so the sorted heap holds a single key.
        String key = list("5").get(0);

        Map<?, ?> listing = (Map<?, ?>) read("/marketplace/heap/" + key);
        assertEquals(seller, listing.get("owner"));
        assertEquals(5.0, number("/marketplace/heap/" + key + "/marketPrice"), 0.001);
        assertEquals(false, listing.get("isSold"));
        assertEquals(seller, read(BRANCH + key + "/owner"));
        // The listed item was the seller's only one, so the whole inventory node is gone.
        assertNull(read("/user-inventories/" + seller));
        // Back on My listings, the list was read again.
        assertEquals(1, grid(1).getCount());
        assertEquals("5.00$", cellText(grid(1), 0, R.id.text_price));
    }

    @Test
    public void searchSettingsFindTheListing() {
        signIn("Seller");
        giveItem();
        list("5");
        signIn("Buyer");
        openMarket();
        // The default search shows Factory New items.
        assertEquals(0, grid(0).getCount());

        searchFieldTested();

        assertEquals(1, grid(0).getCount());
        assertEquals("5.00$", cellText(grid(0), 0, R.id.text_price));
    }

    @Test
    public void buyerBuysTheListing() {
        String key = listedAndFoundByTheBuyer();
        // uid() is read after the helper returns, when the buyer is the one signed in.
        String buyer = uid();

        buy();

        assertEquals(main.getString(R.string.success_check_your_inventory), lastSnack());
        assertEquals(0, grid(0).getCount());
        // The buyer starts with 100 and pays the 5.00 price: 100 - 5 = 95, both shown in the
        // toolbar and stored.
        assertEquals("95.00$", money());
        assertEquals(95.0, number("/users/" + buyer + "/money"), 0.001);
        Map<?, ?> bought = (Map<?, ?>) ((Map<?, ?>) read("/user-inventories/" + buyer)).values().iterator().next();
        // Type 6 is the item giveItem made, so this bought record is the seller's listed item.
        assertEquals(6L, ((Number) bought.get("gunTypeId")).longValue());
        assertNull(read(BRANCH + key));
        assertEquals(true, read("/marketplace/heap/" + key + "/isSold"));
    }

    @Test
    public void buyingFailsWithoutEnoughMoneyAndOnceSold() {
        String key = listedAndFoundByTheBuyer();
        String buyer = uid();

        // 4.5 is below the 5.00 price, so the purchase must be refused and the listing must stay
        // unsold.
        write("/users/" + buyer + "/money", 4.5);
        buy();
        assertEquals(main.getString(R.string.fail_not_enough_money), lastSnack());
        assertEquals(false, read(BRANCH + key + "/isSold"));

        // Someone else buys it meanwhile: the listing leaves its branch.
        write("/users/" + buyer + "/money", 100);
        // Deleting the branch entry, while the heap entry still says unsold, is what the test
        // expects to be reported as already sold.
        write(BRANCH + key, null);
        buy();
        assertEquals(main.getString(R.string.this_item_already_sold), lastSnack());
        // The list is read again and the sold item is gone.
        assertEquals(0, grid(0).getCount());
        // The failed attempt leaves the 100 written above untouched and puts nothing in the
        // buyer's inventory.
        assertEquals(100.0, number("/users/" + buyer + "/money"), 0.001);
        assertNull(read("/user-inventories/" + buyer));
    }

    @Test
    public void sellerWithdrawsAnUnsoldListingAndCollectsASoldOne() {
        String seller = signIn("Seller");
        // The helper ends on My listings as the seller, who signed in last.
        List<String> keys = twoListedAndTheCheaperSold();
        assertEquals(2, grid(1).getCount());

        // In the order listed: 5.00$ sold, 6.00$ unsold; the unsold one is withdrawn.
        assertEquals("6.00$", cellText(grid(1), 1, R.id.text_price));
        click(grid(1), 1);
        // Confirms the withdrawal dialog that tapping the unsold listing opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        host.settle();
        assertEquals(main.getString(R.string.moved_to_inventory), lastSnack());
        // A withdrawal removes both copies, heap and branch, while a sale keeps the heap entry and
        // marks it sold.
        assertNull(read("/marketplace/heap/" + keys.get(1)));
        assertNull(read(BRANCH + keys.get(1)));
        Map<?, ?> back = (Map<?, ?>) ((Map<?, ?>) read("/user-inventories/" + seller)).values().iterator().next();
        assertEquals(6L, ((Number) back.get("gunTypeId")).longValue());

        // 5.00$ sold: its money collected.
        assertEquals(1, grid(1).getCount());
        click(grid(1), 0);
        // Tapping a sold listing pays its price without a dialog, and the message carries the
        // price as a float string, 5.0.
        assertEquals(main.getString(R.string.success_added_money, "5.0"), lastSnack());
        assertEquals(0, grid(1).getCount());
        // 100 starting money plus the 5.00 sale gives 105; the sale is counted once and its heap
        // entry is removed.
        assertEquals("105.00$", money());
        assertEquals(105.0, number("/users/" + seller + "/money"), 0.001);
        assertEquals(1.0, number("/users/" + seller + "/marketSoldCount"), 0);
        assertNull(read("/marketplace/heap/" + keys.get(0)));
    }

    @Test
    public void refusedListingKeepsTheItemInTheInventory() {
        signIn("Seller");
        giveItem();
        ChoiceForSellActivity sell = openSellScreen();
        GridView items = sell.findViewById(R.id.inventories_grid);
        // Queues one refusal for writes under the marketplace node, so the listing attempt below
        // fails.
        FirebaseDatabase.REFUSE_ONCE.add("marketplace");
        click(items, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.gun_price_edit)).setText("5");
        dialog.findViewById(R.id.button_ok).performClick();
        host.settle();

        assertEquals(sell.getString(R.string.unknown_error), Views.lastSnackbar(sell));
        // Nothing reached the heap, and the one item, type 6, stays both in the stored inventory
        // and on the sell grid.
        assertNull(read("/marketplace/heap"));
        assertEquals(1, data.inventories().size());
        assertEquals(6, data.inventories().get(0).gunTypeId);
        assertEquals(1, items.getCount());
    }

    @Test
    public void aPurchaseRefusedByTheAccessCheckLeavesTheMarketUsable() throws Exception {
        listedAndFoundByTheBuyer();
        // The remote config now answers availability as false, and the app's check before a
        // purchase reads that answer.
        FirebaseRemoteConfig.SERVER_VALUES.put("availability", "false");
        Thread.sleep(5_000); // the app's config fetch reuses values younger than 5 s

        buy();
        // A refused check must not leave the pull-to-refresh spinner turning; the grid's parent is
        // that SwipeRefreshLayout.
        assertFalse(((SwipeRefreshLayout) grid(0).getParent()).isRefreshing());
    }

    @Test
    public void aListingSoldMeanwhileIsNotWithdrawnAndASoldOneClaimedTwicePaysOnce() {
        String seller = signIn("Seller");
        List<String> keys = twoListedAndTheCheaperSold();
        // mPresenters holds one presenter per tab, and index 1 is My listings. It is taken so
        // onItemClick can be called twice with no settle in between.
        MarketplaceMVP.MarketPresenter listings = ((MarketplaceMVP.MarketPresenter[]) ReflectionHelpers.getField(
                main.getFragmentManager().findFragmentById(R.id.content_main), "mPresenters"))[1];

        // Another buyer takes the 6.00$ one after the list was read.
        write(BRANCH + keys.get(1), null);
        // Mirrors what a sale leaves behind: the branch entry is removed and the heap entry is
        // marked sold, while the seller's grid still shows the old state.
        write("/marketplace/heap/" + keys.get(1) + "/isSold", true);
        click(grid(1), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        host.settle();
        assertEquals(main.getString(R.string.this_item_already_sold), lastSnack());

        // The 5.00$ one claimed twice at once, as from two devices.
        Product sold = (Product) grid(1).getAdapter().getItem(0);
        // Both claims are queued before either one runs. Paying both would give 110, so 105 and a
        // sold count of 1 show the price was paid once.
        listings.onItemClick(sold);
        listings.onItemClick(sold);
        host.settle();
        assertEquals(105.0, number("/users/" + seller + "/money"), 0.001);
        assertEquals(1.0, number("/users/" + seller + "/marketSoldCount"), 0);

        // Nothing of theirs is still running: leaving the screen lets the listings go.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_inventory, 0);
        host.settle();
        // A null mInteractor shows the presenter was released after leaving for the inventory
        // screen.
        assertNull(ReflectionHelpers.getField(listings, "mInteractor"));
    }

    @Test
    public void moneyCollectedWhileBuyingIsKept() {
        String seller = signIn("Seller");
        giveItem();
        list("5");
        signIn("Buyer");
        giveItem();
        list("6");
        // The buyer's list call ends on My listings, so this goes back to the market tab before
        // searching.
        tab(0);
        searchFieldTested();
        buy(); // the seller's, listed first
        signIn("Seller");
        openMarket();
        searchFieldTested();
        tab(1);

        // The sold listing's money is collected and the buyer's 6.00$ item bought, neither awaited.
        GridView listings = grid(1);
        // performItemClick is called directly instead of click, so no settle runs between the
        // collect, the purchase and its confirmation, and all three are in flight together.
        listings.performItemClick(listings.getAdapter().getView(0, null, listings), 0, 0);
        GridView market = grid(0);
        market.performItemClick(market.getAdapter().getView(0, null, market), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        host.settle();

        // The seller's 100, plus 5 collected, minus 6 paid, gives 99. Losing the collect would
        // leave 94, and losing the purchase would leave 105.
        assertEquals(99.0, number("/users/" + seller + "/money"), 0.001);
    }

    @Test
    public void leavingBeforeTheAccessCheckAnswersLeavesThePurchaseUndone() {
        String key = listedAndFoundByTheBuyer();
        String buyer = uid();

        click(grid(0), 0);
        // Buy is pressed, but nothing settles before the player leaves for the inventory screen,
        // so the access check answers only after the marketplace is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_inventory, 0);
        host.settle();

        // No money was taken and the listing is still unsold, so the purchase never went through.
        assertEquals(100.0, number("/users/" + buyer + "/money"), 0.001);
        assertEquals(false, read(BRANCH + key + "/isSold"));
    }

    @Test
    public void sellerListsAnItemOnAPhoneThatWritesArabicDigits() {
        Locale locale = Locale.getDefault();
        // The default locale is switched to Arabic for this test only and restored in the finally
        // block, so other tests keep theirs.
        Locale.setDefault(new Locale("ar"));
        try {
            signIn("Seller");
            giveItem();
            String key = list("5").get(0);
            // The price typed as "5" must still reach the heap as 5.0.
            assertEquals(5.0, number("/marketplace/heap/" + key + "/marketPrice"), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void listingsWithoutAKeyEqualOnlyThemselves() {
        Product listing = new Product();
        // A Product without a key equals only itself, not another empty Product, while two
        // EProducts with the same key "k" are equal whatever product they wrap.
        assertTrue(listing.equals(listing));
        assertFalse(listing.equals(new Product()));
        assertTrue(new Product.EProduct("k", listing).equals(new Product.EProduct("k", new Product())));
    }

    @Test
    public void sellDialogTakesThePriceTypedWithAPointWhereTheLocaleWritesAComma() {
        Locale locale = Locale.getDefault();
        // German writes decimals with a comma; the locale is restored in the finally block.
        Locale.setDefault(Locale.GERMANY);
        try {
            signIn("Seller");
            List<WeaponType> types = FileTools.getWeaponTypes();
            SellInventoryDialog dialog = new SellInventoryDialog(main, FileTools.prepareTypesMap(types),
                    FileTools.prepareQualitiesMap(types), FileTools.prepareStatesMap());
            float[] chosen = new float[1];
            dialog.setOnSellListener(new SellInventoryDialog.OnSellDialogListener() {
                @Override
                public void onSellCancel() {
                }

                @Override
                public void onSellOk(Inventory curInventory, float selectPrice) {
                    chosen[0] = selectPrice;
                }
            });
            // Inventory price 4.5f, which the dialog prefills as "4.50" with a point even under
            // the German locale.
            dialog.setCurInventory(new Inventory(6, 1, 5, 2, 0, 4.5f, false, true));
            dialog.show();
            EditText price = dialog.findViewById(R.id.weapon_price);
            assertEquals("4.50", price.getText().toString());
            price.getText().clear();
            // Keys are appended one at a time, as typing would send them, so any input filter on
            // the field sees each character.
            for (String key : new String[] {"7", ".", "5"}) {
                price.getText().append(key);
            }
            dialog.findViewById(R.id.button_ok).performClick();
            // "7", ".", "5" must be read as 7.5 rather than rejected or misread.
            assertEquals(7.5f, chosen[0], 0.001f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Signs the player in (signing out whoever was), as the app is used; returns the uid. */
    private String signIn(String name) {
        FirebaseAuth.getInstance().signOut();
        main = host.signIn(name, name.toLowerCase() + "@example.com");
        return uid();
    }

    /** An AK-47 | Redline, Field-Tested, from the Alpha case, as the case screen keeps it. */
    private void giveItem() {
        // The price comes from CasesAppTools.price; the tests check only the item's type, 6.
        data.give(6, 1, 5, 2, CasesAppTools.price(4.5f, 0.7f, 2.0f, false));
    }

    /** The seller lists the item at 5.00$ and the buyer finds it in the market tab; returns its key. */
    private String listedAndFoundByTheBuyer() {
        // Ends with the buyer signed in on the market tab, so callers read uid() as the buyer's.
        signIn("Seller");
        giveItem();
        String key = list("5").get(0);
        signIn("Buyer");
        openMarket();
        searchFieldTested();
        return key;
    }

    /**
     * The seller lists two items at 5.00$ and 6.00$, a buyer buys the cheaper one, and the seller
     * comes back to My listings; returns the listings' keys.
     */
    private List<String> twoListedAndTheCheaperSold() {
        // Expects the seller to be signed in already, since giveItem writes to the current uid's
        // inventory.
        giveItem();
        giveItem();
        List<String> keys = list("5", "6");
        signIn("Buyer");
        openMarket();
        searchFieldTested();
        buy(); // the cheaper one, listed first
        signIn("Seller");
        openMarket();
        tab(1);
        return keys;
    }

    /** Opens the sell screen from My listings' add button. */
    private ChoiceForSellActivity openSellScreen() {
        openMarket();
        tab(1);
        ((View) grid(1).getParent().getParent()).findViewById(R.id.button_add).performClick();
        // host.next returns the activity that the click started.
        return host.next(ChoiceForSellActivity.class);
    }

    /** Lists the inventory's items at the prices from My listings; returns the listings' keys. */
    private List<String> list(String... prices) {
        ChoiceForSellActivity sell = openSellScreen();
        GridView items = sell.findViewById(R.id.inventories_grid);
        for (String price : prices) {
            // Item 0 is used each time because each listed item leaves the grid. Prices therefore
            // go to items in inventory order, and the count of prices must match the items, as the
            // empty-grid check below requires.
            click(items, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.gun_price_edit)).setText(price);
            dialog.findViewById(R.id.button_ok).performClick();
            host.settle();
            assertEquals(sell.getString(R.string.success_check_your_sell_listings), Views.lastSnackbar(sell));
        }
        assertEquals(0, items.getCount());
        // Returns to MainActivity on My listings.
        host.back();
        // Push keys sort in the order they were made.
        List<String> keys = new ArrayList<>(((Map<String, ?>) read("/marketplace/heap")).keySet());
        Collections.sort(keys);
        return keys;
    }

    private void openMarket() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_marketplace, 0);
        host.settle();
    }

    private void tab(int position) {
        ((TabLayout) main.findViewById(R.id.tabs_panel)).getTabAt(position).select();
        host.settle();
    }

    /** Opens the search settings from the market tab, picks the Field-Tested exterior, done. */
    private void searchFieldTested() {
        main.findViewById(R.id.toolbar).findViewById(R.id.button_right).performClick();
        MarketSearchSettingsActivity settings = host.next(MarketSearchSettingsActivity.class);
        ExpandableListView list = settings.findViewById(R.id.settings_list);
        // The groups: category, exterior, ...; the exteriors: Factory New, Field-Tested, ...
        tap(list, 1);
        tap(list, 3);
        settings.findViewById(R.id.toolbar).findViewById(R.id.button_right).performClick();
        host.settle();
    }

    private static void tap(ExpandableListView list, int position) {
        // The item id is looked up from the list, so the listener gets what a real tap would pass.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }

    /** Taps the first listing of the market tab and presses Buy. */
    private void buy() {
        click(grid(0), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        host.settle();
    }

    /** The grid of a marketplace tab (0 the market, 1 My listings); the pager keeps both pages. */
    private GridView grid(int position) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The pager's child index matches the tab index only because both pages stay attached.
        return pager.getChildAt(position).findViewById(R.id.inventory_grid);
    }

    private static String cellText(GridView grid, int position, int id) {
        // Builds a new cell view from the adapter, so the text reflects the adapter's current data
        // rather than what is drawn.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    private void click(GridView grid, int position) {
        // The position is passed as the row id too.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        host.settle();
    }

    /** The toolbar's money. */
    private String money() {
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.label_money)).getText().toString();
    }

    private double number(String path) {
        // Works whether the value was decoded as Long or Double.
        return ((Number) read(path)).doubleValue();
    }

    private void write(String path, Object value) {
        // setValue(null) deletes the node; the tests use this to take a listing away as another
        // buyer would.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        host.settle();
    }

    private Object read(String path) {
        // Decoded as plain Object: maps for nodes, numbers, Booleans or Strings for leaves, and
        // null when nothing is stored at the path.
        return data.read(path).getValue(Object.class);
    }

    private String lastSnack() {
        return Views.lastSnackbar(main);
    }
}
