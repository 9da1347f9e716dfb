package net.dalsalix.mc.fcm;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.app.App;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.stub.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push data messages delivered to the app's messaging service, as the system would. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingManagerTest {

    private static void deliver(FirebaseMessagingServiceImpl service, String event, int startId) {
        Map<String, String> data = new HashMap<>();
        data.put("event", event);
        data.put("payload", "{}");
        service.onStartCommand(FirebaseMessagingService.messageIntent(data), 0, startId);
    }

    @Test
    public void aNotificationAvailablePushMakesTheSyncFetchAndConfirmTheNotifications() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.DEFAULT_PORT, "dalsalix").start();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
            User user = await(app.getTagService().logon(new Identity("com.google", "google:ann@example.com"), null, NoCancellation.token));
            String notification = backend.addNotification(user.getMobileId(), "DeleteKey", "AQID", "key-1", null);
            List<CloudMessage> received = new ArrayList<>();
            app.getComponent().getDescriptors().getMessageEvents().subscribe(message -> {
                received.add(message);
                return Async.completedWith(false);
            });

            FirebaseMessagingServiceImpl service = Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get();
            deliver(service, "SomethingNew", 1);
            deliver(service, "NotificationAvailable", 2);
            // The sync subscribed first, so the test's subscriber hears the message once the poll is done.
            for (int i = 0; i < 400 && received.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonMap(notification, true), backend.completedNotifications());
            assertEquals(1, received.size());
            assertEquals(CloudMessage.CloudMessageEventType.NotificationAvailable, received.get(0).getEventType());
        } finally {
            backend.stop();
        }
    }
}
