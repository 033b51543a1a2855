// Stand-in for Firebase Auth's PhoneAuthCredential (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/**
 * A phone number proved by an SMS code. Only the phone-verification flow makes these, and that
 * flow (an SMS service) is not part of this stand-in.
 */
public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential() {
    }

    @Override
    public String getProvider() {
        return "phone";
    }
}
