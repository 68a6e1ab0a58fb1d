// Stand-in for the AGConnect config reader (not the real SDK): reads the app's agconnect-services.json
// asset; getString("client/app_id") walks the keys, null when the file or the key is missing.
package if_;

import android.content.Context;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class a_2 {
    private final JSONObject json;

    private a_2(JSONObject json) { this.json = json; }

    public static a_2 b(Context context) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            return new a_2(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new a_2(null);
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
