/*
 * Runs the main screen: a navigation drawer whose items swap fragments into the content area, a
 * small toolbar showing the section title and money, and a drawer header with the user's avatar,
 * rank progress and name. On every start it reads the user's record once from the Firebase "users"
 * node and shows the rank. It then waits for a timestamp from TimeHelper and compares it with the
 * stored one to grant or reset the daily bonus, writing the record back. The free-coins item adds
 * money through a transaction and defers its confirmation dialog to the next onResume through
 * isRewardDialogShown.
 */
package com.evraro.caseopener3.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.EditNicknameDialog;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.fragment.CaseFragment;
import com.evraro.caseopener3.fragment.InventoryFragment;
import com.evraro.caseopener3.fragment.contracts.ContractsFragment;
import com.evraro.caseopener3.fragment.jackpot.JackpotChoiceFragment;
import com.evraro.caseopener3.fragment.marketplace.Marketplace2Fragment;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.receivers.BaseReceiver;
import com.evraro.caseopener3.receivers.EverydayBonusReceiver;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.TimeHelper;
import com.evraro.caseopener3.views.SmallToolbar;

import info.abdolahi.CircularMusicProgressBar;

import java.util.Date;

public class MainActivity extends BaseActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        SmallToolbar.OnSmallToolbarClickListener {

    /**
     * Preference flag set once the user confirms a nickname in the dialog offered on Games
     * connection; while it is false, every onConnected offers the dialog again.
     */
    private static final String KEY_IS_UPDATED_USER_NICKNAME = "KEY_IS_UPDATED_USER_NICKNAME";
    /**
     * Compile-time switch; while false, onCreate hides the dimen_file view.
     */
    public static final boolean IS_SHOW_DIMEN_RESOURCE = false;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Id of the drawer item whose section is showing. Reselecting it is ignored, and the back key
     * uses it to decide between returning to cases and asking to exit.
     */
    private int mLastMenuItem = R.id.nav_cases;

    private SmallToolbar mSmallToolbar;
    private TextView mRankName;
    private CircularMusicProgressBar mIcon;
    private TextView mUsername;

    private SimpleDialog mExitDialog;

    private SimpleDialog mRewardGotDialog;
    /**
     * True while no reward confirmation is pending. A successful rewardUser sets it to false, and
     * onResume shows the dialog and sets it back, so it starts true to show nothing on the first
     * resume.
     */
    private boolean isRewardDialogShown = true;
    /**
     * Coins added per rewarded video; the dialog text casts it to int, so 100f is shown as "100".
     */
    private static final float USER_REWARD = 100;

    @Override
    protected boolean isInitAd() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Snackbars raised through the base activity attach to this layout.
        setMainLayoutForSnack(findViewById(R.id.main_layout));

