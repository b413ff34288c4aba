/*
 * Runs the screen for one jackpot room. onCreate builds the views and creates a RoomPresenter. It
 * then asks the presenter either to create a room from a Room parcel and inventory keys, or to
 * show an existing room by key, depending on the intent action. From then on the presenter drives
 * the screen through the JackpotMVP.View callbacks: counters, timer, a Firebase-backed list of
 * staked weapons, a sliding inventory picker and a horizontal roll that picks the winner. The
 * activity result starts as RC_UNKNOWN and becomes RC_WIN only when the presenter reports that
 * this user won. onStop always calls finish, so the screen never outlives going to the background.
 */
package com.evraro.caseopener3.activity.jackpot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.adapter.RecycleJUserAdapter;
import com.evraro.caseopener3.adapter.ScrollListener;
import com.evraro.caseopener3.adapter.viewholders.JackpotInventoryViewHolder;
import com.evraro.caseopener3.model.jackpot.JInventory;
import com.evraro.caseopener3.model.jackpot.JUser;
import com.evraro.caseopener3.model.jackpot.Room;
import com.evraro.caseopener3.tools.StringUtils;
import com.evraro.caseopener3.views.ChoiceInventoryView;
import com.evraro.caseopener3.views.SmallToolbar;
import com.evraro.caseopener3.views.recyclerview.SmoothLayoutManager;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.List;

public class RoomActivity extends BaseActivity implements JackpotMVP.View {
    /**
     * ACTION_CREATE reads EXTRA_ROOM_MODEL and EXTRA_INVENTORY_KEYS, while ACTION_SEE reads only
     * EXTRA_ROOM_KEY.
     */
    public static final String EXTRA_ROOM_MODEL = "EXTRA_ROOM_MODEL",
            EXTRA_ROOM_KEY = "EXTRA_ROOM_KEY",
            EXTRA_INVENTORY_KEYS = "EXTRA_INVENTORY_KEYS",
            ACTION_CREATE = "ACTION_CREATE",
            ACTION_SEE = "ACTION_SEE";

    /**
     * onCreate sets RC_UNKNOWN as the result, and only the roll-stop callback replaces it with
     * RC_WIN.
     */
    public static final int RC_WIN = 28;
    public static final int RC_UNKNOWN = 29;

    /**
     * Length in milliseconds of both the slide-in and the slide-out of the choice panel.
     */
    static final int CHOICE_INV_ANIM_DURATION = 500;

    SmallToolbar mSmallToolbar;
    TextView mWeaponsView, mUsersView, mBankView, mBtnJoinChance, mBtnLeave, mTimerView;
    CircularMusicProgressBar mTimerProgress, mWeaponsProgress, mUsersProgress;
    RecyclerView mWeaponsList;
    RecyclerView mResultRoll;
    View mRollCenterView, mMainInfoPanel, mRollPanel, mTimerIcon;
    LinearLayoutManager mWeaponsLayoutManager;
    ChoiceInventoryView mChoiceInventoryView;
    /**
     * Stops show and hide from running twice in a row. It also keeps updateRoom from making the
     * bank text visible while the panel covers it.
     */
    boolean isShownChoiceInventory = false;
    /**
     * Set when the roll stops, so that onStop collects the result through the presenter before
     * finishing.
     */
    boolean isRollFinished = false;

    JackpotMVP.Presenter mPresenter;

    FirebaseRecyclerAdapter<JInventory, JackpotInventoryViewHolder> mWeaponsAdapter;
    RecycleJUserAdapter mResultAdapter;
    SmoothLayoutManager mResultLayoutManager;

