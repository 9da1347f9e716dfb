/*
 * Runs a command from a CommandSource against an NFC tag delivered by foreground dispatch, the
 * launch intent or the app updater's listener. Each tag opens a MessageExchange session, cancels
 * any previous command and its dialog, keeps the screen on, and runs the command inside
 * ConnectionSupport.withConnection. When the command settles, the screen flag is cleared and
 * onCommandCompleted receives the result. If the source has a delay, the activity finishes
 * afterwards. pendingCommand and progressDialog describe the running command and are cleared only
 * while they still belong to it.
 */
package net.dalsalix.mc.ui;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.Serializable;

import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.app.App;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ResultListener;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.ConnectionSupport;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NfcSessionFactory;
import net.dalsalix.mc.util.NfcTags;

/**
 * The base class for activities used to execute user or card commands. It'll
 * read commands from the passed command source and will execute them on the
 * currently presented NFC tag.
 */
public abstract class ResultListActivity<T> extends ActionBarActivity {
    private static final String TAG = "d";

    /**
     * Null on devices without NFC; each dispatch call checks for this.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Controls whether startCommand shows a ProgressDialog; onCreate sets it to false.
     */
    private boolean showProgress;

    /**
     * Cancellation source of the running command. Cancelling it through dismissProgress aborts
     * that command.
     */
    private CancellationTokenSource pendingCommand;
    private ProgressDialog progressDialog;
    /**
     * Supplies the command and the optional finish delay; it can be replaced through
     * setCommandProvider.
     */
    private CommandSource<T> commandProvider;

    public ResultListActivity(CommandSource<T> commandProvider) {
        this.commandProvider = commandProvider;
    }

    /**
     * Closes the dialog and cancels the running command. It runs before each new command, on
     * pause, and from the dialog listeners.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (pendingCommand != null) {
            pendingCommand.cancel();
        }

        this.pendingCommand = null;
    }

    protected Promise<Void> sendCardCommand(NdefTagOperations transceiver, CancellationToken token) {
        final App app = getApp();
        return app.getCrypto().sendPayload(transceiver, token);
    }

    /**
     * Called after a completed user command when the source has a delay, before the activity
     * finishes.
     */
    protected Promise<Void> sendUserCommand(MessageExchange session, CancellationToken token) {
        final App app = getApp();

        return app.getCrypto().resetLock(session, token);
    }

    protected void setupProgressDialog(ProgressDialog dialog) {
        dialog.setIndeterminate(true);
    }

    protected void setCommandProvider(CommandSource<T> provider) {
        this.commandProvider = provider;
    }

    /**
     * The session is opened before the previous command is cancelled, so a ProtocolException from
     * openSession leaves the earlier command running. The tag type comes from the activity's
     * current intent.
     */
    protected void startCommand(byte[] tagIdentifier, NdefTagOperations transceiver, boolean userCommand) throws ProtocolException {

        MessageExchange session;
        session = NfcSessionFactory.openSession(getApp().getUpgradeStore(), transceiver, NfcTags.detectTagType(this.getIntent()));

        dismissProgress();

        // Shared with the callbacks so they can check whether pendingCommand still belongs to this
        // command.
        final Holder<CancellationTokenSource> cancelHolder = new Holder<>();
        ProgressDialog dialog = null;

        if (this.showProgress) {
            final ResultListActivity<T> self = this;
            dialog = new ProgressDialog(ResultListActivity.this);

            // Both listeners end in dismissProgress, so closing the dialog either way cancels the
            // command.
            dialog.setOnDismissListener(dlg -> self.onDialogCancelled(dlg));
            dialog.setOnCancelListener(dlg -> self.onProgressDismissed(dlg));

            setupProgressDialog(dialog);
            dialog.show();

            progressDialog = dialog;
        }

        // Kept on for the whole command and cleared in completeCommand.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // pendingCommand and the holder get the same source, which releaseDialog compares later.
        this.pendingCommand = cancelHolder.value = new CancellationTokenSource();
        final ProgressDialog currentDialog = dialog;
        final ResultListActivity<T> self = this;
        ConnectionSupport.withConnection(transceiver,
                () -> self.createCommandChain(session, cancelHolder, userCommand, currentDialog));
    }

    private Promise createCommandChain(
            MessageExchange session,
            Holder<CancellationTokenSource> cancelHolder,
            boolean userCommand,
            ProgressDialog dialog) {

        final ResultListActivity<T> self = this;

        // invokeDirect creates the command task. handle passes its result on, whether success or
        // failure. finallyDo then releases the dialog.
        return Async
            .invokeDirect(() -> self.createCommandTask(session, cancelHolder))
            .handle(r -> self.completeCommand(session, userCommand, r))
            .finallyDo(() -> self.releaseDialog(cancelHolder, dialog));
    }

