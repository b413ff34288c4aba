// Stand-in for FirebaseUI's AuthUI: builds the Intent of the plain local sign-in screen
// (SignInActivity), which offers one local account whatever providers are asked for.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

public class AuthUI {
    public static final String GOOGLE_PROVIDER = "google.com";
    public static final String FACEBOOK_PROVIDER = "facebook.com";
    public static final String EMAIL_PROVIDER = "password";

    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class Builder {
            /**
             * The provider id is dropped in this stub, whereas FirebaseUI's IdpConfig keeps it to
             * decide which sign-in option to offer.
             */
            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int mTheme;
        private int mLogo;
        private String mPrivacyPolicyUrl;

        /**
         * The provider list is ignored here, unlike FirebaseUI, which offers a sign-in option for
         * each configured provider.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        /**
         * The local screen keeps no credentials, so Smart Lock has nothing to do.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String url) {
            mPrivacyPolicyUrl = url;
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_THEME, mTheme)
                    .putExtra(SignInActivity.EXTRA_LOGO, mLogo)
                    .putExtra(SignInActivity.EXTRA_PRIVACY_URL, mPrivacyPolicyUrl);
        }
    }
}
