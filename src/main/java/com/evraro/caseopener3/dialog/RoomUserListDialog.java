/*
 * Lists users in a title-less dialog whose OK button cancels it, showing a name, a chance and a
 * bank amount per user. updateUserList replaces both the user list and a map from user key to a
 * (bank, chance) pair. The ArrayAdapter built in getView then draws each row by looking up the
 * user's key in that map. getView runs from the constructor, so the adapter exists before any
 * update can reach it.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.jackpot.JUser;
import com.evraro.caseopener3.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomUserListDialog extends Dialog {

    Map<String, Pair<Float, Float>> mChancesMap = new HashMap<>();
    List<JUser> mUserList = new ArrayList<>();

    ListView mUsersListView;
    ArrayAdapter<JUser> mListAdapter;

    public RoomUserListDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
    }

    /**
     * The map is refilled before the adapter, so rows redrawn by the adapter's change
     * notifications read the new values. ArrayAdapter's clear and addAll notify the list by
     * default.
     */
    public void updateUserList(List<JUser> users, Map<String, Pair<Float, Float>> chancesMap) {
        mUserList.clear();
        mUserList.addAll(users);
        mChancesMap.clear();
        mChancesMap.putAll(chancesMap);
        mListAdapter.clear();
        mListAdapter.addAll(users);

    }

    View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple_list, null);
        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomUserListDialog.this.cancel();
            }
        });
        mUsersListView = view.findViewById(R.id.list_view);

        mListAdapter = new ArrayAdapter<JUser>(getContext(), R.layout.layout_room_item) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view;
                Holder holder;
                // A new row is inflated, with a Holder stored in its tag, only when there is no
                // view to reuse. Otherwise the cached Holder is read back, so findViewById runs
                // once per row view rather than once per bind.
                if (convertView == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_item, parent, false);
                    holder = new Holder(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (Holder) view.getTag();
                }
                JUser user = getItem(position);
                // The pair is read as (bank, chance). A user whose key is absent from the map
                // shows 0 in both columns rather than failing.
                Pair<Float, Float> bankChance = mChancesMap.get(user.key);
                final float chance = bankChance != null ? bankChance.second : 0;
                final float bank = bankChance != null ? bankChance.first : 0;
                holder.userNameView.setText(user.username);
                holder.chanceView.setText("%" + StringUtils.formatPercent(chance));
                holder.bankView.setText(StringUtils.formatMoney(bank));
                return view;
            }

            // Holds the row's three text views. The ids are those of the room-item layout, which
            // this adapter reuses for user rows, so text_room_number carries the user name.
            class Holder {
                TextView userNameView ;
                TextView chanceView ;
                TextView bankView ;

                Holder(View view) {
                    userNameView = view.findViewById(R.id.text_room_number);
                    chanceView = view.findViewById(R.id.text_users);
                    bankView = view.findViewById(R.id.text_bank);
                }
            };
        };
        mUsersListView.setAdapter(mListAdapter);
        return view;
    }
}
