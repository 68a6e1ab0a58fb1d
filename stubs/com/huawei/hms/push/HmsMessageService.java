// Stand-in for HMS Push's message service (not the real SDK): a test delivers a token by calling onNewToken.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
