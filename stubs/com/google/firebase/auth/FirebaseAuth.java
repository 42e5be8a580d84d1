/*
 * Accounts and the signed-in user live only in this object's map and fields, so they are gone when
 * the process ends, unlike the library, which keeps the signed-in user across restarts and checks
 * every sign-in with the Firebase servers.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.AppScoped;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, a sign-in service, not
 * served): it keeps the accounts made through it, for the running app, in memory. E-mail sign-in
 * needs the password the account was made with; a Google or Facebook credential or a custom token
 * signs in the account it names, made on first use (a JWT's "email"/"sub" or "uid" claims name it,
 * else the token itself). Tasks are complete when returned; auth state listeners are told on the
 * main thread.
 */
public class FirebaseAuth {

    /** Told when the signed-in user changes, and once when added. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account: its uid, e-mail, password and the providers it signs in with (provider -> id there). */
    static final class Account {
        final String uid;
        String email;
        String password;
        String displayName;
        android.net.Uri photoUri;
        final Map<String, String> providers = new LinkedHashMap<>();

        Account(String uid) {
            this.uid = uid;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return AppScoped.get(FirebaseAuth.class, FirebaseAuth::new);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        AppScoped.onMainThread(() -> listener.onAuthStateChanged(this));
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear of a change: signing out when nobody is signed in is none. */
    private void setCurrentUser(FirebaseUser user) {
        List<AuthStateListener> told;
        synchronized (this) {
            // Listeners hear of changes only: signing out while signed out changes nothing.
            if (user == null && currentUser == null) return;
            currentUser = user;
            told = new ArrayList<>(listeners);
        }
        for (AuthStateListener l : told) AppScoped.onMainThread(() -> l.onAuthStateChanged(this));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    // ---------------------------------------------------------------- accounts

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (email != null && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private Account byProvider(String provider, String id) {
        for (Account a : accounts.values()) if (id.equals(a.providers.get(provider))) return a;
        return null;
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return uid.toString();
    }

    private static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !EMAIL.matcher(email).matches())
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    /** The claims of a JWT, or null when the token is not one. */
    static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) return null;
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private Task<AuthResult> signedIn(Account account) {
        FirebaseUser user = new FirebaseUser(this, account);
        setCurrentUser(user);
        return Tasks.forResult(() -> user);
    }

    private static <T> Task<T> failed(Exception e) {
        return Tasks.forException(e);
    }

    /**
     * Here a null or badly formed e-mail fails the task with ERROR_INVALID_EMAIL, where the
     * library throws IllegalArgumentException for an empty e-mail or password before any task is
     * made.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            checkEmail(email);
            if (password == null || password.length() < 6)
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
            if (byEmail(email) != null)
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        } catch (FirebaseAuthException e) {
            return failed(e);
        }
        Account account = new Account(newUid());
        account.email = email;
        account.password = password;
        account.providers.put(EmailAuthProvider.PROVIDER_ID, email);
        accounts.put(account.uid, account);
        return signedIn(account);
    }

    /**
     * A null or empty e-mail just fails here as ERROR_USER_NOT_FOUND, where the library throws
     * IllegalArgumentException.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = byEmail(email);
        if (account == null)
            return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        if (account.password == null || !account.password.equals(password))
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        return signedIn(account);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider))
            return signInWithEmailAndPassword(credential.token, credential.secret);
        // The provider token is read, not verified: its claims are taken as they stand, while the
        // library sends the credential to the Firebase servers, which check it with the provider.
        JSONObject claims = claims(credential.token);
        String email = claims == null ? null : claims.optString("email", null);
        String id = claims != null && claims.has("sub") ? claims.optString("sub") : credential.token;
        Account account = byProvider(credential.provider, id);
        if (account == null) {
            if (email != null && byEmail(email) != null)
                return failed(new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                        "An account already exists with the same email address but different sign-in credentials."));
            account = new Account(newUid());
            account.email = email;
            account.displayName = claims == null ? null : claims.optString("name", null);
            account.providers.put(credential.provider, id);
            accounts.put(account.uid, account);
        }
        return signedIn(account);
    }

    /**
     * Any non-empty string signs in here, and a token without a "uid" claim becomes the uid
     * itself, while the library's server rejects a custom token it cannot verify.
     */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty())
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect. Please check the documentation."));
        JSONObject claims = claims(token);
        String uid = claims != null && claims.has("uid") ? claims.optString("uid") : token;
        Account account = accounts.get(uid);
        if (account == null) {
            account = new Account(uid);
            accounts.put(uid, account);
        }
        return signedIn(account);
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        try {
            checkEmail(email);
        } catch (FirebaseAuthInvalidCredentialsException e) {
            return failed(e);
        }
        Set<String> methods = new LinkedHashSet<>();
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) methods.addAll(a.providers.keySet());
        List<String> list = new ArrayList<>(methods);
        return Tasks.forResult(() -> list);
    }

    /** The stand-in sends no mail: it only checks that the account exists. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (byEmail(email) == null)
            return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        return Tasks.forResult(null);
    }

    // ---------------------------------------------------------------- for FirebaseUser

    synchronized Task<Void> delete(Account account) {
        accounts.remove(account.uid);
        if (currentUser != null && currentUser.account == account) setCurrentUser(null);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updateEmail(Account account, String email) {
        try {
            checkEmail(email);
            Account other = byEmail(email);
            if (other != null && other != account)
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        } catch (FirebaseAuthException e) {
            return failed(e);
        }
        account.email = email;
        if (account.providers.containsKey(EmailAuthProvider.PROVIDER_ID)) account.providers.put(EmailAuthProvider.PROVIDER_ID, email);
        return Tasks.forResult(null);
    }

    synchronized boolean exists(Account account) {
        return accounts.get(account.uid) == account;
    }
}
