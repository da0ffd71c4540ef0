// Stand-in for Firebase Authentication's FirebaseAuth, written for this project; keeps accounts in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    /** Accounts by provider id and e-mail or token, e.g. "password:a@b.c" or "google.com:token". */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener is told at once, and again on every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub checks neither the e-mail format nor the password length, and it fails with a
     * plain Exception where the real service raises its typed FirebaseAuth exceptions.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        if (accounts.containsKey(credential.key())) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, credential);
        accounts.put(credential.key(), user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /** E-mail credentials need an existing account; a Google or Facebook token makes its account on first use. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = accounts.get(credential.key());
        if (user == null) {
            if (credential.password != null) {
                return Tasks.forException(new Exception("There is no user record corresponding to this email."));
            }
            user = new FirebaseUser(this, credential);
            accounts.put(credential.key(), user);
        }
        Exception problem = user.check(credential);
        return problem != null ? Tasks.forException(problem) : signIn(user);
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(() -> user);
    }

    void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    void removeAccount(FirebaseUser user) {
        accounts.remove(user.key);
        if (currentUser == user) signOut();
    }
}
