/*
 * Exercises the inventory screen of a signed-in player under Robolectric. openInventory seeds four
 * priced items, opens the screen from the drawer and keeps its grid in a field that the tap,
 * longPress and cells helpers read. The tests then drive the grid, the filter dialog, single and
 * mass selling, and sharing. Each compares what the views show with the money and inventory read
 * back through UserData. Grid cells show a weapon name split over two lines, so expected names are
 * written with " | " and converted by names. Dialog steps read the newest dialog through
 * ShadowDialog.getLatestDialog.
 */
package com.evraro.caseopener3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.dialog.IFilterInventoryDialog;
import com.evraro.caseopener3.model.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);
    private MainActivity main;
    /**
     * Set by openInventory; every grid helper reads it, so openInventory must run first.
     */
    private GridView grid;

    @Test
    public void showsTheChosenItemAndTheFilterNarrowsTheGrid() {
        openInventory();
        // Cells appear in the order the items were given.
        assertEquals(names("AK-47 | Vulcan", "USP-S | Torque", "Glock-18 | Night", "Nova | Predator"), cells());
        // The first item is checked when the screen opens, and the top panel describes the checked
        // item.
        assertTop("AK-47 | Vulcan", "Factory New", "Sell for 25.00$");
        assertEquals(0, grid.getCheckedItemPosition());
        tap(1);
        assertEquals(1, grid.getCheckedItemPosition());
        assertTop("USP-S | Torque", "Field-Tested", "Sell for 0.63$");

        main.findViewById(R.id.button_right).performClick();
        host.settle();
        Dialog filter = ShadowDialog.getLatestDialog();
        ExpandableListView list = filter.findViewById(R.id.settings_list);
        // A click on the group row expands it, so its Restricted child gets a flat row that can be
        // tapped.
        int quality = group(list, "Quality");
        tapRow(list, ExpandableListView.getPackedPositionForGroup(quality));
        tapRow(list, ExpandableListView.getPackedPositionForChild(quality, child(list, quality, "Restricted")));
        filter.findViewById(R.id.button_ok).performClick();
        host.settle();
        assertFalse(filter.isShowing());
        // Of the four items, only the USP-S passes the Restricted filter.
        assertEquals(names("USP-S | Torque"), cells());
    }

    @Test
    public void sellsOneItemThenSeveralByLongPress() {
        List<String> keys = openInventory();
        tap(1);
        main.findViewById(R.id.button_sell).performClick();
        confirm("Sell this item?");
        // Selling the USP-S adds its 0.63 to the starting 100.
        assertEquals(100.63f, data.user().money, 0.001f);
        assertEquals("100.63$", text(R.id.label_money));
        assertEquals(names("AK-47 | Vulcan", "Glock-18 | Night", "Nova | Predator"), cells());

        // The long press on the AK-47 starts a multi-selection, so the following tap adds the
        // Glock-18 rather than moving a single check.
        longPress(0);
        tap(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mass_sell_panel).getVisibility());
        assertEquals("Selected: 2", text(R.id.all_weapons_text));
        // The mass price is 25 + 0.05 = 25.05, and selling both brings money to 100.63 + 25.05 =
        // 125.68.
        assertEquals("Sell for 25.05$", text(R.id.button_mass_sell));
        main.findViewById(R.id.button_mass_sell).performClick();
        confirm("Sell these items?");
        assertEquals(125.68f, data.user().money, 0.001f);
        assertEquals("125.68$", text(R.id.label_money));
        List<Inventory> left = data.inventories();
        assertEquals(1, left.size());
        // Only the fourth seeded item, the Nova, is left.
        assertEquals(keys.get(3), left.get(0).getKey());
        assertEquals(names("Nova | Predator"), cells());
        // Finishing the mass sale brings back the top panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_panel).getVisibility());
    }

    @Test
    public void sharesTheItemCardAsAPicture() throws Exception {
        openInventory();
        main.findViewById(R.id.button_share).performClick();
        host.settle();
        Dialog card = ShadowDialog.getLatestDialog();
        TextView share = card.findViewById(R.id.button_ok);
        assertEquals("Share", share.getText().toString());
        share.performClick();
        host.settle();

        // Sharing starts a chooser that wraps an ACTION_SEND intent. Its stream URI is queried to
        // check the file is named share.png and that its size is over 1000 bytes, so an actual
        // picture was written.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look what I got in Case Opener: AK-47 | Vulcan Factory New",
                send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor file = main.getContentResolver().query(image, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("share.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 1000);
        }
    }

    @Test
    public void filterLetGoByItsScreenStillCloses() {
        openInventory();
        main.findViewById(R.id.button_right).performClick();
        host.settle();
        Dialog filter = ShadowDialog.getLatestDialog();
        // What the inventory screen does with its filter as its view goes.
        ((IFilterInventoryDialog) filter).destroy();
        // OK must still dismiss the dialog after destroy has run.
        filter.findViewById(R.id.button_ok).performClick();
        host.settle();
        assertFalse(filter.isShowing());
    }

    @Test
    public void itemsArrivingDuringAMassSellEndItsSelection() {
        openInventory();
        longPress(0);
        tap(1);
        data.give(12, 2, 1, 1, 0.03f); // e.g. won in a jackpot on another device

        // An item arriving while two are selected drops the mass selection and brings back the top
        // panel. A later tap then checks a single item again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mass_sell_panel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_panel).getVisibility());
        tap(1);
        assertEquals(1, grid.getCheckedItemPosition());
    }

    /** Signs in, gives the player four items, and opens the inventory from the drawer. */
    private List<String> openInventory() {
        main = host.signIn("Alice", "alice@example.com");
        List<String> keys = new ArrayList<>();
        // The prices 25, 0.63, 0.05 and 0.03 are the amounts the sell labels and money checks rely
        // on later.
        keys.add(data.give(9, 1, 6, 1, 25f));
        keys.add(data.give(4, 1, 4, 2, 0.63f));
        keys.add(data.give(1, 1, 3, 3, 0.05f));
        keys.add(data.give(12, 2, 1, 1, 0.03f));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_inventory, 0);
        host.settle();
        grid = main.findViewById(R.id.grid_guns);
        return keys;
    }

    private void assertTop(String name, String state, String sell) {
        assertEquals(name, text(R.id.gun_name));
        assertEquals(state, text(R.id.gun_state));
        assertEquals(sell, text(R.id.button_sell));
    }

    /**
     * Expects the newest dialog to ask this exact question, then confirms it with OK.
     */
    private void confirm(String question) {
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.main_text)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        host.settle();
    }

    private void tap(int position) {
        // Uses the grid's laid-out child at this position, so the position must be among the cells
        // currently laid out.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        host.settle();
    }

    private void tapRow(ExpandableListView list, long packedPosition) {
        // Converts a packed group or child position to a flat row. Subtracting the first visible
        // position gives the index of that row's child view.
        int row = list.getFlatListPosition(packedPosition);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        host.settle();
    }

    private void longPress(int position) {
        View cell = grid.getChildAt(position);
        // The touch lands at the centre of the cell, in the grid's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms is longer than the platform's default 500 ms long-press timeout, so
        // the up event ends a long press. Both events share the same down time.
        host.advance(1000);
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    private List<String> cells() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Builds every cell from the adapter, so all items are read and not only the laid-out
            // ones.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            // For example, "AK-47 | Vulcan" becomes "AK-47\nVulcan", matching the two-line cell
            // text.
            list.add(name.replace(" | ", "\n"));
        }
        return list;
    }

    private static int group(ExpandableListView list, String title) {
        // Renders each group view and matches its group_name text; fails the test if no title
        // matches.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View view = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            if (title.equals(((TextView) view.findViewById(R.id.group_name)).getText().toString())) return g;
        }
        throw new AssertionError("no group " + title);
    }

    private static int child(ExpandableListView list, int group, String name) {
        // Matches a child by its toString value within the given group; fails the test if none
        // matches.
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
            if (name.equals(list.getExpandableListAdapter().getChild(group, c).toString())) return c;
        }
        throw new AssertionError("no choice " + name);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
