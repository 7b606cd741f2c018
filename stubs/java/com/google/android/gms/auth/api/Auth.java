/*
 * Stand-in for Google Play services (not rebuilt). The sign-in screen is the host's part: the
 * Intent it returns carries the picked account as "email" and "name", or, on failure,
 * "statusCode" and "statusMessage".
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static class GoogleSignInApi {
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        static final int SIGN_IN_CANCELLED = 12501;

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data != null && data.hasExtra("email")) {
                return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("email"),
                        data.getStringExtra("name")), new Status(0, null));
            }
            if (data != null && data.hasExtra("statusCode")) {
                return new GoogleSignInResult(null, new Status(data.getIntExtra("statusCode", 0),
                        data.getStringExtra("statusMessage")));
            }
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
    }
}
