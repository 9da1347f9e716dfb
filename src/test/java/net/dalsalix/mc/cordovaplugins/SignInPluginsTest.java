package net.dalsalix.mc.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInActivity;

import net.dalsalix.mc.ui.MainWebViewActivity;
import net.dalsalix.stub.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Signing in from the page, and the user the page reads afterwards. */
@RunWith(RobolectricTestRunner.class)
public class SignInPluginsTest extends PageTest {


    /** Starts the page's Google sign-in and waits for the account chooser it opens. */
    private ShadowActivity.IntentForResult signIn(String[] call) throws Exception {
        backend.setIdentityProviderScope("com.google", "audience:server:client_id:web-client");
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        call[0] = page.exec("OAuthPlugin", "action__oauth__sign_in", "[{\"ipId\":\"com.google\",\"acceptedAgreements\":[]}]");
        ShadowActivity.IntentForResult chooser = null;
        for (int i = 0; i < 1000 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            chooser = shadowOf(activity).getNextStartedActivityForResult();
        }
        return chooser;
    }

    private void chooseAccount(ShadowActivity.IntentForResult chooser) {
        ShadowActivity account = shadowOf(Robolectric.buildActivity(SignInActivity.class, chooser.intent).setup().get());
        shadowOf(activity).receiveResult(chooser.intent, account.getResultCode(), account.getResultIntent());
    }

    @Test
    public void aGoogleSignInMakesTheCurrentUser() throws Exception {
        String userId = backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
        String[] call = new String[1];
        chooseAccount(signIn(call));
        assertEquals(userId, new JSONObject(page.result(call[0]).payload).getString("id"));

        PageCalls.Reply user = page.result(page.exec("UserContextPlugin", "action__get_current_user", "[]"));
        assertEquals("ann@example.com", new JSONObject(user.payload).getString("ipUserName"));
    }

    @Test
    public void aSignInCancelledByThePageSignsNoOneIn() throws Exception {
        backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
        String[] call = new String[1];
        ShadowActivity.IntentForResult chooser = signIn(call);
        String promiseId = new JSONObject(page.next(call[0]).payload).getString("data");
        assertEquals(1, page.result(page.exec("OAuthPlugin", "action__cancel_promise", "[\"" + promiseId + "\"]")).status);
        chooseAccount(chooser);
        assertEquals(9, page.result(call[0]).status);
        assertEquals("f", page.result(page.exec("NativeAuthenticationPlugin", "action__has_user", "[]")).payload);
    }

    private PageCalls.Reply signInWithPassword(String password) throws Exception {
        return page.result(page.exec("NativeAuthenticationPlugin", "action__sign_in_password",
                "[{\"email\":\"bob@example.com\",\"password\":\"" + password + "\",\"acceptedAgreements\":[]}]"));
    }

    @Test
    public void aPasswordSignInMakesTheCurrentUser() throws Exception {
        String userId = backend.addPasswordUser("bob@example.com", "s3cret");
        assertEquals(userId, new JSONObject(signInWithPassword("s3cret").payload).getString("id"));
        PageCalls.Reply user = page.result(page.exec("UserContextPlugin", "action__get_current_user", "[]"));
        assertEquals("bob@example.com", new JSONObject(user.payload).getString("ipUserName"));
    }

    /** Auth0 failures reach the page as the message text (the dispatcher sends descriptors only for ServiceExceptions). */
    @Test
    public void aWrongPasswordComesBackToThePageAsTheSignInServicesError() throws Exception {
        backend.addPasswordUser("bob@example.com", "s3cret");
        PageCalls.Reply reply = signInWithPassword("guess");
        assertEquals(9, reply.status);
        assertTrue(reply.payload, reply.payload.contains("HTTP 403") && reply.payload.contains("Wrong email or password."));
        assertEquals("f", page.result(page.exec("NativeAuthenticationPlugin", "action__has_user", "[]")).payload);
    }
}
