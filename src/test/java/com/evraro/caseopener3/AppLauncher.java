/*
 * Runs the app once end to end instead of asserting on it. AppHost launches the start screen and
 * the method fills the sign-in fields from the "player" and "email" system properties, falling
 * back to defaults. It then taps Sign in, waits for the main screen and opens the drawer. After
 * each step, show prints the visible texts and saves a screenshot, numbered 1 to 4 in screen
 * order.
 */
package com.evraro.caseopener3;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.evraro.caseopener3.activity.MainActivity;
import com.firebase.ui.auth.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches StartActivity under Robolectric, signs a player in, reaches
 * MainActivity, prints what each screen shows and saves a PNG of it under target/screens.
 * Its name keeps it out of the test run; `mvn test -Dtest=AppLauncher` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        show(host, host.launch(), "1-start");
        host.settle();
        // next starts the screens the start activity asked for and hands back the sign-in screen.
        SignInActivity signIn = host.next(SignInActivity.class);
        ((TextView) signIn.findViewById(android.R.id.text1)).setText(System.getProperty("player", "Player One"));
        ((TextView) signIn.findViewById(android.R.id.text2)).setText(System.getProperty("email", "player@example.com"));
        show(host, signIn, "2-sign-in");
        signIn.findViewById(android.R.id.button1).performClick();
        host.settle();
        MainActivity main = host.next(MainActivity.class);
        show(host, main, "3-main-cases");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation; advance(500) then lets layout and delayed posts run
        // before the fourth screenshot.
        drawer.openDrawer(GravityCompat.START, false);
        host.advance(500);
        show(host, main, "4-main-drawer");
    }

    private static void show(AppHost host, Activity activity, String name) throws Exception {
        // Collects the text of every shown TextView with non-empty text, in the order Views.all
        // walks the decor view, each in brackets, then prints the line and saves the PNG.
        StringBuilder text = new StringBuilder();
        for (View view : Views.all(activity.getWindow().getDecorView())) {
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append(" [").append(((TextView) view).getText()).append(']');
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
        System.out.println("   saved " + host.screenshot(activity, name).getAbsolutePath());
    }
}
