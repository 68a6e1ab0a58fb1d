// Stand-in for AppAuth's AuthorizationService (not the real library). No network: token requests wait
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
    /** Authorization requests started through getAuthorizationRequestIntent(), by state. */
    public static final Map<String, AuthorizationRequest> issued = new ConcurrentHashMap<>();
    public static final List<Pending> tokenRequests = new CopyOnWriteArrayList<>();

    public interface TokenResponseCallback { void onTokenRequestCompleted(TokenResponse response, AuthorizationException exception); }

    public static class Pending {
        public final TokenRequest request;
        public final TokenResponseCallback callback;
        Pending(TokenRequest request, TokenResponseCallback callback) { this.request = request; this.callback = callback; }
    }

    public static class Tab {
        private final Uri uri;
        Tab(Uri uri) { this.uri = uri; }
        public Intent build() { return new Intent(Intent.ACTION_VIEW, uri); }
    }

    public AuthorizationService(Context context) {}

    public Tab createCustomTabsIntentBuilder(Uri uri) { return new Tab(uri); }

    /** The browser Intent for the request's authorization page. */
    public Intent getAuthorizationRequestIntent(AuthorizationRequest request, Intent customTab) {
        issued.put(request.state, request);
        return new Intent(customTab).setData(request.toUri());
    }

    public void performTokenRequest(TokenRequest request, TokenResponseCallback callback) { tokenRequests.add(new Pending(request, callback)); }
}
