/*
 * Lets the web layer check and request the location permission that Android requires for BLE
 * scanning, answering with fixed result strings. The inner ActionDispatcher, registered in
 * initialize, exposes a synchronous check and an asynchronous request. Both report granted at once
 * below Android M, where runtime permissions don't exist. The request path turns the permission
 * requester's promise into granted or denied strings and lets unrelated failures through as
 * errors.
 */
package net.dalsalix.mc.cordovaplugins;

import android.Manifest;
import android.os.Build;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.bridge.ActionDispatcher;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.error.ServiceException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class PermissionPlugin extends CDVPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        CDVPermissionPluginDelegate delegate = new CDVPermissionPluginDelegate();
        delegate(delegate);
    }

    class CDVPermissionPluginDelegate extends ActionDispatcher {
        private static final String ACTION__CHECK_PERMISSION__BLE_SCAN = "action__check_permission__ble_scan";
        private static final String ACTION__REQUEST_PERMISSION__BLE_SCAN = "action__request_permission__ble_scan";

        private static final String CHECK_PERMISSION_RESULT__GRANTED = "permission_result__granted";
        private static final String CHECK_PERMISSION_RESULT__NOT_GRANTED = "permission_result__not_granted";
        private static final String CHECK_PERMISSION_RESULT__SHOW_RATIONALE = "permission_result__show_rationale";

        private static final String REQUEST_PERMISSION_RESULT__GRANTED = "request_permission_result__granted";
        private static final String REQUEST_PERMISSION_RESULT__DENIED = "request_permission_result__denied";

        /**
         * ACCESS_COARSE_LOCATION is the runtime permission Android ties to BLE scanning from M on.
         */
        private static final String PERMISSION__BLE_SCAN = Manifest.permission.ACCESS_COARSE_LOCATION;
        /**
         * Request code sent with the permission request to identify it; 0 is the only code used
         * here.
         */
        private static final int REQUEST_CODE__BLE_SCAN = 0;

        public CDVPermissionPluginDelegate() {
            final CDVPermissionPluginDelegate _this = this;
            registerSyncAction(ACTION__CHECK_PERMISSION__BLE_SCAN, context -> _this.checkBleScanPermission(context));
            registerAsyncAction(ACTION__REQUEST_PERMISSION__BLE_SCAN,
                    (context, cancellationToken) -> _this.requestBleScanPermissionAsync(context, cancellationToken));
        }

        private String checkBleScanPermission(final CommandContext context) {
            // Before API 23 permissions are granted at install time, so no runtime check is
            // needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return CHECK_PERMISSION_RESULT__GRANTED;
            }

            return checkPermission(PERMISSION__BLE_SCAN);
        }

        private String checkPermission(final String permission) {
            // Order matters: the rationale is only consulted when the permission is missing,
            // giving three outcomes. For example, a user who denied once usually gets
            // SHOW_RATIONALE, while a first-time check gets NOT_GRANTED.
            if (tapkeyContext.hasPermission(permission)) {
                return CHECK_PERMISSION_RESULT__GRANTED;
            } else if (tapkeyContext.shouldShowRequestPermissionRationale(permission)) {
                return CHECK_PERMISSION_RESULT__SHOW_RATIONALE;
            } else {
                return CHECK_PERMISSION_RESULT__NOT_GRANTED;
            }
        }

        private Promise<String> requestBleScanPermissionAsync(final CommandContext context, final CancellationToken cancellationToken) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Async.completedWith(REQUEST_PERMISSION_RESULT__GRANTED);
            }

            return requestPermissionAsync(PERMISSION__BLE_SCAN, REQUEST_CODE__BLE_SCAN);
        }

        private Promise<String> requestPermissionAsync(final String permission, final int requestCode) {
            // Any successful completion maps to GRANTED; the value it carries is ignored.
            return tapkeyContext.requestPermissionAsync(permission, requestCode).then(rv -> REQUEST_PERMISSION_RESULT__GRANTED).recover(e -> {
                // Async failures may wrap the real error, so the root cause is inspected instead.
                if (e instanceof AsyncException) {
                    e = ((AsyncException) e).rootCause();
                }

                if (e instanceof ServiceException) {
                    switch (((ServiceException) e).getErrorCode()) {
                        // Both codes, including the rationale case, are reported as a plain
                        // denial, which resolves the promise instead of failing it.
                        case "ShowPermissionRationale":
                        case "PermissionDenied":
                            return REQUEST_PERMISSION_RESULT__DENIED;
                    }
                }
                // Anything else, such as a ServiceException with another code, keeps the promise
                // failed.
                throw e;
            });
        }
    }
}
