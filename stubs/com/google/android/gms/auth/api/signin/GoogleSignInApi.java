// Stand-in for play-services-auth GoogleSignInApi: there is no Google sign-in service here. The sign-in intent
// reaches no activity; a result intent counts as signed in only when it carries an "idToken" extra (as a test may
// send), else as cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    public GoogleSignInApi() {}

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        return idToken == null ? new GoogleSignInResult(null, Status.RESULT_CANCELED)
                : new GoogleSignInResult(new GoogleSignInAccount(idToken), Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
