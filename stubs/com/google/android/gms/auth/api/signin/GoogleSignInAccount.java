// Stand-in for Google Play services' signed-in account, carried in the sign-in result intent's extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {

    /** Extras of the sign-in service's answer: the chosen account and the scopes it granted. */
    public static final String EXTRA_ID = "signin.account.id";
    public static final String EXTRA_DISPLAY_NAME = "signin.account.display_name";
    public static final String EXTRA_SCOPES = "signin.account.scopes";

    private final String id;
    private final String displayName;
    private final Set<Scope> grantedScopes = new HashSet<Scope>();

    private GoogleSignInAccount(String id, String displayName, String[] scopes) {
        this.id = id;
        this.displayName = displayName;
        if (scopes != null) {
            for (String scope : scopes) {
                grantedScopes.add(new Scope(scope));
            }
        }
    }

    /** The account that a sign-in answer names, or null when it names none (cancelled). */
    public static GoogleSignInAccount fromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringArrayExtra(EXTRA_SCOPES));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
