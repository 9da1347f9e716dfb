/*
 * Adapts ResultListActivity to CommandResult: each completed command's result is unwrapped and
 * passed to onCommandResult. On any failure a CommandResult with LockCommunicationError is built
 * instead, so subclasses get a result object either way.
 */
package net.dalsalix.mc.ui;

import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.Log2;

/**
 * The base class for activities used to execute user or card commands that
 * produce a {@link CommandResult}.
 */
public abstract class CommandResultActivity extends ResultListActivity<CommandResult> {
    private static final String TAG = "e";

    public CommandResultActivity(CommandStrategy commandProvider) {
        super(commandProvider);
    }

    protected abstract void onCommandResult(CommandResult result);

    @Override
    protected void onCommandCompleted(MessageExchange session, Result<? extends CommandResult> result) {
        CommandResult commandResult;
        try {
            commandResult = result.get();
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't execute command.", e);

            // Failures of any kind become LockCommunicationError; the exception itself is only
            // logged.
            commandResult = new CommandResult(false,
                    null, null, CommandResult.CommandResultCode.LockCommunicationError,
                    null, null, null);
        }

        onCommandResult(commandResult);
    }

    protected abstract static class CommandStrategy
            extends ResultListActivity.CommandSource<CommandResult> {
    }
}
