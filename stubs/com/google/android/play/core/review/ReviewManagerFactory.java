// Stand-in for Play Core's ReviewManagerFactory (not the real SDK).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) { return new ReviewManager(context); }
}
