/*
 * Stand-in for Firebase sign-in, which can't be had here: accounts live in memory. Signing in to
 * an account that was never created fails with "no user record" until it is created.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    static final Map<String, String> passwords = new HashMap<>();
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return instance; }

    /** The signed-in user, or an anonymous one when nobody signed in. */
    public FirebaseUser getCurrentUser() { return currentUser != null ? currentUser : new FirebaseUser("anonymous", ""); }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String stored = passwords.get(email);
        if (stored == null) return new Task<>(null, new Exception("There is no user record corresponding to this identifier."));
        if (!stored.equals(password)) return new Task<>(null, new Exception("The password is invalid."));
        return signIn(email);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) return new Task<>(null, new Exception("The email address is already in use by another account."));
        // Takes any password; Firebase rejects passwords shorter than six characters.
        passwords.put(email, password);
        return signIn(email);
    }

    public void signOut() { currentUser = null; }

    private Task<AuthResult> signIn(String email) {
        // Derives the uid from the email's hash; Firebase assigns its own uid.
        currentUser = new FirebaseUser(Integer.toHexString(email.hashCode()), email);
        return new Task<>(new AuthResult(currentUser), null);
    }
}
