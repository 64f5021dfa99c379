// Stand-in for Google Play services' sign-in result.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    /** The sign-in service's code for a sign-in that the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public Status getStatus() {
        return account != null ? new Status(0, "signed in") : new Status(SIGN_IN_CANCELLED, "sign-in cancelled");
    }
}
