// Stand-in for Firebase Auth: one local account signed in at a time, by FirebaseUI's
// SignInActivity or directly by a test (signInLocalAccount, signOut).
package com.google.firebase.auth;

import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /**
     * Signs the local account of this e-mail in; its uid is derived from the e-mail, so it stays
     * the same for the same e-mail.
     */
    public static FirebaseUser signInLocalAccount(String displayName, String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        String uid = UUID.nameUUIDFromBytes(key.getBytes()).toString()
                .replace("-", "");
        sInstance.mCurrentUser = new FirebaseUser(uid, displayName, email.trim());
        return sInstance.mCurrentUser;
    }

    /**
     * Null until someone signs in.
     */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
