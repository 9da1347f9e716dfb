/*
 * Receives NFC tags either through reader mode (KitKat and later) or through foreground-dispatched
 * intents. Each ISO-DEP tag is wrapped in a timed transceiver and handed to a validation task that
 * the subclass creates in startValidation. While the same card ID keeps appearing, the running
 * task is kept and only gets the new connection; a different card cancels the old task's token and
 * starts a fresh one. When the task's promise settles, the result is mapped to a ValidityError and
 * reported to onCardError and analytics, and the task fields are cleared. Task state changes set
 * or clear keep-screen-on and reach onStateChanged, and onStop cancels any pending task.
 */
package net.dalsalix.mc.ui;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import java.util.Arrays;

import net.dalsalix.app.App;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.error.ErrorMapper;
import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.NfcPresenceCheck;
import net.dalsalix.mc.tracing.TagState;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NfcTags;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.UncheckedCallback;
import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.desfire.DesfireIsoAdapter;

/**
 * Base class for activities that use the NFC interface.
 */
public abstract class BaseActivity extends ActionBarActivity {
    private static final String TAG = "a";

    /**
     * Set in onCreate from the app component. It is checked for null before each event, so
     * reporting is skipped when no transport is provided.
     */
    protected AnalyticsListener analytics;

    /**
     * ID of the card the current validationTask was started for. Each new tag's ID is compared
     * against it to choose between rebinding the running task and starting a new one.
     */
    private byte[] cardId = null;
    /**
     * Latest wrapped transceiver, replaced for every ISO-DEP tag handled, even one later rejected
     * by isAllowedCard. waitForCardRemoval pings the card through it.
     */
    private TimedTransceiver cardSession = null;

    /**
     * Null while no validation runs. The result handler resets it only if it still refers to the
     * task that finished.
     */
    private TransceiveTask<Boolean> validationTask = null;
    /**
     * Source of the token given to the running task. It is cancelled when a different card appears
     * and in cancelPending.
     */
    private CancellationTokenSource cancelToken = null;

    /**
     * Starts the actual validation process.
     *
     * @param tagIdentifier
     *            The ID of the tag to synchronize.
     * @param progressCallback
     *            Callback for progress updates.
     * @return The pending task.
     */
    protected abstract TransceiveTask<Boolean> startValidation(
            byte[] tagIdentifier,
            final UncheckedCallback<Float> progressCallback,
            final CancellationToken cancellationToken);

    /**
     * Entry point for intents from onCreate and onNewIntent, the foreground-dispatch path. Intents
     * without EXTRA_TAG are ignored, and tags go to handleTag with no presence timeout.
     */
    protected void handleIntent(Intent intent) {
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }

        // Tags for which NfcPresenceCheck requires its workaround are not handled from an intent.
        if (NfcPresenceCheck.needsPresenceWorkaround(this, tag)) {
            return;
        }

