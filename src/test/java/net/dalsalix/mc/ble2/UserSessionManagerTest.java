package net.dalsalix.mc.ble2;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;

import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.AsyncRequestExecutor;
import net.dalsalix.mc.http.AuthRetryExecutor;
import net.dalsalix.mc.http.CookieHeaderProvider;
import net.dalsalix.mc.http.HttpRequestExecutor;
import net.dalsalix.mc.http.JsonRequestExecutor;
import net.dalsalix.mc.http.LoggingExecutor;
import net.dalsalix.mc.http.PathUrlBuilder;
import net.dalsalix.mc.http.PersistentCookieStore;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.UrlConnectionExecutor;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.AppStorage;
import net.dalsalix.stub.backend.BackendStandIn;

/**
 * Logon and the notification poll, wired as ComponentBuilder wires them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserSessionManagerTest {

    private BackendStandIn backend;
    private String userId;
    private UserSessionManager session;
    private DefaultCryptArtifactsRepository keys;
    private NotificationPollerImpl poller;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(0, "dalsalix").start();
        userId = backend.addUser("com.google", "token-1", "ann@example.com");

        Application app = RuntimeEnvironment.getApplication();
        AppStorage storage = new AppStorage(app);
        PersistentCookieStore cookieStore = new PersistentCookieStore(storage);
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        ClockOffset clock = new ClockOffset();
        SettingsStoreImpl settings = new SettingsStoreImpl(storage);
        ApiUrls urls = new ApiUrls(settings, backend.getBaseUri(), backend.getBaseUri(), "dalsalix", PathUrlBuilder::new);
        AsyncRequestExecutor base = new HttpRequestExecutor(new LoggingExecutor(new UrlConnectionExecutor(null)));
        RequestSender unauthenticated = new JsonRequestExecutor(base);
        DeviceStateProvider device = new AndroidDeviceState.AndroidDeviceStateFactory(app, urls, unauthenticated, clock).startProvider();

        session = new UserSessionManager(storage, new CookieHeaderProvider(cookieStore), urls, unauthenticated, null, device);
        RequestSender authenticated = new JsonRequestExecutor(new AuthRetryExecutor(base, session));
        keys = new DefaultCryptArtifactsRepository(clock, storage, urls, authenticated, session.observeUser(), session);
        poller = new NotificationPollerImpl(authenticated, urls, clock, session, keys);
    }

    @After
    public void tearDown() {
        backend.stop();
        CookieHandler.setDefault(null);
    }

    @Test
    public void logonRegistersTheMobile() throws Exception {
        User user = await(session.logon(new Identity("com.google", "token-1"), null, NoCancellation.token));

        List<JsonObject> mobiles = backend.mobilesOf(userId);
        assertEquals(1, mobiles.size());
        assertEquals(mobiles.get(0).get("id").getAsString(), user.getMobileId());
        assertEquals(userId, session.getCurrentUser().getId());
        assertEquals(user.getMobileId(), session.getCurrentUser().getMobileId());
    }

    @Test
    public void aSecondUserSigningInStaysSignedInAlone() throws Exception {
        String bobId = backend.addUser("com.google", "token-2", "bob@example.com");
        await(session.logon(new Identity("com.google", "token-1"), null, NoCancellation.token));

        await(session.logon(new Identity("com.google", "token-2"), null, NoCancellation.token));

        assertEquals(1, session.getUsers().size());
        assertEquals(bobId, session.getCurrentUser().getId());
        assertEquals(1, backend.mobilesOf(bobId).size());
        assertEquals(0, backend.mobilesOf(userId).size());
    }

    @Test
    public void pollAppliesDeleteKeyAndConfirmsIt() throws Exception {
        String ownerId = backend.addOwner(userId, "Ann");
        String lockId = backend.addLock(ownerId, "AQID", "t1", "Model", 1);
        backend.addGrant(ownerId, lockId, userId, null);
        User user = await(session.logon(new Identity("com.google", "token-1"), null, NoCancellation.token));
        String keyId = await(keys.queryCryptArtifacts(userId, user.getMobileId(), "AQID", null, null, NoCancellation.token))
            .getCryptArtifacts().getId();
        assertNotNull(keys.getValidCryptArtifacts(userId, user.getMobileId(), "AQID"));
        String notificationId = backend.addNotification(user.getMobileId(), "DeleteKey", "AQID", keyId, null);

        await(poller.poll());

        assertNull(keys.getValidCryptArtifacts(userId, user.getMobileId(), "AQID"));
        assertEquals(Collections.singletonMap(notificationId, true), backend.completedNotifications());
    }
}
