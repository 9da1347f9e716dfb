/*
 * Sends a ping command over BLE to the locks named in the starting intent, then shows the outcome
 * with an icon and a vibration before closing itself. onCreate resolves the views and services and
 * calls triggerLock. triggerLock reads the "EXTRA__BLE_LOCK" string array and the
 * "EXTRA__PHYSICAL_LOCK_ID" extra, hands executeOnLocks a callback that pings over each
 * MessageExchange, and waits for the CommandResult. An Ok result code shows the success icon,
 * animation and long vibration. Missing extras, an exception or any other code goes to
 * showFailure. On every path the activity ends through ActivityUtils.finishDelayed with 2500.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ResultListener;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.ActivityUtils;
import net.dalsalix.mc.util.Log2;

public class TriggerBleLockActivity
    extends ActionBarActivity
{
    private static final String TAG = TriggerBleLockActivity.class.getSimpleName();

    /**
     * Vibrator patterns start with a delay, then alternate on and off durations in milliseconds:
     * {0,800} is one 800 ms buzz, and {0,200,100,200} is two 200 ms buzzes with a 100 ms gap
     * between them.
     */
    private static long[] successPattern = new long[] {0,800};
    private static long[] failurePattern = new long[] {0,200,100,200};

    private ImageView statusIcon;
    private ProgressBar progressBar;
    private Animation successAnimation;
    private Vibrator vibrator;

    private BleLockManager bleCommandSender;
    private LockCommandService commandExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_ble_lock);

        this.statusIcon = findViewById(R.id.ble_status);
        this.progressBar  = findViewById(R.id.ble_progress);
        this.successAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_access_status);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.bleCommandSender = getApp().getReaderDriver();
        this.commandExecutor = getApp().getCrypto();

        triggerLock(getIntent());
    }

    /**
     * Used as the per-exchange command that the lambda in triggerLock gives to executeOnLocks.
     */
    private Promise executeCommand(CancellationToken ct, MessageExchange exchange)
    {
        return commandExecutor.ping(exchange, ct);
    }

    private void triggerLock(Intent lockWrapperIntent)
    {
        CancellationToken ct = NoCancellation.token;

        // The spinner shows while the command runs; both outcomes hide it again.
        this.statusIcon.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);

        if(lockWrapperIntent == null)
        {
            Log2.error( TAG, "trigger ble lock failed. Intent was null");
            this.showFailure();
            return;
        }

        String[] bleLocks = null;
        String physicalLockId = null;

        try {
            Bundle extras = lockWrapperIntent.getExtras();
            bleLocks = extras != null ? extras.getStringArray("EXTRA__BLE_LOCK") : null;
            physicalLockId = extras != null ? extras.getString("EXTRA__PHYSICAL_LOCK_ID") : null;
        } catch (ClassCastException cex) {
            Log2.error( TAG, "trigger ble lock failed. casting data failed", cex);
            this.showFailure();
            return;
        }

        // Both extras are required; if either is missing, the failure screen is shown without
        // contacting a lock.
        if (bleLocks == null || physicalLockId == null) {
            Log2.error( TAG, "trigger ble lock failed. data was not set");
            this.showFailure();
            return;
        }

        bleCommandSender
            .executeOnLocks(bleLocks, physicalLockId, (exchange) -> executeCommand(ct, exchange), ct)
            .addCallback(new ResultListener<CommandResult>() {
                @Override
                public void onResult(Result<? extends CommandResult> result)
                {
                    // Stays false when get throws an AsyncException, when the result is null, or
                    // when the code is anything other than Ok.
                    boolean success = false;
                    try
                    {
                        CommandResult cr = result.get();
                        success = cr != null && cr.getCommandResultCode() == CommandResult.CommandResultCode.Ok;
                    }
                    catch (AsyncException ex)
                    {
                        Log2.error( TAG, "trigger ble lock failed", ex);
                    }

                    if (!success)
                    {
                        Log2.debug( TAG, "trigger lock was not successfully");
                        TriggerBleLockActivity.this.showFailure();
                    }
                    else
                    {
                        // A repeat index of -1 plays the pattern once.
                        TriggerBleLockActivity.this.vibrator.vibrate(successPattern, -1);
                        TriggerBleLockActivity.this.statusIcon.setImageResource(R.drawable.ic_stat_succeeded);
                        TriggerBleLockActivity.this.statusIcon.startAnimation(TriggerBleLockActivity.this.successAnimation);
                        TriggerBleLockActivity.this.progressBar.setVisibility(View.GONE);
                        TriggerBleLockActivity.this.statusIcon.setVisibility(View.VISIBLE);
                        ActivityUtils.finishDelayed(TriggerBleLockActivity.this, 2500);
                    }
                }
            });
    }

    /**
     * Shared by every failure path, including the early returns in triggerLock that happen before
     * any BLE work.
     */
    private void showFailure()
    {
        this.progressBar.setVisibility(View.GONE);
        this.statusIcon.setImageResource(R.drawable.ic_stat_not_allowed);
        this.statusIcon.setVisibility(View.VISIBLE);
        this.vibrator.vibrate(failurePattern, -1);
        ActivityUtils.finishDelayed(TriggerBleLockActivity.this, 2500);
    }

}
