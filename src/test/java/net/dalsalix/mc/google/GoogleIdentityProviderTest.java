package net.dalsalix.mc.google;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInActivity;

import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.HttpRequestExecutor;
import net.dalsalix.mc.http.JsonRequestExecutor;
import net.dalsalix.mc.http.PathUrlBuilder;
import net.dalsalix.mc.http.PersistentCookieStore;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest.HttpMethod;
import net.dalsalix.mc.http.UrlConnectionExecutor;
import net.dalsalix.mc.model.AuthenticationRequest;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.AppStorage;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.stub.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleIdentityProviderTest {

    private final BackendStandIn backend = new BackendStandIn(0, "dalsalix");

    @After
    public void tearDown() {
        backend.stop();
        CookieHandler.setDefault(null);
    }

    @Test
    public void googleSignInGivesATokenTheBackendTakesAndSignOutEndsRefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        backend.start();
        backend.setIdentityProviderScope("com.google", "audience:server:client_id:web-client");
        String userId = backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));

        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(new AppStorage(app)), CookiePolicy.ACCEPT_ALL));
        SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SettingsStore.class},
            (p, m, a) -> m.getName().equals("observeChanges") ? new Subject<String>().asObservable() : false);
        ApiUrls urls = new ApiUrls(settings, backend.getBaseUri(), backend.getBaseUri(), "dalsalix", PathUrlBuilder::new);
        RequestSender http = new JsonRequestExecutor(new HttpRequestExecutor(new UrlConnectionExecutor(null)));
        GoogleIdentityProvider provider = new GoogleIdentityProvider(app, urls, http, 101);

        // Sign in: the sign-in activity answers through onActivityResult.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester requester = new PermissionRequester(activity);
        Promise<Identity> signIn = provider.signIn(requester, NoCancellation.token);
        Intent signInIntent = null;
        for (int i = 0; i < 1000 && signInIntent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            signInIntent = shadowOf(activity).getNextStartedActivity();
        }
        ShadowActivity chooser = shadowOf(Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get());
        requester.onActivityResult(101, chooser.getResultCode(), chooser.getResultIntent());
        Identity identity = await(signIn);
        assertEquals("google:ann@example.com", identity.getIdToken());

        // The backend takes the token and the session cookie carries the next call.
        await(http.sendRequest(urls.authenticateUrl(), HttpMethod.POST,
            new AuthenticationRequest(identity.getIpId(), identity.getIdToken()), Void.class, NoCancellation.token));
        User user = await(http.sendRequest(urls.userInfoUrl(true), HttpMethod.GET, null, User.class, NoCancellation.token));
        assertEquals(userId, user.getId());

        assertEquals("google:ann@example.com", await(provider.refreshToken(user, NoCancellation.token)).getIdToken());
        await(provider.logOut(user, NoCancellation.token));
        try {
            await(provider.refreshToken(user, NoCancellation.token));
            fail("refresh after sign-out succeeded");
        } catch (AsyncException e) {
            assertEquals("IdentityProvider.TokenRefreshFailed", ((ServiceException) e.rootCause()).getErrorCode());
        }
    }
}