    @Override
    protected boolean isInitAd() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_room);

        findViews();
        // The presenter must exist before the toolbar listener is added and before
        // updateJoinButton runs, because the CHANCE state reads mPresenter.getPercent().
        mPresenter = new RoomPresenter(this);
        mPresenter.setView(this);
        mSmallToolbar.addOnSmallToolbarClickListener(mPresenter);
        // Passing null puts the screen in its placeholder state, with users, bank and join button
        // hidden until the presenter supplies a real room.
        updateRoom(null);

        setMainLayoutForSnack(findViewById(R.id.layout_content));

        Intent intent = getIntent();
        // The value -1 matches no case in updateJoinButton, so an unknown action leaves the button
        // invisible as set by updateRoom(null).
        int joinState = -1;
        if (ACTION_CREATE.equals(intent.getAction())) {
            final Room room = intent.getParcelableExtra(EXTRA_ROOM_MODEL);
            final ArrayList<String> invList = intent.getStringArrayListExtra(EXTRA_INVENTORY_KEYS);
            mPresenter.createRoom(room, invList);
            // The creator joins with the inventory keys passed in, so the button shows their
            // chance right away.
            joinState = RoomPresenter.BTN_STATE_CHANCE;
        } else if (ACTION_SEE.equals(intent.getAction())) {
            final String roomKey = intent.getStringExtra(EXTRA_ROOM_KEY);
            mPresenter.showRoom(roomKey);
            joinState = RoomPresenter.BTN_STATE_NONE;
        }
        updateJoinButton(joinState);

        setResult(RC_UNKNOWN);
    }

    void findViews() {
        mSmallToolbar = (SmallToolbar) findViewById(R.id.toolbar);
        // Left empty until updateRoom puts the room name here.
        mSmallToolbar.setCategoryText("");
        mSmallToolbar.setLeftButtonState(SmallToolbar.LB_BACK);
        mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);

        mTimerProgress = (CircularMusicProgressBar) findViewById(R.id.timer_progress);
        mTimerView = (TextView) findViewById(R.id.timer_progress_text);
        mTimerIcon = findViewById(R.id.timer_icon);
        // The timer stays hidden until updateTimerState receives a non-negative time.
        mTimerProgress.setVisibility(View.INVISIBLE);
        mTimerView.setVisibility(View.INVISIBLE);
        mTimerIcon.setVisibility(View.INVISIBLE);

        mWeaponsProgress = (CircularMusicProgressBar) findViewById(R.id.guns_progress);
        mUsersProgress = (CircularMusicProgressBar) findViewById(R.id.user_progress);
        mUsersProgress.setOnClickListener(view -> {
            if (mPresenter != null) {
                mPresenter.showUserList();
            }
        });
        mWeaponsView = (TextView) findViewById(R.id.guns_progress_text);
        mUsersView = (TextView) findViewById(R.id.user_progress_text);
        mBankView = (TextView) findViewById(R.id.bank_text);

        mBtnJoinChance = (TextView) findViewById(R.id.button_join_chance);
        mBtnJoinChance.setOnClickListener(view -> {
            if (mPresenter != null) {
                mPresenter.onClickBtnJoin();
            }
        });

        mBtnLeave = (TextView) findViewById(R.id.button_leave);
        mBtnLeave.setVisibility(View.GONE);
        mBtnLeave.setOnClickListener(view -> mPresenter.leaveRoom());

        mChoiceInventoryView = (ChoiceInventoryView) findViewById(R.id.choiceInventoryView);
        mChoiceInventoryView.findViews();

        mWeaponsLayoutManager = new LinearLayoutManager(this);
        // With reverse layout and stack from end, item 0 sits at the bottom and the list fills
        // upward from the bottom edge.
        mWeaponsLayoutManager.setReverseLayout(true);
        mWeaponsLayoutManager.setStackFromEnd(true);
        mWeaponsList = (RecyclerView) findViewById(R.id.inventory_list);
        mWeaponsList.setLayoutManager(mWeaponsLayoutManager);

        mMainInfoPanel = findViewById(R.id.main_info_panel);
        mRollPanel = findViewById(R.id.roulette_panel);
        mResultLayoutManager = new SmoothLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mResultLayoutManager.setRandomOffset(false);
        mRollCenterView = findViewById(R.id.center);
        mResultRoll = (RecyclerView) findViewById(R.id.user_roll);
        mResultRoll.setClickable(false);
        mResultRoll.setLayoutManager(mResultLayoutManager);
    }

    @Override
    public void updateRoom(Room room) {
        // A null room hides the room-specific widgets and shows only the guns label.
        if (room == null) {
            mWeaponsView.setText(R.string.jackpot_guns);
            mUsersView.setVisibility(View.INVISIBLE);
            mBankView.setVisibility(View.INVISIBLE);
            mBtnJoinChance.setVisibility(View.INVISIBLE);
        } else {
            // Clears any animation left on the timer ring once real room data arrives.
            stopAnim(mTimerProgress);
            mSmallToolbar.setCategoryText(room.name);
            mUsersView.setVisibility(View.VISIBLE);
            mBtnJoinChance.setVisibility(View.VISIBLE);
            // While the choice panel is open, the bank text stays hidden; hideChoiceInventory
            // brings it back.
            if (!isShownChoiceInventory) {
                mBankView.setVisibility(View.VISIBLE);
            }
            // A maximum of zero is treated as not known yet: the ring flickers instead of dividing
            // by zero. For example, 3 of 12 gives 3f/12*100 = 25, and the float cast keeps integer
            // division from giving 0.
            if (room.maxWeaponCount > 0) {
                mWeaponsProgress.setValue((float) room.weaponCount / room.maxWeaponCount * 100f);
                mWeaponsView.setText(getString(R.string.jackpot_guns) + "\n" + room.weaponCount + "/"
                        + room.maxWeaponCount);
                stopAnim(mWeaponsProgress);
            } else {
                startAnimFlicker(mWeaponsProgress);
            }
            // Same rule as the weapons ring: 4 of 10 users fills the ring to 40. A maximum of zero
            // starts the flicker instead.
            if (room.maxUserCount > 0) {
                mUsersProgress.setValue((float) room.userCount / room.maxUserCount * 100f);
                mUsersView.setText(room.userCount + "/" + room.maxUserCount);
                stopAnim(mUsersProgress);
            } else {
                startAnimFlicker(mUsersProgress);
            }
            mBankView.setText(getString(R.string.jackpot_bank) + " " + StringUtils.formatMoney
                    (room.bank));
        }
    }

    @Override
    public void updateJoinButton(int state) {
        // Any value not listed here, such as -1, leaves the button unchanged.
        switch (state) {
            case RoomPresenter.BTN_STATE_NONE:
                mBtnJoinChance.setVisibility(View.INVISIBLE);
                break;
            case RoomPresenter.BTN_STATE_JOIN:
                mBtnJoinChance.setVisibility(View.VISIBLE);
                mBtnJoinChance.setText(R.string.jackpot_join);
                break;
            case RoomPresenter.BTN_STATE_CHANCE:
                mBtnJoinChance.setVisibility(View.VISIBLE);
                // The label is the chance text followed by the presenter's current percent,
                // formatted by StringUtils.
                mBtnJoinChance.setText(getString(R.string.jackpot_chance)
                        + StringUtils.formatPercent(mPresenter.getPercent()));
                break;
        }
    }

    @Override
    public void updateTimerState(int time, float progress) {
        // A negative time hides the icon, text and ring, but the text and progress values are
        // still written.
        int visible = time >= 0 ? View.VISIBLE : View.INVISIBLE;
        mTimerView.setVisibility(visible);
        mTimerProgress.setVisibility(visible);
        mTimerIcon.setVisibility(visible);
        mTimerView.setText(StringUtils.formatSeconds(time));
        mTimerProgress.setValue(progress);
    }

    @Override
    public void initInventoryList(Query query) {
        // Each call builds a new FirebaseUI adapter from the presenter's query, and rows update
        // live as the query's data changes.
        mWeaponsAdapter = new FirebaseRecyclerAdapter<JInventory, JackpotInventoryViewHolder>(
                new FirebaseRecyclerOptions.Builder<JInventory>()
                        .setQuery(query, JInventory.class).build()) {
            @Override
            protected void onBindViewHolder(JackpotInventoryViewHolder holder, int position,
                                            JInventory inventory) {
                // The colour comes from the quality and the name from the type, both looked up
                // through the presenter by gunTypeId.
                holder.bindInventory(mPresenter.getQuality(inventory.gunTypeId).mainHexColor,
                        mPresenter.getType(inventory.gunTypeId).name, inventory.ownerName,
                        inventory.price);
            }

            @Override
            public JackpotInventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_jackpot_inventory, parent, false);
                return new JackpotInventoryViewHolder(view);
            }
        };
        // The adapter receives no data until startListening is called; onStop calls the matching
        // stopListening.
        mWeaponsAdapter.startListening();
        mWeaponsList.setAdapter(mWeaponsAdapter);
    }

    @Override
    public void initChoiceInventory(ChoiceInventoryView.Initiator initiator) {
        mChoiceInventoryView.setInitiator(initiator);
    }

    @Override
    public void showUserRoll(final List<JUser> users) {
        stopAnim(mTimerProgress);
        // The roll stops five entries before the end of the list; for example, 40 users scroll to
        // position 35.
        final int scroll_position = users.size() - 5;
        mMainInfoPanel.setVisibility(View.INVISIBLE);
        mBankView.setVisibility(View.INVISIBLE);
        mRollPanel.setVisibility(View.VISIBLE);
        mResultAdapter = new RecycleJUserAdapter(users,
                getResources().getDisplayMetrics());
        // The centre marker is made as tall as one row of the roll, using the height the adapter
        // reports.
        mRollCenterView.getLayoutParams().height = mResultAdapter.getRollHeight();
        mResultRoll.setAdapter(mResultAdapter);
        // Drops listeners left by an earlier roll, so that only one stop handler is active.
        mResultRoll.clearOnScrollListeners();
        mResultRoll.addOnScrollListener(new ScrollListener() {
            @Override
            public void stopScroll(int position) {
                // The listener removes itself so the stop is handled only once, even if more
                // scroll events follow.
                mResultRoll.removeOnScrollListener(this);
                isRollFinished = true;
                // The button is shown again only if the presenter says this user takes part in the
                // roll.
                if (mPresenter.isThisContains()) {
                    mBtnJoinChance.setVisibility(View.VISIBLE);
                }
                // The stop position indexes the same users list given to the adapter. The winner's
                // key goes to the presenter, which returns whether this user won.
                String winnerPlayer = users.get(position).key;
                boolean thisWin = mPresenter.finishRoll(winnerPlayer);
                if (thisWin) {
                    setResult(RC_WIN);
                }
                mBtnJoinChance.setText(thisWin ? R.string.jackpot_win : R.string.jackpot_wasted);
                // From here on the button no longer joins; a click collects the result and exits.
                mBtnJoinChance.setOnClickListener(view -> mPresenter.getResultAndExit());
            }

            @Override
            public void playTick() {
            }
        });
        // Posting waits until the new adapter has been laid out before the smooth scroll starts.
        mResultRoll.post(() -> mResultRoll.smoothScrollToPosition(scroll_position));
    }

    @Override
    public void forceBack() {
        onBackPressed();
    }

    @Override
    public void showProgress() {
        showProgressDialog();
    }

    @Override
    public void hideProgress() {
        hideProgressDialog();
    }

    @Override
    public void showChoiceInventory() {
        // The early return keeps repeated calls from restarting the slide.
        if (isShownChoiceInventory) {
            return;
        }
        isShownChoiceInventory = true;
        mBankView.setVisibility(View.INVISIBLE);

        // The panel starts 1.5 times its width below its place; for example, a width of 400 gives
        // a start 600 px down, and it then slides up by that amount to rest at 0.
        final int offset = (int) (1.5 * mChoiceInventoryView.getWidth());
        mChoiceInventoryView.setVisibility(View.VISIBLE);
        mChoiceInventoryView.setTranslationY(offset);
        mChoiceInventoryView.animate()
                .translationYBy(-offset)
                .setDuration(CHOICE_INV_ANIM_DURATION);

        // The filter button is shown only while the picker is open; hideChoiceInventory sets it
        // back to none.
        mSmallToolbar.setRightButtonState(SmallToolbar.RB_FILTER);
    }

    @Override
    public void hideChoiceInventory() {
        if (!isShownChoiceInventory) {
            return;
        }
        isShownChoiceInventory = false;
        mBankView.setVisibility(View.VISIBLE);

        final int offset = (int) (1.5 * mChoiceInventoryView.getWidth());
        // After sliding out, the end listener resets the translation and hides the view. It then
        // clears itself, because showChoiceInventory reuses the same animator without setting a
        // listener and would otherwise hide the panel after showing it.
        mChoiceInventoryView.animate()
                .translationY(offset)
                .setDuration(CHOICE_INV_ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // reset props
                        mChoiceInventoryView.setTranslationY(0f);
                        mChoiceInventoryView.setVisibility(View.INVISIBLE);
                        mChoiceInventoryView.animate().setListener(null); // clear listener
                    }
                });

        mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);
    }

    @Override
    public void reFilterChoiceInventory() {
        if (mChoiceInventoryView != null) {
            mChoiceInventoryView.reFilterData();
        }
    }

    @Override
    public void showLeaveButton(boolean show) {
        mBtnLeave.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The two halves restart each other from their end callbacks, giving an endless fade from 1.0
     * to 0.2 and back every second. The loop runs until stopAnim clears the listener.
     */
    void startAnimFlicker(final View view) {
        final Animation anim1 = new AlphaAnimation(1.0f, 0.2f);
        final Animation anim2 = new AlphaAnimation(0.2f, 1.0f);
        anim1.setDuration(500);
        anim2.setDuration(500);
        anim1.setAnimationListener(new OnEndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(anim2);
            }
        });
        anim2.setAnimationListener(new OnEndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(anim1);
            }
        });
        view.startAnimation(anim1);
    }

    /**
     * The listener is cleared first because clearAnimation() and cancel() fire onAnimationEnd on a
     * started animation. With the listener still set, the flicker pair would restart itself.
     */
    void stopAnim(final View view) {
        final Animation anim = view.getAnimation();
        // Returns early if no animation is attached to the view.
        if (anim == null) {
            return;
        }
        anim.setAnimationListener(null);
        view.clearAnimation();
        anim.cancel();
        // Resetting returns the animation object to its start state after it is cancelled.
        anim.reset();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The presenter is told the join is cancelled after the base class has handled the back
        // press.
        mPresenter.setStateCancelJoin();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the join as cancelled first. If a roll already finished, the result is collected
        // before the Firebase listener stops and the activity finishes.
        mPresenter.setStateCancelJoin();
        if (isRollFinished) {
            mPresenter.getResultAndExit();
        }
        if (mWeaponsAdapter != null) {
            mWeaponsAdapter.stopListening();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the picker view and the presenter, then removes the toolbar listener that
        // onCreate added.
        if (mChoiceInventoryView != null) {
            mChoiceInventoryView.cleanup();
        }
        if (mPresenter != null) {
            mPresenter.cleanup();
            if (mSmallToolbar != null) {
                mSmallToolbar.removeOnSmallToolbarClickListener(mPresenter);
            }
        }
    }

    @Override
    public void handleDatabaseError(String error, DatabaseError de) {
        super.handleDatabaseError(error, de);
        // The base class handles the error first. The half-second delay on the presenter's main
        // handler lets that handling run before forceBack closes the room through onBackPressed.
        mPresenter.getMainHandler().postDelayed(() -> forceBack(), 500);
    }

    @Override
    protected void internetStatusChanged(@Nullable NetworkInfo info) {
        super.internetStatusChanged(info);
        // Any change that leaves no connection closes the room.
        if (!checkInternetConnection(false)) {
            forceBack();
        }
    }

    /**
     * Supplies empty start and repeat handlers, so the flicker listeners only need to implement
     * onAnimationEnd.
     */
    interface OnEndAnimationListener extends Animation.AnimationListener {
        @Override
        default void onAnimationStart(Animation animation) {
        }

        @Override
        default void onAnimationRepeat(Animation animation) {
        }
    }
}
