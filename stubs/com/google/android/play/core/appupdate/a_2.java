// Stand-in for Play Core's app update info (not the real SDK), built by a test playing the store.
package com.google.android.play.core.appupdate;

import java.util.Arrays;

public class a_2 {
    private final int availability;
    private final int[] types;

    /** availability 1 none, 2 available, 3 in progress; types 0 flexible, 1 immediate. */
    public a_2(int availability, int... allowedTypes) { this.availability = availability; types = allowedTypes.clone(); }

    public int c() { return availability; }
    public boolean a(int type) { return Arrays.stream(types).anyMatch(t -> t == type); }
}
