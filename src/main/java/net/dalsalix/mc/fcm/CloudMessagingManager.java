/*
 * Connects Firebase Cloud Messaging to the app's promise-based async model. requestRegistrationId
 * asks FirebaseInstanceId for the instance id and settles a TaskCompletionSource from the
 * completion listener, so callers receive a Promise of the token. Incoming messages and refreshed
 * tokens arrive through the package-private handleMessage and handleToken, which the messaging
 * service in this package calls. Each one publishes to its own Dispatcher, whose subscriber side
 * is exposed to listeners. Malformed messages are logged and end in a promise completed with null,
 * not a failed one.
 */
package net.dalsalix.mc.fcm;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.ble2.CloudMessaging;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.util.Dispatcher;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscribable;

public class CloudMessagingManager implements CloudMessaging {

    private static final String TAG = "a";
    /**
     * Each dispatch returns a promise, which handleMessage and handleToken pass back so the
     * messaging service can wait on it.
     */
    private Dispatcher<String> tokenSubject = new Dispatcher<>();
    private Dispatcher<CloudMessage> messageSubject = new Dispatcher<>();

    private static void onFetchTokenComplete(final TaskCompletionSource completionSource, Task<InstanceIdResult> result)
    {
        // A failed Firebase task fails the caller's promise with the task's exception.
        if(!result.isSuccessful())
        {
            Exception e = result.getException();
            Log2.error(TAG, "failed to fetch fcm token", e);
            completionSource.tryFail(e);
            return;
        }

        Log2.debug(TAG,  "fcmToken received");

        InstanceIdResult instanceIdResult = result.getResult();
        if(instanceIdResult == null){
            Log2.warn(TAG, "InstanceIdResult was null");
        }

        String token = instanceIdResult != null ? instanceIdResult.getToken() : null;

        // A null result or an empty token is only logged; the promise still completes with that
        // value, so callers must check it.
        if(token == null || token.isEmpty())
        {
            Log2.warn(TAG, "fcm token was null or empty");
        }

        completionSource.tryComplete(token);
    }

    @Override
    public Promise<String> requestRegistrationId() {
        final TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener((result) -> onFetchTokenComplete(completionSource, result));

        return completionSource.getTask();
    }

    /*package private*/Promise<Void> handleMessage(RemoteMessage message)
    {
        Log2.debug(TAG, "Received cloud message");

        // Both the "event" and "payload" keys are required; when either is missing the message is
        // dropped and the returned promise completes normally, so the service's await does not
        // throw.
        Map<String, String> data = message.getData();
        if(data == null) {
            Log2.error(TAG, "Failed to decode cloud message. Cloud message does not have data");
            return Async.completedWith(null);
        }

        if(!data.containsKey("event"))
        {
            Log2.error(TAG, "Failed to decode cloud message. Cloud message does not have an event type");
            return Async.completedWith(null);
        }

        if (!data.containsKey("payload"))
        {
            Log2.error(TAG, "Failed to decode cloud message. Cloud message does not have an event type");
            return Async.completedWith(null);
        }

        String eventTypeStr = data.get("event");
        String payload = data.get("payload");

        CloudMessage.CloudMessageEventType eventType = null;

        if(eventTypeStr == null || eventTypeStr.isEmpty())
        {
            Log2.error(TAG, "Failed to decode cloud message. Cloud message does not have an event type");
            return Async.completedWith(null);
        }

        try
        {
            // valueOf needs the exact, case-sensitive constant name; an unknown event type is
            // dropped with a warning instead of failing the promise.
            eventType = CloudMessage.CloudMessageEventType.valueOf(eventTypeStr);
        }
        catch (Exception e)
        {
            Log2.warn(TAG, "Unknown EventType " + eventTypeStr);
            return Async.completedWith(null);
        }

        // The payload string is passed on without being decoded, and it can be null if its key
        // maps to null.
        CloudMessage cloudMessage = new CloudMessage(eventType, payload);

        return messageSubject.dispatch(cloudMessage)
                .toVoid();
    }

    /*package private*/Promise<Void> handleToken(String token)
    {
        Log2.debug(TAG, "FcmToken was refreshed");

        return tokenSubject.dispatch(token)
                .toVoid();
    }

    @Override
    public void unregister() {
        // Only logs; nothing else happens on unregister.
        Log2.debug(TAG, "cloudMessagingTokenReleased");
    }

    @Override
    public Subscribable<String> getErrorEvents() {
        return tokenSubject.getSubscriber();
    }

    @Override
    public Subscribable<CloudMessage> getMessageEvents() {
        return messageSubject.getSubscriber();
    }
}
