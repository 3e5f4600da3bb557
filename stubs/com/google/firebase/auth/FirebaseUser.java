// Stand-in for the Firebase sign-in service's user (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseUser {
}
