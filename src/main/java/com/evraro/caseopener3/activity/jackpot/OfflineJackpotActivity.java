/*
 * Hosts JackpotFragment inside the app-bar layout, exposes its own SmallToolbar to fragments
 * through getSmallToolbar, and backs out of the screen whenever the connection check fails.
 */
package com.evraro.caseopener3.activity.jackpot;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.fragment.jackpot.JackpotFragment;
import com.evraro.caseopener3.views.SmallToolbar;

public class OfflineJackpotActivity extends BaseActivity {

    SmallToolbar mSmallToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_main);
        setMainLayoutForSnack(findViewById(R.id.layout_content));

        mSmallToolbar = (SmallToolbar) findViewById(R.id.toolbar);

        // Goes through switchFragment so that the toolbar title is set from the fragment.
        switchFragment(new JackpotFragment());

        findViewById(R.id.dimen_file).setVisibility(View.GONE);
    }

    @Override
    protected boolean isInitAd() {
        return true;
    }

    @Override
    public SmallToolbar getSmallToolbar() {
        return  mSmallToolbar;
    }

    @Override
    public void switchFragment(@NonNull BaseFragment fragment) {
        mSmallToolbar.setCategoryText(fragment.getTitle());

        // commit throws IllegalStateException after the activity's state has been saved. The
        // exception is caught, so the replacement is skipped instead of crashing.
        try {
            getFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void internetStatusChanged(@Nullable NetworkInfo activeNetwork) {
        super.internetStatusChanged(activeNetwork);
        // Calls onBackPressed as soon as a connectivity change leaves no connection.
        if(!checkInternetConnection(false)) {
            onBackPressed();
        }
    }
}
