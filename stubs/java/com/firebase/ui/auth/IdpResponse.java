// Stand-in for FirebaseUI's IdpResponse: what the sign-in screen hands back in its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_EMAIL = "idp_email";
    static final String EXTRA_PROVIDER = "idp_provider";

    private final String mEmail;
    private final String mProviderType;

    private IdpResponse(String email, String providerType) {
        mEmail = email;
        mProviderType = providerType;
    }

    /**
     * Null when the screen was left without a response (Back).
     */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new IdpResponse(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_PROVIDER));
    }

    /**
     * The local sign-in cannot fail, so a response carries no error code.
     */
    public int getErrorCode() {
        return 0;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getProviderType() {
        return mProviderType;
    }
}
