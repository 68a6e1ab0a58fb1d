// Stand-in for the Facebook SDK's app link data, AppLinkData (not the real SDK). Deferred app link data comes only
// from Facebook's server: a test may put it in `pending` (delivered once); otherwise the handler gets null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
    public interface CompletionHandler { void onDeferredAppLinkDataFetched(AppLinkData data); }

    public static volatile AppLinkData pending;
    private final Uri target;
    private final String promotionCode, ref;
    private final Bundle arguments;

    public AppLinkData(Uri target, String promotionCode, String ref, Bundle arguments) {
        this.target = target; this.promotionCode = promotionCode; this.ref = ref; this.arguments = arguments;
    }

    public static void fetchDeferredAppLinkData(Context c, CompletionHandler completionHandler) {
        AppLinkData data;
        synchronized (AppLinkData.class) { data = pending; pending = null; }
        completionHandler.onDeferredAppLinkDataFetched(data);
    }

    public Uri getTargetUri() { return target; }
    public String getPromotionCode() { return promotionCode; }
    public String getRef() { return ref; }
    public Bundle getArgumentBundle() { return arguments; }
}
