/*
 * create puts a search model into the launch intent, and onCreate hands the model's entries and
 * choices to an expandable list whose adapter edits those entries. Done puts that same model into
 * the result intent under the same extra key. getModel reads the model back from either intent.
 * The toolbar listener is added in onCreate and removed in onDestroy.
 */
package com.evraro.caseopener3.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ExpandableListView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.adapter.SettingsAdapter;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;

/**
 * Edits a market search. Done returns the edited model with result code RESULT_DONE; back returns
 * nothing.
 */
public class MarketSearchSettingsActivity extends BaseActivity
        implements SmallToolbar.OnSmallToolbarClickListener {

    /**
     * Equal to Activity.RESULT_FIRST_USER, so it differs from RESULT_OK (-1) and RESULT_CANCELED
     * (0); callers must compare with this constant.
     */
    public static final int RESULT_DONE = 1;
    /**
     * One key serves both the launch intent and the result intent, so getModel reads either one.
     */
    private static final String KEY_SEARCH_MODEL = "KEY_SEARCH_MODEL";

    private SmallToolbar mToolbar;
    private MarketSearchModel mModel;

    /**
     * A null model opens the default search.
     */
    public static Intent create(Context context, @Nullable MarketSearchModel model) {
        // The default lists are copied with new ArrayList because the model keeps the lists it is
        // given.
        if (model == null) {
            model = new MarketSearchModel(
                    new ArrayList<>(FileTools.getStates()),
                    new ArrayList<>(FileTools.getWeaponClasses()),
                    new ArrayList<>(FileTools.getCases()),
                    new ArrayList<>(FileTools.getWeaponQualities()));
        }
        return new Intent(context, MarketSearchSettingsActivity.class).putExtra(KEY_SEARCH_MODEL, model);
    }

    public static MarketSearchModel getModel(Intent intent) throws ModelNotFoundException {
        // After back there is no result data, so a null intent and a missing extra both end in the
        // exception below.
        MarketSearchModel model = intent == null ? null
                : (MarketSearchModel) intent.getSerializableExtra(KEY_SEARCH_MODEL);
        if (model == null) {
            throw new ModelNotFoundException();
        }
        return model;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_search_settings);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setCategoryText(getString(R.string.market_search_title));
        mToolbar.setLeftButtonState(SmallToolbar.LB_BACK);
        mToolbar.setRightButtonState(SmallToolbar.RB_DONE);
        mToolbar.addOnSmallToolbarClickListener(this);

        // There is no null check here: an intent without this extra fails at the getParameters
        // call below.
        mModel = (MarketSearchModel) getIntent().getSerializableExtra(KEY_SEARCH_MODEL);

        // The adapter writes each choice into the model's entries.
        SettingsAdapter adapter = new SettingsAdapter(mModel.getParameters(), mModel.getParamValues());
        ExpandableListView settingsList = findViewById(R.id.settings_list);
        settingsList.setAdapter(adapter);
        // The adapter is also the click listener, so a tapped value reaches the code that writes
        // it into the model.
        settingsList.setOnChildClickListener(adapter);
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar toolbar, int leftState) {
        if (leftState == SmallToolbar.LB_BACK) {
            onBackPressed();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar toolbar, int rightState) {
        if (rightState == SmallToolbar.RB_DONE) {
            // The edited model is returned itself, and its equals compares only the chosen
            // parameters, so a caller can compare it with the old search to see whether anything
            // changed.
            setResult(RESULT_DONE, new Intent().putExtra(KEY_SEARCH_MODEL, mModel));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This drops the toolbar's reference to this activity; the null check covers a destroy
        // that comes before onCreate set the toolbar.
        if (mToolbar != null) {
            mToolbar.removeOnSmallToolbarClickListener(this);
        }
    }

    /**
     * Thrown by getModel when the intent holds no model.
     */
    public static class ModelNotFoundException extends Exception {
    }
}
