// Stand-in for play-services-base GoogleApiClient: there is no Play services host, so a client connects at once to
// the stand-in APIs (Drive, Google sign-in) and calls back onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final String accountName;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    GoogleApiClient(Context context, String accountName, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.accountName = accountName;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /** The account that the Drive stand-in keeps the files of (null when none was set). */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Each callback runs synchronously on the caller's thread with a null hint, so onConnected has
     * run before connect returns; Play services connects asynchronously.
     */
    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks))
            callback.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private String accountName;
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Here this only makes build connect once, whereas the real client connects and
         * disconnects with the activity's lifecycle and reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, accountName, callbacks);
            if (autoManage) client.connect();
            return client;
        }
    }
}
