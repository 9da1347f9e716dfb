/*
 * Exposes card-writing actions to the Cordova web layer. Each registered action reads its request
 * from the call's first argument, wraps it in a card command and passes it to one shared routine.
 * That routine launches the card sync screen for a result. The returned promise completes with the
 * screen's outcome: the previous chip data as a Base64 string on success, or a ServiceException
 * whose message names the kind of failure. The actions are wired up during initialize, by handing
 * a dispatcher instance to delegate.
 */
package net.dalsalix.mc.cordovaplugins;

import android.content.Intent;
import android.util.Base64;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.bridge.ActionDispatcher;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.cordovaplugins.model.CardSyncModels;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.ui.SyncCardActivity;
import net.dalsalix.mc.ui.command.AddCardCommand;
import net.dalsalix.mc.ui.command.Command;
import net.dalsalix.mc.ui.command.DefaultCommand;
import net.dalsalix.mc.ui.command.EraseCommand;
import net.dalsalix.mc.ui.command.NfcCommand;
import net.dalsalix.mc.ui.command.DeleteAccessKeyCommand;
import net.dalsalix.mc.ui.command.UpdateAccessKeyCommand;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Cordova plugin for updating Cards on a NFC-enabled phone.
 */
public class CardSyncPlugin extends CDVPlugin {
    private static final String LOG_TAG = CardSyncPlugin.class.getSimpleName();
    /**
     * Request code that ties the result listener registered in executeCardSyncCommand to the
     * activity launched there, so both calls must use this same value.
     */
    private static final int REQUEST_CODE_SYNC_NATIVE = 12212;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param view    The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView view) {
        super.initialize(cordova, view);

        // The card actions become reachable only once this dispatcher is handed over, and its
        // constructor registers all six of them.
        delegate(new CardSyncPluginDelegation());
    }


    /**
     * Dispatcher that maps the action names below to handler methods. It is an inner class so the
     * handlers can reach the enclosing plugin's cordova field.
     */
    class CardSyncPluginDelegation extends ActionDispatcher {

        private static final String ACTION_SYNC_NATIVE = "action_sync_native";
        private static final String ACTION_CREATE_NATIVE = "action_create_native";
        private static final String ACTION_UPDATE_NATIVE = "action_update_native";
        private static final String ACTION_ERASE_NATIVE = "action_erase_native";
        private static final String ACTION_REMOVE_NATIVE = "action_remove_native";
        private static final String ACTION_CHANGE_OWNER_AND_CREATE_NATIVE = "action_change_owner_and_create_native";


        /**
         * These strings become the message of the ServiceException that fails the promise, so the
         * web side can tell a generic failure, a user cancel and a missing card apart.
         */
        private static final String ERROR_RESULT_FAILED = "error";
        private static final String ERROR_RESULT_CANCELED = "canceled";
        private static final String ERROR_RESULT_CARD_NOT_AVAILABLE = "card_not_available";

        /**
         * Every action is registered as asynchronous, so each handler returns a Promise rather
         * than a plain value.
         */
        public CardSyncPluginDelegation() {
            registerAsyncAction(ACTION_SYNC_NATIVE, this::syncNative);
            registerAsyncAction(ACTION_CREATE_NATIVE, this::createNative);
            registerAsyncAction(ACTION_UPDATE_NATIVE, this::updateNative);
            registerAsyncAction(ACTION_ERASE_NATIVE, this::eraseNative);
            registerAsyncAction(ACTION_REMOVE_NATIVE, this::removeGrantNative);
            registerAsyncAction(ACTION_CHANGE_OWNER_AND_CREATE_NATIVE, this::changeOwnerAndCreate);
        }

        /**
         * Like createNative, but it builds an AddCardCommand that also carries the new owner's id.
         * The request must include an owner, because getOwner().getId() is read without a check.
         */
        private Promise<String> changeOwnerAndCreate(CommandContext c, CancellationToken ct) {
            CardSyncModels.ChangeOwnerAndCreateCardRequest request = c.getFirstObject(CardSyncModels.ChangeOwnerAndCreateCardRequest.class);
            return executeCardSyncCommand(
                    new AddCardCommand(0,
                            request.getBoundCard(),
                            request.getGrants(),
                            request.isCardAlreadyPresented(),
                            request.getOwner().getId()));
        }

        /**
         * Passes the bound card, its list of grants and the already-presented flag from a
         * CreateCardRequest into an NfcCommand.
         */
        private Promise<String> createNative(CommandContext c, CancellationToken ct) {
            CardSyncModels.CreateCardRequest request = c.getFirstObject(CardSyncModels.CreateCardRequest.class);
            return executeCardSyncCommand(
                    new NfcCommand(0,
                            request.getBoundCard(),
                            request.getGrants(),
                            request.isCardAlreadyPresented()));
        }

        /**
         * Only the bound card and the already-presented flag are taken from the request; no grants
         * are passed for an erase.
         */
        private Promise<String> eraseNative(CommandContext c, CancellationToken ct) {
            CardSyncModels.EraseCardRequest request = c.getFirstObject(CardSyncModels.EraseCardRequest.class);
            return executeCardSyncCommand(
                    new EraseCommand(0,
                            request.getBoundCard(),
                            request.isCardAlreadyPresented()));
        }

        /**
         * Builds the launch intent from the command with createIntent and returns a promise. The
         * promise stays pending until the launched activity reports back through the listener
         * registered here.
         */
        private Promise<String> executeCardSyncCommand(Command command) {
            Intent intent = SyncCardActivity.createIntent(cordova.getActivity().getApplicationContext(), command);

            TaskCompletionSource<String> syncPromiseSource = new TaskCompletionSource<>();

            // The listener is registered before the activity starts, so the callback is in place
            // when the result is delivered. handleResult inspects resultCode and data to pick
            // which callback below to invoke.
            tapkeyContext.setOnActivityResultListener(
                    REQUEST_CODE_SYNC_NATIVE, (permissionReq, resultCode, data) -> {
                        SyncCardActivity.handleResult(new SyncCardActivity.ResultCallback() {
                            @Override
                            public void onSuccess(byte[] previousChipData) {
                                // NO_WRAP gives a single-line string. For example, the bytes 0x01
                                // 0x02 0x03 become "AQID".
                                String previousChipData64 = Base64.encodeToString(previousChipData, Base64.NO_WRAP);
                                syncPromiseSource.tryComplete(previousChipData64);
                            }

                            @Override
                            public void onError() {
                                syncPromiseSource.tryFail(new ServiceException(ERROR_RESULT_FAILED));
                            }

                            @Override
                            public void onCanceled() {
                                syncPromiseSource.tryFail(new ServiceException(ERROR_RESULT_CANCELED));
                            }

                            @Override
                            public void onCardNotAvailable() {
                                syncPromiseSource.tryFail(new ServiceException(ERROR_RESULT_CARD_NOT_AVAILABLE));
                            }
                        }, resultCode, data);
                    });

            tapkeyContext.startActivityForResult(intent, REQUEST_CODE_SYNC_NATIVE);
            // Applies the slide animation to the transition into the screen just started, which is
            // why it comes right after the start call.
            cordova.getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            // Returned at once; the promise completes later, when the activity result arrives.
            return syncPromiseSource.getTask();
        }

        /**
         * Takes a single grant from the request (getGrant) rather than a list, and wraps it in a
         * DeleteAccessKeyCommand.
         */
        private Promise<String> removeGrantNative(CommandContext c, CancellationToken ct) {
            CardSyncModels.RemoveCardRequest request = c.getFirstObject(CardSyncModels.RemoveCardRequest.class);
            return executeCardSyncCommand(
                    new DeleteAccessKeyCommand(0,
                            request.getBoundCard(),
                            request.getGrant(),
                            request.isCardAlreadyPresented()));
        }

        /**
         * Ignores the call arguments and runs a DefaultCommand, so no request object is read.
         */
        private Promise<String> syncNative(CommandContext c, CancellationToken ct) {
            return executeCardSyncCommand(
                    new DefaultCommand(0));
        }

        /**
         * Same shape as removeGrantNative, but the single grant goes into an
         * UpdateAccessKeyCommand.
         */
        private Promise<String> updateNative(CommandContext c, CancellationToken ct) {
            CardSyncModels.UpdateCardRequest request = c.getFirstObject(CardSyncModels.UpdateCardRequest.class);
            return executeCardSyncCommand(
                    new UpdateAccessKeyCommand(0,
                            request.getBoundCard(),
                            request.getGrant(),
                            request.isCardAlreadyPresented()));
        }
    }
}
