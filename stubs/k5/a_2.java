// Stand-in for the Facebook SDK's app link data (not the real SDK). Deferred app link data comes only from
// Facebook's server: a test may put it in `pending` (delivered once); otherwise the callback gets null.
package k5;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class a_2 {
    public interface Callback { void a(a_2 data); }

    public static volatile a_2 pending;
    private final Uri target;
    private final String promotionCode, ref;
    private final Bundle arguments;

    public a_2(Uri target, String promotionCode, String ref, Bundle arguments) {
        this.target = target; this.promotionCode = promotionCode; this.ref = ref; this.arguments = arguments;
    }

    public static void d(Context c, Callback callback) {
        a_2 data;
        synchronized (a_2.class) { data = pending; pending = null; }
        callback.a(data);
    }

    public Uri j() { return target; }
    public String h() { return promotionCode; }
    public String i() { return ref; }
    public Bundle g() { return arguments; }
}
