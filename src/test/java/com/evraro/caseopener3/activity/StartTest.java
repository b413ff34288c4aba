/*
 * Covers the start screen's paths toward the main screen. These are a first sign-in that creates
 * the user and downloads case data, a cancelled sign-in, the remote-config access and version
 * checks, a missing network, a refused database read and a failed data-file download. Tests either
 * sign in through the sign-in screen or sign a local account in before launch, so the start screen
 * goes on by itself. They then check snackbars, dialogs, started intents and activity state. Where
 * the start screen offers a retry, retrySignsIn taps its sign-in button and signs in again.
 */
package com.evraro.caseopener3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evraro.caseopener3.AppHost;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.UserData;
import com.evraro.caseopener3.Views;
import com.evraro.caseopener3.fragment.CaseFragment;
import com.evraro.caseopener3.model.User;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);

    @Test
    public void firstStartCreatesTheUserAndOpensTheCases() {
        // A new player's record starts with 100 money, shown as "100.00$". The first case's name
        // and its image file under files/cases are ready when the grid shows.
        MainActivity main = host.signIn("Alice", "alice@example.com");

        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_main) instanceof CaseFragment);
        View firstCase = ((GridView) main.findViewById(R.id.grid_cases)).getChildAt(0);
        assertEquals("Alpha", ((TextView) firstCase.findViewById(R.id.text)).getText().toString());
        assertTrue(new File(host.app.getDir("files", Context.MODE_PRIVATE), "cases/alpha.png").isFile());
        assertEquals("100.00$", text(main, R.id.label_money));
        User user = data.user();
        assertEquals("Alice", user.username);
        assertEquals("alice@example.com", user.email);
        assertEquals(100f, user.money, 0.001f);
    }

    @Test
    public void cancelledSignInShowsItsMessageAndTheButtonRetries() {
        StartActivity start = host.launch();
        host.next(SignInActivity.class);
        // Backing out of the sign-in screen counts as cancelling, which leaves one snackbar and
        // the sign-in button on the start screen.
        host.back();

        assertEquals(Collections.singletonList("Sign-in was cancelled"), Views.snackbars(start));
        retrySignsIn(start);
    }

    @Test
    public void accessDeniedShowsTheMessageAndOkClosesTheApp() {
        // Both values are set before launch so the start's config fetch sees them. OK on the
        // dialog then closes the screen and starts nothing.
        FirebaseRemoteConfig.SERVER_VALUES.put("availability", "false");
        FirebaseRemoteConfig.SERVER_VALUES.put("not_available_message", "Closed for repairs");

        StartActivity start = returningUserStarts();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Closed for repairs", text(dialog, R.id.main_text));
        dialog.findViewById(R.id.button_ok).performClick();
        host.settle();

        assertTrue(start.isDestroyed());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void oldVersionOpensTheStorePageBeforeClosing() {
        // With the version flag false, OK starts the app's store page and finishes the start
        // screen.
        FirebaseRemoteConfig.SERVER_VALUES.put("available_version_android", "false");

        StartActivity start = returningUserStarts();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A new version of the game is out. Please update.", text(dialog, R.id.main_text));
        dialog.findViewById(R.id.button_ok).performClick();
        host.settle();

        assertTrue(start.isDestroyed());
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evraro.caseopener3", store.getDataString());
    }

    @Test
    public void startWithoutNetworkWaitsForItsReturn() {
        // With the network off before launch, the snackbar shows and no activity starts until the
        // network returns. MainActivity follows after that.
        host.network(false);
        StartActivity start = returningUserStarts();

        assertEquals(Collections.singletonList("No internet connection"), Views.snackbars(start));
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        host.network(true);
        host.next(MainActivity.class);
    }

    @Test
    public void refusedDataCheckShowsTheButtonAndItsRetryReachesTheCases() {
        // REFUSE_ONCE makes the first read under config fail, so the start screen shows the error
        // and its button; the retry's read then succeeds.
        FirebaseDatabase.REFUSE_ONCE.add("config");
        StartActivity start = returningUserStarts();

        assertEquals(Collections.singletonList("Something went wrong, please try again"), Views.snackbars(start));
        retrySignsIn(start);
    }

    @Test
    public void firstStartWhoseDataFileFailsToDownloadStaysOnTheStartScreen() {
        StartActivity start = host.launch();
        // The server names a ranks file that Storage does not have, and no copy is on the phone.
        FirebaseDatabase.getInstance().getReference("config/ranks/file").setValue("ranks_v2.json");
        host.settle();
        host.submit(host.next(SignInActivity.class), "Alice", "alice@example.com");

        assertEquals(start, host.current());
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    /** The start screen shows its sign-in button, and a tap on it signs Alice in. */
    private void retrySignsIn(StartActivity start) {
        // The retry button must be visible. A tap opens the sign-in screen again, and
        // host.signInOn completes it.
        View retry = start.findViewById(R.id.button_sing_in);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        host.signInOn(host.next(SignInActivity.class), "Alice", "alice@example.com");
    }

    private StartActivity returningUserStarts() {
        // Signing the local account in before launch makes the start screen treat the player as
        // returning, with no sign-in screen. Settling lets its checks run before the test inspects
        // it.
        FirebaseAuth.signInLocalAccount("Alice", "alice@example.com");
        StartActivity start = host.launch();
        host.settle();
        return start;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
