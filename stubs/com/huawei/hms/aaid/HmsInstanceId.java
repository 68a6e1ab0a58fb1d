// Stand-in for HMS's HmsInstanceId (not the real SDK): the token is a SHA-256 of an id kept in the app's
// SharedPreferences, appId and scope; without HMS (package com.huawei.hwid) it throws ApiException.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.common.ApiException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) { this.context = context.getApplicationContext(); }

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(context); }

    public String getToken(String appId, String scope) throws ApiException {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (Exception e) {
            throw new ApiException(907135000, "HMS Core is not installed");
        }
        if (appId == null || appId.isEmpty()) throw new ApiException(907135001, "appId is missing");
        String id;
        synchronized (HmsInstanceId.class) {
            SharedPreferences p = context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
            id = p.getString("aaid", null);
            if (id == null) p.edit().putString("aaid", id = UUID.randomUUID().toString()).commit();
        }
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest((id + "|" + appId + "|" + scope).getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
