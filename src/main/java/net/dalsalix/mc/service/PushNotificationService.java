/*
 * Started service that runs one sync through the application's SyncManager on each start command.
 * The sync can be limited to the names in the intent's "what" string-list extra. Failures are only
 * logged. The service refuses binding, passes a no-op cancellation token and returns Service's
 * default start mode on every path.
 */
package net.dalsalix.mc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.dalsalix.app.ServiceLocator;
import net.dalsalix.app.ServiceProvider;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.SyncManager;
import net.dalsalix.mc.util.Log2;

/**
 * A service that polls on onStartCommand for new notifications.
 */
public class PushNotificationService extends Service
{
    private final static String logTag = PushNotificationService.class.getSimpleName();

    /**
     * Receives the sync outcome from handle(). get() surfaces a failed sync as an exception, which
     * is only logged; it returns null because handle needs a value.
     */
    private static Object runPoll(Result<?> poll) {

        try
        {
            poll.get();
        }
        catch (Exception e)
        {
            Log2.error(logTag, "Couldn't poll for notifications.", e);
        }

        return null;
    }

    /**
     * Helper to take the service factory from the application.
     */
    private ServiceLocator getServiceFactory()
    {

        ServiceProvider sp = (ServiceProvider) this.getApplication();
        return sp == null ? null : sp.getComponent();

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Taken before any work so that early exits, failures and success all return the same
        // restart mode.
        int result = super.onStartCommand(intent, flags, startId);

        try
        {
            ServiceLocator serviceFactory = getServiceFactory();
            if (serviceFactory == null)
            {
                Log2.warn(logTag, "Couldn't get Tapkey service factory.");
                return result;
            }

            SyncManager polling = serviceFactory.getSequencer();

            if (polling == null)
            {
                return result;
            }

            ArrayList<String> what = intent.getStringArrayListExtra("what");
            // A missing extra gives null, which is passed to sync unchanged. Duplicate names
            // collapse in the set: ["a","a","b"] becomes {a, b}.
            Set<String> polledItems = what == null ? null : new HashSet<>(what);

            Log2.info(logTag, "Polling for notifications");
            // The result is not awaited here, so onStartCommand returns without waiting, and
            // runPoll handles the outcome.
            polling.sync(polledItems, NoCancellation.token)
                   .handle(PushNotificationService::runPoll);
        }
        catch (Exception e)
        {
            Log2.error(logTag, "Error while polling for notifications.", e);
        }

        return result;
    }
}
