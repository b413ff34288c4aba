// Stand-in for Play services' GoogleApiClient (play-services-base), used for the Play Games sign-in.
// connect() signs in a local player named after the Firebase account; onConnected comes
// later, on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private int mState = DISCONNECTED;
    private Player mPlayer;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mState != DISCONNECTED) {
            return;
        }
        mState = CONNECTING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mState != CONNECTING) {
                return;
            }
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String name = user != null && user.getDisplayName() != null
                    ? user.getDisplayName() : "Player";
            mPlayer = new Player(name);
            mState = CONNECTED;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mState = DISCONNECTED;
        mPlayer = null;
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    /** The signed-in player; throws like the real client when not connected. */
    public Player getPlayer() {
        if (mState != CONNECTED) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return mPlayer;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /** connect() never fails here, so failure listeners are never called. */
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public static final class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The Games API is the only one here. */
        public Builder addApi(String api) {
            return this;
        }

        /**
         * The scope is ignored here, whereas the real builder adds it to the sign-in request.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
