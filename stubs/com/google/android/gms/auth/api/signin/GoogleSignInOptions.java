// Stand-in for Google Play services' sign-in options: the scopes that sign-in asks for.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Arrays.asList("openid", "profile"));

    final List<String> scopes;

    private GoogleSignInOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<String>(options.scopes);
        }

        /**
         * Calling this twice lists email twice, while Play services keeps scopes in a set.
         */
        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
