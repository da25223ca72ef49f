// Stand-in for Firebase Authentication's FirebaseAuth: a plain sign-in service kept in this process.
// It holds the accounts created through it (none pre-made); results arrive later on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return new Task<>(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                // Failures here are plain Exceptions, while the real FirebaseAuth fails its tasks
                // with FirebaseAuthException subclasses.
                String key = checkEmail(email);
                if (password == null || password.length() < 6) {
                    throw new Exception("The password must be at least 6 characters long.");
                }
                synchronized (FirebaseAuth.this) {
                    if (passwords.containsKey(key)) {
                        throw new Exception("An account with the e-mail " + email + " already exists.");
                    }
                    passwords.put(key, password);
                    return signIn(key);
                }
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return new Task<>(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                String key = checkEmail(email);
                synchronized (FirebaseAuth.this) {
                    String known = passwords.get(key);
                    if (known == null) {
                        throw new Exception("No account has the e-mail " + email + ".");
                    }
                    if (!known.equals(password)) {
                        throw new Exception("The password is wrong.");
                    }
                    return signIn(key);
                }
            }
        });
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // No mail is sent here; the real method sends a password reset e-mail.
                String key = checkEmail(email);
                synchronized (FirebaseAuth.this) {
                    if (!passwords.containsKey(key)) {
                        throw new Exception("No account has the e-mail " + email + ".");
                    }
                }
                return null;
            }
        });
    }

    private static String checkEmail(String email) throws Exception {
        if (email == null || email.indexOf('@') < 1) {
            throw new Exception("The e-mail address " + email + " is badly formatted.");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private AuthResult signIn(String key) {
        // The uid comes from the e-mail, so the same address always gets the same uid; real
        // Firebase gives each account its own generated uid.
        String uid = UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, key);
        return new AuthResult();
    }
}
