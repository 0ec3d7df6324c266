/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient: a session with the Play Games sign-in
 * service (not the real library). connect() signs in the one local player; sign-in never fails.
 */
public class GoogleApiClient {

    /** Told on the main thread when a connect() has signed the player in. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told of a failed connection. The stand-in's sign-in does not fail. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The APIs and scopes are accepted; the stand-in serves Games alone. */
    public static final class Builder {
        private final ConnectionCallbacks callbacks;

        public Builder(Context context, ConnectionCallbacks connectedListener,
                OnConnectionFailedListener connectionFailedListener) {
            callbacks = connectedListener;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    private final Runnable signIn = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            callbacks.onConnected(null);
        }
    };

    private GoogleApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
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
