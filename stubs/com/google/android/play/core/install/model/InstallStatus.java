// Stand-in for Play Core's InstallStatus (not the real SDK): the install statuses the code reads.
package com.google.android.play.core.install.model;

public @interface InstallStatus {
    int DOWNLOADING = 2;
    int FAILED = 5;
    int CANCELED = 6;
    int DOWNLOADED = 11;
}
