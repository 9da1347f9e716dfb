/*
 * Handles one NFC tag tap: it opens a message exchange over the tag, sends a ping through the lock
 * command service and turns the returned result code into a success, error or warning state on
 * TriggerLockView, with a matching vibration. Tags reach handleNfcIntent from four places: the
 * launch intent in onCreate, onNewIntent (single-top), foreground dispatch enabled in onResume,
 * and the updater listener registered in onResume. Two pieces of state are shared across taps.
 * unlocked stops all further tag handling after a success. lastErrorTime throttles warnings to one
 * per 2000 ms and suppresses the progress display during that window. A success closes the
 * activity automatically after 2500 ms.
 */
package net.dalsalix.mc.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.dalsalix.app.R;
import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.CryptArtifactsRepository;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.CommandResult.UserCommandResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.util.ActivityUtils;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.ConnectionSupport;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NfcSessionFactory;
import net.dalsalix.mc.util.NfcTags;
import net.dalsalix.mc.util.TimeFormatter;

public class TriggerLockActivity extends ActionBarActivity {

    private static final String LOG_TAG = "TriggerLockActivity";

    private TriggerLockView lockView;
    private LockCommandService lockSession;
    private CryptArtifactsRepository lockInfoProvider;

    private Vibrator vibrator;

    /**
     * Set only on an Ok result; once true, handleNfcIntent ignores further tags, so a second tap
     * during the success screen, before auto-close, sends no second command.
     */
    private boolean unlocked = false;

    // Leave some time between error dialogs.
    private Long lastErrorTime = null;

    /**
     * Vibrator.vibrate(long[], -1) reads the array as alternating off/on durations in ms and does
     * not repeat: no delay, then 800 ms on.
     */
    private static long[] SUCCESS_VIBRATION_PATTERN = { 0, 800 };
    /**
     * No delay, 200 ms on, 100 ms off, 200 ms on.
     */
    private static long[] ERROR_VIBRATION_PATTERN = { 0, 200, 100, 200 };

    /**
     * Mutates and returns the same src intent, so its action and extras (such as the tag) are
     * kept. setFlags replaces any flags it already had. SINGLE_TOP makes later taps arrive in
     * onNewIntent of a running instance instead of creating a new one.
     */
    public static Intent createIntent(Context context, Intent src) {
        src.setClass(context, TriggerLockActivity.class);
        src.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return src;
    }

    public TriggerLockActivity() {
    }

    private NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Used as the recover step of the promise chain in handleNfcIntent. It shows the generic
     * warning with no battery level, and its close action finishes the activity; the null return
     * only satisfies the chain.
     */
    private Object showUnexpectedError(Exception exc) {
        Log2.error(LOG_TAG, "An unexpected error occurred", exc);
        lockView.showWarning(new TriggerLockView.WarningInfo(
            R.string.nfc_error_title_generic,
            R.string.nfc_error_detail_generic,
            this::onCloseClicked,
            null
        ));
        return null;
    }

    /**
     * If result.get() throws, ctutr stays null and the tap is reported as TechnicalError. The
     * record is read from the exchange session and is null when the exchange or its session is
     * missing. applyResult receives the record only when both the result and its code are present.
     */
    private Object handleTriggerResult(MessageExchange messageExchange, Result result) {
        CommandResult ctutr = null;

        CommandResultCode resultCode = null;
        ExtendedRecord record = null;

        try {
            ctutr = (CommandResult) result.get();
            resultCode = ctutr != null ? ctutr.getCommandResultCode() : null;
            record = messageExchange != null && messageExchange.getSession() != null ? messageExchange.getSession().getRecord() : null;
        } catch (AsyncException exc) {
            Log2.error(LOG_TAG, "trigger lock failed", exc);
        }

        if (ctutr != null && resultCode != null)
            applyResult(resultCode, record, ctutr);
        else
            handleResultCode(CommandResultCode.TechnicalError);

        return null;
    }

