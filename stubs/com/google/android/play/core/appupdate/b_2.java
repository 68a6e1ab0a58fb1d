// Stand-in for Play Core's in-app update manager (not the real SDK): info requests wait in infoRequests
// for a test playing the store; install states go to the listeners (deliver).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.android.gms.tasks.j_2;
import java.util.ArrayList;
import java.util.List;

public class b_2 {
    public static final List<j_2<a_2>> infoRequests = new ArrayList<>();
    public static final List<ub.b_2> listeners = new ArrayList<>();
    public static int completeUpdateCalls;
    private final Context context;

    b_2(Context context) { this.context = context; }

    public j_2<a_2> b() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return j_2.failed(new IllegalStateException("Play Store not installed"));
        }
        j_2<a_2> task = new j_2<>();
        infoRequests.add(task);
        return task;
    }

    public void a() { completeUpdateCalls++; }
    public void e(ub.b_2 listener) { listeners.add(listener); }
    public void c(ub.b_2 listener) { listeners.remove(listener); }

    /** Starts the store's update screen for result; false if the type is not allowed. */
    public boolean d(a_2 info, int type, Activity activity, int requestCode) {
        if (!info.a(type)) return false;
        activity.startActivityForResult(new Intent("com.google.android.play.core.appupdate.UPDATE").putExtra("type", type), requestCode);
        return true;
    }

    public static void deliver(ub.a_2 state) { for (ub.b_2 l : new ArrayList<>(listeners)) l.a(state); }
}
