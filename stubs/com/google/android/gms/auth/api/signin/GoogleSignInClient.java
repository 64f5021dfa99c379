// Stand-in for Google Play services' sign-in client: the sign-in screen is another activity; sign-out only logs.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    private static final String TAG = "GoogleSignIn";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Asks the user to choose an account; the intent names the scopes asked for. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(GoogleSignInAccount.EXTRA_SCOPES, options.scopes.toArray(new String[0]));
    }

    /**
     * Only logs, so getLastSignedInAccount still returns the account afterwards, unlike Play
     * services, which clears it.
     */
    public Task<Void> signOut() {
        Log.i(TAG, "signOut");
        return Task.succeeded(null);
    }

    public Task<Void> revokeAccess() {
        Log.i(TAG, "revokeAccess");
        return Task.succeeded(null);
    }
}
