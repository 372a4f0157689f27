// Stand-in for Firebase Remote Config's legacy (<= 16.x) info interface.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
