// Stand-in for Google Play services' Auth entry point: reads a sign-in result the way the service returns it.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        /** Null when the intent holds no sign-in answer, as from another screen; the answer names an account or none. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(GoogleSignInAccount.EXTRA_ID)) {
                return null;
            }
            return new GoogleSignInResult(GoogleSignInAccount.fromIntent(data));
        }
    }
}