    /**
     * Returns a string representing how much the lock is off server time.
     * Positive values mean it's ahead, negative that it's lagging.
     */
    private String describeLockTimeOffset(CommandResult ctutr) {
        if (ctutr == null || ctutr.getLockTime() == null || ctutr.getServerTime() == null)
            return "<?>";

        // Example: lock time 10:00:30 and server best time 10:00:00 give +30000 ms, which
        // formatTimespan turns into text; missing times yield "<?>" instead.
        long difference = ctutr.getLockTime().getTime() - ctutr.getServerTime().getBestTime().getTime();
        return TimeFormatter.formatTimespan(this.getResources(), difference);
    }

    private Promise<CommandResult> getLockCommand(MessageExchange messageExchange) {
        // Uses NoCancellation.token, so nothing in this activity can cancel a running ping.
        return this.lockSession.ping(
                messageExchange,
                NoCancellation.token);
    }

    private void handleNfcIntent(Intent intent) {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks an intent replayed from the recents list
        // rather than a fresh tag, so there is no tag to talk to.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Open the main page if this activity was started from
            // recent apps menu item.
            Log2.debug(LOG_TAG, "Launched from History. Redirect to MainApp");

            Intent createMainAppIntent = MainWebViewActivity.createDefaultIntent(this)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.finish();
            this.startActivity(createMainAppIntent);
            return;
        }

        // After a success, every later tag is dropped until the activity closes.
        if(unlocked) return;

        NdefTagOperations ndef = NfcTags.fromIntent(intent);

        // A missing tag is reported as TechnicalError, which ends in the throttled generic warning
        // in applyResult.
        if (ndef == null) {
            Log2.error(LOG_TAG, "ndefConnection was null");
            handleResultCode(CommandResultCode.TechnicalError);
            return;
        }

        MessageExchange messageExchange;

        // Any exception while opening the session is likewise mapped to TechnicalError.
        try {
            messageExchange = NfcSessionFactory.openSession(
                    this.getApp().getUpgradeStore(),
                    ndef,
                    NfcTags.detectTagType(intent));
        } catch (Exception exc) {
            Log2.error(LOG_TAG, "Couldn't get TLCP connection from NDEF connection.", exc);
            handleResultCode(CommandResultCode.TechnicalError);
            return;
        }

        // Within 2000 ms of a shown warning, the progress panel is not shown, so that warning
        // stays visible; if the retry fails again inside the window, applyResult returns early and
        // the old warning remains.
        if (this.lastErrorTime == null || System.currentTimeMillis() - this.lastErrorTime > 2000)
            this.lockView.showProgress();

