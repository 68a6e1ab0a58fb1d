// Stand-in for Play Core's review info (not the real SDK).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
