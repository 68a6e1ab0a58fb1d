// Stand-in for AppAuth's authorization service (not the real library). No network: token requests wait
// in tokenRequests until a test playing the token endpoint answers their callback.
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthorizationService {
    /** Authorization requests started through c(), by state. */
    public static final Map<String, AuthorizationRequest> issued = new ConcurrentHashMap<>();
    public static final List<Pending> tokenRequests = new CopyOnWriteArrayList<>();

    public interface TokenResponseCallback { void a(TokenResponse response, AuthorizationException exception); }

    public static class Pending {
        public final TokenRequest request;
        public final TokenResponseCallback callback;
        Pending(TokenRequest request, TokenResponseCallback callback) { this.request = request; this.callback = callback; }
    }

    public static class Tab {
        private final Uri uri;
        Tab(Uri uri) { this.uri = uri; }
        public Intent a() { return new Intent(Intent.ACTION_VIEW, uri); }
    }

    public AuthorizationService(Context context) {}

    public Tab b(Uri uri) { return new Tab(uri); }

    /** The browser Intent for the request's authorization page. */
    public Intent c(AuthorizationRequest request, Intent customTab) {
        issued.put(request.state, request);
        return new Intent(customTab).setData(request.h());
    }

    public void d(TokenRequest request, TokenResponseCallback callback) { tokenRequests.add(new Pending(request, callback)); }
}
