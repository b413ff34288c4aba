/*
 * Drives the app's main screen through the host, one scenario per test. Each test signs a player
 * in, or seeds a user record and launches. It then taps views and lets scheduled work run through
 * the host. Finally it checks the visible screen, the stored user record, preferences, alarms,
 * notifications, dialogs and the recorded lists of shown ads and achievement steps. Private
 * helpers do the shared steps: tapping a drawer item, opening and keeping a case, finding the
 * newest dialog of a type and reading view texts. Tests that need remote-config values or owned
 * purchases at startup set them before signing in.
 */
package com.evraro.caseopener3.activity;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.evraro.caseopener3.AppHost;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.UserData;
import com.evraro.caseopener3.Views;
import com.evraro.caseopener3.activity.settings.MarketSearchSettingsActivity;
import com.evraro.caseopener3.dialog.EditNicknameDialog;
import com.evraro.caseopener3.dialog.RateUsDialog;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.fragment.CaseFragment;
import com.evraro.caseopener3.fragment.InventoryFragment;
import com.evraro.caseopener3.fragment.contracts.ContractsFragment;
import com.evraro.caseopener3.fragment.jackpot.JackpotChoiceFragment;
import com.evraro.caseopener3.fragment.marketplace.Marketplace2Fragment;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.receivers.BaseReceiver;
import com.evraro.caseopener3.tools.Preferences;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesScreenActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Each test gets a new host and data reader, since JUnit builds a new instance per test
     * method; UserData reads the database through this host.
     */
    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);

    @Test
    public void drawerOpensTheSectionsAndBackReturnsToCasesThenAsksBeforeLeaving() {
        // host.signIn returns the MainActivity reached after sign-in; the drawer header then shows
        // the new player's starting rank, name and email.
        MainActivity main = host.signIn("Alice", "alice@example.com");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Silver I", text(header, R.id.rank_name));
        assertEquals("Alice", text(header, R.id.username));
        assertEquals("alice@example.com", text(header, R.id.email));

        tapMenu(main, R.id.nav_contracts);
        assertTrue(shown(main) instanceof ContractsFragment);
        tapMenu(main, R.id.nav_inventory);
        assertTrue(shown(main) instanceof InventoryFragment);
        tapMenu(main, R.id.nav_marketplace);
        assertTrue(shown(main) instanceof Marketplace2Fragment);
        tapMenu(main, R.id.nav_jackpot);
        assertTrue(shown(main) instanceof JackpotChoiceFragment);

        // Back from the section opened last returns straight to the cases fragment rather than
        // stepping through the sections opened before it.
        host.back();
        assertTrue(shown(main) instanceof CaseFragment);
        // A second back on the cases screen asks before leaving. OK keeps the activity alive,
        // while cancel is the button that closes it.
        host.back();
        SimpleDialog exit = lastDialog(SimpleDialog.class);
        assertEquals("Stay in the game?", text(exit.findViewById(R.id.main_text)));
        exit.findViewById(R.id.button_ok).performClick();
        host.settle();
        assertFalse(main.isFinishing());
        host.back();
        lastDialog(SimpleDialog.class).findViewById(R.id.button_cancel).performClick();
        host.settle();
        assertTrue(main.isDestroyed());
    }

    @Test
    public void dailyBonusADayLaterPaysSetsTheReminderAndTheReminderOpensTheApp() throws Exception {
        // A bonus day of 0 means yesterday's record had no bonus days, so today is day one.
        MainActivity main = startADayAfterBonusDay(0);

        // Day one of the bonus: 1 x 10, plus Silver I's bonus of 0.
        AlertDialog bonus = lastDialog(AlertDialog.class);
        assertEquals("You got 10 coins as your daily bonus! Come back tomorrow for a bigger bonus.",
                text(bonus.findViewById(android.R.id.message)));
        // The starting 100 plus the 10-coin bonus gives 110, shown with two decimals.
        assertEquals("110.00$", text(main.findViewById(R.id.label_money)));
        User user = data.user();
        assertEquals(110f, user.money, 0.001f);
        assertEquals(1, user.daysBonusCount);
        // The expected alarm is 16:00:00 on the day after the stored timestamp; a visit at 09:30
        // gives 16:00 the next day.
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(user.timestamp);
        reminder.add(Calendar.DAY_OF_YEAR, 1);
        reminder.set(Calendar.HOUR_OF_DAY, 16);
        reminder.set(Calendar.MINUTE, 0);
        reminder.set(Calendar.SECOND, 0);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(reminder.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // The phone's clock can't be moved on a day, so the last visit moves back one instead.
        Preferences.with(host.app).setLastTimeFromInternet(user.timestamp - 24 * 3600 * 1000L);
        // Exactly one alarm fires up to the reminder time, and it posts the everyday-bonus
        // notification read below.
        assertEquals(1, host.fireAlarmsDueBy(reminder.getTimeInMillis()));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(BaseReceiver.EVERYDAY_BONUS_NOTIFY_ID);
        assertEquals("Your daily bonus is waiting!", shadowOf(notification).getContentText());
        // Sending the notification's content intent restarts the app, and host.next asserts
        // StartActivity and then MainActivity in that order.
        notification.contentIntent.send();
        host.next(StartActivity.class);
        host.next(MainActivity.class);
    }

    @Test
    public void dailyBonusStopsGrowingAtFiftyOnTheFifthDay() {
        // Yesterday was bonus day four, so today is day five: 5 x 10 = 50 coins, and 100 + 50 =
        // 150 money.
        startADayAfterBonusDay(4);

        assertEquals("You got 50 coins as your daily bonus!",
                text(lastDialog(AlertDialog.class).findViewById(android.R.id.message)));
        assertEquals(150f, data.user().money, 0.001f);
    }

    @Test
    public void freeCoinsPlayAVideoAndPayAHundred() {
        MainActivity main = host.signIn("Alice", "alice@example.com");

        // The free-coins item opens an interstitial activity. The 100 coins are already in the
        // record (100 + 100 = 200) before the player backs out of it.
        tapMenu(main, R.id.nav_free_coins);
        host.next(InterstitialActivity.class);
        assertEquals(200f, data.user().money, 0.001f);
        host.back();

        // The reward dialog shows once the video screen is left, and one step of the economist
        // achievement is recorded.
        SimpleDialog reward = lastDialog(SimpleDialog.class);
        assertTrue(reward.isShowing());
        assertEquals("You got 100 coins for watching the video!", text(reward.findViewById(R.id.main_text)));
        assertEquals(Integer.valueOf(1), Games.STEPS.get("achievement_economist"));
    }

    @Test
    public void playGamesAsksForANicknameOnFirstConnectionAndCountsTimeInApp() {
        MainActivity main = host.signIn("Alice", "alice@example.com");

        // On the first games connection the nickname dialog opens prefilled with the sign-in name.
        // OK writes the edited name under users/<uid>/username and refreshes the drawer header.
        EditNicknameDialog nickname = lastDialog(EditNicknameDialog.class);
        EditText field = nickname.findViewById(R.id.nickname_view);
        assertEquals("Alice", field.getText().toString());
        field.setText("Ace");
        nickname.findViewById(R.id.button_ok).performClick();
        host.settle();
        assertEquals("Ace", data.read("users/" + uid() + "/username").getValue(String.class));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ace", text(header, R.id.username));

        // What CasesApp's timer sends after 30 and 60 minutes in the app.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(CasesApp.EVENT_30_MIN_IN_APP));
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(CasesApp.EVENT_60_MIN_IN_APP));
        // Settling lets both time-in-app broadcasts be handled before the achievements screen is
        // read.
        host.settle();
        tapMenu(main, R.id.nav_achievements);
        GamesScreenActivity achievements = host.next(GamesScreenActivity.class);
        // The achievements screen holds a ListView as its only content child, whose items are "id:
        // state" strings.
        ListView list = (ListView) ((ViewGroup) achievements.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("achievement_red_eyes: unlocked", list.getAdapter().getItem(0));
        assertEquals("achievement_one_more_try: unlocked", list.getAdapter().getItem(1));
        host.back();
        tapMenu(main, R.id.nav_leaderboards);
        // The leaderboards item opens the same games screen activity, told apart here by its
        // title.
        assertEquals("Leaderboards", host.next(GamesScreenActivity.class).getTitle());
    }

    @Test
    public void losingTheNetworkShowsTheFailureAndItsReturnTheAvailableMessage() {
        MainActivity main = host.signIn("Alice", "alice@example.com");

        // After each change exactly one snackbar is shown, so the failure snackbar is gone once
        // the return message appears.
        host.network(false);
        assertEquals(Collections.singletonList("No internet connection"), Views.snackbars(main));
        host.network(true);
        assertEquals(Collections.singletonList("Internet connection is back"), Views.snackbars(main));
    }

    @Test
    public void rateUsAfterTheFiftiethCaseAndFiveStarsOpenTheStoreForGood() {
        MainActivity main = host.signIn("Alice", "alice@example.com");
        // The phone remembers 49 cases opened before.
        host.app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putInt("KEY_CASES_COUNT_FOR_REVIEW", 49).commit();

        // With 49 stored, the case opened and kept here makes 50, which brings up the rate dialog.
        CaseActivity caseScreen = openAndKeepACase(main);
        RateUsDialog rateUs = lastDialog(RateUsDialog.class);
        // Five stars closes the dialog and starts the app's store page. After that, the case
        // screen refuses to show the dialog again.
        rateUs.findViewById(R.id.star5).performClick();
        host.settle();
        assertFalse(rateUs.isShowing());
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals("market://details?id=com.evraro.caseopener3", store.getDataString());
        assertFalse(caseScreen.tryToShowRateUsDialog());
    }

    @Test
    public void rateUsNotNowAsksAgainADayLaterAndNeverStopsIt() {
        MainActivity main = host.signIn("Alice", "alice@example.com");

        // tryToShowRateUsDialog returns whether it showed the dialog; right after "not now" it
        // returns false.
        assertTrue(main.tryToShowRateUsDialog());
        lastDialog(RateUsDialog.class).findViewById(R.id.button_not_now).performClick();
        assertFalse(main.tryToShowRateUsDialog());
        Preferences prefs = Preferences.with(host.app);
        // A day passes: the real clock can't be moved, so the stored "not now" moves back.
        prefs.setLastTimeRateUsDialog(prefs.getLastTimeRateUsDialog() - BaseActivity.TIME_BETWEEN_RATE_US_DIALOG);
        assertTrue(main.tryToShowRateUsDialog());
        // Unlike "not now", "never" keeps the dialog off even though the stored time is already
        // due.
        lastDialog(RateUsDialog.class).findViewById(R.id.button_never).performClick();
        assertFalse(main.tryToShowRateUsDialog());
    }

    @Test
    public void rateUsWithFewStarsThanksAndStopsAsking() {
        MainActivity main = host.signIn("Alice", "alice@example.com");

        assertTrue(main.tryToShowRateUsDialog());
        lastDialog(RateUsDialog.class).findViewById(R.id.star2).performClick();
        // Advancing 500 lets the thank-you snackbar appear. A low rating starts no store page and
        // stops further asks.
        host.advance(500);
        assertEquals(Collections.singletonList("Thank you for your feedback!"), Views.snackbars(main));
        assertFalse(main.tryToShowRateUsDialog());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void bannerOnAdScreensAndInterstitialsPacedByRemoteConfig() {
        // first_interstitial_show at 0 allows an interstitial at once, and
        // time_between_interstitial sets the gap before the next one. Both are set before sign-in
        // so the start's config fetch sees them.
        FirebaseRemoteConfig.SERVER_VALUES.put("first_interstitial_show", "0");
        FirebaseRemoteConfig.SERVER_VALUES.put("time_between_interstitial", "3600000");
        MainActivity main = host.signIn("Alice", "alice@example.com");
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.appodealBannerView)).getChildCount());

        // On the marketplace, the first tap of button_right shows an interstitial and then the
        // search settings. The second tap, inside the gap, goes straight to the settings.
        tapMenu(main, R.id.nav_marketplace);
        main.findViewById(R.id.button_right).performClick();
        host.next(InterstitialActivity.class);
        host.back();
        host.next(MarketSearchSettingsActivity.class);
        host.back();
        main.findViewById(R.id.button_right).performClick();
        host.next(MarketSearchSettingsActivity.class);
        // Appodeal.shown records the ad type of each show in order: 64 first, then 3. There is a
        // single 3, since the second tap adds none.
        assertEquals(Arrays.asList(64, 3), Appodeal.shown.subList(0, 2));
        assertEquals(1, Collections.frequency(Appodeal.shown, 3));
    }

    @Test
    public void noAdsOnceRemoveAdsIsOwned() {
        // Binding this billing service before sign-in lets the startup purchase check find
        // disable_ads owned.
        host.bindBilling(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), new AdsRemovedBilling());
        FirebaseRemoteConfig.SERVER_VALUES.put("first_interstitial_show", "0");
        MainActivity main = host.signIn("Alice", "alice@example.com");

        // With the purchase owned, the ads flag is off and the banner holder is empty.
        // button_right opens the settings with no interstitial, the remove-ads row is hidden, and
        // nothing is recorded as shown, even with first_interstitial_show at 0.
        assertFalse(Preferences.with(host.app).isShowAds());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.appodealBannerView)).getChildCount());
        tapMenu(main, R.id.nav_marketplace);
        main.findViewById(R.id.button_right).performClick();
        host.next(MarketSearchSettingsActivity.class);
        host.back();
        main.findViewById(R.id.button_settings).performClick();
        SettingsActivity settings = host.next(SettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_disable_ads).getVisibility());
        assertTrue(Appodeal.shown.isEmpty());
    }

    @Test
    public void interstitialPaceFetchedAfterTheStartAppliesOnTheNextScreen() throws Exception {
        // Here the value is set only after sign-in, so the start's fetch did not see it.
        MainActivity main = host.signIn("Alice", "alice@example.com");
        FirebaseRemoteConfig.SERVER_VALUES.put("first_interstitial_show", "0");
        // Values fetched in the last 5 seconds are reused, and the clock is the real one.
        Thread.sleep(5000);

        // Opening a case is the next screen: its fetch reads first_interstitial_show at 0, so an
        // interstitial follows and type 3 is recorded once.
        openAndKeepACase(main);
        host.next(InterstitialActivity.class);
        assertEquals(1, Collections.frequency(Appodeal.shown, 3));
    }

    /** The store's billing service of an account that bought disable_ads (test code only). */
    public static class AdsRemovedBilling extends BillingServiceStandIn {
        /**
         * Reports disable_ads as the only owned product, so every ownership query returns it.
         */
        @Override
        protected List<String> ownedSkus() {
            return Collections.singletonList("disable_ads");
        }
    }

    /** Alice, on the given day of her daily-bonus run yesterday, starts the app again. */
    private MainActivity startADayAfterBonusDay(long bonusDay) {
        // The local account and the user record are both in place before launch. The start screen
        // thus finds a returning player whose last visit was yesterday, with the given bonus
        // count.
        FirebaseAuth.signInLocalAccount("Alice", "alice@example.com");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        User user = new User("Alice", "alice@example.com", 100f);
        user.timestamp = yesterday.getTimeInMillis();
        user.daysBonusCount = bonusDay;
        FirebaseDatabase.getInstance().getReference("users").child(uid()).setValue(user);
        // launch starts the start screen; host.next then reaches MainActivity, where the bonus
        // dialog shows.
        host.launch();
        return host.next(MainActivity.class);
    }

    /** Opens the catalogue's first case, lets the roulette stop and keeps the item. */
    private CaseActivity openAndKeepACase(MainActivity main) {
        // Clicks grid position 0 with its item id, as a tap on the first cell would. The case
        // screen's open button must be enabled for the spin to start.
        GridView grid = main.findViewById(R.id.grid_cases);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        CaseActivity caseScreen = host.next(CaseActivity.class);
        View open = caseScreen.findViewById(R.id.button_review);
        assertTrue(open.isEnabled());
        open.performClick();
        // Advancing 8000 lets the roulette stop before confirm is tapped, and 1000 lets the keep
        // finish.
        host.advance(8000);
        caseScreen.findViewById(R.id.button_confirm).performClick();
        host.advance(1000);
        return caseScreen;
    }

    /** Opens the drawer with the toolbar's menu button, scrolls to the item and taps it. */
    private void tapMenu(MainActivity main, int itemId) {
        // Opens the drawer and scrolls each NavigationMenuView, a RecyclerView, to its last row.
        // This gives items near the bottom of the menu views to click.
        main.findViewById(R.id.button_left).performClick();
        host.advance(500);
        for (View view : Views.all(main.findViewById(R.id.nav_view))) {
            if (view instanceof NavigationMenuView) {
                ((NavigationMenuView) view).scrollToPosition(((NavigationMenuView) view).getAdapter().getItemCount() - 1);
                host.advance(100);
            }
        }
        // Clicks the first row whose menu item has itemId. The AssertionError below fails the test
        // when no row matches.
        for (View view : Views.all(main.findViewById(R.id.nav_view))) {
            if (view instanceof NavigationMenuItemView
                    && ((NavigationMenuItemView) view).getItemData().getItemId() == itemId) {
                view.performClick();
                host.advance(500);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Returns the fragment now in content_main from the framework fragment manager, or null when
     * there is none.
     */
    private static Object shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Walks the shown dialogs from the newest back and returns the latest that is an instance of
     * cls. It fails the test if there is none.
     */
    private static <T extends Dialog> T lastDialog(Class<T> cls) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (cls.isInstance(dialogs.get(i))) {
                return cls.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown");
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /**
     * Casts to TextView, so a view of another type throws ClassCastException rather than returning
     * text.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

}
