// Stand-in for the AGConnect config reader, AGConnectServicesConfig (not the real SDK): reads the app's agconnect-services.json
// asset; getString("client/app_id") walks the keys, null when the file or the key is missing.
package com.huawei.agconnect.config;

import android.content.Context;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class AGConnectServicesConfig {
    private final JSONObject json;

    private AGConnectServicesConfig(JSONObject json) { this.json = json; }

    public static AGConnectServicesConfig fromContext(Context context) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            return new AGConnectServicesConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new AGConnectServicesConfig(null);
        }
    }

    public String getString(String path) {
        Object node = json;
        for (String key : path.split("/")) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node == null || node == JSONObject.NULL || node instanceof JSONObject ? null : node.toString();
    }
}
