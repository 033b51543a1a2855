// Stand-in for Firebase Auth's OAuthCredential (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/**
 * A token an identity provider (Google, Facebook, ...) issued; the stand-in keys the provider's
 * account by provider id + token.
 */
public class OAuthCredential extends AuthCredential {
    private final String providerId;
    private final String idToken;
    private final String accessToken;

    OAuthCredential(String providerId, String idToken, String accessToken) {
        if ((idToken == null || idToken.isEmpty()) && (accessToken == null || accessToken.isEmpty())) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public String getProvider() {
        return providerId;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The identity this credential proves: the id token when there is one, else the access token. */
    String subject() {
        return idToken != null && !idToken.isEmpty() ? idToken : accessToken;
    }
}
