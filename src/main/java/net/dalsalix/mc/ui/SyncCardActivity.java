/*
 * Drives one card session for the Command passed in its Intent. When the base activity accepts a
 * tag it calls startValidation, which runs the command, reads the card content, takes ownership
 * for the signed-in user if needed, asks for the card to be removed and then ends through
 * finishWithStatus. finishWithStatus either opens the card editor or sets a result that callers
 * decode with handleResult through a ResultCallback. Tag-state, progress and error callbacks from
 * the base class redraw SyncCardView, while network and NFC observers subscribed in onResume and
 * closed in onPause lay warnings over it. The paused flag mutes progress and error display while
 * the activity is in the background.
 */
package net.dalsalix.mc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.NfcStatusProvider;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.NFCState;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.tracing.TagState;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.ui.command.Command;
import net.dalsalix.mc.ui.command.DefaultCommand;
import net.dalsalix.mc.ui.command.NfcCommand;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscription;
import net.dalsalix.mc.util.UncheckedCallback;

public class SyncCardActivity extends BaseActivity {

    private final static String TAG = "SyncCardActivity";

    private SyncCardView syncView;
    private StorageProvider cardStore;
    private BleCardProtocol cardTaskFactory;
    private ErrorMessageFormatter errorMapper;

    /**
     * Read from the parcelable "command" extra in onCreate and replaced by DefaultCommand(0) when
     * absent, so it is non-null once onCreate has run.
     */
    private Command command;
    /**
     * True only for Intents built by buildIntent; with it, a foreign card is refused for a user
     * with more than one owner account instead of being taken over.
     */
    private boolean fromLauncher;


    private SettingsStore settings;
    /**
     * Set in onPause and cleared in onResume; while true, progress updates are dropped and card
     * errors only bring back the present-card screen.
     */
    private boolean paused = false;


    /**
     * Forwards the given Intent to SyncCardActivity.
     *
     * @param context Context.
     * @param target  Target Intent.
     * @param command Command to run.
     * @return The forwarded Intent.
     */
    public static Intent buildIntent(Context context, Intent target, Command command) {
        // Reuses the caller's Intent, so any extras it already carries travel along; only the
        // target component is replaced and the two session extras are added.
        target.setClass(context, SyncCardActivity.class);
        target.putExtra("command", command);
        target.putExtra("from_launcher", true);
        return target;
    }

    /**
     * Build Intent for SyncCardActivity.
     *
     * @param context Context.
     * @param command Command to run.
     */
    public static Intent createIntent(Context context, Command command) {
        // Same extras as buildIntent, but on a fresh Intent and with from_launcher false, which
        // allows ownership takeover whatever the number of owner accounts.
        Intent intent = new Intent(context, SyncCardActivity.class);
        intent.putExtra("command", command);
        intent.putExtra("from_launcher", false);
        return intent;
    }


    /**
     * Both listeners ignore the delivered value and re-read both providers in updateStatusView, so
     * a change in either state recomputes the whole warning overlay.
     */
    private Callback<NetworkState, ? extends RuntimeException> networkStateListener;
    private Callback<NFCState, ? extends RuntimeException> nfcStateListener;
    private Subscription nfcSubscription;
    private DeviceStateProvider networkService;
    private Subscription networkSubscription;
    private NfcStatusProvider nfcService;
    /**
     * Created once in onCreate and kept so onBackPressed can ask whether each toast is still on
     * screen.
     */
    private Toast finishFirstToast;
    private Toast backInconsistentToast;
    private UserSession userSession;

    /**
     * Shows the remove-card screen and, once waitForCardRemoval resolves, finishes with status 0
     * (success) whatever the value of result; result is then chained on with fromValue.
     */
    private Promise awaitFinish(Boolean result){
        syncView.showRemoveCard();
        return waitForCardRemoval()
                .then((nfcTagType) -> {
                    finishWithStatus(0);
                    return null;
                })
                .fromValue(result);
    }

    /**
     * Ignores the card that was read back and yields an already completed true, so a successful
     * ownership write ends the chain as true.
     */
    private static Promise createTrueTask(CardContent card){
        return Async.completedWith(true);
    }

