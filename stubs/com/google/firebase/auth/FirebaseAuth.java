// Stand-in for Firebase Auth (a sign-in service that can't be had here): the accounts live in
// this process. E-mail accounts keep a salted PBKDF2 hash of their password and only that
// password signs them in; an identity provider's credential (Google, Facebook, ...) signs in, or
// creates, the account for that provider id + token, and a provider's web flow (Apple,
// Microsoft) does so for the account the user picks there (see chooseProviderAccount). Every call
// returns a finished play-services Task, so the caller's listeners run as with the real service.
// Verification and password-reset e-mails cannot be sent: they are recorded.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Unlike the real service, which saves the signed-in user on the device and restores it,
 * currentUser here starts null in each process, and every account is lost with the process, so
 * each launch begins signed out. Provider tokens are never checked with their provider: the token
 * string alone picks the account, so any value signs in, or creates, one.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final SecureRandom random = new SecureRandom();
    /** Every account, by uid. */
    private final Map<String, FirebaseUser> accounts = new LinkedHashMap<>();
    private final List<String> verificationEmailsSent = new ArrayList<>();
    private final List<String> passwordResetEmailsSent = new ArrayList<>();
    /** The account (its id token) the user picks in a provider's web flow, by provider id; null: cancelled. */
    private final Map<String, String> providerAccounts = new LinkedHashMap<>();
    private FirebaseUser currentUser;

    /**
     * The real getInstance throws IllegalStateException when the default FirebaseApp has not been
     * initialized. This one returns the shared instance without FirebaseApp.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireNotEmpty(email);
        requireNotEmpty(password);
        FirebaseAuthException invalid = checkEmail(email);
        if (invalid == null) {
            invalid = checkPassword(password);
        }
        if (invalid != null) {
            return Tasks.forException(invalid);
        }
        if (findByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = newAccount();
        user.email = email;
        user.providers.put(EmailAuthProvider.PROVIDER_ID, email);
        setPassword(user, password);
        return signedIn(user, true, null);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireNotEmpty(email);
        requireNotEmpty(password);
        FirebaseAuthException invalid = checkEmail(email);
        if (invalid != null) {
            return Tasks.forException(invalid);
        }
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        if (!passwordMatches(user, password)) {
            return Tasks.forException(wrongPassword());
        }
        return signedIn(user, false, null);
    }

    /** Signs in a new anonymous account, or returns the anonymous account already signed in. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser != null && currentUser.isAnonymous()) {
            return signedIn(currentUser, false, null);
        }
        return signedIn(newAccount(), true, null);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            return signInWithEmailAndPassword(emailCredential.email, emailCredential.password);
        }
        if (credential instanceof OAuthCredential) {
            OAuthCredential oauth = (OAuthCredential) credential;
            FirebaseUser user = findByProvider(oauth.getProvider(), oauth.subject());
            boolean isNew = user == null;
            if (isNew) {
                user = newAccount();
                user.providers.put(oauth.getProvider(), oauth.subject());
            }
            return signedIn(user, isNew, credential);
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                "The supplied auth credential is malformed or has expired."));
    }

    /**
     * A provider's sign-in web flow: the user signs in there with the account picked by
     * chooseProviderAccount (unpicked, one account of that provider for the process), which signs
     * in, or creates, its Firebase account; a cancelled flow fails and signs nobody in.
     */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, FederatedAuthProvider provider) {
        String providerId = provider.getProviderId();
        if (!providerAccounts.containsKey(providerId)) {
            providerAccounts.put(providerId, newToken());
        }
        String account = providerAccounts.get(providerId);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED",
                    "The web operation was canceled by the user."));
        }
        return signInWithCredential(new OAuthCredential(providerId, account, null));
    }

    /** The account the user picks in providerId's web flow from now on (its id token); null: the user cancels the flow. */
    public synchronized void chooseProviderAccount(String providerId, String idToken) {
        providerAccounts.put(providerId, idToken);
    }

    /** The app's server marks the account of email verified once it confirms a mailed code (server.ServerStandIn). */
    public synchronized void setEmailVerified(String email) {
        FirebaseUser user = findByEmail(email);
        if (user != null) {
            user.emailVerified = true;
        }
    }

    /** No provider web flow is ever in flight here (see startActivityForSignInWithProvider). */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public synchronized Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_NO_SIGNED_IN_USER",
                    "Please sign in before trying to get a token."));
        }
        return getIdToken(currentUser, forceRefresh);
    }

    /** Records the reset e-mail for an existing account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        requireNotEmpty(email);
        FirebaseAuthException invalid = checkEmail(email);
        if (invalid != null) {
            return Tasks.forException(invalid);
        }
        if (findByEmail(email) == null) {
            return Tasks.forException(userNotFound());
        }
        passwordResetEmailsSent.add(email);
        return Tasks.forResult(null);
    }

    // ---- FirebaseUser's operations ----

    synchronized Task<Void> delete(FirebaseUser user) {
        // The real delete can fail with FirebaseAuthRecentLoginRequiredException when the last
        // sign-in is too old. Here a live account is deleted at once, so that error never arises.
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        user.deleted = true;
        accounts.remove(user.getUid());
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            FirebaseUser owner = findByEmail(emailCredential.email);
            if (owner == null) {
                return Tasks.forException(userNotFound());
            }
            if (!passwordMatches(owner, emailCredential.password)) {
                return Tasks.forException(wrongPassword());
            }
            return owner == user ? Tasks.forResult(null) : Tasks.forException(userMismatch());
        }
        if (credential instanceof OAuthCredential) {
            OAuthCredential oauth = (OAuthCredential) credential;
            return findByProvider(oauth.getProvider(), oauth.subject()) == user
                    ? Tasks.forResult(null) : Tasks.forException(userMismatch());
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                "The supplied auth credential is malformed or has expired."));
    }

    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        requireNotEmpty(password);
        // As with delete, the real call can fail with FirebaseAuthRecentLoginRequiredException
        // after an old sign-in. This one never does.
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        FirebaseAuthException weak = checkPassword(password);
        if (weak != null) {
            return Tasks.forException(weak);
        }
        setPassword(user, password);
        if (user.email != null) {
            user.providers.put(EmailAuthProvider.PROVIDER_ID, user.email);
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updateProfile(FirebaseUser user, UserProfileChangeRequest request) {
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        if (request.displayNameSet) {
            user.displayName = request.displayName;
        }
        if (request.photoUriSet) {
            user.photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> sendEmailVerification(FirebaseUser user) {
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        if (user.email == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_RECIPIENT_EMAIL",
                    "The user has no email address."));
        }
        verificationEmailsSent.add(user.email);
        return Tasks.forResult(null);
    }

    synchronized Task<GetTokenResult> getIdToken(FirebaseUser user, boolean forceRefresh) {
        if (user.deleted) {
            return Tasks.forException(userNotFound());
        }
        // Real ID tokens are signed JWTs that expire after an hour and are refreshed by the SDK.
        // Here the token is a random 64-character hex string (two dashless UUIDs). It stays the
        // same until forceRefresh replaces it, so it never expires and carries no claims.
        if (forceRefresh || user.idToken == null) {
            user.idToken = newToken();
        }
        return Tasks.forResult(new GetTokenResult(user.idToken));
    }

    // ---- the user store ----

    private FirebaseUser newAccount() {
        String uid;
        do {
            uid = newToken().substring(0, 28);
        } while (accounts.containsKey(uid));
        FirebaseUser user = new FirebaseUser(this, uid);
        accounts.put(uid, user);
        return user;
    }

    private Task<AuthResult> signedIn(FirebaseUser user, boolean isNewUser, AuthCredential credential) {
        currentUser = user;
        AdditionalUserInfo info = () -> isNewUser;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public AdditionalUserInfo getAdditionalUserInfo() {
                return info;
            }

            @Override
            public AuthCredential getCredential() {
                return credential;
            }
        });
    }

    private FirebaseUser findByEmail(String email) {
        String wanted = email.toLowerCase(Locale.ROOT);
        for (FirebaseUser user : accounts.values()) {
            if (user.email != null && user.email.toLowerCase(Locale.ROOT).equals(wanted)) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser findByProvider(String providerId, String subject) {
        for (FirebaseUser user : accounts.values()) {
            if (subject.equals(user.providers.get(providerId))) {
                return user;
            }
        }
        return null;
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private void setPassword(FirebaseUser user, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        user.passwordSalt = salt;
        user.passwordHash = hash(password, salt);
    }

    private static boolean passwordMatches(FirebaseUser user, String password) {
        return user.passwordHash != null
                && MessageDigest.isEqual(user.passwordHash, hash(password, user.passwordSalt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void requireNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    private static FirebaseAuthException checkEmail(String email) {
        return EMAIL.matcher(email).matches() ? null
                : new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthException checkPassword(String password) {
        return password.length() >= MIN_PASSWORD_LENGTH ? null
                : new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthInvalidCredentialsException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }

    private static FirebaseAuthInvalidUserException userMismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.");
    }
}
