/*
 * Base class for the app's screens. It keeps the window in immersive fullscreen, watches
 * connectivity and reports changes as coloured snackbars, and checks in-app billing for the
 * ad-removal purchase, which turns the banner, interstitial and rewarded-video ads on or off. It
 * also handles Play Games sign-in and unlocks achievements on local time-in-app broadcasts.
 * onCreate sets up every helper; onStart registers receivers and connects; onStop undoes that;
 * onDestroy disposes. The show-ads flag in Preferences and the static ad timestamps are shared by
 * every activity in the process.
 */
package com.evraro.caseopener3.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.RateUsDialog;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.iab.IabHelper;
import com.evraro.caseopener3.iab.IabResult;
import com.evraro.caseopener3.iab.Inventory;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.views.SmallToolbar;

/**
 * Billing and Play Games callbacks are implemented here and passed as `this`. Subclasses opt into
 * features by overriding the protected hooks isInitAd, getRewardedVideoCallbacks,
 * isGoogleApiAutoConnect, createTimeInAppReceiver and getSmallToolbar.
 */
public abstract class BaseActivity extends AppCompatActivity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * getClass() returns the runtime class, so each subclass logs under its own tag.
     */
    protected final String TAG = "TAG_" + getClass().getSimpleName();

    /**
     * Styles read by upgradeSnackBar; any other value falls through to the neutral colours.
     */
    public static final int SNACK_BAR_TYPE_SUCCESS = 1;
    public static final int SNACK_BAR_TYPE_NEUTRAL = 2;
    public static final int SNACK_BAR_TYPE_FAIL = 3;

    public static final int REWARD_MONEY = 100;

    /**
     * 120 * 1000 = 120,000 ms, the minimum gap between rewarded videos in showRewardedVideo.
     */
    public static final long TIME_BETWEEN_REWARDED = 120 * 1000;
    /**
     * Static, so the gap is enforced across all activities. It starts at 0, so the first check in
     * a process always passes the time test.
     */
    private static long TIME_LAST_SHOWN_REWARDED_VIDEO;

    /**
     * Initial values of 60 s and 5 min, replaced in onCreate by remote-config values.
     */
    private long firstInterstitialShow = 60 * 1000;
    private long timeBetweenInterstitial = 5 * 60 * 1000;
    /**
     * Static pacing state shared by showInterstitial and forceShowInterstitial across all
     * activities.
     */
    private static boolean IS_FIRST_INTERSTITIAL_SHOWN;
    public static long TIME_LAST_SHOWN_INTERSTITIAL;

    /**
     * Because this is true, remote-config developer mode and ad testing mode are both off.
     */
    public static final boolean IS_SHOW_RELEASE_ADS = true;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between rate-us prompts.
     */
    public static final long TIME_BETWEEN_RATE_US_DIALOG = 24 * 60 * 60 * 1000;

    /**
     * Suppresses the "internet available" snackbar for the first status delivered after
     * registering the receiver.
     */
    private boolean isFirstCheck = true;
    /**
     * Tracks whether the last seen status was online, so the recovery snackbar appears only after
     * an outage.
     */
    private boolean isPrevStatusOk = true;

    private Preferences preferences;

    private ProgressDialog mProgressDialog;

    private Handler mBaseHandler;

    private ConnectivityManager mConnectivityManager;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Snackbars are silently skipped until setMainLayoutForSnack supplies this view.
     */
    private View mLayoutContent;

    private SimpleDialog mErrorRewardedVideoDialog;

    /**
     * Nulled in onDestroy; the billing callbacks check for null before reusing it.
     */
    protected IabHelper mPurchaseHelper;
    protected static final String SKU_DISABLE_ADS = "disable_ads";

    private GoogleApiClient mGoogleApiClient;
    private boolean isShowSignInBtnGoogleApi = false;
    /**
     * Request code used for the sign-in resolution and matched in onActivityResult.
     */
    private static int RC_SIGN_IN = 9001;
    private boolean mResolvingConnectionFailure = false;
    /**
     * This initializer runs in the base constructor, before subclass fields are set. An override
     * of isGoogleApiAutoConnect must therefore not depend on subclass fields.
     */
    private boolean mAutoStartSignInFlow = isGoogleApiAutoConnect();
    private boolean mSignInClicked = false;

    private BroadcastReceiver mTimeInAppReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the fullscreen window flag. The listener below reapplies immersive mode whenever
        // the system bars change visibility.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.d(TAG, "onCreate");
        preferences = Preferences.with(this);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(b -> showFullScreen());

        // Created on the main thread, so posted ad calls run on the UI thread.
        mBaseHandler = new Handler();
        mPurchaseHelper = new IabHelper(this, getString(R.string.base64_rsa_public_key));
        // Setup is asynchronous; onIabSetupFinished runs the first inventory query.
        mPurchaseHelper.startSetup(this);
        if (isInitAd()) {
            initAd();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Built but not connected here; onStart connects when auto sign-in is allowed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(!IS_SHOW_RELEASE_ADS)
                .build();
        firebaseRemoteConfig.setConfigSettings(remoteConfigSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Until the fetch succeeds, these are the defaults from remote_config_defaults or values
        // activated earlier.
        firstInterstitialShow = firebaseRemoteConfig.getLong("first_interstitial_show");
        timeBetweenInterstitial =  firebaseRemoteConfig.getLong("time_between_interstitial");
        // Cache expiration of 5 seconds, so fresh values are requested on almost every creation.
        long cacheExpiration = 5; // seconds

        // The success listener is bound to this activity, so it is not delivered after the
        // activity stops.
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(this, aVoid -> {
                    // Activating before reading makes the fetched values take effect for this
                    // activity at once.
                    firebaseRemoteConfig.activateFetched();
                    firstInterstitialShow = firebaseRemoteConfig.getLong("first_interstitial_show");
                    timeBetweenInterstitial =  firebaseRemoteConfig.getLong("time_between_interstitial");
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Throwable is caught so an analytics failure cannot crash the screen on start.
        try {
            FlurryAgent.onStartSession(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes reach internetStatusChanged through mInternetStatusReceiver.
        registerReceiver(mInternetStatusReceiver, intentFilter);

        // onConnectionFailed clears mAutoStartSignInFlow after the first failed attempt, so later
        // onStart calls in this instance stop connecting automatically.
        if (mAutoStartSignInFlow)
            // auto sign in
            mGoogleApiClient.connect();

        IntentFilter filter = new IntentFilter();
        filter.addAction("EVENT_1_MIN_IN_APP");
        filter.addAction("EVENT_30_MIN_IN_APP");
        filter.addAction("EVENT_60_MIN_IN_APP");
        // The receiver is stored so onStop unregisters the same object. Subclasses may replace it
        // through createTimeInAppReceiver.
        mTimeInAppReceiver = createTimeInAppReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mTimeInAppReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showFullScreen();
        // The banner shows only when the subclass opted into ads and no ad-free purchase is
        // recorded.
        if (isInitAd() && preferences.isShowAds()) {
            showBanner();
        }
        try {
            // Re-queries on every resume so a purchase made elsewhere takes effect. If setup has
            // not finished or a query is running, the exception is logged and onIabSetupFinished
            // performs the query.
            mPurchaseHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The billing helper sees every result first; the same result is then checked for the
        // sign-in request.
        if (mPurchaseHelper != null)
            mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // Clearing both flags lets onConnectionFailed start a fresh resolution later.
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                Log.e(TAG, "Error Google Play Game " + resultCode);
                BaseGameUtils.showActivityResultError(this,
                        requestCode, resultCode, R.string.sign_in_failed);
            }
        }
    }

    @Override
    protected void onStop() {
        try {
            FlurryAgent.onEndSession(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Mirrors the registration in onStart.
        unregisterReceiver(mInternetStatusReceiver);
        super.onStop();
        // Disconnects on every stop; onStart reconnects only while auto sign-in is still enabled.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTimeInAppReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drops pending posted interstitial shows. The handler is then nulled, which is why the ad
        // methods check it for null.
        mBaseHandler.removeCallbacksAndMessages(null);
        mBaseHandler = null;
        CasesApp.getRefWatcher().watch(this);
        if (mPurchaseHelper != null) {
            try {
                // dispose throws if an async billing operation is running; the helper is nulled
                // either way.
                mPurchaseHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mPurchaseHelper = null;
        }
        // Replaces the library-wide rewarded callbacks set in initAd, which may refer to this
        // activity.
        Appodeal.setRewardedVideoCallbacks(null);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
    }

    public Handler getHandler() {
        return mBaseHandler;
    }

    /**
     * No-op hook; activities that host fragments override it.
     */
    public void switchFragment(BaseFragment fragment) {
    }

    /**
     * Returns false and shows an indefinite failure snackbar when there is no active network. When
     * a network exists but is not connected, it fails only if isShowError is true. Otherwise it
     * returns true with no snackbar.
     */
    public boolean checkInternetConnection(boolean isShowError) {
        boolean isOk = true;
        NetworkInfo networkInfo = getNetworkInfo();
        if (networkInfo != null ) {
            if (!networkInfo.isConnectedOrConnecting() && isShowError) {
                isOk = false;
            }
        } else {
            isOk = false;
        }

        if (!isOk)
            showSnackBar(R.string.fail_no_internet_connection,
                    SNACK_BAR_TYPE_FAIL,
                    Snackbar.LENGTH_INDEFINITE);
        return isOk;
    }

    /**
     * Trace: first delivery online shows nothing and clears isFirstCheck. Going offline shows the
     * indefinite failure bar and sets isPrevStatusOk false. Coming back online then shows the
     * success bar. An offline status shows the failure bar even on the first check.
     */
    protected void internetStatusChanged(@Nullable NetworkInfo netInfo) {
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            if (!isFirstCheck) {
                if (!isPrevStatusOk)
                    showSnackBar(R.string.internet_available,
                            SNACK_BAR_TYPE_SUCCESS);
                isPrevStatusOk = true;
            }
        } else {
            showSnackBar(R.string.fail_no_internet_connection,
                    SNACK_BAR_TYPE_FAIL,
                    Snackbar.LENGTH_INDEFINITE);
            isPrevStatusOk = false;
        }
        isFirstCheck = false;
    }

    private BroadcastReceiver mInternetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Internet connection was changed");
            // Queries the current active network at receive time instead of reading the broadcast
            // extras.
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            internetStatusChanged(netInfo);
        }
    };

    @Nullable
    public NetworkInfo getNetworkInfo() {
        return mConnectivityManager.getActiveNetworkInfo();
    }

    /**
     * getCurrentUser is dereferenced directly, so a Firebase user must be signed in before calling
     * this.
     */
    protected String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected void setMainLayoutForSnack(View layoutContent) {
        this.mLayoutContent = layoutContent;
    }

    public void showSnackBar(int stringRes, int type) {
        showSnackBar(getString(stringRes), type);
    }

    public void showSnackBar(int stringRes, int type, int length) {
        showSnackBar(getString(stringRes), type, length);
    }

    public void showSnackBar(String message, int type) {
        showSnackBar(message, type, Snackbar.LENGTH_LONG);
    }

    /**
     * Does nothing until a layout is set or when message is null.
     */
    public void showSnackBar(String message, int type, int length) {
        if (mLayoutContent != null) {
            if (message == null)
                return;
            Snackbar snackbar = Snackbar.make(mLayoutContent, message, length);
            snackbar = upgradeSnackBar(snackbar, type);
            snackbar.show();
        }
    }

    private Snackbar upgradeSnackBar(Snackbar snackbar, int type) {
        int textRes;
        int backgroundRes;
        // Example: type 3 picks the fail colours; an unknown type such as 7 gets the neutral ones.
        switch (type) {
            case SNACK_BAR_TYPE_SUCCESS:
                backgroundRes = R.color.snack_bar_background_success;
                textRes = R.color.snack_bar_text_success;
                break;
            case SNACK_BAR_TYPE_FAIL:
                backgroundRes = R.color.snack_bar_background_fail;
                textRes = R.color.snack_bar_text_fail;
                break;
            case SNACK_BAR_TYPE_NEUTRAL:
            default:
                backgroundRes = R.color.snack_bar_background_neutral;
                textRes = R.color.snack_bar_text_neutral;
                break;
        }
        // The text colour is set on the snackbar's inner text view, looked up by the
        // support-library id.
        snackbar.getView().setBackgroundColor(getResources().getColor(backgroundRes));
        ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text))
                .setTextColor(getResources().getColor(textRes));
        return snackbar;
    }

    public void handleDatabaseError(String message, DatabaseError error) {
        Log.e(TAG, "Error: " + message + " " + error.getMessage());
        int errorCode = error.getCode();
        // Network errors get a persistent no-internet bar; every other code gets a short generic
        // message.
        if (errorCode == DatabaseError.NETWORK_ERROR) {
            showSnackBar(R.string.fail_no_internet_connection,
                    SNACK_BAR_TYPE_FAIL,
                    Snackbar.LENGTH_INDEFINITE);
        } else {
            showSnackBar(R.string.fail_unknown, SNACK_BAR_TYPE_NEUTRAL);
        }
    }

    public void showFailure(Exception e) {
        showSnackBar(R.string.fail_unknown, SNACK_BAR_TYPE_NEUTRAL);
        e.printStackTrace();
    }

    public void showProgressDialog() {
        showProgressDialog(R.string.wait_loading);
    }

    public void showProgressDialog(int stringRes) {
        showProgressDialog(getString(stringRes));
    }

    /**
     * The dialog is created once, made cancelable, and reused; only its message changes between
     * calls.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(true);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * All configuration calls precede initialize. Rewarded callbacks are set only when a subclass
     * supplies them. The banner view id must exist in the subclass layout.
     */
    private void initAd() {
        Appodeal.disableNetwork(this, "cheetah");
        Appodeal.disableLocationPermissionCheck();
        Appodeal.setAutoCache(131, true);
        String appKey = getString(R.string.appodeal_application_id_release);
        // Testing is off because IS_SHOW_RELEASE_ADS is true.
        Appodeal.setTesting(!IS_SHOW_RELEASE_ADS);
        Appodeal.setBannerAnimation(true);
        RewardedVideoCallbacks videoCallbacks = getRewardedVideoCallbacks();
        if (videoCallbacks != null)
            Appodeal.setRewardedVideoCallbacks(videoCallbacks);
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.confirm(2);
        Appodeal.initialize(this, appKey, 195);
    }

    public void showBanner() {
        Log.d(TAG, "Show banner");
        Appodeal.show(this, 64);
    }

    public void hideBanner() {
        Log.d(TAG, "Hide banner");
        // Uses the same ad-type value as showBanner, so this undoes it.
        Appodeal.hide(this, 64);
    }

    /**
     * Shows a video only when one is loaded and more than 120,000 ms have passed. Trace: last
     * shown at 1,000,000, now 1,100,000; the difference of 100,000 is too short, so the reused
     * error dialog appears and false is returned.
     */
    public boolean showRewardedVideo() {
        boolean isLoaded = Appodeal.isLoaded(128);
        boolean isEnoughTimePassed = TIME_BETWEEN_REWARDED < System.currentTimeMillis() - TIME_LAST_SHOWN_REWARDED_VIDEO;
        boolean result = false;
        Log.d(TAG, "Rewarded video: isLoaded " + isLoaded + " isEnoughTimePassed " + isEnoughTimePassed);
        if (isLoaded && isEnoughTimePassed) {
            // The timestamp is set before showing, so a failed show still starts a new 2-minute
            // gap.
            TIME_LAST_SHOWN_REWARDED_VIDEO = System.currentTimeMillis();
            result = Appodeal.show(this, 128);
        }
        if (!result) {
            if (mErrorRewardedVideoDialog == null) {
                mErrorRewardedVideoDialog = new SimpleDialog.Builder()
                        .isForceWrap(true)
                        .isCancelable(true)
                        .isShowCancel(false)
                        .text(getString(R.string.rewarded_not_available))
                        .build(this);
            }
            mErrorRewardedVideoDialog.show();
        }
        return result;
    }

    /**
     * Hook; return non-null callbacks to receive rewarded-video events.
     */
    protected RewardedVideoCallbacks getRewardedVideoCallbacks() {
        return null;
    }

    /**
     * Hook; ads are off unless a subclass returns true.
     */
    protected boolean isInitAd() {
        return false;
    }

    /**
     * Hook, called during construction; see mAutoStartSignInFlow.
     */
    protected boolean isGoogleApiAutoConnect() {
        return true;
    }

    /**
     * Skips the time gap but respects the ad-free flag. It updates the pacing state, so the next
     * showInterstitial measures its gap from now.
     */
    public void forceShowInterstitial() {
        if (!preferences.isShowAds())
            return;

        IS_FIRST_INTERSTITIAL_SHOWN = true;
        TIME_LAST_SHOWN_INTERSTITIAL = System.currentTimeMillis();

        // Posted rather than called directly, so the show runs after the current UI work.
        // Throwable is caught so an ad failure cannot crash the app.
        if (mBaseHandler != null)
            mBaseHandler.post(() -> {
                try {
                    boolean isShown = Appodeal.show(BaseActivity.this, 3);
                    Log.d(TAG, "Show Interstitial, result:" + isShown);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "Show interstitial error " + e.getMessage());
                }
            });
    }

    public void showInterstitial() {
        if (!preferences.isShowAds())
            return;

        long curTime = System.currentTimeMillis();
        // Before any interstitial has been shown the first-show delay applies; afterwards the
        // regular gap applies.
        long timeNeedAfterLastInterstitial = IS_FIRST_INTERSTITIAL_SHOWN
                ? timeBetweenInterstitial
                : firstInterstitialShow;
        // Example: last shown at 1,000,000, gap 300,000, now 1,200,000. The 200,000 elapsed is too
        // short, so it logs -100,000, the time still missing.
        if (curTime - TIME_LAST_SHOWN_INTERSTITIAL >= timeNeedAfterLastInterstitial) {
            IS_FIRST_INTERSTITIAL_SHOWN = true;
            TIME_LAST_SHOWN_INTERSTITIAL = curTime;
            if (mBaseHandler != null)
                mBaseHandler.post(() -> {
                    try {
                        boolean isShown = Appodeal.show(BaseActivity.this, 3);
                        Log.d(TAG, "Show Interstitial, result:" + isShown);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "Show interstitial error " + e.getMessage());
                    }
                });
        } else {
            Log.d(TAG, "Early to show Interstitial "
                    + (curTime - TIME_LAST_SHOWN_INTERSTITIAL - timeNeedAfterLastInterstitial));
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (!result.isFailure()) {
            // Have we been disposed of in the meantime? If so, quit.
            try {
                // The null check covers onDestroy disposing the helper while setup ran.
                if (mPurchaseHelper != null)
                    mPurchaseHelper.queryInventoryAsync(this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (!result.isFailure()) {
            // Owning the disable_ads SKU means ads are hidden.
            boolean isPurchased = inventory.hasPurchase(SKU_DISABLE_ADS);
            boolean isShowAds = !isPurchased;
            Log.d(TAG, "Success get purchase isShowAds, purchased: " + !isShowAds);
            // Compares against the stored flag before it is overwritten. Ads turning back on
            // re-run initAd; a new purchase hides the banner at once.
            if (isInitAd()) {
                if (isShowAds && !preferences.isShowAds()) {
                    initAd();
                }
                if (!isShowAds && preferences.isShowAds()) {
                    hideBanner();
                }
            }
            preferences.setShowAds(isShowAds);
        } else {
            Log.d(TAG, "Problem query inventory: " + result);
        }
    }

    public void showFullScreen() {
        // Below KitKat an older visibility flag is used; newer versions get sticky immersive mode
        // with the navigation bar hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    ///Google Api
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        isShowSignInBtnGoogleApi = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects whenever the connection is suspended.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Ignores failures while a resolution is already under way.
        if (mResolvingConnectionFailure) {
            return;
        }
        // Resolves only after a sign-in click or the first automatic attempt; both are cleared so
        // failures are not retried automatically.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            // When resolution starts, its result returns to onActivityResult with RC_SIGN_IN. When
            // it cannot start, the flag is reset so a later attempt can resolve.
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, R.string.sign_in_other_error)) {
                mResolvingConnectionFailure = false;
            }
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public void setCurrentScreen(String screenName) {
        setCurrentScreen(screenName, null);
    }

    /**
     * A null screenClass is passed through to Firebase Analytics as is.
     */
    public void setCurrentScreen(String screenName, String screenClass) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, screenName, screenClass);
        }
    }

    /**
     * The 30- and 60-minute actions unlock achievements. The 1-minute action is registered in
     * onStart but has no case here, leaving it to overriding receivers.
     */
    protected BroadcastReceiver createTimeInAppReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mGoogleApiClient == null) {
                    return;
                }
                try {
                    switch (intent.getAction()) {
                        case "EVENT_30_MIN_IN_APP":
                            Games.Achievements
                                    .unlock(mGoogleApiClient, getString(R.string.achievement_red_eyes));
                            break;
                        case "EVENT_60_MIN_IN_APP":
                            Games.Achievements
                                    .unlock(mGoogleApiClient, getString(R.string.achievement_one_more_try));
                            break;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Never shows again once a final choice is stored. Otherwise it shows when a day has passed
     * since the last "not now". Example: "not now" at 1,000,000 makes the next eligible time
     * 87,400,000. Returns whether the dialog was shown.
     */
    public boolean tryToShowRateUsDialog() {
        boolean isShown = false;
        if (!preferences.isNeverShowRateUsDialog()) {
            long lastTimeShown = preferences.getLastTimeRateUsDialog();
            if (System.currentTimeMillis() - lastTimeShown >= TIME_BETWEEN_RATE_US_DIALOG) {
                new RateUsDialog(this, new RateUsDialog.OnRateUsClickListener() {
                    @Override
                    public void goToMarket() {
                        CasesAppTools.goToMarket(BaseActivity.this);
                        preferences.setNeverShowRateUsDialog(true);
                    }

                    @Override
                    public void notNow() {
                        // Only this choice records a timestamp; the others stop the dialog
                        // permanently.
                        preferences.setLastTimeRateUsDialog(System.currentTimeMillis());
                    }

                    @Override
                    public void badStar() {
                        showSnackBar(R.string.dialog_rate_us_bad_star,
                                SNACK_BAR_TYPE_SUCCESS);
                        preferences.setNeverShowRateUsDialog(true);
                    }

                    @Override
                    public void never() {
                        preferences.setNeverShowRateUsDialog(true);
                    }
                }).show();
                isShown = true;
            }
        }
        return isShown;
    }

    public Preferences getPrefs() {
        return preferences;
    }

    /**
     * Default for screens without the small toolbar; screens that have one override it.
     */
    public SmallToolbar getSmallToolbar() {
        return null;
    }
}
