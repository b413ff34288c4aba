/*
 * Drives the contracts screen of a signed-in player under Robolectric. openContracts seeds eleven
 * items and opens the screen from the drawer. tradeUp checks ten of them in the grid and presses
 * the trade-up button. Each test then checks the result panel, the stored inventory and the money
 * read back through UserData. openContracts sets the main field and tradeUp sets panel, so
 * openContracts must run before tradeUp, and tradeUp before any panel button is pressed. Firebase
 * refusals and remote-config values are set through static collections on the Firebase classes,
 * before the action they should affect.
 */
package com.evraro.caseopener3;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);
    private MainActivity main;
    /**
     * Set by tradeUp to the confirm panel; null until then.
     */
    private View panel;

    @Test
    public void tradesTenItemsUpIntoOneOfTheNextQualityAndKeepsIt() {
        List<String> keys = openContracts();
        TabLayout tabs = main.findViewById(R.id.tabs_panel);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // Five quality tabs; the selected index 2 is the Mil-Spec tab that holds the seeded items.
        assertEquals("[CONSUMER GRADE, INDUSTRIAL GRADE, MIL-SPEC, RESTRICTED, CLASSIFIED]", titles.toString());
        assertEquals(2, tabs.getSelectedTabPosition());

        Inventory won = tradeUp(keys);
        // The result is expected one quality above the traded items and from the same case, with
        // weapon type 4 or 5.
        assertEquals(4, won.qualityId);
        assertEquals(1, won.caseId);
        assertTrue(won.gunTypeId == 4 || won.gunTypeId == 5);
        panel.findViewById(R.id.button_confirm).performClick();
        host.advance(500);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // Eleven seeded, minus ten traded, plus the won item leaves two entries: the untraded item
        // and the result.
        List<Inventory> left = data.inventories();
        assertEquals(2, left.size());
        assertTrue(left.contains(won));
        // Only the untraded item still shows in the grid that grid() finds.
        assertEquals(1, grid().getCount());
        // Keeping the result leaves the starting 100 in money untouched.
        assertEquals(100f, data.user().money, 0.001f);
    }

    @Test
    public void sellingTheTradeUpResultPaysItsPrice() {
        Inventory won = tradeUp(openContracts());
        TextView sell = panel.findViewById(R.id.button_sell);
        sell.performClick();
        sell.performClick();
        host.advance(500);
        // Selling pays exactly the won item's price on top of the starting 100. The label shows
        // that sum with two decimals and a dollar sign in the default locale.
        assertEquals(100f + won.price, data.user().money, 0.001f);
        assertEquals(String.format(Locale.getDefault(), "%.2f$", 100f + won.price),
                ((TextView) main.findViewById(R.id.label_money)).getText().toString());
        assertEquals(1, data.inventories().size());
        assertFalse(data.inventories().contains(won));
    }

    @Test
    public void aSaleWhosePaymentIsRefusedKeepsTheItem() {
        Inventory won = tradeUp(openContracts());
        // The next write to the player's money path is refused, so the sale must leave money at
        // 100 and the item in the inventory.
        FirebaseDatabase.REFUSE_ONCE.add("users/" + uid() + "/money");
        TextView sell = panel.findViewById(R.id.button_sell);
        sell.performClick();
        sell.performClick();
        host.advance(500);
        assertEquals(100f, data.user().money, 0.001f);
        assertTrue(data.inventories().contains(won));
    }

    @Test
    public void aTradeUpRefusedByTheAccessCheckTakesTheProgressAway() throws Exception {
        openContracts();
        GridView grid = grid();
        // All ten slots are filled before the remote config is switched off.
        for (int i = 0; i < 10; i++) tap(grid, i);
        FirebaseRemoteConfig.SERVER_VALUES.put("availability", "false");
        FirebaseRemoteConfig.SERVER_VALUES.put("not_available_message", "Closed for repairs");
        Thread.sleep(5_000); // the app's config fetch reuses values younger than 5 s
        ((View) grid.getParent()).findViewById(R.id.button_trade_up).performClick();
        host.settle();

        // The refusal shows the configured message in a dialog, and no progress dialog may still
        // be showing afterwards.
        assertEquals("Closed for repairs", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_text)).getText().toString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Gives the player eleven Mil-Spec items of the Alpha case and opens the contracts. */
    private List<String> openContracts() {
        main = host.signIn("Alice", "alice@example.com");
        List<String> keys = new ArrayList<>();
        // i % 3 cycles the first argument through 1, 2, 3 and i % 2 cycles the fourth through 1,
        // 2, while the rest stay fixed. For example, i = 4 gives give(2, 1, 3, 1, 0.1f).
        for (int i = 0; i < 11; i++) {
            keys.add(data.give(1 + i % 3, 1, 3, 1 + i % 2, 0.1f));
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contracts, 0);
        host.settle();
        return keys;
    }

    /** Picks ten of the items (an eleventh is refused) and trades them up; returns the new item. */
    private Inventory tradeUp(List<String> keys) {
        GridView grid = grid();
        assertEquals(11, grid.getCount());
        TextView button = ((View) grid.getParent()).findViewById(R.id.button_trade_up);
        // Nine checks leave the button disabled, showing the counter 9/10.
        for (int i = 0; i < 9; i++) tap(grid, i);
        assertEquals("9/10", button.getText().toString());
        assertFalse(button.isEnabled());
        tap(grid, 9);
        // The eleventh tap must be ignored: the checked count stays at 10.
        tap(grid, 10);
        assertEquals(10, grid.getCheckedItemCount());
        assertEquals("Trade up", button.getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
        host.advance(500);

        // Kept in the field for the tests that press the panel's buttons afterwards.
        panel = main.findViewById(R.id.confirm_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<Inventory> now = data.inventories();
        assertEquals(2, now.size());
        Inventory won = null;
        // The won item is the only one whose key was not seeded. If none is found, won stays null
        // and name fails on it.
        for (Inventory item : now) {
            if (!keys.contains(item.getKey())) won = item;
        }
        assertEquals(name(won), ((TextView) panel.findViewById(R.id.gun_name)).getText().toString());
        return won;
    }

    /**
     * Returns the first pager page whose grid has any items, and fails the test when every page is
     * empty.
     */
    private GridView grid() {
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.inventory_grid);
            if (grid.getCount() > 0) return grid;
        }
        throw new AssertionError("no tab shows items");
    }

    private void tap(GridView grid, int position) {
        // Passes a cell built fresh from the adapter rather than one of the grid's laid-out
        // children.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        host.settle();
    }

    /**
     * Maps the item's weapon type id to its name from FileTools. It returns null when no type
     * matches, which fails the label comparison in tradeUp.
     */
    private static String name(Inventory item) {
        for (WeaponType type : FileTools.getWeaponTypes()) {
            if (type.id == item.gunTypeId) return type.name;
        }
        return null;
    }
}
