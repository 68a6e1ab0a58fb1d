// Stand-in for Play Core's ReviewManager (not the real SDK): needs the Play Store (com.android.vending);
// the flow is an activity start a test can see.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) { this.context = context; }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return Tasks.forResult(new ReviewInfo());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The flow reports no outcome to the app, so the task succeeds once the flow is started. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        try {
            activity.startActivity(new Intent("com.google.android.play.core.review.REVIEW"));
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
