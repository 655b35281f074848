// Stands in for Firebase Remote Config's settings (com.google.firebase.remoteconfig, not served): the stand-in has none to set.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
