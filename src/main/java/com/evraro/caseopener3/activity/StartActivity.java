/*
 * Runs the app's launch sequence: the user signs in through the FirebaseUI sign-in screen, unless
 * a Firebase user is already signed in. Once the network is up, the app checks access, loads or
 * creates the user's database record, and binds FileService to check or update files, then opens
 * MainActivity and finishes. Control moves through callbacks: onActivityResult, signInSuccess, the
 * AccessManager callback, the user listener in checkUser, doBindService, onServiceConnected and
 * finally the files listener's onSuccess, which calls nextScreen. If sign-in, the user load or the
 * config load fails, the progress bar hides and the sign-in button appears so the user can start
 * over from signIn.
 */
package com.evraro.caseopener3.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.FileService;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends BaseActivity {
    private static final boolean IS_FAST_LOADING = false;

    /**
     * RC_SIGN_IN tags the sign-in intent so onActivityResult can recognise its result. RC_TERMS
     * tags the browser intent opened from the privacy dialog, and onActivityResult takes no action
     * on it.
     */
    private static final int RC_SIGN_IN = 1000;
    private static final int RC_TERMS = 1001;

    private View mProgressBar;
    /**
     * Hidden while the launch sequence runs and shown after a cancelled or failed step, so a tap
     * restarts sign-in.
     */
    private View mButtonSignIn;


    /*
    set to true when the next step was interrupted by a missing Internet connection,
    so that the next step is resumed once the connection comes back
     */
    private boolean isInternetBreakNextStep = false;

    /*
    set once the user lookup in the database has started
     */
    private boolean isUserCheckStarted = false;
    /**
     * Set right after bindService is called, and onDestroy unbinds only while it is set.
     */
    private boolean isBoundService;


    /**
     * Filled in onServiceConnected; while it is non-null, doBindService reuses the existing
     * connection instead of binding again.
     */
    private FileService mFileService;
    /**
     * Once bound, gets the service instance through its LocalBinder and starts the file check at
     * once, with the shared files listener.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "service connected");
            mFileService = ((FileService.LocalBinder)binder).getService();
            mFileService.checkOrUpdateFiles(mOnFilesCheckListener);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected");
        }
    };

    /**
     * onSuccess ends the launch sequence by opening the main screen. A config error stops the
     * sequence and shows the sign-in button as a retry. The per-file download callbacks are
     * ignored.
     */
    private final FileService.OnFilesCheckListener mOnFilesCheckListener = new FileService.OnFilesCheckListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Check files success");
            nextScreen();
        }
        @Override
        public void onDownloadedFile(String fileName, int changedItems) {
        }

        @Override
        public void onErrorGetConfig(DatabaseError databaseError) {
            Log.d(TAG, "error get config");
            hideProgressDialog();
            handleDatabaseError("Get Configs", databaseError);
            mButtonSignIn.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailDownload(String fileName, Exception e) {
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        mProgressBar = findViewById(R.id.progress_bar);
        mButtonSignIn = findViewById(R.id.button_sing_in);
        // Starts invisible so it appears only after a cancel or a failure.
        mButtonSignIn.setVisibility(View.INVISIBLE);


        mButtonSignIn.setOnClickListener(v -> signIn());

        setMainLayoutForSnack(findViewById(R.id.main_layout));

        // Must run before the FirebaseAuth and FirebaseDatabase calls below.
        FirebaseApp.initializeApp(this);

        // setPersistenceEnabled throws DatabaseException once the database instance has already
        // been used in this process, for example when the activity is created again. Catching it
        // lets the launch continue.
        try {
            /*
            enable save listening data on next start application
             */
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        // A session that is still signed in skips the sign-in screen and goes straight to the
        // post-sign-in steps.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            signInSuccess();
        } else {
            signIn();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCurrentScreen(getClass().getSimpleName());
    }

    @Override
    protected boolean isGoogleApiAutoConnect() {
        return false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unbinding throws IllegalArgumentException if the connection is not registered, so the
        // exception is caught. The listener is detached from the service before the reference is
        // dropped.
        if(isBoundService) {
            try {
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            isBoundService = false;

            if(mFileService != null) {
                mFileService.setOnFilesCheckListener(null);
                mFileService = null;
            }
        }
    }

    /**
     * Offers Google, Facebook and email sign-in with Smart Lock enabled; the outcome comes back in
     * onActivityResult under RC_SIGN_IN.
     */
    protected void signIn() {

        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build(),
                new AuthUI.IdpConfig.Builder(AuthUI.FACEBOOK_PROVIDER).build(),
                new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build());

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setTheme(R.style.AppTheme_NoActionBar)
                        .setLogo(R.mipmap.cases_ultra_icon)
                        .setIsSmartLockEnabled(true)
                        .setPrivacyPolicyUrl(getString(R.string.privacy_link))
                        .build(),
                RC_SIGN_IN);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code, including RC_TERMS, pass through without action.
        if (requestCode == RC_SIGN_IN) {

            if (resultCode == RESULT_OK) {
                signInSuccess();
            } else {

                // Each failed sign-in logs one Answers event. "Why" is set only for a cancel,
                // error code 10 or error code 20, so any other code is logged without a reason.
                CustomEvent customEvent = new CustomEvent("SignIn Fail");
                IdpResponse response = IdpResponse.fromResultIntent(data);

                // Sign in failed
                if (response == null) {
                    // User pressed back button
                    showSnackBar(R.string.sign_in_fail_cancel, SNACK_BAR_TYPE_FAIL);
                    customEvent.putCustomAttribute("Why", "SignIn response is null");
                } else {
                    // 10 - no network, 20 - unknown error
                    if ( response.getErrorCode() == 10) {
                        showSnackBar(R.string.sign_in_fail_no_internet_connection, SNACK_BAR_TYPE_FAIL);
                        customEvent.putCustomAttribute("Why", "No network");
                    } else if (response.getErrorCode() == 20) {
                        showSnackBar(R.string.sign_in_fail_unknown, SNACK_BAR_TYPE_NEUTRAL);
                        customEvent.putCustomAttribute("Why", "Unknown error");
                        // Only the unknown-error case adds the email and provider type to the
                        // event.
                        customEvent.putCustomAttribute("UserEmail", response.getEmail());
                        customEvent.putCustomAttribute("ProviderType", response.getProviderType());
                    }
                }
                Answers.getInstance().logCustom(customEvent);

                mButtonSignIn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reached from onCreate when a user is already signed in, after a successful sign-in, and from
     * internetStatusChanged when a connection returns. While offline it only sets the resume flag
     * and stops.
     */
    protected void signInSuccess() {

        Log.d(TAG, "Next step");

        mButtonSignIn.setVisibility(View.INVISIBLE);

        /*
        without an Internet connection the next step waits
        until internetStatusChanged reports a connection
         */
        if(!checkInternetConnection(false)) {
            isInternetBreakNextStep = true;
            return;
        }

        showProgressDialog();
        // The access check is asynchronous. If access is granted the flow continues to checkUser.
        // If it is denied, the progress bar hides and an error dialog appears, while the sign-in
        // button stays hidden.
        AccessManager.checkAccess(this, (hasAccess, errorString) -> {
            Log.d(TAG, "Check access");
            if (hasAccess) {
                checkUser();
            } else {
                hideProgressDialog();
                AccessManager.showDefaultErrorDialog(this, errorString);
            }
        });
    }

    @Override
    protected void internetStatusChanged(@Nullable NetworkInfo activeNetwork) {
        super.internetStatusChanged(activeNetwork);
        // Resumes only when an earlier signInSuccess stopped for lack of a connection. The flag is
        // cleared first, so a later connectivity event does not start the sequence a second time.
        if(checkInternetConnection(false) && isInternetBreakNextStep) {
            isInternetBreakNextStep = false;
            signInSuccess();
        }
    }

    /*
    load the user from the db, create the user on first sign in, then start the file service
     */
    private void checkUser() {
        // Assumes a signed-in user, because checkUser is reached only from signInSuccess after an
        // access grant.
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        final String userId = firebaseUser.getUid();
        final String userName = firebaseUser.getDisplayName();
        final String email = firebaseUser.getEmail();

        Log.d(TAG, "Check user " + userId);

        // Read by the time-in-app receiver to decide whether to report a stalled start.
        isUserCheckStarted = true;

        final DatabaseReference userRef =
                FirebaseDatabase.getInstance().getReference("users")
                        .child(userId);

        // keepSynced keeps the local cache of this user's node up to date, so the single-value
        // read below can be answered from disk when the network is slow.
        userRef.keepSynced(true);
        userRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        User user;

                        Log.d(TAG, "Check user success");

                        // Returns null when no node exists yet under this uid, which marks a first
                        // sign-in.
                        user = snapshot.getValue(User.class);

                        if (user == null) {
                            // User is new, create information for them in the database
                            user = new User(userName, email, 100.0f);

                            // Add user
                            userRef.setValue(user);
                        }

                        // The progress bar stays visible until the file check either succeeds or
                        // fails.
                        doBindService();

                        // Shows the money from the stored record, or 100.0 for a user just
                        // created.
                        SmallToolbar.setCurrentMoney(user.money);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideProgressDialog();
                        handleDatabaseError("Get User", databaseError);
                        mButtonSignIn.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Starts the service before binding unless it is already running, so it stays alive after this
     * activity unbinds. BIND_AUTO_CREATE creates it if needed.
     */
    private void doBindService() {
        // A connection that is already bound gets no second onServiceConnected, so a retry after a
        // failed check starts the check itself.
        if (mFileService != null) {
            mFileService.checkOrUpdateFiles(mOnFilesCheckListener);
            return;
        }
        Intent intent = new Intent(this, FileService.class);
        if (!FileService.isRunning()) {
            startService(intent);
        }
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isBoundService = true;
    }

    /**
     * Shows a dialog the user cannot dismiss. The terms button opens the privacy link in a
     * browser, and accept stores the acceptance in Preferences and then starts sign-in.
     */
    private void checkPrivacyAccept() {
        new SimpleDialog.Builder().isCancelable(false)
                        .text(getString(R.string.privacy_message))
                        .cancelText(getString(R.string.privacy_terms))
                        .okText(getString(R.string.privacy_accept))
                        .cancelListener(v -> startActivityForResult(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.privacy_link))), RC_TERMS))
                        .okListener(v -> {
                            Preferences.with(this).setPrivacyAccepted(true);
                            signIn();
                        })
                        .build(this).show();
    }


    private void nextScreen() {
        Log.d(TAG, "Next screen");

        // Stores the current time in BaseActivity's shared interstitial timestamp before the main
        // screen opens.
        BaseActivity.TIME_LAST_SHOWN_INTERSTITIAL = System.currentTimeMillis();

        hideProgressDialog();

        // FLAG_ACTIVITY_NEW_TASK with TASK_ON_HOME makes Back from the main screen go to the home
        // screen, and finish removes this activity so Back never returns to it.
        startActivity(new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
        finish();
    }

    @Override
    public void showProgressDialog() {
        // Stands in for BaseActivity's progress dialog with the inline progress bar; INVISIBLE
        // keeps its layout space.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressDialog() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected BroadcastReceiver createTimeInAppReceiver() {
        // Acts only on "EVENT_1_MIN_IN_APP" broadcasts whose minute count is exactly 3. A missing
        // extra defaults to 0 and is ignored. If the user lookup has started and a user is signed
        // in, the receiver logs that user's uid as a start timeout.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null && "EVENT_1_MIN_IN_APP".equals(intent.getAction())) {

                    int minCount = intent.getIntExtra("EXTRA_MIN_COUNT_KEY", 0);

                    if(minCount == 3) {
                        // report the user uid if the user lookup has already started
                        if(isUserCheckStarted) {
                            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            if(firebaseUser != null) {
                                Answers.getInstance()
                                        .logCustom(new CustomEvent("START_APP_TIMEOUT_EVENT")
                                                .putCustomAttribute("START_APP_TIMEOUT_ATTR_USER",
                                                        firebaseUser.getUid()));
                            }
                        }
                    }
                }
            }
        };
    }
}
