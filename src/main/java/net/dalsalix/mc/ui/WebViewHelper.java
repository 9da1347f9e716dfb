/*
 * Probes the device's WebView implementation. getWebViewPackageInfo returns the WebView package,
 * using the public API on newer releases or a reflective call on older ones, and null when it
 * cannot be found. isShadowDomSupported creates a throwaway WebView, loads an empty page and
 * evaluates a script that reports whether attachShadow exists. It destroys that WebView only after
 * both the script result and the page load have arrived.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.util.Log2;

public class WebViewHelper {
    private static final String TAG = "i";

    /**
     * Returns information about the web view implementation - or null if it cannot be
     * determined.
     */
    public static PackageInfo getWebViewPackageInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Public API available from Android O (API 26).
            return WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // From Lollipop up to O, the package is read through a hidden static method found
                // by reflection; invoke gets a null receiver because the method is static. Any
                // failure, such as the method being absent, is logged and yields null.
                Class factoryClass = Class.forName("android.webkit.WebViewFactory");
                Method factoryMethod = factoryClass.getMethod("getLoadedPackageInfo");
                return (PackageInfo)factoryMethod.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to detect WebView implementation: ", e);
                return null;
            }
        } else {
            // Below Lollipop no detection is attempted.
            return null;
        }
    }

    /**
     * Determines whether the WebView supports the Shadow DOM feature.
     */
    public static Promise<Boolean> isShadowDomSupported(Context context) {
        TaskCompletionSource<Boolean> shadowDomSupported = new TaskCompletionSource<>();

        TaskCompletionSource<Object> pageLoaded = new TaskCompletionSource<>();

        WebView webView;

        try {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    // tryComplete lets onPageFinished fire more than once without failing the
                    // task.
                    pageLoaded.tryComplete(null);
                }
            });
            // Loading an empty page produces the onPageFinished callback that the cleanup waits
            // for.
            webView.loadData("", "text/html", null);

            // The double negation turns the attachShadow lookup into a JSON true or false, which
            // the callback receives as a string.
            webView.evaluateJavascript(
                    "!!HTMLElement.prototype.attachShadow",
                    (r) -> setFeatureResult(shadowDomSupported, r));
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't determine WebView feature support.", e);
            // If creating or setting up the WebView throws, the feature is reported as unsupported
            // instead of failing the promise.
            return Async.completedWith(false);
        }

        // Destroy the WebView once both the script result and the page load are in
        Async
            .allOf(shadowDomSupported.getTask(), pageLoaded.getTask())
            .then(r -> stopWebView(webView, r)).await();

        return shadowDomSupported.getTask();
    }

    private static void setFeatureResult(TaskCompletionSource<Boolean> shadowDomSupported, String json) {
        // parseBoolean gives true only for "true" in any letter case; "false" or "null" both yield
        // false.
        boolean result = Boolean.parseBoolean(json);
        shadowDomSupported.setResult(result);
    }

    private static Object stopWebView(WebView webView, List r) {
        try {
            // Errors while stopping or destroying are logged and swallowed so cleanup never fails
            // the chain; the null return only satisfies the then step.
            webView.stopLoading();
            webView.destroy();
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't destroy webView.", e);
        }
        return null;
    }

}
