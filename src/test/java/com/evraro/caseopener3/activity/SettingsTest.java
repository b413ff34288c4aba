/*
 * Exercises the settings screen reached from the main screen's drawer. It covers the sound switch,
 * the nickname change, the policy and VK links by locale, sign-out from the marketplace section,
 * and remove-ads with and without a completed purchase. Each test signs in through the host, opens
 * settings with the drawer's header button, acts, and then checks preferences, the database
 * record, started intents and snackbars. The main field keeps the main activity so tests can
 * inspect it after leaving settings.
 */
package com.evraro.caseopener3.activity;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evraro.caseopener3.AppHost;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.UserData;
import com.evraro.caseopener3.Views;
import com.android.vending.billing.BillingServiceStandIn;
import com.evraro.caseopener3.dialog.EditNicknameDialog;
import com.evraro.caseopener3.tools.Preferences;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);
    /**
     * Set by openSettings, or directly by a test; openSettingsFromTheDrawer needs it set first.
     */
    private MainActivity main;

    @Test
    public void soundSwitchTurnsTheSoundOff() {
        SettingsActivity settings = openSettings();
        Switch sound = settings.findViewById(R.id.settings_sound_switch);
        // Sound starts on, and one tap turns the stored preference off.
        assertTrue(sound.isChecked());

        sound.performClick();
        assertFalse(Preferences.with(host.app).isSoundEnabled());
    }

    @Test
    public void nicknameChangeWritesTheUsername() {
        SettingsActivity settings = openSettings();

        // The nickname dialog opens prefilled with the current name. After OK the new name is in
        // the database, in the preferences' last known name and, after back, in the drawer header.
        settings.findViewById(R.id.settings_change_nickname).performClick();
        host.settle();
        EditNicknameDialog dialog = (EditNicknameDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.nickname_view);
        assertEquals("Alice", field.getText().toString());
        field.setText("Bobby");
        dialog.findViewById(R.id.button_ok).performClick();
        host.settle();

        assertEquals("Bobby", data.read("users/" + uid() + "/username").getValue(String.class));
        assertEquals("Bobby", Preferences.with(host.app).getLastKnownName(""));
        host.back();
        assertEquals("Bobby", ((TextView) main.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void privacyPolicyOpensItsPageAndTheVkGroupIsHiddenInEnglish() {
        SettingsActivity settings = openSettings();
        // In the default language the VK row is hidden. The policy row starts a VIEW intent for
        // the policy page.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_vk_button).getVisibility());

        settings.findViewById(R.id.settings_policy).performClick();
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/privacy", page.getDataString());
    }

    @Test
    @Config(qualifiers = "ru")
    public void vkGroupShowsInRussianAndOpensItsPage() {
        // The ru qualifier runs this test in Russian, where the VK row shows and opens the group
        // URL taken from resources.
        SettingsActivity settings = openSettings();
        View vk = settings.findViewById(R.id.settings_vk_button);
        assertEquals(View.VISIBLE, vk.getVisibility());

        vk.performClick();
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(settings.getString(R.string.url_vk_group), page.getDataString());
    }

    @Test
    public void signOutFromTheMarketplaceReturnsToTheSignInScreenForTheNextPlayer() {
        // Switches to the marketplace through the menu's identifier action rather than a tap, so
        // sign-out starts from a section other than cases.
        main = host.signIn("Alice", "alice@example.com");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_marketplace, 0);
        host.settle();
        SettingsActivity settings = openSettingsFromTheDrawer();

        settings.findViewById(R.id.settings_sign_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sign out?", ((TextView) dialog.findViewById(R.id.main_text)).getText().toString());
        // Confirming clears the signed-in user and destroys both the settings and main activities.
        // It then goes through StartActivity to the sign-in screen, where a second player can sign
        // in.
        dialog.findViewById(R.id.button_ok).performClick();
        host.next(StartActivity.class);
        SignInActivity signIn = host.next(SignInActivity.class);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(settings.isDestroyed());
        assertTrue(main.isDestroyed());
        host.signInOn(signIn, "Bob", "bob@example.com");
        assertEquals("bob@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void removeAdsStaysUnpaidAndTheAdsStay() {
        SettingsActivity settings = openSettings();
        View removeAds = settings.findViewById(R.id.settings_disable_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // No paying billing service is bound here, so the tap leaves the row visible and the ads
        // flag on.
        removeAds.performClick();
        host.settle();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(Preferences.with(host.app).isShowAds());
    }

    @Test
    public void removeAdsPaidHidesTheAdsAndSaysThanks() {
        // Bound before settings opens, so the purchase flow and the later ownership check use
        // PaidBilling.
        host.bindBilling(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), new PaidBilling());
        SettingsActivity settings = openSettings();
        View removeAds = settings.findViewById(R.id.settings_disable_ads);

        removeAds.performClick();
        host.settle();
        // The tap starts the PendingIntent from buyIntent, whose action names the product.
        assertEquals("buy disable_ads", shadowOf(host.app).getNextStartedActivity().getAction());
        // The player pays on the store's screen, which returns OK.
        ReflectionHelpers.callInstanceMethod(settings, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(settings).getLastIntentSenderRequest().requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        // The result is handed straight to onActivityResult with the request code the screen used
        // for the intent sender. Settling lets it finish before the snackbar and the flag are
        // checked.
        host.settle();
        assertEquals(Collections.singletonList(settings.getString(R.string.settings_purchase_success)),
                Views.snackbars(settings));
        assertFalse(Preferences.with(host.app).isShowAds());
    }

    /** The store's billing service where the player pays: what is bought is owned (test code only). */
    public static class PaidBilling extends BillingServiceStandIn {
        /**
         * Holds the products bought through this service; it starts empty, so nothing is owned
         * until buyIntent runs.
         */
        private final List<String> owned = new ArrayList<>();

        @Override
        protected List<String> ownedSkus() {
            return owned;
        }

        @Override
        protected Bundle buyIntent(String sku) {
            // Marks the product owned as soon as a buy intent is asked for, so the ownership query
            // after the result finds it. The bundle holds response code 0 and a PendingIntent with
            // action "buy " + sku, e.g. "buy disable_ads".
            owned.add(sku);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }

    /** Signs in, opens the drawer and taps the settings button in its header. */
    private SettingsActivity openSettings() {
        main = host.signIn("Alice", "alice@example.com");
        return openSettingsFromTheDrawer();
    }

    private SettingsActivity openSettingsFromTheDrawer() {
        // Opens the drawer with the toolbar's left button and waits 500 for it. It then taps the
        // header's settings button and returns the SettingsActivity that host.next reaches.
        main.findViewById(R.id.button_left).performClick();
        host.advance(500);
        main.findViewById(R.id.button_settings).performClick();
        return host.next(SettingsActivity.class);
    }
}
