// Stand-in for Firebase Performance Monitoring (firebase-perf): no service here; it only keeps
// the collection flag.
package com.google.firebase.perf;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();
    private boolean collectionEnabled;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
