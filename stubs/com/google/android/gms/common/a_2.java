// Stand-in for Play services' account picker (not the real SDK). The chosen account comes back to
// onActivityResult with AccountManager.KEY_ACCOUNT_NAME, delivered by a test.
package com.google.android.gms.common;

import android.content.Intent;
import java.util.List;

public class a_2 {
    public static Intent a(a_3 options) {
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .putExtra("allowableAccountTypes", options.types.toArray(new String[0]));
    }

    public static class a_3 {
        List<String> types = List.of();

        public static class a_4 {
            private final a_3 options = new a_3();
            public a_4 b(List<String> allowedTypes) { options.types = List.copyOf(allowedTypes); return this; }
            public a_3 a() { return options; }
        }
    }
}
