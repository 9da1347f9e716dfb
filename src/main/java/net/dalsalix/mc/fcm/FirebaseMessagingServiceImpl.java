/*
 * Android messaging service that hands each incoming FCM message and each new token to the app's
 * CloudMessagingManager. Each callback looks up the app component through the ServiceProvider
 * application and fetches a Scheduler and the manager from it. It then runs the manager's handler
 * on that scheduler, blocks until its promise settles and then calls the superclass. If the
 * component or the manager is unavailable, the callback returns early without calling super.
 */
package net.dalsalix.mc.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dalsalix.app.AppComponent;
import net.dalsalix.app.ServiceLocator;
import net.dalsalix.app.ServiceProvider;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.ble2.CloudMessaging;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    private final static String TAG = FirebaseMessagingServiceImpl.class.getSimpleName();

    private static Promise processMessage(CloudMessagingManager cloudMessagingManager, RemoteMessage remoteMessage)
    {
        return cloudMessagingManager.handleMessage(remoteMessage);
    }

    private static Promise processToken(CloudMessagingManager cloudMessagingManager, String token)
    {
        return cloudMessagingManager.handleToken(token);
    }

    private CloudMessagingManager getCloudMessagingManager()
    {
        ServiceLocator serviceFactory = getServiceFactory();
        CloudMessaging cm;

        if(serviceFactory == null)
        {
            Log.e(TAG, "TapkeyServiceFactory not available, can't process cloud messages");
            return null;
        }

        // getDescriptors returns the registered CloudMessaging; null means none is registered, and
        // the message is then silently skipped.
        cm = serviceFactory.getDescriptors();
        if(cm == null)
        {
            return null;
        }

        // The locator hands back the CloudMessaging interface, but only the concrete manager has
        // the package-private handlers, hence the type check.
        if(cm instanceof CloudMessagingManager)
        {
            return (CloudMessagingManager)cm;
        }

        Log.e(TAG, "Unexpected instance of CloudMessagingManager registered");
        return null;
    }

    private ServiceLocator getServiceFactory(){
        // The cast requires the Application subclass to implement ServiceProvider; any other
        // application class throws ClassCastException here.
        ServiceProvider serviceProvider = (ServiceProvider) getApplication();
        if (serviceProvider == null) {
            return null;
        }

        AppComponent appComponent = serviceProvider.getComponent();
        if(appComponent == null)
        {
            Log.e(TAG, "TapkeyServiceFactory not available, can't process cloud messages");
            return null;
        }

        return appComponent;
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        ServiceLocator serviceFactory = getServiceFactory();
        if(serviceFactory == null){
            return;
        }

        Scheduler configStore = serviceFactory.getConfigStore();

        final CloudMessagingManager cloudMessagingManager = getCloudMessagingManager();
        if(cloudMessagingManager == null)
        {
            return;
        }

        // await blocks this callback until the handler's promise settles, so dispatch to
        // subscribers finishes before super runs; the same scheduler is given for both scheduler
        // arguments.
        Async.runOn(configStore, configStore, () -> processMessage(cloudMessagingManager, remoteMessage)).await();
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(final String s) {
        ServiceLocator serviceFactory = getServiceFactory();
        if(serviceFactory == null){
            return;
        }

        Scheduler configStore = serviceFactory.getConfigStore();

        final CloudMessagingManager cloudMessagingManager = getCloudMessagingManager();
        if(cloudMessagingManager == null)
        {
            return;
        }

        // Token handling follows the same run-and-await pattern as messages, so subscribers see
        // the new token before super is called.
        Async.runOn(configStore, configStore, () -> processToken(cloudMessagingManager, s)).await();

        super.onNewToken(s);
    }
}
