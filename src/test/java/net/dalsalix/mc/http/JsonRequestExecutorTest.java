package net.dalsalix.mc.http;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.RestRequest.HttpMethod;
import net.dalsalix.mc.model.AuthenticationRequest;
import net.dalsalix.mc.model.Mobile;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.AppStorage;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.stub.backend.BackendStandIn;

/**
 * The app's REST chain (cookie store, interceptors, auth retry, JSON client) against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRequestExecutorTest {

    private BackendStandIn backend;
    private String userId;
    private String ownerId;
    private ApiUrls urls;
    private RequestSender unauthenticated;
    private RequestSender authenticated;
    private int reauthentications;
    private boolean reauthenticationSucceeds = true;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(0, "dalsalix").start();
        userId = backend.addUser("com.google", "token-1", "ann@example.com");
        ownerId = backend.addOwner(userId, "Ann");

        CookieHandler.setDefault(new CookieManager(
            new PersistentCookieStore(new AppStorage(RuntimeEnvironment.getApplication())), CookiePolicy.ACCEPT_ALL));
        SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SettingsStore.class},
            (p, m, a) -> m.getName().equals("observeChanges") ? new Subject<String>().asObservable() : false);
        urls = new ApiUrls(settings, backend.getBaseUri(), backend.getBaseUri(), "dalsalix", PathUrlBuilder::new);

        AsyncRequestExecutor base = Interceptors.withAsyncInterceptor(
            new HttpRequestExecutor(new LoggingExecutor(new UrlConnectionExecutor(null))),
            Interceptors.clientInfoInterceptor("Android", "15, 35", "test", 1, "native"));
        unauthenticated = new JsonRequestExecutor(base);
        UserSession.Reauthenticator reauthenticator = ct -> {
            reauthentications++;
            return reauthenticationSucceeds ? signIn().fromValue(true) : Async.completedWith(false);
        };
        UserSession session = (UserSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UserSession.class}, (p, m, a) -> reauthenticator);
        authenticated = new JsonRequestExecutor(new AuthRetryExecutor(base, session));
    }

    @After
    public void tearDown() {
        backend.stop();
        CookieHandler.setDefault(null);
    }

    private Promise<Void> signIn() {
        return unauthenticated.sendRequest(urls.authenticateUrl(), HttpMethod.POST,
            new AuthenticationRequest("com.google", "token-1"), Void.class, NoCancellation.token);
    }

    private Promise<User> userInfo() {
        return authenticated.sendRequest(urls.userInfoUrl(true), HttpMethod.GET, null, User.class, NoCancellation.token);
    }

    @Test
    public void aSignedInGetCarriesTheSessionCookie() throws Exception {
        assertNull(await(signIn()));

        User user = await(userInfo());

        assertEquals(userId, user.getId());
        assertEquals(ownerId, user.getOwnerAccounts().get(0).getId());
        assertEquals(0, reauthentications);
    }

    @Test
    public void a401ReauthenticatesAndRetriesOnce() throws Exception {
        await(signIn());
        backend.expireSessions();

        assertEquals(userId, await(userInfo()).getId());
        assertEquals(1, reauthentications);
    }

    @Test
    public void anErrorBodyBecomesAServiceExceptionWithItsCode() throws Exception {
        reauthenticationSucceeds = false;
        try {
            await(userInfo());
            fail("expected a 401");
        } catch (AsyncException e) {
            assertTrue(e.rootCause() instanceof ServiceException);
            assertEquals("Auth.NotAuthenticated", ((ServiceException) e.rootCause()).getErrorCode());
        }
        assertEquals(1, reauthentications);
    }

    @Test
    public void aCallWithoutResponseTypeAccepts204() throws Exception {
        await(signIn());
        Mobile mobile = await(authenticated.sendRequest(urls.mobileUrl(userId), HttpMethod.PUT,
            new Mobile(null, "serial", "android-1", "push-1"), Mobile.class, NoCancellation.token));

        Object deleted = await(authenticated.sendRequest(urls.mobileResourceUrl(userId, mobile.getId()),
            HttpMethod.DELETE, mobile, null, NoCancellation.token));

        assertNull(deleted);
        assertTrue(backend.mobilesOf(userId).isEmpty());
    }
}
