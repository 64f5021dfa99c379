// Stand-in for Google Play services' Auth entry point: reads a sign-in result the way the service returns it.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(GoogleSignInAccount.fromIntent(data));
        }
    }
}
