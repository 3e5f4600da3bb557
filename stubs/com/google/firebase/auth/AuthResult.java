// Stand-in for the Firebase sign-in service's result type (see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {
}
