// Stand-in for Firebase Auth's AdditionalUserInfo (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

public interface AdditionalUserInfo {
    /** True when this sign-in created the account. */
    boolean isNewUser();
}
