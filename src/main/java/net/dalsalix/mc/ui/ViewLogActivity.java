package net.dalsalix.mc.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ResultListener;
import net.dalsalix.mc.ble2.CrashReporter;
import net.dalsalix.mc.ble2.LockStateListener;
import net.dalsalix.mc.bridge.FeedbackSender;
import net.dalsalix.mc.cordovaplugins.FeedbackHelperImpl;
import net.dalsalix.mc.util.Log2;

/**
 * Shows the text delivered by the CrashReporter, with options to refresh, start anew and send it
 * by e-mail.
 */
public class ViewLogActivity extends ActionBarActivity {

    private static final String LOG_TAG = "ViewLogActivity";

    /** The {@link CrashReporter} from which the logs are read/fetched. */
    private CrashReporter logService;

    /** The {@link TextView} for displaying the log text. */
    private TextView logTextView;

    /** The scrollview, used to keep the bottom in view after updating the log text. */
    private ScrollView scrollView;

    /** Current log text (may be a loading or error message). */
    private String logText;

    /** The {@link FeedbackSender} to use for sending feedback. */
    private FeedbackSender feedbackSender;

    /** Helper passed to the {@link FeedbackSender}; receives the activity results. */
    private PermissionRequester activityDelegate;

    /**
     * Returns null only to fit the recover signature. The failure is only logged.
     */
    private static Void logSendError(Exception e) {
        Log2.error(LOG_TAG, "Sending log via email failed", e);
        return null;
    }

    /**
     * Trigger loading the log, asynchronously.
     */
    public void loadLog() {
        // Show 'loading' message until the log has been read.
        this.logText = this.getString(R.string.log_read_log);
        this.logTextView.setText(this.logText);

        // Show the log text once it is available.
        this
                .logService
                .uploadReport()
                .addCallback(new ResultListener<String>() {
                    @Override
                    public void onResult(Result<? extends String> result) {
                        // Try to use the result or indicate that loading failed.
                        try
                        {
                            ViewLogActivity.this.logText = result.get();
                        }
                        catch (AsyncException e)
                        {
                            e.printStackTrace();
                            // The error text replaces the log, so the view never keeps an older
                            // log after a failed load.
                            ViewLogActivity.this.logText = ViewLogActivity.this.getString(R.string.log_read_error);
                        }

                        ViewLogActivity.this.logTextView.setText(ViewLogActivity.this.logText);
                        // Posting delays the scroll until the new text has been laid out, so
                        // FOCUS_DOWN reaches its real bottom.
                        ViewLogActivity.this.scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                ViewLogActivity.this.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The PermissionRequester waits for results of activities started for feedback; without
        // forwarding, that flow never receives them.
        this.activityDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar ab = this.getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Obtain references to various components.
        this.logService = this.getApp().getConnectionService();
        // Passed to the feedback helper together with the log service.
        LockStateListener stateListener = this.getApp().getComponent().getLinkService();

        // Create special (Android-tied) objects.
        this.activityDelegate = new PermissionRequester(this);
        this.feedbackSender =
                new FeedbackHelperImpl(
                        this.activityDelegate,
                        stateListener,
                        this.logService);

        // Inflate the UI.
        this.setContentView(R.layout.activity_view_log);
        this.logTextView = this.findViewById(R.id.log_textview);
        this.scrollView = this.findViewById(R.id.scrollview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.view_log, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_log_clear:
                // No break: after start() the case falls through and reloads the log.
                this.logService.start();
            case R.id.action_log_refresh:
                this.loadLog();
                return true;
            case R.id.action_log_send:
                // Compose buildInfo from the current date
                Date date = new Date();
                // Pattern is day.month.year hour:minute in the default locale.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                StringBuilder buildInfo = new StringBuilder(timestampFormat.format(date));

                // Create subject from log file path, buildInfo and appVersion.
                String subject =
                        this.logService.getLogFilePath() +
                                " @ " +
                                buildInfo +
                                " (" +
                                this.logService.getAppVersion() +
                                ")";

                this
                        .feedbackSender
                        // Send log by e-mail.
                        .sendFeedback(
                                this.getString(R.string.log_email_recp),
                                subject,
                                this.getString(R.string.log_email_text),
                                true)
                        // Log error on error.
                        .recover(ViewLogActivity::logSendError)
                        .await();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.loadLog();
    }
}
