// Stand-in for Play Core's AppUpdateInfo (not the real SDK), built by a test playing the store.
package com.google.android.play.core.appupdate;

import java.util.Arrays;

public class AppUpdateInfo {
    private final int availability;
    private final int[] types;

    /** availability 1 none, 2 available, 3 in progress; types 0 flexible, 1 immediate. */
    public AppUpdateInfo(int availability, int... allowedTypes) { this.availability = availability; types = allowedTypes.clone(); }

    public int updateAvailability() { return availability; }
    public boolean isUpdateTypeAllowed(int type) { return Arrays.stream(types).anyMatch(t -> t == type); }
}