        // The ping runs inside withConnection on the tag. Its result goes to handleTriggerResult,
        // and exceptions from the chain fall to showUnexpectedError; the chain is awaited at the
        // end.
        ConnectionSupport.withConnection(ndef, () -> this.getLockCommand(messageExchange))
                .handle((result) -> this.handleTriggerResult(messageExchange, result))
                .recover(this::showUnexpectedError)
                .await();
    }

    /**
     * Button action of the LockVersionTooYoung warning. It tries the market: scheme first; if no
     * activity handles it, it falls back to the web store URL. In both cases the activity
     * finishes.
     */
    private void openStore(View view) {
        final String appPackageName = this.getPackageName();
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            this.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        this.finish();
    }

    /**
     * Callback for the version query started by checkAppVersion. CLIENT_TOO_OLD opens the
     * update-required page, unless the activity is already finishing, for example because the user
     * closed it meanwhile. A failed query is only logged.
     */
    private void checkUpdateRequired(Result<?> result) {
        try{
            if (result.get() == DeviceStateProvider.ClientVersionStatus.CLIENT_TOO_OLD) {
                if (!isFinishing()) {
                    this.startActivity(MainWebViewActivity.createUpdateRequiredIntent(this));
                    finish();
                }
            }
        }
        catch (AsyncException ex) {
            Log2.error(LOG_TAG, "can't check for update");
        }
    }

    /**
     * Without a record or result, the battery level is null, the unbound-lock redirect is skipped,
     * and the time offset reads "<?>".
     */
    private void handleResultCode(CommandResultCode resultCode) {
        applyResult(resultCode, null, null);
    }

    /**
     * Order matters. Ok is handled first. An unbound record then redirects to registration
     * whatever the error code. The three authorization codes show the error panel without
     * throttling and without touching lastErrorTime. Every other code goes through the throttled
     * warning branch.
     */
    private void applyResult(CommandResultCode resultCode, ExtendedRecord record, CommandResult ctutr) {
        Double batteryWarnLevel = ctutr != null ? ctutr.getBatteryWarnLevel() : null;

        if (resultCode == CommandResultCode.Ok) {
            this.unlocked = true;
            this.vibrator.vibrate(SUCCESS_VIBRATION_PATTERN, -1);
            this.lockView.showSuccess(batteryWarnLevel);
            this.scheduleAutoClose();
            return;
        }

        // Boolean.FALSE.equals makes a null isBound count as bound, so no redirect happens.
        if (record != null && Boolean.FALSE.equals(record.isBound())) {
            Intent intent = MainWebViewActivity.createRegisterIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
            return;
        }

        switch (resultCode) {
            case Unauthorized:
            case Unauthorized_NotYetValid:
            case TemporarilyUnauthorized:
                // The list is attached only when non-empty; otherwise ErrorInfo keeps null and the
                // view hides the list.
                List<UserCommandResult> userCommandResults = ctutr != null ? ctutr.getUserCommandResults() : null;
                vibrator.vibrate(ERROR_VIBRATION_PATTERN, -1);
                TriggerLockView.ErrorInfo errorInfo;
                if (resultCode == CommandResultCode.Unauthorized_NotYetValid) {
                    errorInfo = new TriggerLockView.ErrorInfo(
                        R.string.nfc_error_title_unauthorized,
                        R.string.nfc_error_detail_unauthorized_not_yet_valid,
                        this::onCloseClicked,
                        batteryWarnLevel
                    );
                } else if (resultCode == CommandResultCode.TemporarilyUnauthorized) {
                    errorInfo = new TriggerLockView.ErrorInfo(
                        R.string.nfc_error_title_temporarily_unauthorized,
                        R.string.nfc_error_detail_temporarily_unauthorized,
                        this::onCloseClicked,
                        batteryWarnLevel
                    );
                } else {
                    errorInfo = new TriggerLockView.ErrorInfo(
                        R.string.nfc_error_title_unauthorized,
                        null,
                        this::onCloseClicked,
                        batteryWarnLevel
                    );
                }
                if (userCommandResults != null && userCommandResults.size() > 0) {
                    errorInfo.setUserCommandResults(userCommandResults);
                }
                this.lockView.showError(errorInfo);
                break;
            // Example: warnings at t=0 and t=1500 ms: the second is dropped and does not move
            // lastErrorTime, so a third at t=2600 ms is shown. The app version check runs only for
            // the first warning of this activity instance.
            default:
                // Only show a dialog if the error didn't occur within the
                // last two seconds.
                if (this.lastErrorTime == null)
                    this.checkAppVersion();
                else if (System.currentTimeMillis() - this.lastErrorTime <= 2000)
                    return;

                this.lastErrorTime = System.currentTimeMillis();

                TriggerLockView.WarningInfo warningInfo;
                switch (resultCode) {
                    case LockVersionTooOld:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_lock_too_old,
                            R.string.nfc_error_detail_lock_too_old,
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    // Six-argument form: the panel itself gets no click listener, so only the
                    // store button reacts.
                    case LockVersionTooYoung:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_lock_too_young,
                            R.string.nfc_error_detail_lock_too_young,
                            R.string.nfc_error_button_lock_too_young,
                            null,
                            this::openStore,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    case LockNotFullyAssembled:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_lock_not_fully_assembled,
                            R.string.nfc_error_detail_lock_not_fully_assembled,
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    // The String constructor is used because the detail text is formatted at
                    // runtime with the lock's time offset.
                    case LockDateTimeInvalid:
                        String difference = describeLockTimeOffset(ctutr);
                        warningInfo = new TriggerLockView.WarningInfo(
                            this.getString(R.string.nfc_error_title_lock_datetime_invalid),
                            String.format(this.getString(R.string.nfc_error_detail_datetime_invalid), difference),
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    case ServerCommunicationError:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_server_communication_error,
                            R.string.nfc_error_detail_server_communication_error,
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    case LockCommunicationError:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_lock_communication_error,
                            R.string.nfc_error_detail_lock_communication_error,
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    case WrongLockMode:
                        // Passes no battery level, so the battery indicator stays hidden for this
                        // warning.
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_wrong_locking_mode,
                            R.string.nfc_error_detail_wrong_locking_mode,
                            this::onCloseClicked,
                            null
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                    case UserSpecificError:
                        // Only a logged-off user is sent to sign-in; a logged-on user falls
                        // through to the generic warning.
                        if (!this.getApp().getTagService().isLoggedOn()) {
                            Intent intent = SignInOnlyActivity.createIntent(this);
                            this.finish();
                            startActivity(intent);
                            return;
                        }
                        // fall-through
                    default:
                        warningInfo = new TriggerLockView.WarningInfo(
                            R.string.nfc_error_title_generic,
                            R.string.nfc_error_detail_generic,
                            this::onCloseClicked,
                            batteryWarnLevel
                        );
                        this.lockView.showWarning(warningInfo);
                        break;
                }
                // Reached for every warning shown; the early returns for throttling and sign-in
                // skip the vibration.
                vibrator.vibrate(ERROR_VIBRATION_PATTERN, -1);
        }
    }

    private void checkAppVersion() {
        // The query is asynchronous; checkUpdateRequired acts on its result later, possibly after
        // a warning is already visible.
        this.getApp().getReaderEvents()
            .getClientVersionStatus(NoCancellation.token)
            .addCallback(this::checkUpdateRequired);
    }

    private void onCloseClicked(View view) {
        this.finish();
    }

    private void scheduleAutoClose() {
        // Gives the user 2500 ms to see the success panel before the activity closes.
        ActivityUtils.finishDelayed(this, 2500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vibrator, services and view must be set before handleNfcIntent runs at the end,
        // because applyResult uses all of them synchronously.
        this.vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

        this.lockSession = this.getApp().getCrypto();
        this.lockInfoProvider = this.getApp().getAdapter();

        // The layout root must be a TriggerLockView; its onFinishInflate has looked up all child
        // views by the time this cast returns.
        this.lockView = (TriggerLockView)View.inflate(this, R.layout.activity__trigger_lock__base, null);
        this.setContentView(this.lockView);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.handleNfcIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent() pointing at the latest tag intent.
        setIntent(intent);
        handleNfcIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume: the same listener instance is removed, and foreground dispatch is
        // turned off while the activity is not in the foreground.
        this.getApp().getUpdater().removeListener(nfcIntentListener);

        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.getApp().getUpdater().addListener(nfcIntentListener);

        Activity activity = this;
        // SINGLE_TOP routes tags caught by foreground dispatch into onNewIntent of this instance.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        String[][] techList = null;
        IntentFilter[] filters = {};

        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        }

    }

    /**
     * Held in a field so that onResume and onPause add and remove the same instance; it forwards
     * intents from the updater to handleNfcIntent.
     */
    private final Callback<Intent, RuntimeException> nfcIntentListener =
            (intent) -> TriggerLockActivity.this.handleNfcIntent(intent);
}
