/*
 * Drives the jackpot screen's three UI states on one inflated layout: choosing items, a
 * ready-to-start list with item count and total value, and a horizontal roulette of players.
 * Callers switch states through the init methods, and each one toggles panel and button visibility
 * and rewrites the shared text views. Once a round ends, isWasEnd is set, and from then on
 * initWaiting and setRemainingTime use the text views differently. Two adapters live here. One
 * fills the item list using type and quality lookups, and the other sizes the roulette row and
 * fills it with player images.
 */
package com.evraro.caseopener3.fragment.jackpot;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.BaseSimpleAdapter;
import com.evraro.caseopener3.adapter.ScrollListener;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.views.recyclerview.SmoothLayoutManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class JackpotViewHolder {

    View mStartPanel;
    View mInfoPanel;

    View mRoulettePanel;

    TextView mTextChance;
    TextView mTextWeaponCount;
    TextView mTextTotalMoney;

    TextView mButtonAdd;
    TextView mButtonStart;
    TextView mButtonSettings;
    ListView mWeaponList;

    RecyclerView mUsersRoll;
    RecycleJUsersAdapter mUserRollAdapter;

    JackpotItemsAdapter mWeaponsAdapter;

    /**
     * Formats a remaining duration in milliseconds as minutes and seconds in UTC. Hours do not
     * appear, so 95,000 ms shows 01:35 and 3,700,000 ms (1 h 1 min 40 s) shows 01:40.
     */
    private final DateFormat mTimerFormat = new SimpleDateFormat("mm:ss");

    /**
     * Set by initWinState and not cleared anywhere in this class. Once true, initWaiting keeps the
     * result text and setRemainingTime writes the timer to the total-money line instead of the
     * count line.
     */
    boolean isWasEnd = false;

    protected JackpotViewHolder(View rootView, Context context) {
        // The countdown is a duration, not a clock time: formatted in UTC, no zone offset shifts it.
        mTimerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mStartPanel = rootView.findViewById(R.id.start_panel);
        mInfoPanel = rootView.findViewById(R.id.info_panel);
        mRoulettePanel = rootView.findViewById(R.id.roulette_panel);
        mTextChance = (TextView) rootView.findViewById(R.id.text_jackpot_chance);
        mTextWeaponCount = (TextView) rootView.findViewById(R.id.text_gun_count);
        mTextTotalMoney = (TextView) rootView.findViewById(R.id.text_total_money);

        mButtonAdd = (TextView) rootView.findViewById(R.id.button_add);
        mButtonStart = (TextView) rootView.findViewById(R.id.button_start);
        mButtonSettings = (TextView) rootView.findViewById(R.id.button_settings);

        mWeaponList = (ListView) rootView.findViewById(R.id.list_items);

        mUsersRoll = (RecyclerView) rootView.findViewById(R.id.row_users);
        mUsersRoll.setClickable(false);
        // The row is horizontal and not reversed, so item 0 starts at the left and
        // smoothScrollToPosition moves toward higher indices.
        mUsersRoll.setLayoutManager(new SmoothLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Empty state: only the add button shows, and the two text lines carry prompts instead of
     * count and money. initWinState and initWaiting both build on this layout.
     */
    protected void initForChoiceInventory() {
        mInfoPanel.setVisibility(View.VISIBLE);
        mRoulettePanel.setVisibility(View.GONE);
        mTextChance.setVisibility(View.INVISIBLE);
        mTextWeaponCount.setText(R.string.jackpot_message_ready);
        mTextTotalMoney.setText(R.string.jackpot_message_click_add_items);
        mButtonAdd.setVisibility(View.VISIBLE);
        mButtonStart.setVisibility(View.INVISIBLE);
        mButtonSettings.setVisibility(View.INVISIBLE);
        mWeaponList.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the chosen inventory with start and settings buttons. The list adapter is rebuilt from
     * the given maps on every call, and count and total both come from the same list. For example,
     * 3 items priced 1.5, 2 and 0.25 show 3/50 and 5.75 in the total pattern.
     */
    protected void initForStart(Context context,
                                Map<Long, WeaponType> weaponTypes,
                                Map<Long, WeaponQuality> weaponQualityMap,
                                List<Inventory> inventories) {
        mInfoPanel.setVisibility(View.VISIBLE);
        mRoulettePanel.setVisibility(View.GONE);
        mTextChance.setVisibility(View.INVISIBLE);
        mButtonStart.setVisibility(View.VISIBLE);
        mButtonSettings.setVisibility(View.VISIBLE);
        mWeaponsAdapter = new JackpotItemsAdapter(context, weaponTypes, weaponQualityMap, inventories);
        mWeaponList.setVisibility(View.VISIBLE);
        mWeaponList.setAdapter(mWeaponsAdapter);

        setWeaponCount(inventories.size());
        setTotalMoney(calcTotalMoney(inventories));
    }

    /**
     * Hides the info panel, shows the roulette, then scrolls toward position 40. Old scroll
     * listeners are cleared first, so a listener from an earlier round does not stack with the new
     * one.
     */
    protected void initAndStartRolling(List<JackpotFragmentModel.JUser> jUsers, ScrollListener scrollListener) {
        mInfoPanel.setVisibility(View.INVISIBLE);
        mRoulettePanel.setVisibility(View.VISIBLE);

        mUserRollAdapter = new RecycleJUsersAdapter(jUsers, mUsersRoll.getContext().getResources().getDisplayMetrics());
        // The row height is set to the same size the adapter uses for each item's width.
        mUsersRoll.getLayoutParams().height = mUserRollAdapter.mItemSize;
        mUsersRoll.setAdapter(mUserRollAdapter);

        mUsersRoll.clearOnScrollListeners();
        mUsersRoll.addOnScrollListener(scrollListener);

        // Posted to the view's message queue, so the scroll runs after this call returns, once the
        // new adapter and height can be laid out.
        mUsersRoll.post(new Runnable() {
            @Override
            public void run() {
                mUsersRoll.smoothScrollToPosition(40);
            }
        });
    }

    /**
     * Ends a round: resets to the choice layout, marks isWasEnd, and replaces the ready message
     * with a win or lost message. The add button stays visible from initForChoiceInventory.
     */
    protected void initWinState(boolean isWin) {
        initForChoiceInventory();

        isWasEnd = true;

        int textValueId = isWin ? R.string.jackpot_win : R.string.jackpot_wasted;
        mTextWeaponCount.setText(textValueId);
    }

    /**
     * Hides every button. Before any round has ended it first resets to the choice layout. After
     * one has ended it keeps the win or lost text that initWinState wrote.
     */
    protected void initWaiting() {
        if (!isWasEnd) {
            initForChoiceInventory();
        }
        mButtonAdd.setVisibility(View.INVISIBLE);
        mButtonStart.setVisibility(View.INVISIBLE);
        mButtonSettings.setVisibility(View.INVISIBLE);
    }

    /**
     * A plain float sum of item prices; an empty list gives 0.
     */
    protected float calcTotalMoney(List<Inventory> inventories) {
        float totalMoney = 0;

        for (Inventory item : inventories) {
            totalMoney += item.price;
        }

        return totalMoney;
    }

    protected void setTotalMoney(float totalMoney) {
        Context context = mTextTotalMoney.getContext();

        // Two decimals in the device locale, so 12.5 becomes 12.50, or 12,50 where a comma is the
        // decimal mark.
        String moneyPart = String.format(Locale.getDefault(), "%.2f", totalMoney);
        String text = context.getString(R.string.jackpot_total_money_pattern, moneyPart);

        mTextTotalMoney.setText(text);
    }

    /**
     * Both init methods hide the chance text, so it appears only once a chance is set. The int
     * goes into the string resource unchanged, so 25 fills the pattern with 25.
     */
    protected void setChance(int chance) {
        mTextChance.setVisibility(View.VISIBLE);

        Context context = mTextChance.getContext();

        String chance_str = "" + chance;

        String text = context.getString(R.string.jackpot_your_chance, chance_str);

        mTextChance.setText(text);
    }

    /**
     * Before a round ends, the count line shows the timer and the money line shows a next-jackpot
     * label. After it ends, the count line keeps the win or lost text and the money line shows the
     * timer.
     */
    protected void setRemainingTime(long millis) {
        if (!isWasEnd) {
            mTextTotalMoney.setText(R.string.jackpot_next_jackpot);
        }

        TextView view = isWasEnd ? mTextTotalMoney : mTextWeaponCount;

        view.setText(mTimerFormat.format(new Date(millis)));
    }

    protected void setWeaponCount(int weaponCount) {
        // Uses a fixed denominator of 50, so 7 items show 7/50.
        mTextWeaponCount.setText(weaponCount + "/50");
    }

    public static class RecycleJUsersAdapter extends RecyclerView.Adapter<RecycleJUsersAdapter.Holder> {

        private List<JackpotFragmentModel.JUser> mUsers;
        private int mItemSize = 0;

        RecycleJUsersAdapter(List<JackpotFragmentModel.JUser> jUsers, DisplayMetrics displayMetrics) {
            this.mUsers = jUsers;

            // Item size is the display width divided by 3.5 and rounded, so a 1080 px wide display
            // gives round(308.57) = 309 px.
            mItemSize = Math.round(displayMetrics.widthPixels / 3.5f);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            // Inflated against the parent without attaching it, so the view gets RecyclerView
            // layout params that the width line below can resize.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_user_item, parent, false);

            Holder holder = new Holder(view);

            view.getLayoutParams().width = mItemSize;

            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Reads the player at this adapter position from the list passed to the constructor,
            // which is kept without copying.
            final JackpotFragmentModel.JUser user = mUsers.get(position);

            holder.inject(user, position);
        }

        @Override
        public int getItemCount() {
            return mUsers.size();
        }

        static class Holder extends RecyclerView.ViewHolder {

            ImageView image;
            TextView text;

            Holder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                text = (TextView) itemView.findViewById(R.id.text);
            }

            /**
             * Loads only the player's image into the image view through Glide, which replaces any
             * earlier request on a recycled holder.
             */
            void inject(JackpotFragmentModel.JUser user, int idx) {
                Glide.with(image.getContext())
                        .load(user.imageId)
                        .into(image);
            }
        }
    }

    /**
     * Removes the roulette's scroll listeners, so the one passed to initAndStartRolling stops
     * getting callbacks.
     */
    public void clear() {
        mUsersRoll.clearOnScrollListeners();
    }

    /**
     * List adapter for the chosen inventory rows; each row's display data is resolved from the two
     * maps passed in.
     */
    public static class JackpotItemsAdapter extends BaseSimpleAdapter<Inventory> {

        private Map<Long, WeaponType> mWeaponTypeMap;
        private Map<Long, WeaponQuality> mWeaponQualityMap;

        public JackpotItemsAdapter(Context context, Map<Long, WeaponType> weaponTypeMap, Map<Long, WeaponQuality> weaponQualityMap, List<Inventory> objects) {
            super(context, R.layout.layout_jackpot_item, objects);

            mWeaponTypeMap = weaponTypeMap;
            mWeaponQualityMap = weaponQualityMap;
        }

        @Override
        protected BaseHolder<Inventory> createHolder(final View row) {
            return new BaseHolder<Inventory>() {

                View mark = row.findViewById(R.id.quality_mark);
                TextView name = (TextView) row.findViewById(R.id.item_name);
                TextView price = (TextView) row.findViewById(R.id.item_price);

                @Override
                public void inject(Inventory item) {
                    WeaponType weaponType = mWeaponTypeMap.get(item.gunTypeId);
                    WeaponQuality weaponQuality = mWeaponQualityMap.get(item.gunTypeId);
                    mark.setBackgroundColor(Color.parseColor(weaponQuality.mainHexColor));
                    name.setText(weaponType.name);
                    price.setText(String.format("$%.2f", item.price));
                }
            };
        }
    }
}
