/*
 * Base class for the app's fragments that holds the hosting BaseActivity from attach until detach
 * and forwards UI helpers (snackbar, progress dialog, error display, toolbar, connectivity check)
 * to it. Each forwarding call checks for a null activity first, so calls made after detach do
 * nothing or return false or null. On resume the fragment reports its screen name and installs a
 * key listener on its root view so subclasses can consume Back by overriding onBackPressed;
 * onPause removes that listener again.
 */
package com.evraro.caseopener3.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.views.SmallToolbar;

public abstract class BaseFragment extends Fragment {

    /**
     * Built from the runtime subclass name, so a CaseFragment instance gets "TAG_CaseFragment".
     */
    public final String TAG = "TAG_" + this.getClass().getSimpleName();

    /**
     * Non-null only between attach and detach; the host must be a BaseActivity, otherwise the cast
     * in onAttach throws ClassCastException.
     */
    protected BaseActivity mBaseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) is not called below API 23
        if (Build.VERSION.SDK_INT < 23) {
            mBaseActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBaseActivity = (BaseActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // Without a root view neither the screen name is reported nor the Back listener installed.
        if (view == null) return;
        if (mBaseActivity != null) {
            mBaseActivity.setCurrentScreen(this.getClass().getSimpleName());
        }

        // force fragment to handle back press
        view.setFocusableInTouchMode(true);
        // Key events go to the focused view, so the root must hold focus for its listener below to
        // see Back; a focused child would receive them instead.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Back is consumed, and only when onBackPressed returns true;
                // the press itself and all other keys return false and pass through.
                return (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) && onBackPressed();
            }
        });
    }

    /**
     * Default false leaves Back to the activity; subclasses return true when they have handled it.
     */
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        View view = getView();
        if (view == null) return;
        // Without this a paused fragment whose view still has focus could keep consuming Back.
        view.setOnKeyListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must run before the reference is cleared, because hideProgressDialog does nothing once
        // mBaseActivity is null.
        hideProgressDialog();
        mBaseActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CasesApp.getRefWatcher().watch(this);
    }

    public String getTitle() {
        return "";
    }

    public boolean checkInternetConnection(boolean showMessage) {
        // Returns false while detached, whatever showMessage says.
        return mBaseActivity != null && mBaseActivity.checkInternetConnection(showMessage);
    }

    public void showSnack(String message, int type) {
        if (mBaseActivity != null) {
            mBaseActivity.showSnackBar(message, type);
        }
    }

    protected void handleDatabaseError(String tag, DatabaseError error) {
        if (mBaseActivity != null) {
            mBaseActivity.handleDatabaseError(tag, error);
        }
    }

    protected void showFailure(Exception e) {
        if (mBaseActivity != null) {
            mBaseActivity.showFailure(e);
        }
    }

    protected SmallToolbar getSmallToolbar() {
        return mBaseActivity != null ? mBaseActivity.getSmallToolbar() : null;
    }

    protected String getUid() {
        // Requires a signed-in Firebase user; getCurrentUser() returns null when nobody is signed
        // in.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected void showProgressDialog() {
        if (mBaseActivity != null) {
            mBaseActivity.showProgressDialog();
        }
    }

    protected void hideProgressDialog() {
        if (mBaseActivity != null) {
            mBaseActivity.hideProgressDialog();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        // Null while detached.
        return mBaseActivity == null ? null : mBaseActivity.getGoogleApiClient();
    }
}
