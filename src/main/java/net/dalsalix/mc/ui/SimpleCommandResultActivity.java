package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import net.dalsalix.app.R;
import net.dalsalix.mc.model.CommandResult;

/**
 * A simple generic activity to display success/failure toasts.
 *
 * SimpleCommandResultActivity expects a TextCommandStrategy, which determines a message that explains the action to be taken
 * and a promise for CommandResult.
 */
public class SimpleCommandResultActivity extends CommandResultActivity
{
    public SimpleCommandResultActivity()
    {
        // No strategy at construction; handleNewTag sets it from the intent extra.
        super(null);
    }

    protected abstract static class TextCommandStrategy extends CommandStrategy
    {
        /** Returns a brief text that describes the command to the user. */
        public abstract String getCommandText();
    }

    /** Creates an intent to start a SimpleCommandResultActivity with the appropriate strategy and text.  */
    public static Intent createIntent(Context packageContext, TextCommandStrategy strategy)
    {
        Intent intent = new Intent(packageContext, SimpleCommandResultActivity.class);
        // Passed as a Serializable extra. Concrete strategies and everything they hold must
        // therefore be serializable, and the activity receives a deserialized copy, not this
        // instance.
        intent.putExtra("strategy", strategy);
        return intent;
    }

    @Override
    protected void onCommandResult(CommandResult commandResult)
    {
        // Only Ok sets RESULT_OK. Communication errors show a toast without touching the result.
        // Unlisted codes show nothing.
        switch (commandResult.getCommandResultCode())
        {
            case Ok:
                Toast.makeText(this, R.string.nfc_communication_success_toast, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                break;

            case LockCommunicationError:
                Toast.makeText(this, R.string.nfc_error_detail_lock_communication_error, Toast.LENGTH_LONG).show();
                return;

            case LockVersionTooOld:
                Toast.makeText(this, R.string.nfc_error_detail_lock_too_old, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                break;

            case LockVersionTooYoung:
                Toast.makeText(this, R.string.nfc_error_detail_lock_too_young, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                break;

            case WrongLockMode:
                Toast.makeText(this, R.string.nfc_error_detail_wrong_mode, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                break;

            default:
                return;
        }
    }

    @Override
    protected void handleNewTag(Intent intent)
    {
        TextCommandStrategy textCommandStrategy = (TextCommandStrategy) intent.getSerializableExtra("strategy");
        // If the extra is missing, the current strategy and command text stay as they are.
        if (textCommandStrategy != null)
        {
            ((TextView)findViewById(R.id.commandText)).setText(textCommandStrategy.getCommandText());
            // Set before super.handleNewTag so that the base class handles the intent with this
            // strategy.
            setCommandProvider(textCommandStrategy);
        }

        super.handleNewTag(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_command);
    }
}
