// Stand-in for HMS Push's HmsMessaging (not the real SDK): turnOnPush is recorded in pushTurnedOn;
// the task fails without HMS (package com.huawei.hwid).
package com.huawei.hms.push;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {
    public static volatile boolean pushTurnedOn;
    private final Context context;

    private HmsMessaging(Context context) { this.context = context; }

    public static HmsMessaging getInstance(Context context) { return new HmsMessaging(context); }

    public Task<Void> turnOnPush() {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (Exception e) {
            return Tasks.forException(new ApiException(907135000, "HMS Core is not installed"));
        }
        pushTurnedOn = true;
        return Tasks.forResult(null);
    }
}
