/*
 * Runs a lock relay command (bind, read or any other sync command) against an NFC tag and reports
 * the outcome to the activity that started this one. The constructor installs a CommandSource
 * whose createCommand starts the command taken from the "command" extra and turns any failure into
 * a SyncLockResult, so onCommandCompleted handles only one result type. startCommand records the
 * tag, then either shows progress and hands off to ResultListActivity.startCommand, or, for read
 * commands, routes the tag by its NDEF URI to the lock path or to a card-state lookup. A
 * successful command sends a final payload to the tag before the activity finishes with the
 * LockState in its result extras. Network and NFC observers are attached in onResume and closed in
 * onPause, and they keep the warning overlay current.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.view.View;

import net.dalsalix.iso7816.HexUtils;
import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.ble2.NfcStatusProvider;
import net.dalsalix.mc.error.ErrorMapper;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.NFCState;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.locksync.BindLockRelayCommand;
import net.dalsalix.mc.model.locksync.LockRelayCommand;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.session.SessionState;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscription;

/**
 * Each command yields a SyncLockResult; extractLockState reads back the lock state that
 * finishWithLockState or the LockBound branch of onCommandCompleted stored in the result Intent.
 */
public class SyncLockActivity
        extends ResultListActivity<SyncLockResult>
{
    private static final String TAG = SyncLockActivity.class.getSimpleName();

    /**
     * Inflated in onCreate before super.onCreate, so the command source's callbacks and
     * updateStatus can use it.
     */
    private SyncLockView view;

    private BleCardProtocol cardManager;
    /**
     * Supplies the exception, validity-error and descriptor messages that are passed to
     * view.showError.
     */
    private ErrorMessageFormatter errorFormatter;
    private LockCommandService commandExecutor;
    private NfcStatusProvider nfcManager;
    /**
     * Assigned from getReaderEvents; it provides network state and its observable, and hasBle.
     */
    private DeviceStateProvider networkManager;

    /**
     * The same instance is registered again on each resume. It only logs and calls updateStatus,
     * which rereads both states, so the argument is never used for display.
     */
    private Callback<NetworkState,? extends RuntimeException> networkObserver;
    private Subscription networkSubscription;

    private Callback<NFCState,? extends RuntimeException> nfcObserver;
    private Subscription nfcSubscription;

    /**
     * Read from the "command" extra in onCreate; its runtime class picks both the initial screen
     * and the branch taken in startCommand.
     */
    private LockRelayCommand command;
    /**
     * Once a command succeeds, onCommandCompleted sends the closing payload to this tag.
     */
    private NdefTagOperations tagInput;
    /**
     * From the "ble_usable" extra, false when absent; it is combined with hasBle to form the flag
     * passed to the initial screen.
     */
    private boolean bleUsable;

    public SyncLockActivity()
    {
        super(null);
        // The anonymous CommandSource reads the activity's command and view fields, so onCreate
        // must have set them before any command is created.
        this.setCommandProvider( new CommandSource<SyncLockResult>()
            {
                @Override
                public Promise<SyncLockResult> createCommand(Context context, LockCommandService cmd, MessageExchange exchange, CancellationToken ct)
                {
                    // The session and the record may each be absent; every step falls back to
                    // null, so lockId stays null and the view keeps its earlier info text.
                    SessionState session = exchange.getSession();
                    ExtendedRecord record = (session == null) ? null : session.getRecord();

                    String lockId = null;
                    byte[] lockIdRaw = (record == null) ? null : record.getLockId();
                    if (lockIdRaw != null)
                    {
                        lockId = HexUtils.toHex( lockIdRaw );
                        view.setLockId( lockId );
                    }

                    // Any failure is turned into a SyncLockResult carrying the error, so
                    // onCommandCompleted receives errors as ordinary results.
                    return Async.invokeDirect( () -> startCommand(cmd, exchange, ct) )
                            .recover(error -> toErrorResult( exchange, error ) );
                }

                // Delegates to the LockRelayCommand from the intent and forwards each progress
                // value to the view's progress bar.
                private Promise<SyncLockResult> startCommand(LockCommandService cmd, MessageExchange exchange, CancellationToken ct)
                {
                    return command.startCommandAsync( cmd, exchange, progress -> updateProgress(progress), ct );
                }

                // Unwraps an AsyncException to its root cause, then builds the result: a
                // ServiceException contributes its descriptor, ErrorMapper supplies the
                // ValidityError, and the lock state is read from whatever session the exchange
                // holds when the failure happens.
                private SyncLockResult toErrorResult(MessageExchange exchange, Exception error)
                {
                    if (error instanceof AsyncException)
                    {
                        error = ((AsyncException)error).rootCause();
                    }

                    TkErrorDescriptor errorDescriptor = null;
                    if (error instanceof ServiceException)
                    {
                        errorDescriptor = ((ServiceException)error).getDescriptor();
                    }
                    final ValidityError validityError = ErrorMapper.toValidityError(error);
                    final LockState errorLockState = LockStateMapper.toLockState( exchange.getSession() );
                    return new SyncLockResult( validityError, errorLockState, errorDescriptor );
                }

                // The progress value may be null, which SyncLockView.setProgress shows as an
                // indeterminate bar.
                private void updateProgress(Float progress)
                {
                    view.setProgress(progress);
                }
            } );
    }

    /**
     * The command travels as a Serializable extra under "command", which onCreate reads back with
     * getSerializableExtra.
     */
    public static Intent createIntent(Context context, LockRelayCommand command)
    {
        return new Intent(context, SyncLockActivity.class)
            .putExtra("command", command);
    }

    /**
     * Adds the "ble_usable" flag; an intent built by createIntent alone leaves it unset, and
     * onCreate reads that as false.
     */
    public static Intent createBleIntent(Context context, LockRelayCommand command, boolean bleUsable)
    {
        return createIntent(context, command)
                .putExtra("ble_usable", bleUsable);
    }

    /**
     * Returns null for a null intent. It logs and returns null when there are no extras, the
     * lock-state key is missing, or the stored value is not a LockState. Otherwise it returns the
     * value stored under "sync_lock_result__lock_state".
     */
    public static LockState extractLockState(Intent intent)
    {
        if (intent == null)
        {
            return null;
        }

        String result = null;
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("sync_lock_result__lock_state"))
        {
            result = "no result!";
        }
        else
        {
            try
            {
                // A key that is present but holds null returns null here without logging.
                return (LockState) extras.getSerializable("sync_lock_result__lock_state" );
            }
            catch (ClassCastException exception)
            {
                result = "can't read result";
            }
        }

        Log2.error( TAG, result );

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Inflating with a null parent runs SyncLockView.onFinishInflate before any show method is
        // called on the view.
        view = (SyncLockView) View.inflate(this, R.layout.activity_sync_lock, null);
        setContentView( view );

        // A missing extra leaves command null; null fails both instanceof checks below, so the
        // waiting screen is shown.
        command = (LockRelayCommand) getIntent().getSerializableExtra("command");
        bleUsable = getIntent().getBooleanExtra("ble_usable", false);

        App app = getApp();
        cardManager = app.getDeviceService();
        errorFormatter = app.getStorage();
        commandExecutor = app.getCrypto();
        nfcManager = app.getNfcStatusProvider();
        networkManager = getApp().getReaderEvents();

        networkObserver = new Callback<NetworkState, RuntimeException>()
        {
            @Override
            public void invoke(NetworkState argument)
            {
                Log2.info(TAG, "Network State changed: " + argument);
                updateStatus();
            }
        };
        nfcObserver = new Callback<NFCState, RuntimeException>()
        {
            @Override
            public void invoke(NFCState argument)
            {
                Log2.info(TAG, "Network NFCState changed: " + argument);
                updateStatus();
            }
        };

        // Sets the overlay from the current NFC and network states once at creation; onResume
        // refreshes it again through the observers.
        updateStatus();

        super.onCreate( savedInstanceState );

        // The command's runtime type picks the initial screen. The flag passed is true only when
        // the device reports BLE and the caller passed ble_usable as true.
        if (command instanceof BindLockRelayCommand)
        {
            view.showRegister();
        }
        else if (command instanceof ReadLockRelayCommand)
        {
            view.showReadState( networkManager.hasBle() && bleUsable );
        }
        else
        {
            view.showWaiting( networkManager.hasBle() && bleUsable );
        }
    }

    @Override
    protected void onPause()
    {
        // Subscriptions are closed and set to null so that onResume registers fresh ones; the null
        // checks stop a repeated pause from closing a subscription twice.
        super.onPause();
        if (this.networkSubscription != null)
        {
            this.networkSubscription.close();
            this.networkSubscription = null;
        }
        if (this.nfcSubscription != null)
        {
            this.nfcSubscription.close();
            this.nfcSubscription = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // start observing connectivity
        if (this.networkSubscription == null)
        {
            // Registers only when no subscription is held, so repeated resumes don't stack
            // observers.
            networkSubscription = networkManager.observeNetworkState().addObserver(this.networkObserver);
        }
        // Invoked directly so the overlay shows the state at resume time even if no change event
        // follows.
        networkObserver.invoke( networkManager.getNetworkState() );

        if (this.nfcSubscription == null)
        {
            nfcSubscription = nfcManager.observeState().addObserver(this.nfcObserver);
        }
        nfcObserver.invoke( nfcManager.getState() );
    }

    /**
     * Logs the error and shows the formatter's message for it; it returns Void so it can serve as
     * the recover step of processCardTag's chain.
     */
    private Void showCardStateError(Exception error)
    {
        Log2.error(TAG, "Can't read CardState", error );

        String message = this.errorFormatter.getExceptionMessage(error);
        this.view.showError(message);
        return null;
    }

    /**
     * Replaces this screen with CardStateActivity for the synced card; because of finish(), Back
     * does not return here.
     */
    private Void openCardState(CardState state)
    {
        Intent intent = CardStateActivity.createIntent( this, state );
        startActivity( intent );
        finish();
        return null;
    }

    /**
     * Stores the state under the key that extractLockState reads and finishes with RESULT_OK,
     * using the same slide-out animation as the other exits.
     */
    private Void finishWithLockState(LockState state, Void nothing)
    {
        Intent intent = new Intent();
        intent.putExtra("sync_lock_result__lock_state", state);

        setResult( RESULT_OK, intent );

        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        return null;
    }

    /**
     * Switches to the remove-card screen before sending. fromValue(cardstate) continues the chain
     * with the card state parsed earlier, and openCardState receives that state.
     */
    private Promise<CardState> syncCard(NdefTagOperations tag, CancellationToken ct, CardState cardstate)
    {
        // Show the "card" remove screen
        this.view.showCardRemove();

        return getApp().getCrypto().sendPayload(tag, ct).fromValue(cardstate);
    }

    /**
     * Classifies the tag by the first NDEF record that yields a URI. Unreadable NDEF data, no URI,
     * or a scheme or host that differs from the discover string resources gives UNKNOWN. A URI
     * starting with the card base URI string gives CARD, and any other matching URI gives LOCK.
     */
    private TagKind detectTagKind(NdefTagOperations tag)
    {
        Uri ndefUri = null;
        try
        {
            ndefUri = readNdefUri(tag);

        }
        catch (FormatException fe)
        {
            Log2.info(TAG, "Can't detect nfc tag type. " + fe.getMessage());
            return TagKind.UNKNOWN;
        }

        if (ndefUri == null)
        {
            Log2.debug(TAG, "No NDEF URL found");
            return TagKind.UNKNOWN;
        }

        // Scheme and host must each equal their resource exactly; String.equals is case-sensitive,
        // and a null scheme or host never matches.
        if (!this.getResources().getString(R.string.tk_tapkey_ndef_discover_scheme).equals(ndefUri.getScheme())
                || !this.getResources().getString(R.string.tk_tapkey_ndef_discover_host).equals(ndefUri.getHost()))
        {
            Log2.info(TAG, "NDEF URL doesn't match: " + ndefUri.toString());
            return TagKind.UNKNOWN;
        }

        String baseUri = this.getResources().getString(R.string.tk_tapkey_card_uri);

        // The prefix test runs on the full URI text, so the card base resource must hold scheme
        // and host in the same form that ndefUri.toString() produces.
        if (ndefUri.toString().startsWith(baseUri))
        {
            return TagKind.CARD;
        }

        return TagKind.LOCK;
    }

    /**
     * Shows the encoded card id, then parses the card state from the uid, sends the payload to the
     * tag and opens the card-state screen. The recover at the end of the chain routes failures to
     * showCardStateError.
     */
    private void processCardTag(byte[] uid, NdefTagOperations tag)
    {
        this.view.setCardId( cardManager.encodeBytes(uid) );

        CancellationToken ct = NoCancellation.token;

        this.cardManager.parseCardState( uid, ct )
                .thenCompose(cardstate -> SyncLockActivity.this.syncCard(tag, ct, cardstate))
                .then( cardstate -> SyncLockActivity.this.openCardState(cardstate) )
                .recover(exception -> this.showCardStateError(exception));
    }

    /**
     * Returns the URI of the first record that converts to one, or null for a null tag or when no
     * record does. The NdefMessage constructor throws FormatException on malformed bytes, and
     * detectTagKind reports that as UNKNOWN.
     */
    private Uri readNdefUri(NdefTagOperations tag)
            throws FormatException
    {
        if (tag == null)
        {
            return null;
        }

        NdefMessage msg = new NdefMessage(tag.getCachedMessage());
        for (NdefRecord r : msg.getRecords())
        {
            if (r.toUri() != null)
            {
                return r.toUri();
            }
        }
        return null;
    }

    /**
     * Unlike showCardStateError, it shows the generic validity-error text and not a message
     * derived from the exception.
     */
    private Void showLockStateError(Exception error)
    {
        Log2.error(TAG, "Can't fetch lockstate", error );

        String message = this.errorFormatter.getValidityErrorMessage(ValidityError.Generic);
        this.view.showError(message);
        return null;
    }

    /**
     * Reached only for read commands, from startCommand. LOCK calls
     * ResultListActivity.startCommand through super, which skips this class's override so the
     * routing isn't repeated. CARD goes to the card-state path, and UNKNOWN changes only the
     * screen.
     */
    private void dispatchTag(byte[] uid, NdefTagOperations tag, boolean nfcReady)
            throws ProtocolException
    {
        TagKind kind = this.detectTagKind(tag);

        switch(kind)
        {

            case LOCK:
                this.view.showLockRead();
                super.startCommand(uid, tag, nfcReady); // start command
                return;

            case CARD:
                this.view.showCardRead();
                this.processCardTag(uid, tag);
                return;

            default:
                this.view.showUnknown();

        }
    }

    /**
     * Checks in priority order: no NFC, NFC disabled, no connection, then slow connection. Only
     * the first condition that matches is shown, and the overlay is hidden when none applies. Only
     * the NFC-disabled warning is tappable, and a tap opens the NFC settings.
     */
    private void updateStatus()
    {
        NFCState nfcState = this.nfcManager.getState();
        NetworkState networkState = this.networkManager.getNetworkState();

        if (nfcState == NFCState.NO_NFC)
        {
            this.view.showMessage(getString(R.string.main_nonfc_title), getString(R.string.main_nonfc_description));
        }
        else if (nfcState == NFCState.NFC_DISABLED)
        {
            this.view.showWarning(
                    getString(R.string.main_nfcdisabled_title),
                    getString(R.string.main_nfcdisabled_description),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            SyncLockActivity.this.nfcManager.openNfcSettings(SyncLockActivity.this);
                        }
                    });
        }
        else if (networkState == NetworkState.NO_CONNECTION)
        {
            this.view.showMessage(getString(R.string.card_sync_no_internet_title), getString(R.string.card_sync_no_internet_text));
        }
        else if (networkState == NetworkState.SLOW_CONNECTION)
        {
            this.view.showMessage(getString(R.string.card_sync_slow_internet_title), getString(R.string.card_sync_slow_internet_text));
        }
        else
        {
            this.view.hideWarning();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Finishes with result code 2 and no data, so the caller can tell this exit apart from
     * RESULT_OK and from code 1 used for LockBound.
     */
    public void onClickUseBle(View view)
    {
        this.setResult(2);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * The kind of tag found by detectTagKind; dispatchTag switches on it.
     */
    private enum TagKind
    {
        /**
         * Not a known lock or card.
         */
        UNKNOWN,

        /**
         * A lock.
         */
        LOCK,

        /**
         * A card.
         */
        CARD
    }

    /**
     * Turns the command's result into the screen's exit. Ok sends a final payload to tagInput and
     * then finishes with the lock state, LockBound finishes with result code 1, and every other
     * code shows an error message.
     */
    @Override
    protected void onCommandCompleted(MessageExchange exchange, Result<? extends SyncLockResult> result)
    {
        SyncLockResult syncLockResult = null;
        ValidityError validityError = null;
        LockState lockState = null;
        try
        {
            syncLockResult = result.get();
            // A null error code counts as Generic, so such a result reaches the error branch and
            // not the Ok branch. The same holds when result.get() throws, in which case
            // syncLockResult and lockState stay null.
            validityError = syncLockResult.getErrorCode() == null
                            ? ValidityError.Generic
                            : syncLockResult.getErrorCode();
            lockState = syncLockResult.getLockState();
        }
        catch (Exception ex)
        {
            Log2.error( TAG, "could not extract SyncLockResult", ex );
            validityError = ValidityError.Generic;
        }

        if (validityError == ValidityError.Ok)
        {
            view.showRemove();

            // Copied to a final local so the lambda below can capture it.
            final LockState finalLockState = lockState;
            // tagInput is the tag stored by the most recent startCommand call.
            SyncLockActivity.this
                    .getApp().getCrypto().sendPayload( tagInput, net.dalsalix.mc.async.NoCancellation.token)
                    .then(nothing -> finishWithLockState(finalLockState, nothing))
                    .recover(error -> showLockStateError(error));
        }
        else if (validityError == ValidityError.LockBound)
        {
            // Uses the same extra key as finishWithLockState, so extractLockState can read it, but
            // sets result code 1 instead of RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("sync_lock_result__lock_state", lockState);

            setResult( 1, intent );

            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        else
        {
            String message;
            // When the error carried a service descriptor, the message is built from that
            // descriptor rather than from the validity error.
            if (syncLockResult != null && syncLockResult.getTkErrorDescriptor() != null)
            {
                message = errorFormatter.getErrorDescriptorMessage(syncLockResult.getTkErrorDescriptor());
            }
            else
            {
                message = errorFormatter.getValidityErrorMessage(validityError);
            }
            view.showError( message );
        }
    }

    /**
     * Stores the tag first so onCommandCompleted can send to it. Bind commands show register
     * progress and other non-read commands show the sync screen before the command starts. Read
     * commands return after dispatchTag, which decides whether a command starts at all.
     */
    @Override
    protected void startCommand(byte[] tagId, NdefTagOperations tagsec, boolean nfcReady)
            throws ProtocolException
    {
        this.tagInput = tagsec;

        if (command instanceof BindLockRelayCommand)
        {
            view.showRegisterProgress();
        }
        else if (command instanceof ReadLockRelayCommand)
        {
            this.dispatchTag(tagId, tagsec, nfcReady);
            return;
        }
        else
        {
            view.showSync();
        }

        super.startCommand( tagId, tagsec, nfcReady);
    }
}
