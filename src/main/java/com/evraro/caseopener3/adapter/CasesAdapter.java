/*
 * Lists cases in a ListView and, when a current rank is known, marks each case that needs a higher
 * rank. getView inflates the layout from getLayoutId and keeps a Holder in the view's tag. It then
 * calls inject, which looks up the case's required rank through minRanks and ranks and picks one
 * of the two Holder.inject overloads. Subclasses can swap the layout and the holder through the
 * protected hooks.
 */
package com.evraro.caseopener3.adapter;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.List;

public class CasesAdapter extends ArrayAdapter<Case> {
    private SparseArrayCompat<Long> minRanks;
    private Rank curRank;
    private List<Rank> ranks;

    /**
     * Leaves curRank null, so inject takes its early return and every case is shown unlocked.
     */
    public CasesAdapter(Context context, List<Case> list) {
        super(context, 0, list);
        minRanks = new SparseArrayCompat<>();
    }

    /**
     * minRanks maps a case id to a rank id, and ranks is the list that rank id is resolved
     * against.
     */
    public CasesAdapter(Context context, List<Case> list, SparseArrayCompat<Long> minRanks,
                        List<Rank> ranks, Rank curRank) {
        super(context, 0, list);
        this.minRanks = minRanks;
        this.curRank = curRank;
        this.ranks = ranks;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(getLayoutId(), parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        inject(holder, position);

        return convertView;
    }

    /**
     * Protected hook: a subclass can return its own Holder, for example one that finds extra views
     * in a custom layout.
     */
    protected Holder createHolder(View view) {
        return new Holder(view);
    }

    /**
     * Runs on every bind, including recycled rows, so it must always call one of the two
     * Holder.inject overloads to reset the overlay.
     */
    protected void inject(Holder holder, int position) {
        Case aCase = getItem(position);
        if (curRank == null) {
            holder.inject(aCase);
            return;
        }
        // minRanks is keyed by the case id narrowed to int, so case ids must fit in an int. A case
        // missing from it needs rank type 0, like case 28.
        Rank requiredRank = CasesAppTools.findRankById(ranks, minRanks.get((int) aCase.id, 0L));
        // Ranks compare by type. A case is unlocked when the current type is at least the required
        // one; an unknown required rank goes to the holder, which shows the case unlocked.
        if (requiredRank != null && curRank.type >= requiredRank.type) {
            holder.inject(aCase);
        } else {
            holder.inject(aCase, requiredRank);
        }
    }

    /**
     * Protected hook used by getView on inflation; an overriding layout must still contain the ids
     * the Holder looks up.
     */
    protected int getLayoutId() {
        return R.layout.layout_case_item;
    }

    public class Holder {
        public ImageView image;
        public TextView title;
        public View requiredLayer;
        public TextView requiredText;

        protected Holder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.text);
            requiredLayer = view.findViewById(R.id.required_layer);
            requiredText = (TextView) view.findViewById(R.id.required_text);
        }

        /**
         * The overlay is hidden on every bind because a recycled row may still show the lock from
         * a previous case.
         */
        protected void inject(Case acase) {
            ImageProvider.getInstance().show(getContext(), acase.icon, ImageProvider.TYPE_CASES, image);
            title.setText(acase.name);
            requiredLayer.setVisibility(View.INVISIBLE);
        }

        /**
         * Draws the case first, then shows the overlay with the required rank's name; a null rank
         * leaves the overlay hidden, as the plain overload left it.
         */
        protected void inject(Case acase, Rank rank) {
            inject(acase);
            if (rank != null) {
                requiredLayer.setVisibility(View.VISIBLE);
                requiredText.setText(getContext().getString(R.string.required_rank_case_item, rank.name));
            }
        }

    }
}
