// Small replacement for Firebase JobDispatcher (not served by any registry here), written from the app's calls.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * A service that runs jobs. Starting it with action {@link #ACTION_EXECUTE} runs one job: the
 * intent's extras become the job's extras (an optional String extra {@link #EXTRA_TAG} names the
 * job and is removed from them), and onStartJob is called on the main thread. onStartJob returns
 * true if the job goes on in the background and will call jobFinished, false if it is done. Once
 * no job is running, the service stops itself after {@link #STOP_DELAY_MS}, so that work the job
 * posted to the main looper, or a service it binds, can still complete; a newer start cancels the
 * stop.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    public static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final long STOP_DELAY_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int runningJobs;
    private int lastStartId;

    /** @return true if the job is still running and jobFinished will be called, false if it is done */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true if the job should be retried (unused here: jobs are never stopped early) */
    public abstract boolean onStopJob(JobParameters job);

    /** Reports that a job onStartJob left running is done. needsReschedule is not acted on. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (runningJobs > 0) {
            runningJobs--;
        }
        stopWhenIdle();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String tag = extras.getString(EXTRA_TAG);
            extras.remove(EXTRA_TAG);
            runningJobs++;
            if (!onStartJob(new JobParameters(tag, extras))) {
                runningJobs--;
            }
        }
        stopWhenIdle();
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        if (runningJobs > 0) {
            return;
        }
        final int startId = lastStartId;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stopSelf(startId) does nothing if the service was started again since.
                if (runningJobs == 0) {
                    stopSelf(startId);
                }
            }
        }, STOP_DELAY_MS);
    }

    /** Jobs are run by starting the service, not by binding to it. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
