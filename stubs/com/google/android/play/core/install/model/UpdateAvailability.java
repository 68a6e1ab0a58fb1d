// Stand-in for Play Core's UpdateAvailability (not the real SDK): the update availabilities the code reads.
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
    int UPDATE_AVAILABLE = 2;
}