    /**
     * The Void parameter only matches the shape flatMap needs after writeCardData; it re-reads the
     * card with the same id, progress callback and token.
     */
    private TransceiveTask<CardContent> startCardSync(byte[] id, UncheckedCallback<Float> progressCallback, CancellationToken token, Void nothing){
        return cardTaskFactory.readCardContent(id, progressCallback, token);
    }

    /**
     * Picks one of three outcomes: the card already belongs to the signed-in user, so true at
     * once; a launcher start for a user with several owner accounts fails with AddFromWithinApp;
     * otherwise ownership is taken over, failing with NoOwnerAccount when there is no user name.
     */
    private TransceiveTask<Boolean> handleReceivedCard(byte[] id, UncheckedCallback<Float> progressCallback, CancellationToken token, CardContent card){
        User user = userSession.getUser();
        String userId = userSession.getUserName();
        Log2.debug(TAG, "Received Card");
        // Boolean.TRUE.equals treats a null not-owned flag as false, so such a card counts as
        // owned whenever its owner id equals the user name.
        if (!Boolean.TRUE.equals(card.getNotOwnedByUser()) && card.getOwnerId().equals(userId) ) {
            return TransceiveTask.create(id, Async.completedWith(true));
        } else {
            // Example: fromLauncher true with two owner accounts fails; with one account, a null
            // list or fromLauncher false the code goes on to the takeover.
            if(fromLauncher &&
                    user.getOwnerAccounts()!=null &&
                    user.getOwnerAccounts().size() > 1) {
                return TransceiveTask.create(id, Async.failed(new ServiceException(
                        new TkErrorDescriptor("AddFromWithinApp", "Add card from within app", null))));
            } else {
                Log2.debug(TAG, "Card is not owned by user. Try to overtake ownership");
                syncView.showOwnership();
                if (userId == null) {
                    // onCardError matches this error code and shows a dedicated text for it.
                    return TransceiveTask.create(id, Async.failed(new ServiceException(
                            new TkErrorDescriptor("NoOwnerAccount", "Owner account required for take card ownership", null))));
                } else {
                    // Writes the user name to the card, reads the content back, then maps to true;
                    // the same id, progress callback and token run through every step so one
                    // cancellation reaches each transceive.
                    TransceiveTask task =
                            cardTaskFactory
                                    .writeCardData(userId, id, progressCallback, token)
                                    .flatMap(v->startCardSync(id, progressCallback, token, v))
                                    .map(c -> SyncCardActivity.createTrueTask(c));
                    return task;
                }
            }
        }
    }

    /**
     * Carried as a serializable extra under "return_status"; Java serializes enum constants by
     * name, so handleResult needs the same constant names.
     */
    private enum ResultStatus {
        ERROR,

        /**
         * Cancelled by using the back button.
         */
        CANCELLED,

        NO_CARD
    }

