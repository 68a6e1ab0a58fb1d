// Stand-in for the Yandex AppMetrica push SDK's FCM handler (not the real SDK): keeps processed pushes.
package com.yandex.metrica.push.firebase;

import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricaMessagingService {
    public static final List<RemoteMessage> processed = new CopyOnWriteArrayList<>();
    public void processPush(Context context, RemoteMessage message) { processed.add(message); }
}
