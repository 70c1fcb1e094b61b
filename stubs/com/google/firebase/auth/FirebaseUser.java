/* Stand-in for a signed-in Firebase user (see FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) { this.uid = uid; this.email = email; }

    public String getUid() { return uid; }
    public String getEmail() { return email; }

    public Task<Void> updatePassword(String password) {
        if (FirebaseAuth.passwords.containsKey(email)) FirebaseAuth.passwords.put(email, password);
        // Always succeeds here; Firebase may require a recent sign-in first.
        return new Task<>(null, null);
    }
}
