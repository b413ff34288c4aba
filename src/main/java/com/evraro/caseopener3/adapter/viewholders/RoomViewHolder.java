/*
 * RecyclerView holder for a jackpot room row. bindRoom shows the room name, an occupancy count and
 * the bank amount. bindOnlyName shows just a name and hides the other two fields. Each method sets
 * those fields' visibility, so a recycled holder switches cleanly between the two forms.
 */
package com.evraro.caseopener3.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.jackpot.Room;

import java.util.Locale;

public class RoomViewHolder extends RecyclerView.ViewHolder {

    private TextView roomNumberView;
    private TextView usersCountView;
    private TextView bankView;

    public RoomViewHolder(View itemView) {
        super(itemView);
        // Makes the whole row clickable.
        itemView.setClickable(true);

        roomNumberView = (TextView) itemView.findViewById(R.id.text_room_number);
        usersCountView = (TextView) itemView.findViewById(R.id.text_users);
        bankView = (TextView) itemView.findViewById(R.id.text_bank);
    }

    public void bindOnlyName(String name) {
        roomNumberView.setText(name);

        usersCountView.setVisibility(View.GONE);
        bankView.setVisibility(View.GONE);
    }

    public void bindRoom(Room r) {
        roomNumberView.setText(r.name);
        // Shows occupancy as current over maximum, for example 3 users of 8 gives "3/8".
        usersCountView.setText(r.userCount + "/" + r.maxUserCount);
        bankView.setText(formatMoney(r.bank));

        usersCountView.setVisibility(View.VISIBLE);
        bankView.setVisibility(View.VISIBLE);
    }


    public static String formatMoney(final float money) {
        // A null Locale means no localization, so the decimal separator is always a point. For
        // example, 12.5f becomes "12.50$".
        return String.format((Locale) null, "%.2f$", money);
    }
}
