// Stand-in for Firebase Auth's FirebaseUser (Firebase Auth, a sign-in service, can't be had here;
// see FirebaseAuth.java): one account of the in-process user store, which it also reads and
// changes through FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    volatile String email;
    volatile String displayName;
    volatile Uri photoUrl;
    volatile boolean emailVerified;
    /**
     * Linked providers: provider id -> the identity it proves (e-mail for "password", token for
     * OAuth). Read and changed under FirebaseAuth's lock, like every field here.
     */
    final Map<String, String> providers = new LinkedHashMap<>();
    byte[] passwordSalt;
    byte[] passwordHash;
    volatile String idToken;
    volatile boolean deleted;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** An account made by signInAnonymously that no provider has been linked to. */
    public boolean isAnonymous() {
        synchronized (auth) {
            return providers.isEmpty();
        }
    }

    /** The "firebase" entry followed by one entry per linked provider. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(() -> "firebase");
        synchronized (auth) {
            for (String providerId : providers.keySet()) {
                data.add(() -> providerId);
            }
        }
        return data;
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return auth.reauthenticate(this, credential);
    }

    public Task<Void> updatePassword(String password) {
        return auth.updatePassword(this, password);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return auth.updateProfile(this, request);
    }

    public Task<Void> sendEmailVerification() {
        return auth.sendEmailVerification(this);
    }

    /** The current ID token; forceRefresh issues a new one. Fails once the account is deleted. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.getIdToken(this, forceRefresh);
    }
}
