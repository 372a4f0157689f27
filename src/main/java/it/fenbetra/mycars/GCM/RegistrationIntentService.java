/*
 * Runs on the IntentService worker thread: fetches a token for the sender id in
 * R.string.gcm_defaultSenderId and posts it as a "token" field to /users/gcm with the client's
 * headers. Success is only logged, and REST errors go to RestErrorListener.
 */
package it.fenbetra.mycars.GCM;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.RestErrorListener;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.Logger;

import org.json.JSONObject;

/**
 * Started after login: gets a GCM registration token and sends it to the REST server, so the
 * signed-in user can receive push messages.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        try {
            String token = InstanceID.getInstance(context).getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            JSONObject body = new JSONObject();
            body.put("token", token);
            RestClient.post(context, "/users/gcm", RestClient.getHeaders(context), body,
                    response -> Logger.logDebug("GCM", "Token sent"), new RestErrorListener(context));
        } catch (Exception e) {
            // Any failure, in getting the token or building the JSON, is only logged, and the
            // service ends without trying again.
            Logger.logError("GCM", "Registration failed: " + e.getMessage());
        }
    }
}
