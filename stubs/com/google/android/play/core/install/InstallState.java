// Stand-in for Play Core's InstallState (not the real SDK), built by a test playing the store.
package com.google.android.play.core.install;

public class InstallState {
    private final int status;
    private final long downloaded, total;

    /** status: 2 downloading, 5 failed, 6 canceled, 11 downloaded. */
    public InstallState(int status, long downloaded, long total) { this.status = status; this.downloaded = downloaded; this.total = total; }

    public int installStatus() { return status; }
    public long bytesDownloaded() { return downloaded; }
    public long totalBytesToDownload() { return total; }
}
