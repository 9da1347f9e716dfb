/*
 * Exposes NFC status and lock relay operations to the Cordova web layer through a dispatcher
 * created when the plugin initializes. The state query and the settings shortcut run synchronously
 * against the NfcStatusProvider, and state changes are offered as an observable. Reading, syncing
 * and binding a lock each wrap a relay command, launch the lock sync screen for a result and
 * return a promise. Only one such command may run at a time: a flag set before launch and cleared
 * when the result arrives rejects overlapping calls.
 */
package net.dalsalix.mc.cordovaplugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.ble2.NfcStatusProvider;
import net.dalsalix.mc.bridge.ActionDispatcher;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.cordovaplugins.model.BindRequest;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.NFCState;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.locksync.BindLockRelayCommand;
import net.dalsalix.mc.model.locksync.LockRelayCommand;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockRelayCommand;
import net.dalsalix.mc.ui.SyncLockActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Cordova plugin for updating the lock state on a NFC-enabled phone.
 */
public class NfcPlugin extends CDVPlugin {

    private static final String TAG = NfcPlugin.class.getSimpleName();

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param view    The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView view) {
        super.initialize(cordova, view);

        // Part of the initialization. Use the NCFStateProvider retrieved from the Cordova context
        App application = (App)cordova.getActivity().getApplication();
        NfcStatusProvider nfcDeviceManager = application.getNfcStatusProvider();

        // Delegate bridge actions to our dispatcher.
        delegate(new CDVNfcPluginDelegate(nfcDeviceManager));
    }

    class CDVNfcPluginDelegate extends ActionDispatcher {

        private static final String ACTION__QUERY_NFC_STATE = "action__query_nfc_state";

        private static final String ACTION__ADD_NFC_STATE_OBSERVER = "action__add_nfc_state_observer";

        private static final String ACTION__GO_TO_NFC_SETTINGS = "action__go_to_nfc_settings";

        private static final String ACTION__READ_LOCK_STATE = "action__read_lock_state";

        private static final String ACTION__SYNC_LOCK = "action__sync_lock";

        private static final String ACTION__BIND_LOCK = "action__bind_lock";

        /**
         * Request code that links the result listener to the launched lock sync screen.
         */
        private static final int REQUEST_CODE__EXECUTE_COMMAND = 1;

        private final NfcStatusProvider nfcDeviceManager;

        /**
         * True from the launch of a relay command until its activity result is delivered. While it
         * is set, further relay commands fail immediately.
         */
        private boolean commandPending;

        public CDVNfcPluginDelegate(NfcStatusProvider nfcDeviceManager) {
            this.commandPending = false;
            this.nfcDeviceManager = nfcDeviceManager;

            registerSyncAction(ACTION__QUERY_NFC_STATE, this::queryNfcState);
            // observeState() is called once, here at construction, and that single observable
            // serves the observer action.
            registerObservable(ACTION__ADD_NFC_STATE_OBSERVER, nfcDeviceManager.observeState());
            registerSyncAction(ACTION__GO_TO_NFC_SETTINGS, this::goToNfcSettings);
            registerAsyncAction(ACTION__READ_LOCK_STATE, this::readLockState);
            registerAsyncAction(ACTION__SYNC_LOCK, this::syncLock);
            registerAsyncAction(ACTION__BIND_LOCK, this::bindLock);
        }

        /**
         * Expects the BindRequest as argument 0 and the BLE flag as argument 1. A null flag throws
         * a NullPointerException when it is unboxed to boolean.
         */
        private Promise<LockState> bindLock(CommandContext c, CancellationToken ct) {
            BindRequest request = c.getFirstObject(BindRequest.class);
            boolean useBle = c.getObject(1, Boolean.class);
            return executeRelayCommand(new BindLockRelayCommand(request.getOwnerId(), request.isForce()), useBle);
        }

        /**
         * When another command is pending, it returns a failed promise without registering a
         * listener or launching anything.
         */
        private Promise<LockState> executeRelayCommand(final LockRelayCommand command, boolean useBle) {
            final TaskCompletionSource<LockState> resultSource = new TaskCompletionSource<>();

            Intent intent = SyncLockActivity.createBleIntent(cordova.getActivity(), command, useBle);

            if(commandPending)
                return Async.failed(new IllegalStateException("another command is pending"));

            commandPending = true;
            tapkeyContext.setOnActivityResultListener(REQUEST_CODE__EXECUTE_COMMAND, (permissionRequester, resultCode, data) -> {
                commandPending = false;
                // Extracted before the switch so that the already-bound case can carry the lock
                // state in its error.
                final LockState lockState = SyncLockActivity.extractLockState(data);

                // RESULT_OK with a null lockState falls through to default and fails as
                // "GenericError", as does any code not listed here. The position of the labels
                // after default does not affect which one matches.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (lockState != null) {
                            resultSource.setResult(lockState);
                            break;
                        }

                        // no break is intended
                    default:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("GenericError", "lockState was null", null)));
                        break;

                    case Activity.RESULT_CANCELED:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("Canceled", "read lock state was canceled by user", null)));
                        break;

                    // lock is already bound
                    case 1:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("AlreadyBound", "the lock is already bound", lockState)));
                        break;

                    // BLE has to be used instead
                    case 2:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("UseBle", "use ble instead", null)));
                        break;
                }
            });

            tapkeyContext.startActivityForResult(intent, REQUEST_CODE__EXECUTE_COMMAND);
            cordova.getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            return resultSource.getTask();
        }

        /**
         * Opens the NFC settings page on API 16 (Jelly Bean) and later, and the general wireless
         * settings otherwise. It returns null because a sync action must produce a value.
         */
        private Void goToNfcSettings() {

            Intent intent = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
            } else {
                intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            }
            cordova.getActivity().startActivity(intent);

            return null;
        }

        /**
         * Returns the provider's current state directly; the call arguments are ignored.
         */
        private NFCState queryNfcState(CommandContext c) {
            return nfcDeviceManager.getState();
        }

        private Promise<LockState> readLockState(CommandContext c, CancellationToken ct) {
            // The argument order is the reverse of syncLock and bindLock: the BLE flag comes first
            // and the lock id second.
            boolean useBle = c.getFirstObject(Boolean.class);
            String lockId = c.getObject(1, String.class);
            return executeRelayCommand(new ReadLockRelayCommand(lockId), useBle);
        }

        private Promise<LockState> syncLock(CommandContext c, CancellationToken ct) {
            // Lock id as argument 0, BLE flag as argument 1; a null flag fails on unboxing.
            String lockId = c.getFirstObject(String.class);
            boolean useBle = c.getObject(1, Boolean.class);
            return executeRelayCommand(new SyncLockRelayCommand(lockId), useBle);
        }
    }
}