    private Promise<T> createCommandTask(MessageExchange session, Holder<CancellationTokenSource> cancelHolder) {
        App app = getApp();
        // The token of this command's source is passed in, so dismissProgress can cancel the
        // running command.
        return commandProvider.createCommand(this, app.getCrypto(), session, cancelHolder.value.getToken());
    }

    private Object completeCommand(MessageExchange session, boolean userCommand, Result<? extends T> result) {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        executeCommand(session, result, userCommand);

        return null;
    }

    /**
     * A newer startCommand may have replaced pendingCommand or progressDialog, so each is cleared
     * only when it still matches this command. Errors from dismissing are ignored.
     */
    private void releaseDialog(Holder<CancellationTokenSource> cancelHolder, ProgressDialog dialog) {
        if (this.pendingCommand == cancelHolder.value) {
            this.pendingCommand = null;
        }

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) { /* */ }

            if (progressDialog == dialog) {
                progressDialog = null;
            }
        }
    }

    private void executeCommand(MessageExchange session, Result<? extends T> result, boolean userCommand) {
        try {
            // get is called only to log a failure; the unchanged Result is passed on.
            result.get();
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't execute command.", e);
        }

        onCommandCompleted(session, result);

        // A null delay keeps the activity open. Example: with a 500 ms delay, a user command sends
        // sendUserCommand and finishes 500 ms after it succeeds, while a card command always waits
        // 2000 ms.
        Integer delay = commandProvider.getDelayMillis();
        if (delay != null) {
            Promise<Void> promise;

            if (userCommand) {
                promise = sendUserCommand(session, NoCancellation.token).thenCompose(input -> Async.delay(delay.intValue()));
            } else {
                promise = Async.delay(2000L);
            }

            // The activity finishes only if the wait succeeded; on failure it stays open and the
            // error is logged.
            promise.addCallback(new ResultListener<Void>() {
                @Override
                public void onResult(Result<? extends Void> result) {
                    try {
                        result.get();
                        finish();
                    } catch (Exception e) {
                        Log2.error(TAG, "Couldn't finish activity on tag lost.", e);
                    }
                }
            });
        }
    }

    protected abstract void onCommandCompleted(MessageExchange session, Result<? extends T> result);

    /**
     * Intents without a usable tag are ignored. Any exception while starting the command is
     * logged.
     */
    protected void handleNewTag(Intent intent) {
        NdefTagOperations transceiver = NfcTags.fromIntent(intent);
        if (transceiver == null) {
            return;
        }

        try {
            byte[] tagIdentifier = NfcTags.getTagId(intent);
            startCommand(tagIdentifier, transceiver, false);

        } catch (Exception e) {
            Log2.error(TAG, "Couldn't handle new tag.", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.showProgress = false;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Kept in a field so that onPause removes the same listener object that onResume added.
     */
    private final Callback<Intent, RuntimeException> intentListener =
            new Callback<Intent, RuntimeException>() {
                @Override
                public void invoke(Intent intent) {
                    handleNewTag(intent);
                }
            };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNewTag(intent);
    }

    @Override
    protected void onPause() {
        getApp().getUpdater().removeListener(this.intentListener);
        if (nfcAdapter == null) {
            Log2.error(TAG, "No NFCAdapter available");
        } else {
            nfcAdapter.disableForegroundDispatch(this);

            dismissProgress();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getApp().getUpdater().addListener(this.intentListener);

        // Redelivers tags to this activity class with SINGLE_TOP, so a running instance gets them
        // through onNewIntent.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter[] filters = new IntentFilter[]{};

        if (nfcAdapter == null) {
            Log2.error(TAG, "No NFCAdapter available");
        } else {
            nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Handles the intent the activity was started or last updated with, so a tag that launched
        // it runs a command.
        try {
            Intent intent = getIntent();
            handleNewTag(intent);
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't handle create intent.", e);
        }
    }

    private void onDialogCancelled(DialogInterface dlg) {
        dismissProgress();
    }

    private void onProgressDismissed(DialogInterface dlg) {
        dismissProgress();
    }

    /**
     * createCommand builds the command for a session, using the token of the command's
     * cancellation source. A null from getDelayMillis means the activity is not finished
     * automatically.
     */
    protected abstract static class CommandSource<T> implements Serializable {
        public abstract Promise<T> createCommand(Context context,
                                                 LockCommandService service, MessageExchange session,
                                                 CancellationToken cancellationToken);

        protected Integer getDelayMillis() {
            return null;
        }
    }
}
