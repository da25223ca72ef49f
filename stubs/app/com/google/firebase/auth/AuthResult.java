// Stand-in for Firebase Authentication's AuthResult: the result of a sign-in to the in-process stand-in
// (the callers read the user through FirebaseAuth.getCurrentUser()).
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
