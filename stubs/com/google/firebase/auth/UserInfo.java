// Stand-in for Firebase Auth's UserInfo (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** One identity provider linked to a user (FirebaseUser.getProviderData). */
public interface UserInfo {
    String getProviderId();
}
