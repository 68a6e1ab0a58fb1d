// Stand-in for the Facebook SDK's CallbackManager (not the real SDK): hands an activity result to the
// handler registered for its request code.
package com.facebook;

import android.content.Intent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Handler { void onActivityResult(int resultCode, Intent data); }

    final class Factory {
        public static CallbackManager create() { return new Impl(); }
    }

    final class Impl implements CallbackManager {
        public final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();

        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Handler h = handlers.get(requestCode);
            if (h == null) return false;
            h.onActivityResult(resultCode, data);
            return true;
        }
    }
}