        mSmallToolbar = findViewById(R.id.toolbar);
        mSmallToolbar.addOnSmallToolbarClickListener(this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The header is a separate view inside the NavigationView, so its children are looked up
        // there rather than in the activity layout.
        View header = mNavigationView.getHeaderView(0);
        header.findViewById(R.id.button_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        mRankName = header.findViewById(R.id.rank_name);
        mIcon = header.findViewById(R.id.icon);
        mUsername = header.findViewById(R.id.username);
        TextView email = header.findViewById(R.id.email);

        // Requires a signed-in Firebase user, since the photo and email are read from it without a
        // null check.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a profile photo the bundled default icon is loaded directly; otherwise it serves
        // as the placeholder while the photo URL downloads.
        if (firebaseUser.getPhotoUrl() == null) {
            Glide.with(this)
                    .load(R.drawable.default_user_icon)
                    .dontAnimate()
                    .into(mIcon);
        } else {
            Glide.with(this)
                    .load(firebaseUser.getPhotoUrl())
                    .placeholder(R.drawable.default_user_icon)
                    .dontAnimate()
                    .into(mIcon);
        }
        // Shows the cached name at once; showRankAndCheckBonus later replaces it with the name
        // from the database.
        String nickname = getPrefs().getLastKnownName("");
        mUsername.setText(nickname);
        email.setText(firebaseUser.getEmail());

        // After recreation the fragment manager has already restored the previous fragment, so
        // only its title is copied to the toolbar. On first creation the cases screen is installed
        // and the first menu item is checked.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_main);
        if (fragment == null) {
            CaseFragment cases = new CaseFragment();
            switchFragment(cases);
            mNavigationView.getMenu().getItem(0).setChecked(true);
        } else {
            if (fragment instanceof BaseFragment) {
                mSmallToolbar.setCategoryText(((BaseFragment) fragment).getTitle());
            }
            Log.d(TAG, "Last known fragment " + fragment.getClass().getSimpleName());
        }

        if (!IS_SHOW_DIMEN_RESOURCE) {
            findViewById(R.id.dimen_file).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the bonus check repeats each time the activity comes back; a day
        // difference of 0 makes repeats do nothing.
        showRankAndCheckBonus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSmallToolbar.setMoneyLastKnown();
        // Clears notifications posted by the app's receivers, since the user is now in the app.
        BaseReceiver.clearAllNotifies(this);

        // Posted to the toolbar's queue so the check runs after the current UI-thread work
        // finishes.
        mSmallToolbar.post(() -> checkInternetConnection(true));

        // The confirmation is shown here, on the first resume after rewardUser succeeds, and the
        // dialog is built once and reused because its text never changes.
        if (!isRewardDialogShown) {
            if (mRewardGotDialog == null) {
                String message = getString(R.string.reward_dialog, Integer.toString((int) USER_REWARD));
                mRewardGotDialog = new SimpleDialog.Builder()
                        .isForceWrap(true)
                        .isShowCancel(false)
                        .isCancelable(true)
                        .text(message)
                        .build(this);
            }
            mRewardGotDialog.show();
            isRewardDialogShown = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the toolbar no longer calls back into this destroyed activity.
        mSmallToolbar.removeOnSmallToolbarClickListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then returns to cases from any other section, and only
        // on cases asks whether to exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (mLastMenuItem != R.id.nav_cases) {
                mLastMenuItem = R.id.nav_cases;
                CaseFragment fragment = new CaseFragment();
                switchFragment(fragment);
                mNavigationView.getMenu().getItem(0).setChecked(true);
            } else {
                // The exit dialog is created on first use and reused; its cancel listener runs the
                // default back handling.
                if (mExitDialog == null) {
                    mExitDialog = new SimpleDialog.Builder()
                            .text(getString(R.string.dialog_exit_text))
                            .cancelText(getString(R.string.no))
                            .okText(getString(R.string.yes))
                            .isForceWrap(true)
                            .cancelListener(v -> super.onBackPressed())
                            .build(this);
                }
                mExitDialog.show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes on every selection, even when the current section is reselected and
        // nothing else happens.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        if (item.getItemId() != mLastMenuItem) {
            BaseFragment fragment = null;
            // Reset before the switch, so items that open no fragment (leaderboards, achievements,
            // free coins) leave the right button at RB_NONE.
            mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);
            switch (item.getItemId()) {
                case R.id.nav_cases:
                    mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);
                    fragment = new CaseFragment();
                    switchFragment(fragment);
                    break;
                case R.id.nav_contracts:
                    // Contracts, inventory and marketplace show the filter button; cases and
                    // jackpot do not.
                    mSmallToolbar.setRightButtonState(SmallToolbar.RB_FILTER);
                    fragment = new ContractsFragment();
                    switchFragment(fragment);
                    break;
                case R.id.nav_inventory:
                    mSmallToolbar.setRightButtonState(SmallToolbar.RB_FILTER);
                    fragment = new InventoryFragment();
                    switchFragment(fragment);
                    break;
                case R.id.nav_marketplace:
                    mSmallToolbar.setRightButtonState(SmallToolbar.RB_FILTER);
                    fragment = new Marketplace2Fragment();
                    switchFragment(fragment);
                    break;
                case R.id.nav_jackpot:
                    mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);
                    fragment = new JackpotChoiceFragment();
                    switchFragment(fragment);
                    break;
                case R.id.nav_leaderboards:
                case R.id.nav_achievements:
                    // These screens need a connected Games client. When it is not connected, this
                    // selection only starts connecting, and the user must pick the item again
                    // afterwards.
                    GoogleApiClient googleApiClient = getGoogleApiClient();
                    if (googleApiClient != null) {
                        try {
                            if (!googleApiClient.isConnected()) {
                                googleApiClient.connect();
                            } else {
                                if (item.getItemId() == R.id.nav_achievements) {
                                    startActivityForResult(Games.Achievements.getAchievementsIntent(
                                            getGoogleApiClient()), 1100);
                                } else if (item.getItemId() == R.id.nav_leaderboards) {
                                    startActivityForResult(
                                            Games.Leaderboards.getAllLeaderboardsIntent(getGoogleApiClient()),
                                            1101
                                    );
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.nav_free_coins:
                    // Money is granted only when showRewardedVideo reports true.
                    boolean isRewardedVideoShown = showRewardedVideo();
                    Log.d(TAG, "Is rewarded video shown: " + isRewardedVideoShown);
                    if (isRewardedVideoShown) {
                        rewardUser(USER_REWARD);
                    }
                    break;
            }
            // These three items open no fragment, so the last item stays on the section that is
            // showing. This keeps them selectable again and keeps back-key handling tied to the
            // visible fragment.
            if (item.getItemId() != R.id.nav_free_coins &&
                item.getItemId() != R.id.nav_achievements &&
                item.getItemId() != R.id.nav_leaderboards) {
                mLastMenuItem = item.getItemId();
            }
        }
        return true;
    }

    @Override
    public void switchFragment(@NonNull BaseFragment fragment) {
        // The title is set before the transaction, so it changes even if the commit fails.
        mSmallToolbar.setCategoryText(fragment.getTitle());
        // commit() throws IllegalStateException once the activity state has been saved, for
        // example when this is reached from a late callback; the exception is caught, so the
        // switch is dropped instead of crashing.
        try {
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main, fragment)
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar toolbar, int stateButton) {
        if (stateButton == SmallToolbar.LB_MENU) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar toolbar, int stateButton) {
    }

    @Override
    public SmallToolbar getSmallToolbar() {
        return mSmallToolbar;
    }

    private void showRankAndCheckBonus() {
        // A single read, not a live listener, so later database changes do not refresh the header.
        userRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User user = dataSnapshot.getValue(User.class);

                // With no user record, no rank, name or bonus check is shown.
                if (user == null) {
                    return;
                }

                // The stored timestamp is captured here because checkEverydayBonus overwrites
                // user.timestamp before saving.
                final long oldTimeStamp = user.timestamp;
                final long casesCount = user.casesCount;

                showRank(casesCount);

                mUsername.setText(user.username);
                // Caches the name so the next onCreate can show it at once.
                getPrefs().setLastKnownName(user.username);

                // Only onSuccess is overridden, so the daily bonus is checked only when a
                // timestamp arrives.
                TimeHelper.getTimestamp(new TimeHelper.TimestapmListenerImpl() {
                    @Override
                    public void onSuccess(long timestamp) {
                        checkEverydayBonus(oldTimeStamp, timestamp, user);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                handleDatabaseError("Get User", databaseError);
            }
        });
    }

    /**
     * Shows the rank name and a progress ring from the number of opened cases. getCurNextRank
     * gives the current and next ranks, and equal names mean the top rank, shown as 100. Example:
     * current rank at 100 cases, next at 300, openCases 150 gives sum 200 and progress 100 * (50 /
     * 200) = 25.
     */
    void showRank(long openCases) {
        Pair<Rank, Rank> rankPair = CasesAppTools.getCurNextRank(openCases);
        if (rankPair == null) {
            return;
        }

        // The database callback can arrive after the activity is destroyed, so the views are left
        // alone then.
        if (isDestroyed()) return;

        Rank currentRank;
        float rankProgress;
        boolean isSameRank = rankPair.first.name.equals(rankPair.second.name);
        if (!isSameRank) {
            // sum is a float so the division below is fractional; with long arithmetic 50 / 200
            // would give 0.
            float sum = rankPair.second.openCaseNumber - rankPair.first.openCaseNumber;
            rankProgress = 100f * ((openCases - rankPair.first.openCaseNumber) / sum);

            currentRank = rankPair.first;
        } else {
            currentRank = rankPair.first;
            rankProgress = 100;
        }

        mRankName.setText(currentRank.name);
        mIcon.setProgressAnimationState(false);
        mIcon.setValue(rankProgress);
    }

    /**
     * Applies the daily bonus from the number of days between the stored and current timestamps.
     */
    void checkEverydayBonus(long oldTimestamp, long nowTimestamp, final User user) {
        Log.d(TAG, "Last time from user: " + new Date(oldTimestamp));
        Log.d(TAG, "Now time:          : " + new Date(nowTimestamp));

        getPrefs().setLastTimeFromInternet(nowTimestamp);

        // A difference of 0 returns early, so nothing is written and no timer is set. A difference
        // of 1 extends the streak. Any other value, including a negative one, resets the streak
        // with no pay.
        int dayDiff = TimeHelper.daysBetween(oldTimestamp, nowTimestamp);
        Rank rank = CasesAppTools.getCurRank(user.casesCount);
        if (dayDiff == 0) {
            return;
        } else if (dayDiff == 1) {
            user.daysBonusCount++;

            boolean isMaxBonus = user.daysBonusCount >= 5;
            // Pays 10 per streak day, capped at 50 from day 5 on, plus the rank's
            // dailyBonusFactor. Example: a streak of 2 becomes 3 and pays 30 plus the factor; a
            // streak of 4 becomes 5, pays 50 plus the factor and counts as the maximum.
            int pay = isMaxBonus ? 5 * 10 : (int) user.daysBonusCount * 10;

            pay += rank.dailyBonusFactor;

            user.money += pay;
            showEverydayBonus(isMaxBonus, pay);
            mSmallToolbar.setMoneyText(user.money);
        } else {
            user.daysBonusCount = 0;
        }
        // Schedules the next-day timer from the current timestamp.
        EverydayBonusReceiver.setTimerToNextDay(this, nowTimestamp);

        // The timestamp is stored only when the day changed, and setValue writes the whole User
        // object, including money and streak.
        user.timestamp = nowTimestamp;
        userRef().setValue(user);
    }

    /**
     * Path users/<uid>, with the uid supplied by getUid.
     */
    private DatabaseReference userRef() {
        return FirebaseDatabase.getInstance().getReference("users").child(getUid());
    }

    private void showEverydayBonus(boolean isMaxBonus, int pay) {
        String messageBonus = getString(R.string.dialog_everyday_bonus_message, Integer.toString(pay));
        // The "will be more" suffix is added only while the streak is below the maximum.
        if (!isMaxBonus) {
            messageBonus += getString(R.string.dialog_everyday_bonus_message_will_be_more);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_everyday_bonus_title)
                .setMessage(messageBonus)
                .setPositiveButton(android.R.string.ok , null)
                .show();
    }

    /**
     * On Games connection, offers a nickname dialog filled with the player's display name until
     * the user confirms once. Confirming sets the flag, caches the name and updates the header.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        super.onConnected(bundle);
        if (!getPrefs().getBool(KEY_IS_UPDATED_USER_NICKNAME, false)) {
            Player currentPlayer = Games.Players.getCurrentPlayer(getGoogleApiClient());
            if (currentPlayer != null) {
                final EditNicknameDialog dialog = new EditNicknameDialog(this);
                dialog.setNickname(currentPlayer.getDisplayName(), nickname -> {
                    getPrefs().put(KEY_IS_UPDATED_USER_NICKNAME, true).setLastKnownName(nickname);
                    mUsername.setText(nickname);
                });

                // Releases the dialog's resources when it is dismissed.
                dialog.setOnDismissListener(dialog1 -> dialog.clean());
                dialog.show();
            }
        }
    }

    /**
     * Adds money to the user's record inside a Firebase transaction, so the increment is applied
     * to the latest stored value even if it changes concurrently.
     */
    protected void rewardUser(final float money) {
        userRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                User user = mutableData.getValue(User.class);

                // doTransaction can first run with no locally cached value; returning the data
                // unchanged lets Firebase run it again with the server's value if that differs.
                if (user == null) {
                    return Transaction.success(mutableData);
                }

                user.money += money;

                mutableData.setValue(user.toMap());
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean success, DataSnapshot dataSnapshot) {
                Log.d(TAG, "Reward User complete: " + databaseError + " " +success);
                if (databaseError != null) {
                    handleDatabaseError("Reward User", databaseError);
                } else if (!success) {
                    showSnackBar(R.string.fail_unknown, SNACK_BAR_TYPE_NEUTRAL);
                } else {
                    // Reads the committed record; clearing the flag makes the next onResume show
                    // the reward dialog, and the toolbar's shared money value is updated.
                    final User user = dataSnapshot.getValue(User.class);
                    if (user != null) {
                        isRewardDialogShown = false;
                        SmallToolbar.setCurrentMoney(user.money);
                    }

                    // Each successful reward increments the economist achievement by 1 when Games
                    // is connected; API exceptions are printed and ignored.
                    GoogleApiClient apiClient = getGoogleApiClient();
                    if (apiClient != null && apiClient.isConnected()) {
                        try {
                            Games.Achievements.increment(
                                    apiClient,
                                    getString(R.string.achievement_economist), 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
