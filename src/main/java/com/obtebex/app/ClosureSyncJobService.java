/*
 * Runs closure syncing as a scheduled job and keeps each running job's Future keyed by its
 * JobParameters. The completion callback is posted to the main thread, where the job lifecycle
 * methods also run, so the map is only touched there. Stopping or destroying the service cancels
 * the tracked futures.
 */
package com.obtebex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class ClosureSyncJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<JobParameters, Future<?>> jobs = new HashMap<>();

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Future<?> job = ClosureSyncService.syncClosures(
                getApplicationContext(),
                success -> main.post(() -> {
                    // A missing entry means the job was already stopped or destroyed, so
                    // jobFinished is skipped; a failed sync asks for a reschedule.
                    if (jobs.remove(parameters) != null) {
                        jobFinished(parameters, !success);
                    }
                }));
        // The callback is posted to the main looper, which is busy running this method, so it
        // cannot run before this put.
        jobs.put(parameters, job);
        // True tells the system the work goes on after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Future<?> job = jobs.remove(parameters);
        if (job != null) job.cancel(true);
        // True asks the system to reschedule the stopped job.
        return true;
    }

    @Override
    public void onDestroy() {
        for (Future<?> job : jobs.values()) job.cancel(true);
        jobs.clear();
        super.onDestroy();
    }
}
