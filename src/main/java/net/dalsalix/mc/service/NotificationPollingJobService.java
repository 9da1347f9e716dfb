/*
 * Schedules a persisted periodic job that, each time it runs, asks the application's service
 * locator for a SyncManager and runs one sync. schedulePolling registers the job and returns a
 * Closeable whose close() cancels it. onStartJob creates a fresh cancellation source and stores it
 * in a field, then waits for the sync result. onStopJob cancels through that field, and runPoll
 * clears it once the result arrives. A missing locator, a missing sync manager or a thrown
 * exception ends the run with jobFinished asking for a reschedule.
 */
package net.dalsalix.mc.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;

import net.dalsalix.app.ServiceLocator;
import net.dalsalix.app.ServiceProvider;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.SyncManager;

/**
 * Sets a JobService to periodically poll for new notifications on L and above
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationPollingJobService extends JobService {

    private final static String logTag = NotificationPollingJobService.class.getSimpleName();

    /**
     * Holds the source of the sync now running so onStopJob can cancel it; runPoll resets it to
     * null when the result arrives.
     */
    private CancellationTokenSource cancellationSource = null;

    /**
     * pollingIntervalMs goes straight to setPeriodic as milliseconds. Without a JobScheduler the
     * returned Closeable does nothing, so callers can close it either way.
     */
    public static Closeable schedulePolling(Context context, int jobId, int pollingIntervalMs)
    {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler == null)
        {
            Log.e(logTag, "System does not support JobScheduler");
            return NotificationPollingJobService::doNothing;
        }

        // Persisted means the job stays scheduled across a reboot. NETWORK_TYPE_ANY lets it run
        // only while some network is connected.
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, NotificationPollingJobService.class))
                .setPeriodic(pollingIntervalMs)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // Scheduling again with the same jobId replaces the earlier job that has that id.
        jobScheduler.schedule(jobInfo);

        return () -> cancelJob(jobScheduler, jobId);
    }

    private static void doNothing()
    {

    }

    private static void cancelJob(JobScheduler jobScheduler, int jobId)
    {
        jobScheduler.cancel(jobId);
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        try
        {
            ServiceLocator serviceFactory = getServiceFactory();
            if (serviceFactory == null)
            {
                Log.w(logTag, "Couldn't get Tapkey service factory.");
                jobFinished(params, true);
                return false;
            }

            SyncManager polling = serviceFactory.getSequencer();

            if (polling == null)
            {
                Log.w(logTag, "Couldn't get PollingManager ");
                jobFinished(params, true);
                return false;
            }

            Log.i(logTag, "Polling for notifications");
            // A new source is made for each run, so cancelling a stopped run never affects a later
            // one.
            CancellationTokenSource cancellationSource = new CancellationTokenSource();
            this.cancellationSource = cancellationSource;


            // Start polling, and finish job when the poll is complete
            polling.sync(null, cancellationSource.getToken())
                   .handle((r) -> runPoll(params, r))
                   .await();

            return true;
        }
        catch (Exception e)
        {
            Log.e(logTag, "Error while polling for notifications.", e);
            jobFinished(params, true);
            return false;
        }
    }

    /**
     * Cancels the running sync, if any. Returning false tells the system not to reschedule the
     * stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        if (this.cancellationSource != null)
        {
            this.cancellationSource.cancel();
        }

        return false;
    }

    /**
     * Helper to take the service factory from the application.
     */
    private ServiceLocator getServiceFactory() {

        ServiceProvider sp = (ServiceProvider) this.getApplication();
        return sp == null ? null : sp.getComponent();

    }

    /**
     * handle() invokes this with the sync outcome. poll.get() rethrows the sync's failure, which
     * selects jobFinished with reschedule true; success finishes without a reschedule. It returns
     * null only because handle needs a value.
     */
    private Object runPoll(JobParameters params, Result<?> poll) {

        // Cleared first so a later onStopJob does not cancel a sync that has already completed.
        this.cancellationSource = null;

        try
        {
            poll.get();
            jobFinished(params, false);
        }
        catch (Exception e)
        {
            Log.e(logTag, "Couldn't poll for notifications.", e);
            jobFinished(params, true);
        }

        return null;
    }
}
