// Stand-in for HMS's advertising id client (not the real SDK): the id is generated once and kept in the
// app's SharedPreferences; throws without HMS (package com.huawei.hwid).
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        Info(String id) { this.id = id; }
        public String getId() { return id; }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (Exception e) {
            throw new IOException("HMS Core is not installed");
        }
        SharedPreferences p = context.getApplicationContext().getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
        String id = p.getString("oaid", null);
        if (id == null) p.edit().putString("oaid", id = UUID.randomUUID().toString()).commit();
        return new Info(id);
    }
}
