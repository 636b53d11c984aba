// Stand-in for Firebase Auth (com.google.firebase.auth), a sign-in service that no registry here serves: a
// plain stand-in with only the members the offers engine calls. Signing in with an email and a password
// succeeds, with a user whose uid comes from the email; one auth per app, as the database stand-in.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Application app;
    private FirebaseUser user;

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final FirebaseUser signedIn = new FirebaseUser(UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        user = signedIn;
        return new Task<AuthResult>(true, () -> signedIn);
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }
}
