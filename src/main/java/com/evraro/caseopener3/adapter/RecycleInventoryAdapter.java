/*
 * Feeds a strip of weapons to a RecyclerView. getItemCount reports mLength, which can be larger
 * than the list, and onBindViewHolder wraps positions back into the list so the items repeat end
 * to end. In roll mode, set through isRoll before any views are created, each item gets a fixed
 * width and height. Yellow-quality items are masked with a placeholder unless
 * isShowRareItems(true) is set.
 */
package com.evraro.caseopener3.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.List;
import java.util.Map;

public class RecycleInventoryAdapter extends RecyclerView.Adapter<RecycleInventoryAdapter.Holder> {
    private final String TAG = "TAG_" + getClass().getSimpleName();

    private boolean isShowRareItems = false;

    private List<Inventory> mWeapons;

    /**
     * Item count reported to the RecyclerView; it may exceed mWeapons.size() to repeat the list,
     * which then must not be empty, since bind subtracts the size.
     */
    private int mLength;

    private int layoutResId;

    private boolean isRoll = false;
    private int mItemSize = 0;
    private int mRollHeight = 0;

    private Map<Long, WeaponType> mWeaponTypeMap;
    private Map<Long, WeaponQuality> mWeaponQualityMap;

    public RecycleInventoryAdapter(
            Map<Long, WeaponType> weaponTypeMap,
            Map<Long, WeaponQuality> weaponQualityMap, List<Inventory> inventories, int length) {
        mWeaponTypeMap = weaponTypeMap;
        mWeaponQualityMap = weaponQualityMap;
        mWeapons = inventories;
        mLength = length;
        layoutResId = R.layout.layout_gun_item;

    }

    public void isShowRareItems(boolean isShow) {
        isShowRareItems = isShow;
    }

    public void isRoll(boolean isRoll, DisplayMetrics metrics) {
        this.isRoll = isRoll;
        // Fits three and a half items across the screen: a width of 1080 gives 309 pixels per item
        // and a height of 247.
        mItemSize = Math.round(metrics.widthPixels / 3.5F);
        mRollHeight = Math.round(mItemSize * 0.8F);
    }

    public int getRollHeight() {
        return mRollHeight;
    }

    /**
     * add, remove and clear reset mLength to the real size, which ends any wrap-around. Ending one
     * changes more than the one item, so the whole strip is reported changed then.
     */
    public void add(Inventory inventory) {
        boolean isWrapped = mLength != mWeapons.size();
        mWeapons.add(inventory);
        mLength = mWeapons.size();

        if (isWrapped)
            notifyDataSetChanged();
        else
            notifyItemInserted(mWeapons.size() - 1);
    }

    /**
     * An index outside the list returns null and changes nothing.
     */
    public Inventory remove(int index) {
        if (index < 0)
            return null;

        if (index >= mWeapons.size())
            return null;

        boolean isWrapped = mLength != mWeapons.size();
        Inventory removed = mWeapons.remove(index);

        mLength = mWeapons.size();

        if (isWrapped)
            notifyDataSetChanged();
        else
            notifyItemRemoved(index);

        return removed;
    }

    public void clear() {
        mWeapons.clear();
        mLength = mWeapons.size();
        notifyDataSetChanged();
    }

    public void updateInventory(List<Inventory> inventory) {
        mWeapons.clear();
        mWeapons.addAll(inventory);
        mLength = mWeapons.size();

        notifyDataSetChanged();
    }

    /**
     * A length larger than the list makes the strip repeat the items, for example 10 items shown
     * as 50.
     */
    public void updateInventory(List<Inventory> inventory, int length) {
        mWeapons.clear();
        mWeapons.addAll(inventory);
        mLength = length;

        notifyDataSetChanged();
    }

    /**
     * Indexes the list directly, so a position from a repeated strip must first be reduced below
     * the list size by the caller.
     */
    public Inventory getItem(int position) {
        return mWeapons.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        Holder holder = new Holder(v);
        if (isRoll) {
            // Only views created after isRoll(true) get these sizes; earlier ones keep the
            // layout's own.
            v.getLayoutParams().width = mItemSize;
            holder.mainContent.getLayoutParams().height = mRollHeight;
        }
        holder.title.setLines(2);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Reduces a position beyond the list modulo its size: with 10 items, position 23 becomes
        // 13 and then 3.
        while (position >= mWeapons.size()) {
            position -= mWeapons.size();
        }
        holder.inject(mWeapons.get(position));
    }

    @Override
    public int getItemCount() {
        return mLength;
    }


    class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView back;
        TextView title;
        View statTrack;
        View mainContent;

        Holder(View itemView) {
            super(itemView);
            mainContent = itemView.findViewById(R.id.main_content);
            back = (ImageView) itemView.findViewById(R.id.back);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.text);
            statTrack = itemView.findViewById(R.id.stattrack);
        }

        void inject(Inventory inventory) {
            if (inventory == null)
                return;

            WeaponType weaponType = mWeaponTypeMap.get(inventory.gunTypeId);
            // Quality is looked up by the weapon type's id, not by the inventory item's own
            // qualityId.
            WeaponQuality weaponQuality = mWeaponQualityMap.get(weaponType.id);

            String image, name;
            image = weaponType.image;
            name = weaponType.name;
            // Yellow quality is still detected from the item's qualityId, so a masked item keeps
            // its real quality color behind the placeholder.
            if (inventory.qualityId == WeaponQuality.ID_YELLOW && !isShowRareItems) {
                image = "rare.png";
                name = "Special | Rare Item";
            }

            ImageProvider.getInstance().show(this.image.getContext(), image, ImageProvider.TYPE_WEAPONS, this.image);
            // Joins the name into one spaced line, which the title wraps within its two lines.
            title.setText(name.replace(" | ", " "));

            // Tints the back image with the quality's hex color; SRC_ATOP keeps the image's
            // transparent areas clear.
            int backColor = Color.parseColor(weaponQuality.mainHexColor);
            back.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
