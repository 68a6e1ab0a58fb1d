// Stand-in for the Facebook SDK's callback manager (not the real SDK): hands an activity result to the
// handler registered for its request code.
package com.facebook;

import android.content.Intent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager {
    boolean a(int requestCode, int resultCode, Intent data);

    interface Handler { void a(int resultCode, Intent data); }

    final class Impl implements CallbackManager {
        public final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
        public static CallbackManager a() { return new Impl(); }

        @Override public boolean a(int requestCode, int resultCode, Intent data) {
            Handler h = handlers.get(requestCode);
            if (h == null) return false;
            h.a(resultCode, data);
            return true;
        }
    }
}
