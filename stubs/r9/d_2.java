// Stand-in for Play services' user-recoverable auth exception (not the real SDK).
package r9;

import android.content.Intent;

public class d_2 extends Exception {
    private final Intent intent;

    public d_2(Intent intent) { super("User consent needed"); this.intent = intent; }

    /** The consent Intent to start. */
    public Intent a() { return intent; }
}
