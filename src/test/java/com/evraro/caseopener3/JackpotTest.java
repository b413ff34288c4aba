package com.evraro.caseopener3;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.activity.jackpot.OfflineJackpotActivity;
import com.evraro.caseopener3.model.Inventory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** The offline jackpot (job 20): the stake against bot items, the roll, the cooldown. */
@RunWith(RobolectricTestRunner.class)
public class JackpotTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);

    @Test
    public void wonRollAddsTheBotItemsThenCoolsDownAndNotifies() throws Exception {
        // A stake the bots' cents cannot move (they vanish in the float total): the chance is 100 %.
        Activity screen = playOffline(5_000_000f, 0);
        assertEquals("Your chance: 100%", text(screen, R.id.text_jackpot_chance));
        assertEquals("You won!", text(screen, R.id.text_gun_count));
        DataSnapshot items = data.read("user-inventories/" + uid());
        assertEquals(50, items.getChildrenCount());
        for (DataSnapshot item : items.getChildren()) {
            Inventory won = item.getValue(Inventory.class);
            // The cheapest bots are no case's top quality: they can go into contracts.
            assertTrue(won.price == 5_000_000f || won.isContract);
        }
        // The cooldown starts at the time server's now and lasts the rank's interval (Silver I: 1 h).
        long lastJackpot = data.read("users/" + uid() + "/lastJackpot").getValue(Long.class);
        assertTrue(Math.abs(System.currentTimeMillis() - lastJackpot) < 60_000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_add).getVisibility());
        host.home();
        host.fireAlarmsDueBy(lastJackpot + 3_599_000);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));
        host.fireAlarmsDueBy(lastJackpot + 3_600_000);
        Notification ready = shadowOf(notifications).getNotification(1);
        assertEquals("The jackpot is ready to be drawn!", shadowOf(ready).getContentText());
    }

    @Test
    public void lostRollTakesTheStakeAndTheCooldownHoldsUntilTheIntervalHasPassed() throws Exception {
        Activity screen = playOffline(0.03f, 3);
        assertEquals("Your chance: 0%", text(screen, R.id.text_jackpot_chance));
        assertEquals("Wasted", text(screen, R.id.text_gun_count));
        assertFalse(data.read("user-inventories/" + uid()).exists());
        host.back();
        assertEquals(View.INVISIBLE, reopen().findViewById(R.id.button_add).getVisibility());
        long lastJackpot = data.read("users/" + uid() + "/lastJackpot").getValue(Long.class);
        FirebaseDatabase.getInstance().getReference("users/" + uid() + "/lastJackpot").setValue(lastJackpot - 3_600_000);
        host.back();
        assertEquals(View.VISIBLE, reopen().findViewById(R.id.button_add).getVisibility());
    }

    @Test
    public void theCooldownShowsItsMinutesInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Activity screen = playOffline(0.03f, 3);
            Thread.sleep(1_500); // the countdown ticks each second of the wall clock
            host.settle();
            // Silver I waits 1 h: the countdown starts at 59:59, whatever the zone.
            assertTrue(text(screen, R.id.text_total_money).startsWith("59:"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Signs in, stakes one item of this price and plays with the bots of this price level. */
    private Activity playOffline(float price, int level) {
        MainActivity main = host.signIn("Alice", "alice@example.com");
        FirebaseDatabase.getInstance().getReference("user-inventories/" + uid()).push()
                .setValue(new Inventory(10, 1, 7, 1, 0, price, false, false).toMap());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_jackpot, 0);
        host.settle();
        Activity screen = reopen();
        tap(screen, R.id.button_add);
        GridView grid = screen.findViewById(R.id.inventory_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        tap(screen, R.id.button_continue);
        tap(screen, R.id.button_settings);
        ListView levels = ShadowDialog.getLatestDialog().findViewById(R.id.level_list_view);
        levels.performItemClick(levels.getChildAt(level), level, level);
        host.advance(500);
        tap(screen, R.id.button_start);
        host.advance(90_000);
        return screen;
    }

    /** Opens the offline jackpot from the lobby on the main screen. */
    private Activity reopen() {
        tap(host.current(), R.id.button_play_offline);
        return host.next(OfflineJackpotActivity.class);
    }

    /** A tap on a view the player sees. */
    private void tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
