// Stand-in for Firebase Auth's OAuthProvider (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A generic OAuth provider ("apple.com", "microsoft.com", ...) with the scopes it asks for. */
public class OAuthProvider extends FederatedAuthProvider {
    private final String providerId;
    private final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        if (providerId == null || providerId.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new Builder(providerId);
    }

    @Override
    String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes = Collections.emptyList();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, Collections.unmodifiableList(scopes));
        }
    }
}
