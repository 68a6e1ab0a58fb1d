// Stand-in for Play Core's ActivityResult (not the real SDK): the in-app update result code.
package com.google.android.play.core.install.model;

public final class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;
}
