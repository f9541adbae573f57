// Stand-in for Google Play services' GCM network manager: schedule() starts the task's service
// with the task's intent every period, on the main looper, until the task is scheduled again.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Context context;
    /**
     * Runs only while this process lives, on the main looper; Play services keeps schedules
     * outside the app.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public synchronized void schedule(PeriodicTask task) {
        Runnable previous = scheduled.remove(task.tag);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        long periodMillis = task.periodSeconds * 1000L;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, task.service)
                        .setAction(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK));
                handler.postDelayed(this, periodMillis);
            }
        };
        scheduled.put(task.tag, run);
        handler.postDelayed(run, periodMillis);
    }
}
