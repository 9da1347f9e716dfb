package net.dalsalix.app;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Collections;

import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.stub.backend.BackendStandIn;

import net.dalsalix.mc.ble2.BleLockScanner;
import net.dalsalix.mc.ble2.PreferenceStore;
import net.dalsalix.mc.ui.FirmwareUpgradeFromFileActivity;
import net.dalsalix.mc.ui.ViewLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateBuildsEveryServiceTheCallersAskFor() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        for (Method getter : App.class.getDeclaredMethods())
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0)
                assertNotNull(getter.getName(), getter.invoke(app));
        for (Method getter : AppComponent.class.getMethods())
            if (getter.getParameterCount() == 0)
                assertNotNull(getter.getName(), getter.invoke(app.getComponent()));
        assertNotNull(app.getComponent().getRequestChannel(true));

        JobInfo poll = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(8 * 3600 * 1000L, poll.getIntervalMillis());
    }

    @Test
    public void theDebugPreferencesRegisteredByAppAct() {
        App app = (App) RuntimeEnvironment.getApplication();
        PreferenceStore preferences = app.getComponent().getPreferences();

        preferences.setValue("app.ble_debug_logging", true);
        assertTrue(BleLockScanner.verbose);
        preferences.setValue("app.ble_debug_logging", false);

        preferences.setValue("app.view_device_logs", null);
        assertEquals(ViewLogActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        preferences.setValue("app.test_firmware_upgrade", null);
        assertEquals(FirmwareUpgradeFromFileActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePollJobFetchesAndConfirmsTheUsersNotifications() throws Exception {
        BackendStandIn backend = new BackendStandIn(18080, "dalsalix").start();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
            User user = await(app.getTagService().logon(new Identity("com.google", "google:ann@example.com"), null, NoCancellation.token));
            String notification = backend.addNotification(user.getMobileId(), "DeleteKey", "AQID", "key-1", null);

            NotificationPollingJobService job = Robolectric.buildService(NotificationPollingJobService.class).create().get();
            assertTrue(job.onStartJob(null));
            for (int i = 0; i < 200 && backend.completedNotifications().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonMap(notification, true), backend.completedNotifications());
        } finally {
            backend.stop();
        }
    }
}
