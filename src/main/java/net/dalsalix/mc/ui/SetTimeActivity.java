/*
 * Shows the phone's current date and time next to a placeholder for the lock time, has the base
 * class run a set-time command on the lock through a fixed strategy, and reports the outcome in a
 * coloured result line. The result line starts hidden in onCreate, is hidden again in onNewIntent,
 * and becomes visible only in onCommandResult for Ok, the three listed error codes and
 * UnknownTagType.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.ActivityUtils;

/**
 * Activity that displays a command confirmation dialog.<br/>
 */
public class SetTimeActivity extends CommandResultActivity
{
    private TextView lockTimeView;

    private TextView phoneTimeView;

    private TextView resultView;

    public SetTimeActivity()
    {
        // The strategy is handed to the base class at construction, so setCommandProvider is never
        // needed here.
        super(new SetTimeStrategy());
    }

    private static class SetTimeStrategy extends CommandResultActivity.CommandStrategy
    {
        @Override
        public Promise<CommandResult> createCommand(Context context,
                                              LockCommandService cmd,
                                              MessageExchange exchange,
                                              CancellationToken cancellationToken)
        {
            // The command is rebuilt on each call with a fixed 0L time argument and the caller's
            // cancellation token.
            return cmd.setTime(exchange, 0L, cancellationToken);
        }

        @Override
        protected Integer getDelayMillis()
        {
            return 2000;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_time);

        // Getting references to commonly used controls.
        lockTimeView = findViewById( R.id.set_time_lock_time );
        phoneTimeView = findViewById( R.id.set_time_phone_time );
        resultView = findViewById( R.id.set_time_result );
        // Stays hidden until onCommandResult reports an outcome.
        resultView.setVisibility( View.GONE );

        Date now = new Date();
        // Date and time are formatted separately and joined by a newline, so the phone-time field
        // shows two lines.
        String strNow = String.format( "%s\n%s", DateUtils.formatDateTime( this, now.getTime(), DateUtils.FORMAT_SHOW_DATE ), DateUtils.formatDateTime( this, now.getTime(), DateUtils.FORMAT_SHOW_TIME ) );
        // The lock time is never read here, so this field always shows the placeholder text.
        lockTimeView.setText( R.string.set_time_not_available );
        phoneTimeView.setText( strNow );
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        // Hide 'result' fields.
        resultView.setVisibility( View.GONE );
        // Hiding comes before the base class handles the new intent, so an outcome from the
        // previous intent is not left on screen.
        super.onNewIntent(intent);
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler; it closes the
     * dialog without touching the command.
     */
    public void onCancelClick( View view )
    {
        finish();
    }
    @Override
    public void onCommandResult(CommandResult commandResult)
    {
        int description = 0;
        // Red is the default for every case except Ok, which switches to green.
        int color = android.R.color.holo_red_light;

        switch (commandResult.getCommandResultCode())
        {
            case Ok:
                description = R.string.set_time_success;
                color = android.R.color.holo_green_light;
                break;

            case LockCommunicationError:
                description = R.string.nfc_error_detail_lock_communication_error;
                break;

            case WrongLockMode:
                description = R.string.nfc_error_detail_wrong_mode;
                break;

            case UnknownTagType:
                // Restarts after 2000 ms and keeps description at 0, so the result line shows
                // empty red text until the restart.
                ActivityUtils.restartWithDelay(this, 2000L);
                break;

            default:
                // Any other code returns early and leaves the result line as it was, hidden if
                // nothing was shown since create or the last new intent.
                return;
        }

        if (description != 0)
        {
            resultView.setText(description);
        }
        else
        {
            resultView.setText("");
        }
        resultView.setTextColor( getResources().getColor( color ) );
        resultView.setVisibility(View.VISIBLE);
    }
}
