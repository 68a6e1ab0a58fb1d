// Stand-in for the Facebook SDK's app link data (not the real SDK). Deferred app link data comes only from
// Facebook's server: a test may put it in `pending` (delivered once); otherwise the callback gets null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
    public interface Callback { void a(AppLinkData data); }

    public static volatile AppLinkData pending;
    private final Uri target;
    private final String promotionCode, ref;
    private final Bundle arguments;

    public AppLinkData(Uri target, String promotionCode, String ref, Bundle arguments) {
        this.target = target; this.promotionCode = promotionCode; this.ref = ref; this.arguments = arguments;
    }

    public static void d(Context c, Callback callback) {
        AppLinkData data;
        synchronized (AppLinkData.class) { data = pending; pending = null; }
        callback.a(data);
    }

    public Uri j() { return target; }
    public String h() { return promotionCode; }
    public String i() { return ref; }
    public Bundle g() { return arguments; }
}
