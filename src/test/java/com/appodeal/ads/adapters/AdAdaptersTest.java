/*
 * Drives ad network adapters under Robolectric the way the ads SDK would. Each test registers a
 * request in AdRegistry, or a banner config in SdkConfig, under a request id. It then gets the
 * network's callback holder, calls loadAd and then showAd on its adapter, and taps what the
 * adapter displays. Finally it compares the strings recorded in AdEvents or BannerEvents with the
 * expected sequence. Expected strings read "<event> <network> <requestId>", and load and fail
 * events also carry the ad position. Work posted to the main looper runs only when idle() drains
 * it.
 */
package com.appodeal.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.appodeal.ads.AdRegistry;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdapterHolder;
import com.appodeal.ads.BannerEvents;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.SdkConfig;
import com.appodeal.ads.revmob.RevMobBannerAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the ads SDK's part for each adapter: create it, load it, show it, read what it reported. */
@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; the MRAID test writes its
     * markup file here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        // These are static and shared across tests, so each is cleared first; otherwise an
        // expected event list would also hold events from an earlier test.
        Appodeal.reset();
        AdEvents.events.clear();
        BannerEvents.events.clear();
        AdRegistry.adRequests.clear();
        SdkConfig.bannerConfigs.clear();
        // setup() takes the activity through create, start and resume, so the adapters get a live
        // activity with a content view to add to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void flurryLoadsShowsAndFailsASecondShow() throws Exception {
        // Request id 1 with both keys present; the second showAd, after the ad was closed, is
        // expected to record "show failed" rather than a second "shown".
        AdCallback flurry = flurry(new JSONObject().put("app_key", "k").put("placement_key", "p"));
        flurry.getAdapter().loadAd(activity, 1, 0);
        idle();
        showClickAndClose(flurry, 1);
        flurry.getAdapter().showAd(activity, 1);
        assertEquals(Arrays.asList("loaded flurry 1 0", "shown flurry 1", "clicked flurry 1",
                "closed flurry 1", "show failed"), AdEvents.events);
    }

    @Test
    public void flurryRequestWithoutAppKeyThrowsBeforeFetching() throws Exception {
        AdCallback flurry = flurry(new JSONObject().put("placement_key", "p"));
        // The missing app_key surfaces as a JSONException thrown synchronously from loadAd, and
        // idling afterwards confirms that nothing queued records an event.
        assertThrows(JSONException.class, () -> flurry.getAdapter().loadAd(activity, 1, 0));
        idle();
        assertTrue(AdEvents.events.isEmpty());
    }

    @Test
    public void mraidLoadsMarkupAndShowsItInTheInterstitialActivity() throws Exception {
        // The adapter reads the markup through Appodeal.context, so it needs the application here;
        // the request's "url" param points at the file written below.
        Appodeal.context = RuntimeEnvironment.getApplication();
        File ad = folder.newFile("ad.html");
        Files.write(ad.toPath(), "<a href='http://ad.test'>ad</a>".getBytes(StandardCharsets.UTF_8));
        AdCallback mraid = MraidInterstitialAdapter.getInstance("mraid", new String[0]);
        AdRegistry.adRequests.put(2, new AdRegistry.AdRequest(activity, new JSONObject().put("url", ad.toURI().toString())));
        mraid.getAdapter().loadAd(activity, 2, 1);
        // The markup is read on a background thread
        for (int i = 0; i < 500 && AdEvents.events.isEmpty(); i++) {
            // Polls for at most about 500 × 10 ms, roughly five seconds, and stops at the first
            // recorded event, which should be the load.
            Thread.sleep(10);
            idle();
        }
        mraid.getAdapter().showAd(activity, 2);
        // showAd only records a start intent, so the test builds InterstitialActivity from that
        // intent to see what it displays.
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The content view's first child is the ad layout; its child 0 is the WebView and child 1
        // the close control, whose click finishes the activity.
        ViewGroup layout = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        // Calling the client's shouldOverrideUrlLoading stands for the user tapping the link; it
        // yields the "clicked" event and a browser start.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ad.test");
        layout.getChildAt(1).performClick();
        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("loaded mraid 2 1", "shown mraid 2", "clicked mraid 2", "closed mraid 2"),
                AdEvents.events);
        // The browser intent is started on the application rather than the activity, so it is read
        // from the application's shadow.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://ad.test", browser.getDataString());
    }

    @Test
    public void revMobLoadsAndShowsABanner() throws Exception {
        BannerAdapterHolder revMob = RevMobBannerAdapter.getInstance("revmob", new String[]{"com.revmob.RevMob"});
        // The banner config is keyed by the same request id 2 that loadAd receives.
        SdkConfig.bannerConfigs.put(2, new SdkConfig.BannerConfig(new JSONObject().put("media_id", "m")));
        revMob.getAdapter().loadAd(activity, 2, 0);
        idle();
        ViewGroup banner = revMob.getAdapter().showAd();
        assertEquals(50, revMob.getAdapter().bannerHeight);
        // A banner reports no close event: after the click and destroyView, the expected list ends
        // at "clicked" and the banner has no children left.
        banner.getChildAt(0).performClick();
        revMob.getAdapter().destroyView(banner);
        assertEquals(0, banner.getChildCount());
        assertEquals(Arrays.asList("loaded revmob 2 0", "shown revmob 2", "clicked revmob 2"), BannerEvents.events);
    }

    @Test
    public void debugChooserLoadsTheTappedNetwork() throws Exception {
        // Testing mode is switched on before the chooser is created and shown.
        Appodeal.setTesting(true);
        AdCallback debug = DebugNetworkAdapter.createInstance();
        List<String> loads = new ArrayList<>();
        AdRegistry.AdRequest request = new AdRegistry.AdRequest(activity, new JSONObject());
        // Request 3 has one primary network "a" and one secondary "b"; each records its loads
        // through recorder instead of loading anything.
        request.primaryNetworks.add(new AdCallback("a", new String[0], recorder("a", loads)));
        request.secondaryNetworks.add(new AdCallback("b", new String[0], recorder("b", loads)));
        AdRegistry.adRequests.put(3, request);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Each pass shows the chooser, taps one row and checks that the view tagged "appodeal" was
        // removed. Tapping row 1 and then row 0 gives "b 3 1" and then "a 3 0", so the tapped row
        // reaches loadAd as the ad position.
        for (int position : new int[]{1, 0}) {
            debug.getAdapter().showAd(activity, 3);
            ListView list = (ListView) ((ViewGroup) content.findViewWithTag("appodeal")).getChildAt(0);
            list.performItemClick(null, position, position);
            assertNull(content.findViewWithTag("appodeal"));
        }
        assertEquals(Arrays.asList("b 3 1", "a 3 0"), loads);
    }

    @Test
    public void appLovinReportsLoadShowClickHideAndFailsVideoAds() throws Exception {
        AdCallback appLovin = AppLovinAdWrapper.getInstance("applovin", new String[]{"com.applovin.sdk.AppLovinSdk"});
        appLovin.getAdapter().loadAd(activity, 4, 0);
        idle();
        showClickAndClose(appLovin, 4);
        // A listener for request 5 at position 2 receives an ad whose check returns true; the
        // expected list ends with "failed applovin 5 2".
        new AppLovinAdListener(appLovin, 5, 2).adReceived(() -> true);
        assertEquals(Arrays.asList("loaded applovin 4 0", "shown applovin 4", "clicked applovin 4",
                "closed applovin 4", "failed applovin 5 2"), AdEvents.events);
    }

    private AdCallback flurry(JSONObject params) {
        // Every Flurry test uses request id 1, so the params are registered under it before the
        // holder is fetched.
        AdRegistry.adRequests.put(1, new AdRegistry.AdRequest(activity, params));
        return FlurryInterstitialAdapter.getInstance("flurry", new String[]{"com.flurry.android.ads.FlurryAdInterstitial"});
    }

    // Shows the ad, taps it and closes its dialog
    private void showClickAndClose(AdCallback network, int requestId) {
        network.getAdapter().showAd(activity, requestId);
        // The ad appears as an AlertDialog: a click on its view reports the click, and the
        // negative button closes it. idle() then runs the close callback that was posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).getView().performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static InterstitialAdapter recorder(final String name, final List<String> loads) {
        // A network that only writes "name requestId adPosition" into the shared list on loadAd
        // and ignores showAd, so the test can see which network the chooser loaded.
        return new InterstitialAdapter() {
            @Override
            public void loadAd(Activity activity, int requestId, int adPosition) {
                loads.add(name + " " + requestId + " " + adPosition);
            }

            @Override
            public void showAd(Activity activity, int requestId) {
            }
        };
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones posted by tasks run during the
        // same call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
