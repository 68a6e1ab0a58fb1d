// Stand-in for Play Core's in-app update manager (not the real SDK): info requests wait in infoRequests
// for a test playing the store, which completes or cancels each; install states go to the listeners (deliver).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class b_2 {
    public static final List<InfoRequest> infoRequests = new ArrayList<>();
    public static final List<ub.b_2> listeners = new ArrayList<>();
    public static int completeUpdateCalls;
    private final Context context;

    b_2(Context context) { this.context = context; }

    public Task<a_2> b() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(new IllegalStateException("Play Store not installed"));
        }
        InfoRequest request = new InfoRequest();
        infoRequests.add(request);
        return request.task.getTask();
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

    public static class InfoRequest {
        public final CancellationTokenSource cancel = new CancellationTokenSource();
        public final TaskCompletionSource<a_2> task = new TaskCompletionSource<>(cancel.getToken());
    }

    public static void deliver(ub.a_2 state) { for (ub.b_2 l : new ArrayList<>(listeners)) l.a(state); }
}
