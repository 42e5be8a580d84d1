/*
 * Records what a sign-in asks for: the server client id, the e-mail flag and the scopes.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google sign-in, a
 * sign-in service that needs the Google Play services app; plain stand-in in stubs/): what a
 * sign-in asks for.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    final String serverClientId;
    final boolean email;
    final List<Scope> scopes;

    private GoogleSignInOptions(String serverClientId, boolean email, List<Scope> scopes) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
            scopes.addAll(options.scopes);
        }

        /**
         * requestId and requestProfile change nothing in this stub, unlike the library, whose
         * builder adds the openid and profile scopes.
         */
        public Builder requestId() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, new ArrayList<>(scopes));
        }
    }
}
