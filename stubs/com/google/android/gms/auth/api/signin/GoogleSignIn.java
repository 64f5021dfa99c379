// Stand-in for Google Play services' sign-in entry point.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class GoogleSignIn {

    public static final String ACTION_REQUEST_PERMISSIONS = "com.google.android.gms.auth.REQUEST_PERMISSIONS";

    /**
     * Kept only in memory and set only by getSignedInAccountFromIntent, whereas Play services
     * keeps the last account across restarts.
     */
    private static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** A failed task, whose getResult throws ApiException, when the answer names no account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account == null) {
            return Task.failed(new ApiException(new GoogleSignInResult(null).getStatus()));
        }
        lastSignedInAccount = account;
        return Task.succeeded(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Starts the activity that asks the user to grant the scopes; its answer comes back for requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        String[] names = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            names[i] = scopes[i].toString();
        }
        Intent intent = new Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(GoogleSignInAccount.EXTRA_ID, account == null ? null : account.getId())
                .putExtra(GoogleSignInAccount.EXTRA_SCOPES, names);
        activity.startActivityForResult(intent, requestCode);
    }
}
