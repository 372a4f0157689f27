// Stand-in for Firebase core (com.google.firebase:firebase-common): there is no Firebase project
// here; initializeApp only creates the default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
