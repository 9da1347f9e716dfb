/*
 * Host stand-in: Robolectric has no web view provider, so android.webkit.ServiceWorkerController
 * .getInstance() throws there. Cordova's SystemWebViewClient calls it when the web view is set up.
 * This shadow hands out a controller that accepts the client and settings and does nothing with
 * them. It is configured for every Robolectric run in robolectric.properties.
 */
package net.dalsalix.stub.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
