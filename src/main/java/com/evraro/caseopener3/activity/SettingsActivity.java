/*
 * Runs the settings screen: ad-removal purchase, a sound toggle, a community link shown only for
 * one locale, nickname change, a privacy link and sign-out. The purchase is started through the
 * inherited mPurchaseHelper and finishes in onIabPurchaseFinished, which hides the banner and
 * saves the no-ads preference. Nickname change first reads users/<uid>/username and then opens the
 * edit dialog. Sign-out clears the task and starts StartActivity.
 */
package com.evraro.caseopener3.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.dialog.EditNicknameDialog;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.iab.IabHelper;
import com.evraro.caseopener3.iab.IabResult;
import com.evraro.caseopener3.iab.Inventory;
import com.evraro.caseopener3.iab.Purchase;
import com.evraro.caseopener3.views.SmallToolbar;

public class SettingsActivity extends BaseActivity
        implements SmallToolbar.OnSmallToolbarClickListener,
        IabHelper.OnIabPurchaseFinishedListener {

    private SmallToolbar mSmallToolbar;
    private View mBtnDisableAds;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setMainLayoutForSnack(findViewById(R.id.main_layout));

        mSmallToolbar = findViewById(R.id.toolbar);
        mSmallToolbar.addOnSmallToolbarClickListener(this);
        mSmallToolbar.setCategoryText(getString(R.string.menu_settings));
        mSmallToolbar.setLeftButtonState(SmallToolbar.LB_BACK);
        mSmallToolbar.setRightButtonState(SmallToolbar.RB_NONE);

        mBtnDisableAds = findViewById(R.id.settings_disable_ads);
        // Visible only while ads are enabled; onQueryInventoryFinished re-evaluates this once the
        // inventory query completes.
        mBtnDisableAds.setVisibility(!getPrefs().isShowAds() ? View.GONE : View.VISIBLE);
        mBtnDisableAds.setOnClickListener(v -> {
            try {
                // Requests the "disable_ads" SKU with request code 1001, and the result comes back
                // to this activity's onIabPurchaseFinished.
                mPurchaseHelper.launchPurchaseFlow(
                        SettingsActivity.this,
                        "disable_ads",
                        1001,
                        SettingsActivity.this, getString(R.string.base64_rsa_public_key));
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        });

        Switch soundSwitch = findViewById(R.id.settings_sound_switch);
        // The switch starts from the saved preference, and each toggle is written at once.
        soundSwitch.setChecked(getPrefs().isSoundEnabled());
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                getPrefs().setSoundEnabled(isChecked));

        View vkSeparator = findViewById(R.id.separator3);
        View vkButton = findViewById(R.id.settings_vk_button);
        // Compares the localized "languge" string, so the link appears only with the resources
        // where it equals "ru"; elsewhere the button and its separator are hidden.
        if (getString(R.string.languge).equals("ru")) {
            vkButton.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_vk_group))));
            });
        } else {
            vkSeparator.setVisibility(View.GONE);
            vkButton.setVisibility(View.GONE);
        }

        findViewById(R.id.settings_change_nickname).setOnClickListener(v -> startUpdateUsername());

        findViewById(R.id.settings_policy).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_link)))));

        findViewById(R.id.settings_sign_out).setOnClickListener(v ->
                new SimpleDialog.Builder()
                        .text(getString(R.string.settings_dialog_sign_out))
                        .isCancelable(true)
                        .isForceWrap(true)
                        .okListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After signing out, the task is cleared so back cannot return to
                                // screens that expect a signed-in user.
                                FirebaseAuth.getInstance().signOut();
                                Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .build(SettingsActivity.this).show()
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCurrentScreen(this.getClass().getSimpleName());
    }

    @Override
    public void onToolbarLeftClicked(SmallToolbar toolbar, int stateButton) {
        if (stateButton == SmallToolbar.LB_BACK) {
            onBackPressed();
        }
    }

    @Override
    public void onToolbarRightClicked(SmallToolbar toolbar, int stateButton) {

    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        super.onQueryInventoryFinished(result, inventory);
        // Runs after the base handling, so the button reflects any change it made to the ad
        // preference.
        mBtnDisableAds.setVisibility(getPrefs().isShowAds() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // On failure the method returns before the purchase is read; a successful purchase of any
        // other SKU is ignored.
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
            return;
        } else if (purchase.getSku().equals("disable_ads")) {
            Log.d(TAG, "Success purchasing: " + result);
            hideBanner();
            getPrefs().setShowAds(false);

            showSnackBar(getString(R.string.settings_purchase_success), 1);
        }
    }

    /**
     * Requires a signed-in user; the progress dialog is hidden in both the success and the error
     * callback.
     */
    private void startUpdateUsername() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users")
                .child(uid).child("username");
        showProgressDialog();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideProgressDialog();

                // The value is null when the record has no username, and it is passed to the
                // dialog as is.
                String nickname = dataSnapshot.getValue(String.class);
                final EditNicknameDialog dialog = new EditNicknameDialog(SettingsActivity.this);
                // The confirm callback here only updates the cached name.
                dialog.setNickname(nickname, newNickname ->
                        getPrefs().setLastKnownName(newNickname));

                dialog.setOnDismissListener(dialog1 -> dialog.clean());
                dialog.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressDialog();
                handleDatabaseError("Get Username", databaseError);
            }
        });
    }
}
