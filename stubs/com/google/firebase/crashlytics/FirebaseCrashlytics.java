// Stand-in for Firebase Crashlytics (not the real SDK): recorded exceptions are kept for tests.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    public static final List<Throwable> recorded = new CopyOnWriteArrayList<>();
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }
    public void recordException(Throwable t) { recorded.add(t); }
}
