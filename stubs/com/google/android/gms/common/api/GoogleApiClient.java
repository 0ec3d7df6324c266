/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

/**
 * Stand-in for Google Play services' GoogleApiClient: a session with the Play Games sign-in
 * service (not the real library). connect() signs in the one local player, unless the player has
 * signed out: then it fails with SIGN_IN_REQUIRED, resolved by the Play Games sign-in screen.
 */
public class GoogleApiClient {

    /** Told on the main thread when a connect() has signed the player in. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told on the main thread when a connect() has failed. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The APIs and scopes are accepted; the stand-in serves Games alone. */
    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks connectedListener,
                OnConnectionFailedListener connectionFailedListener) {
            this.context = context;
            callbacks = connectedListener;
            failedListener = connectionFailedListener;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds even when no API was added, while the library's build requires at least one
         * addApi call.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;

    private final Runnable signIn = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            if (Games.isSignedOut()) {
                // SIGN_IN_REQUIRED, resolved by the Play Games sign-in screen.
                failedListener.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(
                        context, 0, new Intent("com.google.android.gms.games.SIGN_IN"),
                        PendingIntent.FLAG_IMMUTABLE)));
                return;
            }
            connected = true;
            // onConnectionSuspended is never called by this stub, while the library calls it when
            // the link to Play services drops.
            callbacks.onConnected(null);
        }
    };

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Does nothing while connected or connecting; otherwise signs in on the main thread. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(signIn);
    }

    /** Ends the session, cancelling a sign-in still on its way. */
    public void disconnect() {
        handler.removeCallbacks(signIn);
        connecting = false;
        connected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
