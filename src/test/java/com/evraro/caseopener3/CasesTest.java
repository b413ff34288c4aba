/*
 * Tests the case catalogue and case opening the way a player meets them. JUnit makes a new
 * instance per test, so each test gets a fresh AppHost and a UserData view of the stored user and
 * inventory. Tests sign a player in to reach MainActivity, pick a case from the tab grids and
 * drive CaseActivity. The money checks follow from a start of 100 and a price of 2.50: one opening
 * leaves 97.50. roll taps Open, waits for the strip to fill and records the item under the centre
 * marker when the strip stops; tests compare it with the confirm panel and the stored data.
 */
package com.evraro.caseopener3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.activity.CaseActivity;
import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.adapter.CasesAdapter;
import com.evraro.caseopener3.adapter.RecycleInventoryAdapter;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.FileTools;
import com.google.android.gms.games.Games;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class CasesTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);
    private MainActivity main;

    @Test
    public void catalogueHasThreeTabsAndLocksTheRareCaseBelowItsRank() {
        main = host.signIn("Alice", "alice@example.com");
        TabLayout tabs = main.findViewById(R.id.tabs_panel);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Cases", tabs.getTabAt(0).getText().toString());
        assertEquals("Souvenirs", tabs.getTabAt(1).getText().toString());
        assertEquals("Special", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        host.settle();

        // Case 29 sits on the Special tab; the grid is searched among the pager's children because
        // the pager may keep other pages alive.
        GridView grid = gridWithCase(29);
        View covert = cell(grid, 28);
        View rare = cell(grid, 29);
        // Case 28 shows no lock layer, while case 29 shows one naming the rank it needs; tapping
        // 29 only opens a dialog, and tapping 28 starts CaseActivity.
        assertEquals(View.INVISIBLE, covert.findViewById(R.id.required_layer).getVisibility());
        assertEquals(View.VISIBLE, rare.findViewById(R.id.required_layer).getVisibility());
        assertEquals("Rank Gold Nova I", text(rare, R.id.required_text));

        click(grid, 29);
        assertEquals("This case opens from rank Gold Nova I.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.main_text));
        click(grid, 28);
        assertEquals("Covert Collection Case", text(host.next(CaseActivity.class), R.id.case_name));
    }

    @Test
    public void openingACaseChargesItAndShowsTheItemTheRollStoppedOn() {
        CaseActivity caseScreen = openAlpha();
        Inventory won = roll(caseScreen);

        View panel = caseScreen.findViewById(R.id.confirm_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(name(won.gunTypeId), text(panel, R.id.gun_name));
        // The expected label is formatted with the default locale, so its decimal separator
        // matches what the screen renders.
        assertEquals(String.format(Locale.getDefault(), "Sell for %.2f$", won.price), text(panel, R.id.button_sell));
        assertEquals("97.50$", text(caseScreen, R.id.label_money));
        User user = data.user();
        // 100 − 2.50 = 97.50, and the opening also counts one case and posts a score of 1 to the
        // open-cases leaderboard.
        assertEquals(97.5f, user.money, 0.001f);
        assertEquals(1, user.casesCount);
        assertEquals(Long.valueOf(1), Games.SCORES.get(caseScreen.getString(R.string.leaderboard_open_cases)));

        // The item is stored only once Confirm is tapped; before that the inventory is not
        // checked.
        panel.findViewById(R.id.button_confirm).performClick();
        host.settle();
        List<Inventory> items = data.inventories();
        assertEquals(1, items.size());
        assertEquals(won.gunTypeId, items.get(0).gunTypeId);
        assertEquals(won.stateId, items.get(0).stateId);
        assertEquals(won.price, items.get(0).price, 0.0001f);
    }

    @Test
    public void sellingTheWonItemPaysItsPriceAndKeepsNothing() {
        CaseActivity caseScreen = openAlpha();
        Inventory won = roll(caseScreen);
        TextView sell = caseScreen.findViewById(R.id.confirm_panel).findViewById(R.id.button_sell);
        sell.performClick();
        // The first tap only asks for confirmation and leaves the money at 97.50; the second tap
        // pays won.price and stores nothing.
        assertEquals("Sure? Tap again to sell", sell.getText().toString());
        assertEquals(97.5f, data.user().money, 0.001f);
        sell.performClick();
        host.settle();
        assertEquals(97.5f + won.price, data.user().money, 0.001f);
        assertEquals(String.format(Locale.getDefault(), "%.2f$", 97.5f + won.price), text(caseScreen, R.id.label_money));
        assertTrue(data.inventories().isEmpty());
    }

    @Test
    public void notEnoughMoneyStopsTheOpeningAndTheNextOpeningPaysTheItemUnderTheMark() {
        main = host.signIn("Alice", "alice@example.com");
        // Money is written straight to the database as 1, below the 2.50 price, and settle lets
        // the app see the change.
        FirebaseDatabase.getInstance().getReference("users").child(UserData.uid()).child("money").setValue(1f);
        host.settle();
        CaseActivity caseScreen = openAlphaFromCatalogue();
        caseScreen.findViewById(R.id.button_review).performClick();
        // Eight seconds is enough for any roll to run out, so the checks below see the final
        // state: nothing charged, counted or stored, and no progress dialog left.
        host.advance(8000);
        assertEquals("Not enough money", Views.lastSnackbar(caseScreen));
        assertEquals(View.INVISIBLE, caseScreen.findViewById(R.id.confirm_panel).getVisibility());
        assertEquals(0, data.user().casesCount);
        assertEquals(1f, data.user().money, 0.001f);
        assertTrue(data.inventories().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Restoring the money to 100 lets the same screen open again, charging 2.50.
        FirebaseDatabase.getInstance().getReference("users").child(UserData.uid()).child("money").setValue(100f);
        host.settle();
        Inventory won = roll(caseScreen);
        View panel = caseScreen.findViewById(R.id.confirm_panel);
        assertEquals(name(won.gunTypeId), text(panel, R.id.gun_name));
        assertEquals(97.5f, data.user().money, 0.001f);
        panel.findViewById(R.id.button_confirm).performClick();
        host.settle();
        assertEquals(won.gunTypeId, data.inventories().get(0).gunTypeId);
        assertEquals(won.stateId, data.inventories().get(0).stateId);
    }

    @Test
    public void casesFileUpdatedDuringTheOpeningChargesNothing() {
        CaseActivity caseScreen = openAlpha();
        // Changing the stored md5 makes the cases file differ from what the app holds while the
        // screen is open.
        FirebaseDatabase.getInstance().getReference("config/cases/md5").setValue("a newer file");
        host.settle();
        // Pausing the choreographer holds frame callbacks, so the error snackbar is read before
        // any frame runs; afterwards 8 seconds pass and the money stays at 100 with no case
        // counted.
        ShadowChoreographer.setPaused(true);
        caseScreen.findViewById(R.id.button_review).performClick();
        host.advance(1000);
        assertEquals("Something went wrong, please try again", Views.lastSnackbar(caseScreen));
        ShadowChoreographer.setPaused(false);
        host.advance(8000);
        assertEquals(View.INVISIBLE, caseScreen.findViewById(R.id.confirm_panel).getVisibility());
        assertEquals(100f, data.user().money, 0.001f);
        assertEquals(0, data.user().casesCount);
    }

    @Test
    public void dataFileThatFailsToDownloadLeavesTheOpeningToTheCopyOnHand() {
        main = host.signIn("Alice", "alice@example.com");
        // The server names a newer ranks file that Storage does not have.
        FirebaseDatabase.getInstance().getReference("config/ranks/file").setValue("ranks_v2.json");
        host.settle();
        CaseActivity caseScreen = openAlphaFromCatalogue();
        // The opening still rolls and charges 2.50, although the ranks file the server names could
        // not be fetched.
        Inventory won = roll(caseScreen);

        View panel = caseScreen.findViewById(R.id.confirm_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(name(won.gunTypeId), text(panel, R.id.gun_name));
        assertEquals(97.5f, data.user().money, 0.001f);
    }

    @Test
    public void specialCaseWithoutAMinimumRankShowsUnlocked() {
        main = host.signIn("Alice", "alice@example.com");
        // Takes the fourth case from the file, gives it id 33 and builds an adapter with an empty
        // SparseArrayCompat and the lowest rank as the player's.
        Case unlisted = FileTools.getCases().get(3);
        unlisted.id = 33;
        List<Rank> ranks = FileTools.getRanks();
        CasesAdapter adapter = new CasesAdapter(main, Collections.singletonList(unlisted),
                new SparseArrayCompat<>(), ranks, ranks.get(0));

        // The grid found for case 1 only serves as the parent view; the cell must show the case
        // name with no lock layer.
        View cell = adapter.getView(0, null, gridWithCase(1));
        assertEquals("Rare Collection", text(cell, R.id.text));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.required_layer).getVisibility());
    }

    @Test
    public void rollStripBackToItsOwnLengthLaysOutItsItems() {
        CaseActivity caseScreen = openAlpha();
        RecyclerView row = caseScreen.findViewById(R.id.row_guns);
        RecycleInventoryAdapter strip = (RecycleInventoryAdapter) row.getAdapter();
        // Five random items for case 1 go into the strip with 45 as the second argument, and the
        // row is scrolled to position 40.
        List<Inventory> items = CasesAppTools.generateRandomListByCase(5, 1);
        strip.updateInventory(items, 45);
        row.scrollToPosition(40);
        host.advance(100);

        // One add and one remove bring the count back to the list's 5 items, and the row must
        // still lay out children afterwards.
        strip.add(items.get(0));
        host.advance(100);
        strip.remove(0);
        host.advance(100);
        assertEquals(5, strip.getItemCount());
        assertTrue(row.getChildCount() > 0);
    }

    @Test
    public void refusedDataCheckEndsTheOpeningAndTheNextOneRollsAndPays() {
        CaseActivity caseScreen = openAlpha();
        // The next read under "config" is refused once, so this opening ends: Open is visible
        // again, no progress dialog remains and the money stays at 100; the following opening
        // rolls and charges.
        FirebaseDatabase.REFUSE_ONCE.add("config");
        caseScreen.findViewById(R.id.button_review).performClick();
        host.advance(8000);
        assertEquals(View.VISIBLE, caseScreen.findViewById(R.id.button_review).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(100f, data.user().money, 0.001f);

        Inventory won = roll(caseScreen);
        assertEquals(name(won.gunTypeId), text(caseScreen.findViewById(R.id.confirm_panel), R.id.gun_name));
        assertEquals(97.5f, data.user().money, 0.001f);
    }

    private CaseActivity openAlpha() {
        main = host.signIn("Alice", "alice@example.com");
        return openAlphaFromCatalogue();
    }

    private CaseActivity openAlphaFromCatalogue() {
        click(gridWithCase(1), 1);
        CaseActivity caseScreen = host.next(CaseActivity.class);
        // The button label confirms the 2.50 price that every money check relies on.
        assertEquals("Open for 2.50$", text(caseScreen, R.id.button_review));
        return caseScreen;
    }

    /** Opens the case and lets the roll run out; returns the item under the centre marker as it stops. */
    private Inventory roll(CaseActivity caseScreen) {
        RecyclerView row = caseScreen.findViewById(R.id.row_guns);
        View centre = caseScreen.findViewById(R.id.center);
        Inventory[] stopped = new Inventory[1];
        // On each scroll step the watcher records the item whose view lies under the marker's
        // horizontal centre at the row's vertical middle, so the last step leaves the item where
        // the roll stopped.
        RecyclerView.OnScrollListener watcher = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                View under = row.findChildViewUnder(centre.getLeft() + centre.getWidth() / 2f, row.getHeight() / 2f);
                stopped[0] = ((RecycleInventoryAdapter) row.getAdapter()).getItem(row.getChildAdapterPosition(under));
            }
        };
        caseScreen.findViewById(R.id.button_review).performClick();
        // The screen fills the roll and sets its own listeners in one task; the watcher follows it.
        for (int i = 0; i < 2000 && row.getAdapter().getItemCount() == 0; i++) {
            // When the looper is idle, the clock moves on 10 ms and the thread waits 5 ms;
            // otherwise exactly one task runs, so the loop can end right after the task that fills
            // the strip. The loop gives up after 2000 rounds.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                LockSupport.parkNanos(5_000_000); // lets the background threads post
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        row.addOnScrollListener(watcher);
        // Eight seconds let the roll run out; if the strip never scrolled, the method returns
        // null.
        host.advance(8000);
        return stopped[0];
    }

    private GridView gridWithCase(long caseId) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Pager children without a grid adapter are skipped; if no grid holds the case, the test
        // fails with the case id.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.grid_cases);
            if (grid.getAdapter() != null && position(grid, caseId) >= 0) return grid;
        }
        throw new AssertionError("no grid shows case " + caseId);
    }

    private static int position(GridView grid, long caseId) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Case) grid.getItemAtPosition(i)).id == caseId) return i;
        }
        return -1;
    }

    private static View cell(GridView grid, long caseId) {
        // A GridView keeps children only for visible positions, so the child index is the position
        // minus the first visible one.
        return grid.getChildAt(position(grid, caseId) - grid.getFirstVisiblePosition());
    }

    private void click(GridView grid, long caseId) {
        int pos = position(grid, caseId);
        // The click passes the cell, its position and its id as the grid would, and settle lets
        // the dialog or new screen that follows appear.
        grid.performItemClick(cell(grid, caseId), pos, grid.getItemIdAtPosition(pos));
        host.settle();
    }

    private static String name(long gunTypeId) {
        // Looks the weapon type up in the file's list and returns null when the id is unknown.
        for (WeaponType type : FileTools.getWeaponTypes()) {
            if (type.id == gunTypeId) return type.name;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
