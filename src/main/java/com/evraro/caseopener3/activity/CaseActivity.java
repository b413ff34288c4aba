/*
 * Shows one case's contents and runs its opening, which has two independent parts that must both
 * end before a result is shown: the roulette animation and a server check. The check reads the
 * user's money, has FileService verify the data files, then debits the case price and raises
 * casesCount by one. The roulette fills the roll with 45 generated items and scrolls it until a
 * ScrollListener reports the stop position. Three state fields are shared by both parts, and
 * finishOneRoll, called from each end, decides whether to reset the views, wait with a progress
 * dialog or show the won item, which is then kept in user-inventories or sold for its price.
 */
package com.evraro.caseopener3.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.AccessManager;
import com.evraro.caseopener3.FileService;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.RecycleInventoryAdapter;
import com.evraro.caseopener3.adapter.ScrollListener;
import com.evraro.caseopener3.adapter.WeaponsAdapter;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.CaseConfig;
import com.evraro.caseopener3.model.CaseType;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Range;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.tools.ImageProvider;
import com.evraro.caseopener3.views.ConfirmPanel;
import com.evraro.caseopener3.views.SmallToolbar;
import com.evraro.caseopener3.views.recyclerview.CustomRecyclerView;
import com.evraro.caseopener3.views.recyclerview.SmoothLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The toolbar's left button is set to back in onCreate and handled by onToolbarLeftClicked; the
 * right button does nothing here.
 */
public class CaseActivity extends BaseActivity implements SmallToolbar.OnSmallToolbarClickListener {

    /**
     * Threshold that finishOpenCase compares with the prefs counter, which finishOneRoll
     * increments once per successful opening.
     */
    public static final int CASES_COUNT_FOR_RATE_US = 50;

    /**
     * Values for mFilesUpdateState and mRouletteState: NONE between openings, IN_PROGRESS while
     * the check or the animation runs, FINISHED when it has ended; releaseViewsAfterRoll puts both
     * back to NONE.
     */
    private static final int PROGRESS_STATE_NONE = 0;
    private static final int PROGRESS_STATE_IN_PROGRESS = 1;
    private static final int PROGRESS_STATE_FINISHED = 2;

    /**
     * Values for mCheckStatus, set only by stopChecks; the order matters because
     * stopScrollRollOfWeapons treats any value above SUCCESS, that is either failure, as a stopped
     * opening.
     */
    private static final int CHECK_STATUS_NONE = 0;
    private static final int CHECK_STATUS_SUCCESS = 1;
    private static final int CHECK_STATUS_FAIL_MONEY = 2;
    private static final int CHECK_STATUS_FAIL_WEAPON = 3;

    /**
     * KEY_CASE must be in the starting intent or onCreate throws; KEY_CUR_INVENTORY keeps a won
     * but unresolved item across state saves.
     */
    public static final String KEY_CASE = "KEY_CASE";
    public static final String KEY_CUR_INVENTORY = "KEY_CUR_INVENTORY";

    private SmallToolbar mSmallToolbar;
    private TextView mButtonOpenCase;
    private View mRollCenter;
    private View mTopPanel;
    private View mRoulettePanel;
    private RecyclerView mWeaponRoll;
    private LinearLayoutManager mSmoothLayoutManager;
    private RecycleInventoryAdapter mInventoryAdapter;
    /**
     * Item under the roll center when the scroll stopped; it is what the confirm panel shows and
     * what gets stored or sold, and it is set to null once it has been handled.
     */
    private Inventory mCurrentWeapon;
    private Case mCase;
    private SoundPool mSoundPool;
    private int mScrollSoundId;
    private int mFinishSoundId;
    /**
     * 0.8 when sound is enabled in prefs, otherwise 0, used for both the tick and the finish
     * sound.
     */
    private float mVolume;
    private FileService mFileService;
    private View mImageArrow;
    /**
     * Progress of the server check for the current opening; onSuccess ignores results unless this
     * is IN_PROGRESS.
     */
    private int mFilesUpdateState = PROGRESS_STATE_NONE;
    private int mRouletteState = PROGRESS_STATE_NONE;
    /**
     * Outcome passed to stopChecks; stays NONE while the check is still running.
     */
    private int mCheckStatus = CHECK_STATUS_NONE;
    private ConfirmPanel mConfirmPanel;
    /**
     * Set when bindService is called, so checkFiles does not bind a second time while the
     * connection is pending and onDestroy only unbinds a bound service.
     */
    private boolean isBoundService;
    /**
     * Mirrors the last showConfirmPanel call, so onStop knows whether a won item is still waiting
     * for a decision.
     */
    private boolean isConfirmPanelShowing = false;

