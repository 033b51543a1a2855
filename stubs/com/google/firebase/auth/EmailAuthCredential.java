// Stand-in for Firebase Auth's EmailAuthCredential (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** An e-mail address with its password, made by EmailAuthProvider.getCredential. */
public class EmailAuthCredential extends AuthCredential {
    final String email;
    final String password;

    EmailAuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public String getProvider() {
        return EmailAuthProvider.PROVIDER_ID;
    }
}