        handleTag(tag, null);
    }

    /**
     * Called with a null timeout from handleIntent, and with the reader-mode read timeout
     * (converted to Long) from the reader callback.
     */
    private void handleTag(Tag tag, Long presenceCheckTimeout) {
        final IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            // The tag doesn't support ISO-DEP (ISO 14443-4).
            return;
        }

        // A null transceiver from NfcTags drops the tag without touching the current task.
        TimedTransceiver transceiver = NfcTags.fromIsoDep(isoDep, tag.getId());
        if (transceiver == null) {
            return;
        }

        // The default timeout is applied to the raw transceiver before it is wrapped by the
        // presence check.
        DesfireIsoAdapter.setDefaultTimeout(transceiver);

        // The wrapped transceiver is stored and used for all later steps, including the connection
        // handed to the task.
        this.cardSession = transceiver = NfcPresenceCheck.createTransceiver(this, tag, transceiver, presenceCheckTimeout, true);

        // Don't start any pending validation task, when the card is not allowed.
        byte[] newCardId = isoDep.getTag().getId();
        // Rejection leaves any running task and cardId untouched; only keep-screen-on is cleared
        // through the WrongTag state. By default every card is allowed.
        if (!isAllowedCard(newCardId)) {
            Log2.error(TAG, "Wrong Card");
            this.updateWindowFlags(TagState.WrongTag);

            return;
        }

        // Example: the same card tapped again while its task runs skips this block, and only its
        // new connection is passed on below. A different card, or no running task, cancels the old
        // token and starts a new task.
        if (validationTask == null || !Arrays.equals(newCardId, cardId)) {

            // The old task's token is cancelled before the fields are cleared. If startValidation
            // then returns null, validationTask stays null.
            if (this.cancelToken != null) {
                this.cancelToken.cancel();
            }

            cardId = newCardId;
            validationTask = null;
            cancelToken = null;

            // Holds the task started below, so the result handler can tell whether a newer
            // task was started in the meantime.
            final Holder<TransceiveTask<Boolean>> holder = new Holder<>();

            final UncheckedCallback<Float> progressCallback = new UncheckedCallback<Float>() {
                @Override
                public void invoke(Float totalProgress) {
                    onProgress(totalProgress);
                }
            };

            final UncheckedCallback<TagState> cardStateCallback =
                    new UncheckedCallback<TagState>() {
                        @Override
                        public void invoke(TagState tagState) {
                            updateWindowFlags(tagState);
                        }
                    };

            final CancellationTokenSource cancelTokenSource = new CancellationTokenSource();
            final TransceiveTask<Boolean> task = startValidation(tag.getId(), progressCallback, cancelTokenSource.getToken());
            holder.value = task;

            Promise<Boolean> promise = null;
            if (task != null) {
                promise = task.getResult();
                // Task state updates go to updateWindowFlags, which sets the screen flag and calls
                // onStateChanged.
                task.getStateSource().addObserver(cardStateCallback);

                this.validationTask = task;
                if (cardSession != null) {
                    // Bind the current card session right away
                    task.getConnection().accept(cardId, cardSession);
                }
            }

            // A null task still produces a result: the promise completes with false, so the
            // handler reports ValidityError.Generic.
            if (promise == null) {
                promise = Async.completedWith(false);
            }

            // Assigned before the handler is attached, so if the handler runs at once its reset of
            // cancelToken is not overwritten.
            cancelToken = cancelTokenSource;
            promise.handle(new Function<Result<? extends Boolean>, Void, RuntimeException>() {
                @Override
                public Void invoke(Result<? extends Boolean> outerResult) {
                    // The handler of a superseded task returns without touching the fields, which
                    // belong to the newer task.
                    if (BaseActivity.this.validationTask != holder.value) {
                        // A newer task was started
                        return null;
                    }

                    BaseActivity.this.validationTask = null;
                    BaseActivity.this.cancelToken = null;

                    // While the activity is finishing, the fields are still cleared, but no error,
                    // callback or analytics event is produced.
                    if (isFinishing()) {

                        // The activity is finishing
                        return null;
                    }

                    // A false result counts as ValidityError.Generic, and a true result leaves no
                    // error code.
                    boolean ok = false;
                    ValidityError errorCode = null;
                    try {
                        ok = outerResult.get();
                        if (ok) {
                            errorCode = null;
                        } else {
                            errorCode = ValidityError.Generic;
                        }
                    } catch (AsyncException e) {
                        Log2.error(TAG, "Card handling error.", e);
                        // An AsyncException is unwrapped to its root cause before ErrorMapper maps
                        // it to a ValidityError.
                        errorCode = handleError(e.rootCause());
                    } catch (final Exception e) {
                        Log2.error(TAG, "Card handling error.", e);
                        errorCode = ValidityError.Generic;
                        // Any other exception is reported as Generic, and onCardError receives the
                        // raw exception.
                        onCardError(newCardId, e);
                    } finally {
                        // The event label is Ok on success, otherwise the mapped code, falling
                        // back to Generic when the mapper returned null. Example: a false result
                        // gives the label Generic.
                        if (analytics != null) {
                            analytics.onEvent(new AnalyticsEvent()
                                    .setCategory("card_interaction")
                                    .setAction("sync")
                                    .setLabel((ok ? ValidityError.Ok : errorCode != null ?
                                            errorCode : ValidityError.Generic).toString()));
                        }
                    }

                    Log2.info(TAG, "Erroro code: " + errorCode);
                    return null;
                }

                // newCardId is captured from the enclosing handleTag call, so the error names the
                // card that started this task even if cardId has since changed.
                private ValidityError handleError(Exception err) {
                    ValidityError errorCode;
                    errorCode = ErrorMapper.toValidityError(err);
                    onCardError(newCardId, err);

                    return errorCode;
                }
            });
        }

        // Every tag that reaches this point, new or re-presented, has its transceiver passed to
        // the current task. Failures are only logged.
        try {
            validationTask.getConnection().accept(newCardId, transceiver);
        } catch (Exception e) {
            Log2.error(TAG, "Error when providing new tag.", e);
        }
    }

    /**
     * Normal keeps the screen on, and WrongTag and every other state clear the flag. Afterwards
     * the subclass hook is called.
     */
    private void updateWindowFlags(TagState tagState) {
        switch (tagState) {
            case Normal: {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }

            case WrongTag:
            default: {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
        }

        onStateChanged(tagState);
    }

    /**
     * Invoked on progress updates.
     */
    protected void onProgress(Float totalProgress) {
        // Default empty implementation
    }

    /**
     * Invoked when the tag state changes.
     */
    protected void onStateChanged(TagState state) {
        // Default empty implementation
    }

    /**
     * Invoked when validation failed.
     */
    protected abstract void onCardError(byte[] cardId, Exception error);

    /**
     * Invoked to check whether a newly detected card should be processed.
     */
    protected boolean isAllowedCard(byte[] cardId) {
        // Default accepts every card, so every ISO-DEP tag starts or continues validation.
        return true;
    }

    /**
     * Returns the stored array itself: the card of the last started task. It is not cleared when
     * that task finishes.
     */
    public byte[] getCardId() { return cardId; }

    /**
     * Pings the card in regular intervals until it no longer responds.
     */
    protected Promise<Void> waitForCardRemoval() {
        // The session is captured at call time, so a later tag does not change which transceiver
        // this wait pings. With no session yet, the promise is already complete.
        final TimedTransceiver transceiver = cardSession;
        if (transceiver == null) {
            return Async.completedWith(null);
        }

        // Each round connects, sends a single zero byte and disconnects, then sleeps 100 ms. A
        // failed connect ends the loop at once, and a failed transceive or disconnect ends it
        // after disconnecting. The promise then completes with null.
        return Async.fromCallable(new Supplier<Void, RuntimeException>() {
            @Override
            public Void invoke() {
                boolean success;

                do {
                    success = true;

                    try {
                        transceiver.connect();
                    } catch (Exception e) {
                        break;
                    }

                    try {
                        transceiver.transceive(new byte[] { 0 });
                    } catch (Exception e) {
                        success = false;
                    }

                    try {
                        transceiver.disconnect();
                    } catch (Exception e) {
                        success = false;
                    }

                    if (!success) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Propagated unchecked, so the returned promise fails
                        throw this.<RuntimeException>rethrow(e);
                    }

                } while (true);

                return null;
            }

            // Because of erasure the cast to E is unchecked, so a checked exception can be thrown
            // from a method without a throws clause. The RuntimeException return type lets callers
            // write throw.
            @SuppressWarnings("unchecked")
            private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                throw (E) thrown;
            }
        });
    }

    /**
     * Acts only while a task exists. It cancels the token but leaves the fields for the result
     * handler to clear.
     */
    protected void cancelPending() {
        if (validationTask == null) {
            return;
        }

        if (this.cancelToken != null) {
            this.cancelToken.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = ((App) getApplication()).getComponent().getLegacyTransport();
        // Handles the launch intent, so an activity started by a tag discovery processes that tag.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent. The updater sees the intent before
        // tag handling.
        setIntent(intent);
        getApp().getUpdater().handleIntent(intent);
        handleIntent(intent);
    }

    private NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onPause() {

        // KitKat and later use reader mode, and older versions use foreground dispatch. Both are
        // stopped before super.onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stopReaderMode();
        } else {
            NfcAdapter nfcAdapter = getNfcAdapter();
            if (nfcAdapter == null) {
                Log2.error(TAG, "No NFCAdapter available");
            } else {
                nfcAdapter.disableForegroundDispatch(this);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startReaderMode();
        } else {
            // The PendingIntent targets this activity class with SINGLE_TOP, so a running instance
            // receives tags through onNewIntent.
            PendingIntent pi = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
            IntentFilter[] filters = new IntentFilter[]{};

            NfcAdapter nfcAdapter = getNfcAdapter();
            if (nfcAdapter == null) {
                Log2.error(TAG, "No NFCAdapter available");
            } else {
                nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startReaderMode() {
        // The Handler is bound to the thread calling startReaderMode (onResume). Each discovered
        // tag is posted there, so handleTag and the task fields run on that thread.
        final Handler handler = new Handler();
        Bundle options = new Bundle();
        // When present, the read timeout is used as the reader presence-check delay and is also
        // passed to handleTag for the transceiver.
        final Integer readTimeout = NfcPresenceCheck.getReadTimeout(this);
        if (readTimeout != null) {
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, readTimeout);
        }

        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter == null) {
            Log2.error(TAG, "No NFCAdapter available");
        } else {
            // Only NFC-A tags are polled, without the platform NDEF check or sounds.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tag) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleTag(tag, readTimeout == null ? null : (long)readTimeout);
                        }
                    });
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, options);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void stopReaderMode() {
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter == null) {
            Log2.error(TAG, "No NFCAdapter available");
        } else {
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    protected void onStop() {
        // Cancels the running validation when the activity is no longer visible.
        cancelPending();

        super.onStop();
    }
}
