// Stand-in for the Firebase sign-in service, which can't be had here: any sign-in succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** null until a sign-in succeeded. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Ignores both arguments and always succeeds, while Firebase checks the credentials and can
     * fail.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult() {});
    }
}
