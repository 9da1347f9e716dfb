package net.dalsalix.mc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.util.Log2;

/**
 * The main entry point for the application's UI. The activity hosts the web UI.
 */
public class MainWebViewActivity extends BaseActivity2
{
    /**
     * Extra holding the start page: 0 is the default page, 1 the administrator card registration
     * page, 2 the update-required page.
     */
    private static final String ENTRYPOINT_EXTRA ="extra_entrypoint";

    /**
     * Copied from the launching intent in onCreate before super.onCreate runs, so it is set before
     * any base-class setup.
     */
    private int entryPoint;

    /** Creates an intent which makes the application's main activity show it's default start page. */
    public static Intent createDefaultIntent(Context context)
    {
        Intent intent = new Intent( context, MainWebViewActivity.class );
        intent.putExtra(ENTRYPOINT_EXTRA, 0);
        return intent;
    }

    /** Creates an intent which makes the application's main activity go to the
     * register an administrator card page. */
    public static Intent createRegisterIntent(Context context)
    {
        Intent intent = new Intent( context, MainWebViewActivity.class );
        intent.putExtra(ENTRYPOINT_EXTRA, 1);
        return intent;
    }

    /** Creates an intent which makes the application's main activity go to the
     * require update page. */
    public static Intent createUpdateRequiredIntent(Context context) {
        Intent intent = new Intent( context, MainWebViewActivity.class );
        intent.putExtra(ENTRYPOINT_EXTRA, 2);
        return intent;
    }

    /**
     * At application startup we check if webview available
     * Available might no mean is a valid or recent version
     * If is too old we propose to the user to update it.
     */
    private void checkWebViewVersion()
    {
        // Loading the WebView is done asynchronously; the result is handled afterwards.
        final MainWebViewActivity activity = this;
        // The load task resolves to whether the WebView loaded; handleWebViewCheck decides whether
        // the update dialog is needed.
        Async.invokeDirect(activity::loadWebViewTask)
                .then(activity::handleWebViewCheck)
                .await();
    }


    /**
     * Called when the load task completes, which may be after the activity has started finishing.
     */
    private Object handleWebViewCheck(Boolean wasLoadSuccessful)
    {
        // Showing a dialog on a finishing activity would fail, so a late result is dropped.
        if (isFinishing())
        {
            // Hosting activity is already gone.
            return null;
        }

        if (!wasLoadSuccessful)
        {
            // We cannot run the WebView until this issue is fixed => show a dialog.
            showWebViewTooOldDialog();
        }

        // Promise's return value is ignored.
        return null;
    }

    /** Displays a "WebView needs to be updated" dialog. */
    private void showWebViewTooOldDialog()
    {
        // Report that we've failed to load the WebView.
        AnalyticsListener analytics = getApp().getComponent().getLegacyTransport();
        
        PackageInfo webViewPackage = WebViewHelper.getWebViewPackageInfo();
        // Without a package there is nothing to open in the market, so nothing is reported and no
        // dialog is shown; the activity stays open.
        if (webViewPackage == null) {
            Log.w(TAG, "Can not update WebView because package name could not be identified.");
            return;
        }
        Log.d(TAG, "WebView Package: " + webViewPackage.packageName + ", VersionName: " + webViewPackage.versionName + ", VersionCode:" + webViewPackage.versionCode);
        if (analytics != null)
        {
            analytics.onError(new IllegalStateException("WebView not supported: " + webViewPackage.packageName));
        }

        PackageManager packageManager = getPackageManager();
        CharSequence packageName = null;
        if (webViewPackage.applicationInfo != null) {
            packageName = packageManager.getApplicationLabel(webViewPackage.applicationInfo);
        }
        // Fallback label used in the title and message when the package has no application info or
        // no label.
        if (packageName == null) {
            packageName = "WebView";
        }
        //Build the dialog for redirect
        MainWebViewActivity activity = this;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.webview_too_old__title, packageName))
                .setMessage(getString(R.string.webview_too_old__message, packageName))
                .setCancelable(true)
                .setPositiveButton("OK", (dialog2, which) -> {
                    activity.openMarketForWebView(webViewPackage, dialog2, which);
                })
                .create();

        // Dismissing the dialog finishes the activity.
        dialog.setOnDismissListener( dialog2 -> activity.onUpdateDialogDismissed(dialog2));
        dialog.show();
    }

    /** Opens the market page of the WebView package. */
    private void openMarketForWebView(PackageInfo webViewPackage, DialogInterface dialog, int which)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+webViewPackage.packageName)));
        }
        catch (Exception e)
        {
            Log2.error(TAG, "Couldn't redirect to market.", e);
        }
    }

    // Closes the activity once the dialog is dismissed.
    private void onUpdateDialogDismissed(DialogInterface dialog) {
        finish();
    }

    // Starts loading the WebView; resolves to whether loading succeeded.
    private Promise<Boolean> loadWebViewTask()
    {
        return WebViewHelper.isShadowDomSupported(this);
    }

    /**
     * Return the path in index.html we're about to load.
     */
    @Override
    protected String getUrlSuffix() {
        Intent intent = getIntent();
        //If the activity was launched from history we skip forwarding
        boolean skipForwarding = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        // 0, any unknown value and a register intent relaunched from history give "", the default
        // start page; 2 gives "#/update-required".
        switch (entryPoint) {
            case 1 : // Register.
                if (!skipForwarding) {
                    return "#/interact-lock/Register/FromIntent";
                }
                return "";
            case 2 : // High priority update required.
                break;

            default: // app start.
                return "";
        }
        return "#/update-required";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // A missing extra yields 0, the default start page.
        entryPoint = intent.getIntExtra(ENTRYPOINT_EXTRA, 0);
        // Removed so that any later read of this intent object falls back to 0.
        intent.removeExtra(ENTRYPOINT_EXTRA);

        super.onCreate(savedInstanceState);
        checkWebViewVersion();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
