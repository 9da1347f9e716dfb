package net.dalsalix.mc.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.model.CloudMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingManagerTest {

    private static RemoteMessage push(String event, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("event", event);
        data.put("payload", payload);
        return new RemoteMessage(data);
    }

    @Test
    public void aPushDataMessageReachesTheSubscribersAsCloudMessage() {
        CloudMessagingManager manager = new CloudMessagingManager();
        List<CloudMessage> received = new ArrayList<>();
        manager.getMessageEvents().subscribe(message -> {
            received.add(message);
            return Async.completedWith(false);
        });

        manager.handleMessage(push("NotificationAvailable", "{}"));
        manager.handleMessage(push("SomethingNew", "{}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(CloudMessage.CloudMessageEventType.NotificationAvailable, received.get(0).getEventType());
    }
}
