/*
 * Exposes OAuth sign-in to the Cordova web layer through an ActionDispatcher that initialize
 * registers with delegate. The dispatcher answers two actions. A synchronous one lists the
 * supported identity provider ids. An asynchronous one signs in with Google and then logs the
 * resulting identity on to the backend through the UserSession. If the backend logon fails, the
 * Google session is ended before the error is passed on, so the two sides don't stay out of step.
 */
package net.dalsalix.mc.cordovaplugins;

import java.util.Collections;
import java.util.List;

import net.dalsalix.app.App;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.bridge.ActionDispatcher;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.cdv.model.OAuthSignInRequest;
import net.dalsalix.mc.google.GoogleIdentityProvider;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Log2;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class OAuthPlugin extends CDVPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The Application is cast to App, and a different application class would fail here with
        // ClassCastException; both services below come from it.
        App app = (App) cordova.getActivity().getApplication();

        final UserSession userManager = app.getTagService();
        final IdentityProviderRegistry identityProviderRegistry = app.getEventSink();

        // The delegation keeps these three references for its lifetime and reaches them from the
        // action lambdas registered in its constructor.
        final OAuthPluginDelegation delegation = new OAuthPluginDelegation(
                tapkeyContext, userManager, identityProviderRegistry);
        delegate(delegation);
    }

    private static class OAuthPluginDelegation extends ActionDispatcher {
        private static final String TAG = "OAuthPlugin$OAuthPluginDelegation";
        private final PermissionRequester tapkeyContext;
        private final UserSession userManager;
        private final IdentityProviderRegistry identityProviderRegistration;

        private static final String ACTION__OAUTH__GET_IP_IDS = "action__oauth__get_ip_ids";
        private static final String ACTION__OAUTH__SIGN_IN = "action__oauth__sign_in";

        private OAuthPluginDelegation(
                final PermissionRequester tapkeyContext,
                final UserSession userManager,
                final IdentityProviderRegistry identityProviderRegistration) {
            this.tapkeyContext = tapkeyContext;
            this.userManager = userManager;
            this.identityProviderRegistration = identityProviderRegistration;

            final OAuthPluginDelegation _this = this;
            registerSyncAction(ACTION__OAUTH__GET_IP_IDS, () -> _this.getIpIds());
            registerAsyncAction(ACTION__OAUTH__SIGN_IN,
                    (context, cancellationToken) -> _this.signIn(context, cancellationToken));
        }

        private GoogleIdentityProvider getGoogleIdentityProvider() {
            return identityProviderRegistration.getIdentityProvider(GoogleIdentityProvider.class);
        }

        /**
         * A fixed single-entry list; Collections.singletonList is immutable, so callers can't
         * alter it. Its one id must match the id that signIn accepts.
         */
        private static final List<String> IP_IDS = Collections.singletonList("com.google");

        private List<String> getIpIds() {
            return IP_IDS;
        }

        private Promise<User> signIn(final CommandContext context, final CancellationToken cancellationToken) {
            // The first command argument is read as the sign-in request; it supplies the provider
            // id and the agreements the user accepted.
            OAuthSignInRequest request = context.getFirstObject(OAuthSignInRequest.class);
            // Only the Google id is handled; any other id gets a failed promise instead of an
            // exception thrown from here.
            if (request.getIpId().equals("com.google")) {
                GoogleIdentityProvider gip = getGoogleIdentityProvider();
                // Google sign-in must finish before the backend logon starts, and the same
                // cancellation token covers both steps.
                return gip.signIn(tapkeyContext, cancellationToken).thenCompose(
                        identity -> userManager.logon(
                                identity, request.getAcceptedAgreements(), cancellationToken)
                                .recover(e -> {
                                    // Sign out of Google again if the backend logon failed.
                                    gip.signOutOfGoogle().recover(ae -> {
                                        // A failing sign-out is only logged and mapped to null, so
                                        // the logon error rethrown below stays the one the caller
                                        // sees; await blocks until the sign-out attempt completes.
                                        Log2.error(TAG, "Failed to log out current google user after failing " +
                                                "authentication against backend.", ae);

                                        return null;
                                    }).await();

                                    // Rethrowing keeps the returned promise failed with the
                                    // original logon error.
                                    throw e;
                                }));
            } else {
                return Async.failed(new IllegalArgumentException("ipId not implemented"));
            }
        }
    }
}
