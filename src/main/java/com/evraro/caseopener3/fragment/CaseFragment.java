/*
 * Shows the case catalogue as tabs: the outer fragment gives the full list from FileTools to
 * TabAdapter, whose pages sit in a ViewPager tied to CustomTabLayout. CasesGroupFragment, made by
 * createFragment, shows one group of cases in a grid and opens CaseActivity when a case is tapped.
 * Ordinary groups are sorted by id and open directly. Special groups first read the user's record
 * from "users" once, derive the current rank from its cases count, and open a case only if that
 * rank meets the case's minimum, otherwise showing a dialog that names the required rank.
 */
package com.evraro.caseopener3.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.activity.CaseActivity;
import com.evraro.caseopener3.adapter.CasesAdapter;
import com.evraro.caseopener3.adapter.TabAdapter;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.CaseType;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.User;
import com.evraro.caseopener3.tools.CasesAppTools;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.views.CustomTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CaseFragment extends BaseFragment {

    private CustomTabLayout mTabLayout;
    private ViewPager mViewPager;
    private TabAdapter mTabAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cases, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (CustomTabLayout) view.findViewById(R.id.tabs_panel);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        final List<Case> cases = FileTools.getCases();
        // Using the child fragment manager nests the pager's pages inside this fragment rather
        // than in the activity.
        mTabAdapter = new TabAdapter(getChildFragmentManager(), cases);
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public String getTitle() {
        return CasesApp.getStringVal(R.string.menu_cases);
    }

    public static class CasesGroupFragment extends Fragment {

        private static final String KEY_CASES = "KEY_CASES";

        /**
         * The list travels as a Serializable argument, so the framework can rebuild the fragment
         * with the same cases; every Case in it must be serializable.
         */
        public static CasesGroupFragment createFragment(ArrayList<Case> cases) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CASES, cases);
            CasesGroupFragment fragment = new CasesGroupFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_cases_group, container, false);
            // Reads back the list that createFragment stored; the grid works on this instance.
            ArrayList<Case> cases = (ArrayList<Case>) getArguments().getSerializable(KEY_CASES);
            GridView grid = (GridView) view.findViewById(R.id.grid_cases);
            initCases(cases, grid);
            return view;
        }

        private void initCases(final List<Case> cases, final GridView grid) {
            // The group counts as special only if its first case is; an empty group takes the
            // ordinary branch.
            boolean isSpecial = !cases.isEmpty() && cases.get(0).type == CaseType.SPECIAL.ordinal();
            if (isSpecial) {
                // Needs a signed-in user; getCurrentUser() returns null otherwise.
                final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                FirebaseDatabase.getInstance().getReference("users")
                        .child(uid)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                User user = dataSnapshot.getValue(User.class);
                                // The current rank is the first element of the pair getCurNextRank
                                // builds from the user's total opened cases.
                                final Rank curRank = CasesAppTools.getCurNextRank(user.casesCount).first;
                                final List<Rank> ranks = FileTools.getRanks();
                                final SparseArrayCompat<Long> minRanks = getMinRanks();
                                CasesAdapter adapter = new CasesAdapter(getActivity(), cases, minRanks, ranks, curRank);
                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Case aCase = cases.get(i);
                                        // A special case id missing from getMinRanks() needs rank
                                        // type 0, as CasesAdapter shows it.
                                        Long requiredId = minRanks.get((int) aCase.id, 0L);
                                        Rank requiredRank = CasesAppTools.findRankById(ranks, requiredId);
                                        // Compares the current rank's type with the case's
                                        // minimum; e.g. case 30 needs 10, so type 9 gets the
                                        // dialog and type 10 opens it. findRankById uses the same
                                        // value to name the rank shown in the dialog.
                                        if (curRank.type >= requiredId) {
                                            openCase(aCase);
                                        } else {
                                            new SimpleDialog.Builder()
                                                    .text(getString(R.string.required_rank_message, requiredRank.name))
                                                    .isCancelable(true)
                                                    .isForceWrap(true)
                                                    .isShowCancel(false)
                                                    .build(getActivity())
                                                    .show();
                                        }
                                    }
                                });
                                // The adapter is set only after the user record arrives, so the
                                // grid stays empty until then and stays empty if the read is
                                // cancelled.
                                grid.setAdapter(adapter);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // The fragment may be detached by the time Firebase answers, so
                                // the null check keeps the cast off a missing activity.
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).handleDatabaseError("Get User", databaseError);
                                }
                            }
                        });
            } else {
                // Sorts the argument list in place by ascending id, e.g. 3, 1, 2 becomes 1, 2, 3;
                // special groups skip this and keep their argument order.
                Collections.sort(cases, new Comparator<Case>() {
                    @Override
                    public int compare(Case lhs, Case rhs) {
                        return (int) (lhs.id - rhs.id);
                    }
                });

                CasesAdapter adapter = new CasesAdapter(getActivity(), cases);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Grid position i indexes the same sorted list the adapter was built from,
                        // so it names the tapped case.
                        Case aCase = cases.get(i);
                        openCase(aCase);
                    }
                });
                grid.setAdapter(adapter);
            }
        }

        private void openCase(Case aCase) {
            Intent intent = new Intent(getActivity(), CaseActivity.class);
            // Case is cast to Parcelable, so it must implement Parcelable as well; CaseActivity
            // reads it under KEY_CASE.
            intent.putExtra(CaseActivity.KEY_CASE, (Parcelable) aCase);
            startActivity(intent);
        }

        // Minimal rank type required per special case id
        private SparseArrayCompat<Long> getMinRanks() {
            // Built anew on each call; case ids not listed here fall back to 0 at the lookup in
            // the click handler.
            SparseArrayCompat<Long> minRanks = new SparseArrayCompat<>();

            minRanks.put(28, 0L);
            minRanks.put(29, 6L);
            minRanks.put(30, 10L);
            minRanks.put(31, 14L);
            minRanks.put(32, 16L);

            return minRanks;
        }
    }
}
