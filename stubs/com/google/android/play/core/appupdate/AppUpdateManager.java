// Stand-in for Play Core's AppUpdateManager (not the real SDK): info requests wait in infoRequests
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
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues each app update info request in the static infoRequests list until a test completes or
 * cancels its task; install states reach registered listeners only through deliver.
 */
public class AppUpdateManager {
    public static final List<InfoRequest> infoRequests = new ArrayList<>();
    public static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    public static int completeUpdateCalls;
    private final Context context;

    AppUpdateManager(Context context) { this.context = context; }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(new IllegalStateException("Play Store not installed"));
        }
        InfoRequest request = new InfoRequest();
        infoRequests.add(request);
        return request.task.getTask();
    }

    /**
     * Only counts calls and returns nothing, whereas Play Core's completeUpdate returns a Task and
     * starts installing the downloaded update.
     */
    public void completeUpdate() { completeUpdateCalls++; }
    public void registerListener(InstallStateUpdatedListener listener) { listeners.add(listener); }
    public void unregisterListener(InstallStateUpdatedListener listener) { listeners.remove(listener); }

    /** Starts the store's update screen for result; false if the type is not allowed. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(type)) return false;
        activity.startActivityForResult(new Intent("com.google.android.play.core.appupdate.UPDATE").putExtra("type", type), requestCode);
        return true;
    }

    public static class InfoRequest {
        public final CancellationTokenSource cancel = new CancellationTokenSource();
        public final TaskCompletionSource<AppUpdateInfo> task = new TaskCompletionSource<>(cancel.getToken());
    }

    public static void deliver(InstallState state) { for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) l.onStateUpdate(state); }
}
