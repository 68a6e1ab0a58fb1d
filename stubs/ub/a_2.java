// Stand-in for Play Core's install state (not the real SDK), built by a test playing the store.
package ub;

public class a_2 {
    private final int status;
    private final long downloaded, total;

    /** status: 2 downloading, 5 failed, 6 canceled, 11 downloaded. */
    public a_2(int status, long downloaded, long total) { this.status = status; this.downloaded = downloaded; this.total = total; }

    public int c() { return status; }
    public long a() { return downloaded; }
    public long e() { return total; }
}
