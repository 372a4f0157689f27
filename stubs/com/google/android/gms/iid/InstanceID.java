// Stand-in for play-services-iid InstanceID: there is no GCM service here, so the app instance makes its own
// registration token (a random one, kept for the life of the process) instead of fetching it.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();

    private InstanceID() {}

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID();
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
