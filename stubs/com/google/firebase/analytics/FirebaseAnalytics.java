// Stand-in for Firebase Analytics, which no registry serves: logEvent writes the event and its
// params to the Android log (tag FirebaseAnalytics), where a run or a test reads it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // This makes a new object on each call, where the real library returns one shared
        // instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