    /**
     * Handles the two choices on the confirm panel: keeping the item writes it to the inventory,
     * selling credits its price; both end in finishOpenCase once the database write completes.
     */
    private final ConfirmPanel.OnConfirmListener mOnConfirmListener = new ConfirmPanel.OnConfirmListener() {
        @Override
        public void onConfirm(ConfirmPanel confirmPanel, Inventory inventory) {
            addInventory(mCurrentWeapon);
            mCurrentWeapon = null;
            showConfirmPanel(false);
        }

        @Override
        public void onSell(ConfirmPanel confirmPanel, Inventory inventory) {
            showConfirmPanel(false);

            // The price is read before mCurrentWeapon is cleared, because the database callback
            // below runs later.
            final float price = mCurrentWeapon.price;
            mCurrentWeapon = null;

            // Add money to user
            FirebaseDatabase.getInstance().getReference("users").child(getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        final User user = snapshot.getValue(User.class);
                        // The new balance is built from a fresh read rather than the toolbar
                        // value, e.g. stored money 12.50 plus a price of 3.20 writes 15.70.
                        final float newMoney = user.money + price;
                        mSmallToolbar.setMoneyText(newMoney);

                        Map<String, Object> childUpdates = new Hashtable<>();
                        childUpdates.put("money", newMoney);
                        // Only the money child is updated; finishOpenCase runs after the write
                        // completes, with the listener scoped to this activity.
                        FirebaseDatabase.getInstance().getReference("users")
                            .child(getUid()).updateChildren(childUpdates)
                            .addOnCompleteListener(CaseActivity.this, task -> finishOpenCase());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideProgressDialog();
                        handleDatabaseError("Get User", databaseError);
                    }
                });
        }
    };

    /**
     * Used on the first opening, when checkFiles has to bind: as soon as the service connects, the
     * file check starts with the same listener that an already bound service would get.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "service connected");
            mFileService = ((FileService.LocalBinder) iBinder).getService();
            mFileService.checkOrUpdateFiles(mOnFilesCheckListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "service disconnected");
            if (mFileService != null) {
                // Detaches the listener so the service no longer calls back into this activity.
                mFileService.setOnFilesCheckListener(null);
            }
            mFileService = null;
        }
    };

    /**
     * Receives the file service's results for the current opening: success leads to charging the
     * user, while a config error or a fresh download of one of four data files ends the opening as
     * a failure.
     */
    private final FileService.OnFilesCheckListener mOnFilesCheckListener =
            new FileService.OnFilesCheckListener() {
                @Override
                public void onSuccess() {
                    // a data file changed during this opening: it was stopped, charge nothing
                    if (mFilesUpdateState != PROGRESS_STATE_IN_PROGRESS) return;
                    FirebaseDatabase.getInstance().getReference("users").child(getUid())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            final User user = snapshot.getValue(User.class);

                            int status;
                            // Money is checked again with this newer read, since the check in
                            // openCaseAfterCheck used an earlier snapshot.
                            if (user.money < mCase.price) {
                                mSmallToolbar.setMoneyText(user.money);
                                status = CHECK_STATUS_FAIL_MONEY;
                            } else {
                                // The new total after this opening, e.g. 49 stored cases gives 50,
                                // which goes to the leaderboard and the rank check.
                                final long casesCount = user.casesCount + 1;
                                final float money = user.money - mCase.price;

                                mSmallToolbar.setMoneyText(money);

                                final GoogleApiClient apiClient = getGoogleApiClient();
                                if (apiClient != null && apiClient.isConnected()) {
                                    // submit score to leaderboard
                                    Games.Leaderboards.submitScore(apiClient,
                                        getString(R.string.leaderboard_open_cases), casesCount);
                                }

                                // show new rank if it has just been reached
                                Pair<Rank, Rank> pairRanks = CasesAppTools.getCurNextRank(casesCount);
                                // A rank message appears only when the new total equals exactly
                                // the opening number of the rank in pairRanks.first, e.g. at 100
                                // for a rank starting at 100 but not at 101.
                                if (pairRanks != null && casesCount == pairRanks.first.openCaseNumber) {
                                    showNewRank(pairRanks.first);
                                }

                                // casesCount and money go in one updateChildren call; no
                                // completion listener is attached, so stopChecks below does not
                                // wait for this write.
                                Map<String, Object> childUpdates = new Hashtable<>();
                                childUpdates.put("casesCount", casesCount);
                                childUpdates.put("money", money);
                                FirebaseDatabase.getInstance().getReference("users").child(getUid())
                                    .updateChildren(childUpdates);

                                status = CHECK_STATUS_SUCCESS;
                            }

                            stopChecks(status);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read ends the check as FAIL_WEAPON, so the user is not
                            // charged and the roll is released.
                            stopChecks(CHECK_STATUS_FAIL_WEAPON);
                            handleDatabaseError("Get User", databaseError);
                        }
                    });
                }

                @Override
                public void onErrorGetConfig(DatabaseError databaseError) {
                    stopChecks(CHECK_STATUS_FAIL_WEAPON);
                    handleDatabaseError("Get Config", databaseError);
                }

                @Override
                public void onDownloadedFile(String fileName, int lastUpdate) {
                    if ("cases".equals(fileName)
                            || "weapon_types".equals(fileName)
                            || "weapon_qualities".equals(fileName)
                            || "weapon_states".equals(fileName)) {
                        stopChecks(CHECK_STATUS_FAIL_WEAPON);
                    }
                }

                @Override
                public void onFailDownload(String fileName, Exception e) {
                    // nothing
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case);

        mSmallToolbar = (SmallToolbar) findViewById(R.id.toolbar);
        mSmallToolbar.addOnSmallToolbarClickListener(this);
        mSmallToolbar.setLeftButtonState(SmallToolbar.LB_BACK);

        mImageArrow = findViewById(R.id.image_arrow);

        mTopPanel = findViewById(R.id.case_info_panel);
        mRoulettePanel = findViewById(R.id.roulette_panel);

        View mainLayout = findViewById(R.id.layout_content_case);
        setMainLayoutForSnack(mainLayout);

        if (!getIntent().hasExtra(KEY_CASE)) {
            throw new IllegalStateException("Not found extra CASE");
        }

        mCase = getIntent().getParcelableExtra(KEY_CASE);
        // Missing range arrays become empty so the length check and getWeaponsByRanges below get
        // arrays.
        if (mCase.knife == null) mCase.knife = new Range[0];
        if (mCase.guns == null) mCase.guns = new Range[0];

        final List<WeaponType> types = FileTools.getWeaponTypes();
        final List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        final List<WeaponState> weaponStates = FileTools.getStates();

        final Map<Long, WeaponState> weaponStatesMap = new Hashtable<>();
        for (WeaponState state : weaponStates) {
            weaponStatesMap.put(state.id, state);
        }

        List<WeaponType> weapons;
        // Special cases take their weapons by the case's quality id; every other type takes them
        // from the gun ranges.
        if (mCase.type == CaseType.SPECIAL.ordinal()) {
            weapons = CasesAppTools.getWeaponsSpecial(types, mCase.qualityId);
        } else {
            weapons = CasesAppTools.getWeaponsByRanges(types, mCase.guns);
        }

        // Reversing happens before the map fill and before the placeholder is appended, so for
        // this case name the placeholder still ends up last in the grid.
        if ("Gamma 2".equals(mCase.name)) {
            Collections.reverse(weapons);
        }

        // Only guns are mapped here; the placeholder added below is not in this map, while the
        // knives are added at the next step.
        final Map<Long, WeaponType> weaponTypesMap = new Hashtable<>();
        CasesAppTools.fillTypesMap(weapons, weaponTypesMap);

        // The placeholder appears in the grid only when the case has at least one knife range.
        if (mCase.knife.length > 0) {
            // add special item
            weapons.add(new WeaponType(-1L, "Special | Rare Item",
                    "rare.png", 7L, 0));
        }

        // Knives are not shown in the grid, but their ids go into the map so the roll and the
        // confirm panel can resolve them.
        List<WeaponType> knives = CasesAppTools.getWeaponsByRanges(types, mCase.knife);
        CasesAppTools.fillTypesMap(knives, weaponTypesMap);

        Map<Long, WeaponQuality> qualitiesMap = CasesAppTools.getQualitiesByWeapons(weaponTypesMap.values(), qualities);
        // Id -1, the placeholder, is given the last quality in the list; an empty qualities list
        // would make this get call throw.
        qualitiesMap.put(-1L, qualities.get(qualities.size() - 1));

        WeaponsAdapter adapter = new WeaponsAdapter(this, weapons, qualitiesMap);

        GridView weaponsGrids = (GridView) findViewById(R.id.grid_guns);
        weaponsGrids.setAdapter(adapter);

        ImageView caseImage = (ImageView) findViewById(R.id.case_image);

        TextView caseKeyName = (TextView) findViewById(R.id.key_name);

        TextView caseName = (TextView) findViewById(R.id.case_name);

        mButtonOpenCase = (TextView) findViewById(R.id.button_review);

        mConfirmPanel = (ConfirmPanel) findViewById(R.id.confirm_panel);
        // The confirm panel gets the same three maps so it can describe any item the roll
        // produces.
        mConfirmPanel.initData(weaponTypesMap, qualitiesMap, weaponStatesMap);

        mSmallToolbar.setCategoryText(mCase.name + " Case");
        ImageProvider.getInstance().show(this, mCase.icon, ImageProvider.TYPE_CASES, caseImage);
        caseKeyName.setText(mCase.name + " Key");
        caseName.setText(mCase.name + " Case");

        // Two decimals in the device locale, e.g. 2.5 becomes "2.50" or "2,50".
        String price = String.format(Locale.getDefault(), "%.2f", mCase.price);
        mButtonOpenCase.setText(getString(R.string.button_open_case, price));

        // Clicks go through openCase; the button only becomes enabled when internetStatusChanged
        // reports a connection.
        mButtonOpenCase.setOnClickListener(view -> openCase());
        // default
        mButtonOpenCase.setEnabled(false);

        mRollCenter = findViewById(R.id.center);
        mWeaponRoll = (CustomRecyclerView) findViewById(R.id.row_guns);
        mWeaponRoll.setClickable(false);

        // Horizontal, not reversed; the scroll speed toward the target item comes from
        // SmoothLayoutManager.
        mSmoothLayoutManager = new SmoothLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        mWeaponRoll.setLayoutManager(mSmoothLayoutManager);

        // fill inventory adapter
        mInventoryAdapter = new RecycleInventoryAdapter(weaponTypesMap, qualitiesMap,
                new ArrayList<>(), 0);
        mInventoryAdapter.isShowRareItems(mCase.type == CaseType.SPECIAL.ordinal());
        mInventoryAdapter.isRoll(true, getResources().getDisplayMetrics());
        // The center marker gets the adapter's roll item height so it matches one row of the roll.
        mRollCenter.getLayoutParams().height = mInventoryAdapter.getRollHeight();

        mWeaponRoll.setAdapter(mInventoryAdapter);

        // sounds
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mScrollSoundId = mSoundPool.load(this, R.raw.sound_tick, 1);
        mFinishSoundId = mSoundPool.load(this, R.raw.sound_finish_roll, 2);
        mVolume = getPrefs().isSoundEnabled() ? .8F : 0f;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(KEY_CUR_INVENTORY)) {
            mCurrentWeapon = (Inventory) savedInstanceState.getSerializable(KEY_CUR_INVENTORY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCurrentWeapon != null) {
            outState.putSerializable(KEY_CUR_INVENTORY, mCurrentWeapon);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        setCurrentScreen(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isConfirmPanelShowing) {
            addInventory(mCurrentWeapon);
            mCurrentWeapon = null;
            showConfirmPanel(false);
        }

        mSoundPool.autoPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSmallToolbar.removeOnSmallToolbarClickListener(this);
        if (mFileService != null) {
            mFileService.setOnFilesCheckListener(null);
        }
        if (isBoundService) {
            try {
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                isBoundService = false;
            }
        }
        mButtonOpenCase.setEnabled(true);
        mSoundPool.release();
    }

    @Override
    protected void internetStatusChanged(@Nullable NetworkInfo activeNetwork) {
        super.internetStatusChanged(activeNetwork);
        mButtonOpenCase.setEnabled(checkInternetConnection(false));
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar smallToolbar, int buttonId) {
        try {
            // Any throwable from the back navigation is only logged.
            onBackPressed();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Error onBackPressed");
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar smallToolbar, int buttonId) {
        // NO-OP
    }

    private void openCase() {
        // openCaseAfterCheck runs only when the access check reports the feature as available; the
        // returned info is then passed to the default error dialog.
        AccessManager.checkAccess(this, (isAvailable, info) -> {
            if (isAvailable) {
                openCaseAfterCheck();
            }
            AccessManager.showDefaultErrorDialog(this, info);
        });
    }

    /**
     * Starts both parts of an opening: the user read, which leads to checkFiles, and the roulette,
     * which starts right away without waiting for the read. The state is set first so onSuccess
     * will accept the result.
     */
    private void openCaseAfterCheck() {
        final long now = System.currentTimeMillis();
        mFilesUpdateState = PROGRESS_STATE_IN_PROGRESS;

        FirebaseDatabase.getInstance().getReference("users")
            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    final User user = snapshot.getValue(User.class);

                    Log.d(TAG, "get user money " + user.email + " time " + (System.currentTimeMillis() - now));
                    mSmallToolbar.setMoneyText(user.money);

                    // Too little money ends the check as FAIL_MONEY; the roll may still be
                    // spinning, and finishOneRoll's first case releases the views at once.
                    if (user.money < mCase.price) {
                        stopChecks(CHECK_STATUS_FAIL_MONEY);
                    } else {
                        checkFiles();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read ends the opening as FAIL_WEAPON and hides any progress
                    // dialog.
                    hideProgressDialog();
                    stopChecks(CHECK_STATUS_FAIL_WEAPON);
                    handleDatabaseError("Get User", databaseError);
                }
            });

        // start scrolling
        startScrollRollOfWeapons();
    }

    /**
     * Reuses a connected service; otherwise starts it if needed and binds, and onServiceConnected
     * then runs the check. While a bind is pending, nothing more is done here.
     */
    private void checkFiles() {
        // check on server additional files
        if (mFileService != null) {
            mFileService.checkOrUpdateFiles(mOnFilesCheckListener);
        } else if (!isBoundService) {
            Intent intent = new Intent(this, FileService.class);
            if (!FileService.isRunning()) {
                startService(intent);
            }
            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            isBoundService = true;
        }
    }

    /**
     * Swaps the case info for the roulette, then posts the item generation and the scroll so they
     * run after the layout change.
     */
    private void startScrollRollOfWeapons() {
        mRouletteState = PROGRESS_STATE_IN_PROGRESS;
        mButtonOpenCase.setVisibility(View.INVISIBLE);
        mImageArrow.setVisibility(View.INVISIBLE);
        mTopPanel.setVisibility(View.INVISIBLE);
        mRoulettePanel.setVisibility(View.VISIBLE);

        mRoulettePanel.post(() -> {
            final long now = System.currentTimeMillis();

            // generate random items
            List<Inventory> inventories;
            if (mCase.type == CaseType.SPECIAL.ordinal()) {
                // Both branches generate 45 items for the roll; the scroll below targets index 40.
                inventories = CasesAppTools.generateRandomListBySpecialCase(45, mCase.id);
            } else {
                inventories = CasesAppTools.generateRandomListByCase(45, mCase.id);
            }

            final long generateListByCaseTime = System.currentTimeMillis() - now;
            Log.d(TAG, "Generate inventory time: " + generateListByCaseTime);

            // fill roll with generated items
            mInventoryAdapter.updateInventory(inventories);

            // listen for the end of scrolling
            mWeaponRoll.clearOnScrollListeners();
            mWeaponRoll.addOnScrollListener(new ScrollListener() {
                @Override
                public void stopScroll(int position) {
                    // The stop position is ignored once the activity is destroyed.
                    if (!isDestroyed()) stopScrollRollOfWeapons(position);
                }

                @Override
                public void playTick() {
                    mSoundPool.play(mScrollSoundId, mVolume, mVolume, 0, 0, 1.0F);
                }
            });

            // scroll after post
            mWeaponRoll.post(() -> mWeaponRoll.smoothScrollToPosition(40));
        });
    }

    /**
     * The item is recorded before any early return, so mCurrentWeapon matches the last stop
     * position. A repeated stop or an already failed check returns without action; otherwise the
     * roll is marked finished and finishOneRoll decides what follows.
     */
    private void stopScrollRollOfWeapons(int position) {
        mCurrentWeapon = mInventoryAdapter.getItem(position);
        if (mRouletteState == PROGRESS_STATE_FINISHED) return;
        // stop with error simply
        if (mCheckStatus > CHECK_STATUS_SUCCESS) return;

        mRouletteState = PROGRESS_STATE_FINISHED;
        finishOneRoll();
    }

    /**
     * Ends the server check for the current opening with the given status, shows a snackbar for
     * either failure, and hands over to finishOneRoll; SUCCESS shows no message.
     */
    private void stopChecks(int status) {
        // stop check only once
        if (mFilesUpdateState == PROGRESS_STATE_FINISHED) return;
        mFilesUpdateState = PROGRESS_STATE_FINISHED;
        Log.d(TAG, "Stop checks " + status);

        mCheckStatus = status;
        switch (status) {
            case CHECK_STATUS_FAIL_MONEY:
                showSnackBar(R.string.fail_not_enough_money, SNACK_BAR_TYPE_NEUTRAL, Snackbar.LENGTH_INDEFINITE);
                break;
            case CHECK_STATUS_FAIL_WEAPON:
                showSnackBar(R.string.fail_unknown, SNACK_BAR_TYPE_FAIL);
                break;
        }

        finishOneRoll();
    }

    /**
     * Puts all three state fields back to NONE so the next opening starts clean, hides any
     * progress dialog, restores the case info and empties the roll.
     */
    private void releaseViewsAfterRoll() {
        Log.d(TAG, "release after roll");
        hideProgressDialog();
        mRouletteState = PROGRESS_STATE_NONE;
        mFilesUpdateState = PROGRESS_STATE_NONE;
        mCheckStatus = CHECK_STATUS_NONE;
        mWeaponRoll.clearOnScrollListeners();
        mImageArrow.setVisibility(View.VISIBLE);
        mTopPanel.setVisibility(View.VISIBLE);
        mRoulettePanel.setVisibility(View.INVISIBLE);
        mButtonOpenCase.setVisibility(View.VISIBLE);
        mInventoryAdapter.clear();
    }

    /**
     * Called when either part ends and acts on the combined state. Case 1 releases at once after a
     * failed check, even mid roll. Case 2 shows a progress dialog when the roll stopped first; the
     * later stopChecks call comes back here. Case 3 shows the result when both ended successfully
     * and releases in every variant. A successful check while the roll still spins matches no
     * case, so nothing happens until the roll stops.
     */
    private void finishOneRoll() {
        // if check has been finished but not successfully or :: case: 1
        if (mFilesUpdateState == PROGRESS_STATE_FINISHED && mCheckStatus != CHECK_STATUS_SUCCESS
                && mCheckStatus != CHECK_STATUS_NONE) {
            Log.d(TAG, "1 case for finish roll " + mCheckStatus);
            releaseViewsAfterRoll();
        }
        // if roll has been finished but check is in progress :: case: 2
        else if (mRouletteState == PROGRESS_STATE_FINISHED && mFilesUpdateState != PROGRESS_STATE_FINISHED
                && mCheckStatus == CHECK_STATUS_NONE) {
            Log.d(TAG, "2 case for finish roll " + mCheckStatus + " " + mRouletteState);
            showProgressDialog(R.string.wait_data_transfer);
        }
        // if roll has been finished and check too in success :: case: 3
        else if (mRouletteState == PROGRESS_STATE_FINISHED && mFilesUpdateState == PROGRESS_STATE_FINISHED) {
            Log.d(TAG, "3 case for finish roll " + mCheckStatus);
            if (mCheckStatus == CHECK_STATUS_SUCCESS) {
                // increment achievements
                GoogleApiClient apiClient = getGoogleApiClient();
                if (apiClient != null && apiClient.isConnected()) {
                    try {
                        Games.Achievements.increment(apiClient,
                                getString(R.string.achievement_welcome), 1);
                        Games.Achievements.increment(apiClient,
                                getString(R.string.achievement_keep_trying), 1);
                        Games.Achievements.increment(apiClient,
                                getString(R.string.achievement_enthusiasist), 1);
                        Games.Achievements.increment(apiClient,
                                getString(R.string.achievement_road_to_global), 1);
                        Games.Achievements.increment(apiClient,
                                getString(R.string.achievement_mvp), 1);

                        // first blood
                        long caseId = mCurrentWeapon.caseId;
                        // First blood needs an exact quality id, the regular case type, and a gun
                        // type id and case id outside the listed values.
                        if (mCurrentWeapon.qualityId == 7 && mCase.type == CaseType.CASES.ordinal()
                                && mCurrentWeapon.gunTypeId != 160
                                && caseId != 34 && caseId != 51 && caseId != 52) {
                            Games.Achievements.unlock(apiClient,
                                    getString(R.string.achievement_first_blood));

                            Games.Achievements.increment(apiClient,
                                    getString(R.string.achievement_assassin), 1);
                            Games.Achievements.increment(apiClient,
                                    getString(R.string.achievement_fanatic), 1);
                        }

                        // These two unlocks depend only on the exact gun type id of the won item.
                        if (mCurrentWeapon.gunTypeId == 588) {
                            Games.Achievements.unlock(apiClient,
                                    getString(R.string.achievement_may_i_see_your_dragon));
                        }
                        else if (mCurrentWeapon.gunTypeId == 513) {
                            Games.Achievements.unlock(apiClient,
                                    getString(R.string.achievement_solid_as_a_rock));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // play sound finish
                mSoundPool.play(mFinishSoundId, mVolume, mVolume , 0, 0, 1.0F);
                // The panel opens after its own access check; releaseViewsAfterRoll below still
                // runs, resetting the roulette behind it.
                showConfirmPanel(true);

                // Counts successful openings for the rate-us threshold used in finishOpenCase.
                getPrefs().incrementCasesCountForRateUs();
            }
            releaseViewsAfterRoll();
        }
    }

    /**
     * Showing runs one more access check behind a progress dialog before the item is injected and
     * the listener attached; hiding detaches the listener only after the hide animation ends. The
     * open button stays disabled while the panel is up, and the flag changes immediately, before
     * the access check answers.
     */
    private void showConfirmPanel(boolean isShow) {
        if (isShow)  {
            showProgressDialog();
            AccessManager.checkAccess(this, (isAvailable, info) -> {
                hideProgressDialog();
                if (!isAvailable) {
                    AccessManager.showDefaultErrorDialog(this, info);
                    return;
                }
                mConfirmPanel.setVisibility(View.VISIBLE);
                mConfirmPanel.inject(mCurrentWeapon);
                mConfirmPanel.show();
                mConfirmPanel.setConfirmListener(mOnConfirmListener);
            });
            mButtonOpenCase.setEnabled(false);
        } else {
            mConfirmPanel.hide(() -> {
                mConfirmPanel.setConfirmListener(null);
                mConfirmPanel.setVisibility(View.INVISIBLE);
            });
            mButtonOpenCase.setEnabled(true);
        }
        isConfirmPanelShowing = isShow;
    }

    /**
     * A null item is ignored, so onStop and onConfirm can both call this. A push key is created
     * client-side and the item map written by a root multi-path update; finishOpenCase runs after
     * completion.
     */
    private void addInventory(Inventory inventory) {
        if (inventory == null) return;

        // set new item
        String key = FirebaseDatabase.getInstance().getReference("user-inventories")
                .child(getUid()).push().getKey();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/user-inventories/" + getUid() + "/" + key, inventory.toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                .addOnCompleteListener(CaseActivity.this, task -> finishOpenCase());
    }

    private void showNewRank(Rank rank) {
        // The rank message stays on screen for 5000 ms.
        showSnackBar(getString(R.string.new_rank_message, rank.name),
                SNACK_BAR_TYPE_SUCCESS, 5000);
    }

    /**
     * The counter is compared before tryToShowRateUsDialog, so below the threshold the dialog is
     * never tried, e.g. 49 goes straight to the interstitial; at 50 or more the interstitial
     * appears only when the dialog was not shown.
     */
    private void finishOpenCase() {
        // try show rate us, if failure, then show interstitial
        boolean isRateUsShowing = getPrefs().getCasesCountForRateUs() >= CASES_COUNT_FOR_RATE_US
                && tryToShowRateUsDialog();
        if (!isRateUsShowing) {
            showInterstitial();
        }
    }

    @Override
    protected boolean isInitAd() {
        return true;
    }

    /**
     * Runs, on a background thread, 10000 single-item draws per case and sums item prices minus
     * the case price; e.g. a case at 2.50 whose items average 2.30 ends near -2000. Results are
     * logged on the main thread, with the time as whole seconds from integer division.
     */
    private void casesPriceTest() {
        // DEBUG special code for testing open case

        final Handler handler = new Handler();
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Case> cases = FileTools.getCases();
                List<WeaponType> types = FileTools.getWeaponTypes();
                List<CaseConfig> cfgs = FileTools.getConfig();
                List<WeaponState> states = FileTools.getStates();
                List<WeaponQuality> quals = FileTools.getWeaponQualities();
                Random random = new Random(System.currentTimeMillis());
                for (final Case cs : cases) {
                    final long start = System.currentTimeMillis();
                    float balance = 0;
                    for (int i = 0; i < 10000; i++) {
                        List<Inventory> inventories = CasesAppTools.generateRandomListByCase(1,
                                cs.id, cases, types, cfgs, states, quals, random);
                        balance -= cs.price;
                        balance += inventories.get(0).price;
                    }

                    final long end = System.currentTimeMillis();
                    final float finalBalance = balance;
                    handler.post(() -> Log.d(TAG, "Case " + cs.name + " id " + cs.id + " balance :"
                            + finalBalance + " time: " + (end - start) / 1000));
                }
            }
        });
        th.start();
    }
}