    /**
     * Status codes: 0 success, 1 cancelled, 3 error, 4 no card; any other value finishes without
     * setting a result, and a null command returns without finishing at all.
     */
    private void finishWithStatus(int status) {
        Intent intent;

        if(command==null) {
            Log2.wtf(TAG, "No command present");
            return;
        }

        boolean performDefaultTransition = true;

        switch(status) {
            case 0:
                byte[] uid = getCardId();
                // NO_WRAP keeps the Base64 id on a single line with no trailing newline, so it can
                // be passed as one string to the editor.
                String cardId = Base64.encodeToString(uid, Base64.NO_WRAP);

                // Command ids 1 and 2 open the editor and differ only in its boolean flag; id 0
                // returns the raw uid bytes; any other id finishes with no result set.
                switch (this.command.getCommandId()){
                    case 1:
                        intent = EditCardWebViewActivity.createIntent(this, cardId, false);
                        startActivity(intent);
                        // A new screen follows, so the forward slide pair is used instead of the
                        // back-out one.
                        performDefaultTransition = false;
                        break;

                    case 2:
                        intent = EditCardWebViewActivity.createIntent(this, cardId, true);
                        startActivity(intent);
                        performDefaultTransition = false;
                        break;

                    case 0:
                        setResult(RESULT_OK, new Intent().putExtra("return_uid", getCardId()));
                        break;
                }

                break;

            case 1:
                setResult(RESULT_CANCELED, new Intent().putExtra("return_status", ResultStatus.CANCELLED));
                break;

            case 3:
                setResult(RESULT_CANCELED, new Intent().putExtra("return_status", ResultStatus.ERROR));
                break;

            case 4:
                setResult(RESULT_CANCELED, new Intent().putExtra("return_status", ResultStatus.NO_CARD));
                break;
        }

        // The transition is chosen after finish(): by default the screen slides out to the right,
        // and when the editor was started it slides forward to the left.
        finish();
        if(performDefaultTransition) {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }else{
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * A null title hides the main line instead of setting it.
     */
    private void showMessage(Integer title, String message) {
        syncView.showError(title, message);
    }

    private void showMessage(String message) {
        syncView.showErrorMessage(message);
    }

    /**
     * One method per outcome that handleResult can decode.
     */
    public interface ResultCallback {
        void onSuccess(byte[] uid);
        void onCanceled();
        void onError();
        void onCardNotAvailable();
    }

    /**
     * RESULT_OK calls onSuccess with the return_uid bytes, or null if data or extras are missing;
     * otherwise ERROR calls onError, NO_CARD calls onCardNotAvailable, and anything else calls
     * onCanceled. Android reports an activity that finishes without setResult as RESULT_CANCELED
     * with null data, so editor commands 1 and 2 reach the caller as onCanceled.
     */
    public static void handleResult(ResultCallback callback, int resultCode, Intent data) {
        ResultStatus resultStatus = null;
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        } else {
            Log2.error(TAG,"Data was null!");
        }

        if(resultCode == RESULT_OK) {
            byte[] value = null;
            if (bundle != null) {
                value =  bundle.getByteArray("return_uid");
            }
            callback.onSuccess(value);
        } else {
            if (bundle != null) {
                resultStatus = (ResultStatus) bundle.getSerializable("return_status");
            }
            if (resultStatus != null && resultStatus == ResultStatus.ERROR) {
                callback.onError();
            } else if (resultStatus != null && resultStatus == ResultStatus.NO_CARD) {
                callback.onCardNotAvailable();
            } else {
                callback.onCanceled();
            }
        }
    }

    /**
     * Reads the card, decides on ownership in handleReceivedCard, then waits in awaitFinish for
     * the card to be removed.
     */
    private TransceiveTask<Boolean>synchronizeCard(byte[] id, UncheckedCallback<Float> progressCallback, CancellationToken token){

        Log2.debug(TAG, "Synchronize Card");
        return cardTaskFactory
                .readCardContent(id, progressCallback, token)
                .flatMap(c->handleReceivedCard(id, progressCallback, token, c))
                .map(r->awaitFinish(r));
    }

    /**
     * Adapter that drops the command's Void result so synchronizeCard fits into flatMap.
     */
    private TransceiveTask synchronizeCardAfterStart(byte[] id, UncheckedCallback<Float> progressCallback, CancellationToken token, Void ignore){
        return synchronizeCard(id, progressCallback, token);
    }

    /**
     * Called for each accepted tag: the command's own transceive runs first and the
     * synchronization runs after it, with the same token. Returns null when there is no command.
     */
    @Override
    protected TransceiveTask<Boolean> startValidation(byte[] id, UncheckedCallback<Float> progressCallback, CancellationToken token) {
        if(command==null) {
            Log2.wtf(TAG, "Command was null");
            return null;
        }

        return command
                .execute(cardTaskFactory, id, progressCallback, token)
                .flatMap(v->synchronizeCardAfterStart(id, progressCallback, token, v));
    }

    @Override
    protected void onProgress(Float progress) {
        if(paused) {
            return;
        }
        syncView.setProgress(progress);
    }

    /**
     * Normal and Completed show the sync screen for a pending command and the read screen
     * otherwise; WrongTag first shows the read screen and swaps to the wrong-card screen 250 ms
     * later.
     */
    @Override
    protected void onStateChanged(TagState state) {
        switch(state) {
            case WaitingForTag:
                syncView.showRepresent();
                break;
            case Normal:
            case Completed:
                if( command.isPending()) {
                    syncView.showSync();
                } else {
                    syncView.showRead();
                }
                break;
            case WrongTag:
                syncView.showRead();

                Async.delay(250L).then(v->{
                    // The card-not-available action, which finishes with status 4, is offered only
                    // when the command is card-bound, does not require the card and is retryable.
                    if(command.isCardBound() && !command.requiresCard() && command.isRetryable()) {
                        syncView.showWrongCard(new View.OnClickListener() {
                            public void onClick(View v) {
                                finishWithStatus(4);
                            }
                        });
                    } else {
                        syncView.showWrongCard(null);
                    }
                    return null;
                });
                break;
        }
    }

    @Override
    public void onCardError(byte[] tagId, Exception ex){
        // While paused, no error is shown; the screen asks for the card to be presented again
        // instead.
        if(paused){
            syncView.showRepresent();
            return;
        }
        // Only the two error codes raised in handleReceivedCard get their own texts; every other
        // exception is turned into text by errorMapper.
        if (ex instanceof ServiceException){
            ServiceException sx = (ServiceException)ex;
            if (sx.getErrorCode().equals("NoOwnerAccount")){
                Log2.error(TAG, "onError: owner account is required!");
                showMessage(getString(R.string.card_read__no_owner__subtitle));
                return;
            } else if (sx.getErrorCode().equals("AddFromWithinApp")) {
                Log2.error(TAG, "onError: add card from within app!");
                showMessage(R.string.card_read__add_from_app__title, getString(R.string.card_read__add_from_app__subtitle));
                return;
            }
        }
        showMessage(errorMapper.getExceptionMessage(ex));
    }

    @Override
    protected boolean isAllowedCard(byte[] tagId){
        if(command==null) {
            Log2.wtf(TAG, "Command was null");
            return false;
        }

        // A false result makes the tag a non-allowed card, and no command always gives false.
        return command.matchesUid(tagId);
    }

    @Override
    public void onBackPressed() {
        if(command==null) {
            Log2.wtf(TAG, "No command present");
            super.onBackPressed();
        }

        int status;
        // A retryable command cancels at once with status 1; any other command needs three
        // presses, each guarded by a toast.
        if(command.isRetryable()) {
            status = 1;
        } else {
            // Warn the user twice before giving up; the card might be left in an
            // inconsistent state.
            boolean showingFinishDialogFirstInfo = finishFirstToast.getView().isShown();
            boolean showingBackInkonsistentInfo = backInconsistentToast.getView().isShown();

            // First press with no toast showing shows the finish-first toast; a press while it is
            // showing swaps it for the inconsistent-state toast.
            if (!showingFinishDialogFirstInfo && !showingBackInkonsistentInfo){
                finishFirstToast.show();
                return;
            } else if (showingFinishDialogFirstInfo && !showingBackInkonsistentInfo) {
                finishFirstToast.cancel();
                backInconsistentToast.show();
                return;
            } else if (showingFinishDialogFirstInfo || !showingBackInkonsistentInfo) {
                return;
            }

            backInconsistentToast.cancel();
            status = 3;
        }

        finishWithStatus(status);
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Inflated without a parent; SyncCardView binds its child views in onFinishInflate, so the
        // show methods work right after this call.
        syncView = (SyncCardView)View.inflate(this, R.layout.activity_synccard, null);
        setContentView(syncView);

        errorMapper = getApp().getStorage();
        cardTaskFactory = getApp().getDeviceService();
        networkService = getApp().getReaderEvents();
        nfcService = getApp().getNfcStatusProvider();
        userSession = getApp().getScreenFactory();
        cardStore = getApp().getComponent().getClock();
        settings = getApp().getSessionHandle();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            command = bundle.getParcelable("command");
            fromLauncher = bundle.getBoolean("from_launcher");
        } else {
            command = null;
        }

        if(command==null) {
            Log2.warn(TAG, "No command passed to Intent. Use static method \"createSyncCardIntent\" or \"forwardIntentToSyncCardActivity\" ");
            command = new DefaultCommand(0);
        }

        // Built with the application context and kept in fields so onBackPressed can show, test
        // and cancel the same instances.
        finishFirstToast = Toast.makeText(getApplicationContext(), getString(R.string.card_sync_finishfirst_message), Toast.LENGTH_SHORT);
        backInconsistentToast = Toast.makeText(getApplicationContext(), getString(R.string.card_sync_backbutton_inkonsistent), Toast.LENGTH_SHORT);

        networkStateListener = new Callback<NetworkState, RuntimeException>() {
            public void invoke(NetworkState networkState) {
                Log2.debug(TAG, "Network State changed: " + networkState);
                updateStatusView();
            }
        };
        nfcStateListener = new Callback<NFCState, RuntimeException>() {
            public void invoke(NFCState networkState) {
                Log2.debug(TAG, "Network NFCState changed: " + networkState);
                updateStatusView();
            }
        };

        // && binds tighter than ||, so the waiting screen with a card-not-available action appears
        // for an NfcCommand when remote cards are editable, or for a card-bound command that does
        // not require the card.
        if(command instanceof NfcCommand && settings.isRemoteCardsEditable() || command.isCardBound() && !command.requiresCard())  {
            syncView.showWaiting(new View.OnClickListener() {
                public void onClick(View v) {
                    finishWithStatus(4);
                }
            });
        }

        // The base onCreate runs last, after the view, command, toasts and listeners are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;

        // Subscriptions are closed and nulled so onResume can tell it must subscribe again.
        if (nfcSubscription != null) {
            nfcSubscription.close();
            nfcSubscription = null;
        }

        if (networkSubscription!=null){
            networkSubscription.close();
            networkSubscription = null;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        paused = false;

        // Subscribes only when no subscription is held, then calls the listener directly so the
        // overlay shows the current state without waiting for a change.
        if (networkSubscription == null) {
            networkSubscription = networkService.observeNetworkState().addObserver(networkStateListener);
        }

        networkStateListener.invoke(networkService.getNetworkState());

        if (nfcSubscription == null) {
            nfcSubscription = nfcService.observeState().addObserver(nfcStateListener);
        }

        nfcStateListener.invoke(nfcService.getState());

        // If not logged on, sign-in is started with CLEAR_TOP and this screen falls back to asking
        // for the card.
        if (!getApp().getTagService().isLoggedOn()) {
            Log2.error(TAG, "Not logged in yet");

            Intent intent = new Intent(this, SignInOnlyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            syncView.showRepresent();
        }
    }

    /**
     * Priority order: no NFC, NFC disabled (overlay opens NFC settings on tap), no connection,
     * slow connection. Only the first match is shown, and the overlay is hidden only when none
     * applies.
     */
    private void updateStatusView(){
        NFCState nfcState = nfcService.getState();
        NetworkState networkState = networkService.getNetworkState();
        if (nfcState == NFCState.NO_NFC) {
            syncView.showWarning(getString(R.string.main_nonfc_title), getString(R.string.main_nonfc_description));
            return;
        }


        if (nfcState == NFCState.NFC_DISABLED) {
            syncView.showWarning(getString(R.string.main_nfcdisabled_title), getString(R.string.main_nfcdisabled_description), new View.OnClickListener() {
                public void onClick(View v) {
                    nfcService.openNfcSettings(SyncCardActivity.this);
                }
            });
            return;
        }

        if(networkState == NetworkState.NO_CONNECTION) {
            syncView.showWarning(getString(R.string.card_sync_no_internet_title),getString(R.string.card_sync_no_internet_text));
            return;
        } else if(networkState == NetworkState.SLOW_CONNECTION) {
            syncView.showWarning(getString(R.string.card_sync_slow_internet_title),getString(R.string.card_sync_slow_internet_text));
            return;
        }

        syncView.hideWarning();
    }
}
