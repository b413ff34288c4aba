/*
 * Shows jackpot users in a roll using the gun item layout, each item sized from the screen width
 * at construction time. Binding passes each user's icon path and name to JUserViewHolder.
 */
package com.evraro.caseopener3.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.adapter.viewholders.JUserViewHolder;
import com.evraro.caseopener3.model.jackpot.JUser;

import java.util.List;

public class RecycleJUserAdapter extends RecyclerView.Adapter<JUserViewHolder> {
    /**
     * Read directly on every bind, so a caller that changes this list must notify the adapter
     * itself.
     */
    List<JUser> users;

    int mItemSize = 0;
    int mRollHeight = 0;

    public RecycleJUserAdapter(@NonNull List<JUser> users, DisplayMetrics metrics) {
        this.users = users;

        // Same sizing as the inventory roll: a 1080-pixel screen gives 309-pixel items with a
        // 247-pixel content height.
        mItemSize = Math.round(metrics.widthPixels / 3.5F);
        mRollHeight = Math.round(mItemSize * 0.8F);
    }

    public int getRollHeight() {
        return mRollHeight;
    }

    @Override
    public JUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gun_item,
                parent, false);
        JUserViewHolder jUserViewHolder = new JUserViewHolder(view);
        view.getLayoutParams().width = mItemSize;
        jUserViewHolder.mainContent.getLayoutParams().height = mRollHeight;
        // Usernames get one line, where weapon titles get two.
        jUserViewHolder.textView.setLines(1);
        return jUserViewHolder;
    }

    @Override
    public void onBindViewHolder(JUserViewHolder holder, int position) {
        JUser user = users.get(position);
        holder.bindJUser(user.iconPath, user.username);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
