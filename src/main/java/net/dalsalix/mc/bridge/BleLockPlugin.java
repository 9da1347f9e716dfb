/*
 * Exposes Bluetooth lock operations to the web layer as named actions and observables:
 * nearby-device scanning, triggering, binding, unbinding, reading and syncing lock state, firmware
 * installation, and Bluetooth and location state queries. Lock work goes through the scanner's
 * executeOnLock or executeOnLocks, which hand a MessageExchange connection to a callback that runs
 * a command against the LockCommandService. Relay commands are wrapped so that a failure resolves
 * to a SyncLockResult instead of rejecting. Scanning is reference-counted: each subscriber to the
 * nearby-device list raises observerCount, and updateScanState starts or stops the scanner only
 * when the count and the active flag change the outcome.
 */
package net.dalsalix.mc.bridge;

import java.util.ArrayList;
import java.util.Map;

import lombok.SneakyThrows;
import net.dalsalix.mc.error.ErrorMapper;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.locksync.BindLockRelayCommand;
import net.dalsalix.mc.model.locksync.LockRelayCommand;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockResult;
import net.dalsalix.mc.model.locksync.UnbindLockRelayCommand;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokens;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.FirmwareManager;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.cdv.model.BleLockDescriptor;
import net.dalsalix.mc.cdv.model.BleLockPluginModels;
import net.dalsalix.mc.cdv.model.DeviceState;
import net.dalsalix.mc.cdv.model.TriggerBleLock;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.MappedObservable;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subscription;

public class BleLockPlugin extends ActionDispatcher {

    private static final String logTag = "c";



    private DeviceStateProvider bluetoothManager;
    private LockCommandService lockManager;
    /**
     * Created on the first firmware install and then reused, so its downloaded package and resume
     * position survive between install requests.
     */
    private FirmwareUpdater firmwareUpdater;
    private final FirmwareManager firmwareService;
    private BleLockManager scanner;
    /**
     * Number of open nearby-device subscriptions; scanning runs only while this is above zero and
     * the plugin is active.
     */
    private int observerCount = 0;
    /**
     * Whether startScanning was the last scanner call made here; it lets updateScanState act only
     * on a change.
     */
    private boolean scanEnabled = false;
    /**
     * Cleared by onDestroy so that scanning stops regardless of any remaining observers.
     */
    private boolean active = true;
    private Observable<ArrayList<DeviceState>> nearbyDevices;

    public BleLockPlugin(
            BleLockManager scanner,
            LockCommandService lockManager,
            DeviceStateProvider bluetoothManager,
            FirmwareManager firmwareService) {


        this.scanner = scanner;
        this.lockManager = lockManager;
        this.bluetoothManager = bluetoothManager;
        this.firmwareService = firmwareService;

        // Each lock-map emission from the scanner is converted to a list of DeviceState entries.
        nearbyDevices = new MappedObservable<>(scanner.observeLocks(), locks -> {
            return wrapDevices(locks);
        });

        // Unlike the raw observable registered two lines below, subscribing here drives scanning
        // and delivers the current devices immediately.
        registerObservable("ble_scan_for_locks_nearby", nearbyDevicesListener());
        registerSyncAction("action__get_devices_neraby", scanner::getLocks);
        registerObservable("action__observe_devices_nearby", scanner.observeLocks());
        // The async handlers receive a cancellation token, which they pass down to the scanner and
        // the lock service.
        registerAsyncAction("trigger_lock", (command, cancel) -> {
            return triggerLock(command, cancel);
        });
        registerAsyncAction("bind_lock", (command, cancel) -> {
            return bindLock(command, cancel);
        });

        registerAsyncAction("action__read_lock_state", (command, cancel) -> {
            return this.readLockState(command, cancel);
        });
        registerAsyncAction("action__sync_lock_state", (command, cancel) -> {
            return this.syncLockState(command, cancel);
        });
        registerAsyncAction("unbind_lock", (command, cancel) -> {
            return unbindLock(command, cancel);
        });
        registerAsyncAction("action__install_firmware_update", (command, cancel) -> {
            return installFirmwareUpdate(command, cancel);
        });

        registerObservable("action_add_bluetooth_observer", bluetoothManager.observeBluetoothState());
        registerSyncAction("action_query_bluetooth_state", bluetoothManager::getBluetoothState);
        registerSyncAction("action__can_go_to_bluetooth_settings", bluetoothManager::canOpenBluetoothSettings);
        registerSyncAction("action__got_to_bluetooth_settings", bluetoothManager::openBluetoothSettings);
        registerSyncAction("action__location_for_scan_needed", bluetoothManager::needsRuntimePermission);
        registerSyncAction("action__location_enabled", bluetoothManager::isLocationEnabled);
        registerObservable("action__add_location_observer", bluetoothManager.observeLocationEnabled());

        registerSyncAction("action__go_to_location_settings", bluetoothManager::openLocationSettings);
    }

    /**
     * Maps keys are ignored; each lock becomes a device id, its hex-encoded possibly incomplete
     * lock id and a completeness flag. A null map yields an empty list.
     */
    private static ArrayList<DeviceState> toDeviceStates(Map<String, BleLock> locks) {
        ArrayList<DeviceState> devices = new ArrayList<>();

        if (locks != null) {
            for (Map.Entry<String, BleLock> entry : locks.entrySet()) {
                String incompleteLockId = Serialization.toHex(entry.getValue().getIncompleteLockId());
                devices.add(new DeviceState(
                        entry.getValue().getDeviceId(),
                        incompleteLockId,
                        entry.getValue().isLockIdComplete()));
            }
        }
        return devices;
    }

    /**
     * Runs a bind relay command on an open connection and forwards progress as "progress"
     * notifications. Because it goes through toRelayCommand, a failure resolves to a
     * SyncLockResult.
     */
    private Promise bindLockCommand(String lockId, Boolean skipLockIdCheck, CommandContext command, CancellationToken cancel, MessageExchange connection) {
        return toRelayCommand(new BindLockRelayCommand(lockId, skipLockIdCheck)).startCommandAsync(
                lockManager,
                connection,
                (progress) -> BleLockPlugin.notifyUnbindProgress(command, progress),
                cancel);
    }

    /**
     * Used by triggerLock: the work done on the lock is a ping over the connection the scanner
     * opened.
     */
    private Promise connectLock(CancellationToken cancel, MessageExchange connection) {
        return lockManager.ping(connection, cancel);
    }

    /**
     * Argument 0 is an optional delay and argument 1 the lock descriptor. When a delay is given,
     * the caller's token is replaced by the one CancellationTokens.withDelay builds from it and
     * the delay; a null delay keeps the caller's token unchanged.
     */
    private Promise<CommandResult> triggerLock(CommandContext command, CancellationToken cancel) {
        Integer delay = command.getObject(0, Integer.class);
        TriggerBleLock triggerLock = command.getObject(1, TriggerBleLock.class);
        command.waitResult();

        CancellationToken cancelEffective = cancel;
        if (delay != null) {
            cancelEffective = CancellationTokens.withDelay(cancel, delay);
        }
        // A separate, effectively final copy is needed because cancelEffective is reassigned and
        // so cannot be captured by the lambda.
        CancellationToken connectCancel = cancelEffective;
        // An empty device-id array is passed, so the lock is selected only by its physical id.
        return scanner.executeOnLocks(
                new String[0],
                triggerLock.getPhysicalLockId(),
                (connection) -> {
                    return connectLock(connectCancel, connection);
                }, cancelEffective);
    }

    /**
     * Same pattern as bindLockCommand, with an unbind relay command and the same recovery to a
     * SyncLockResult.
     */
    private Promise unbindLockCommand(CommandContext command, CancellationToken cancel, MessageExchange connection) {
        return toRelayCommand(new UnbindLockRelayCommand()).startCommandAsync(
                lockManager,
                connection,
                (progress) -> BleLockPlugin.notifyBindProgress(command, progress),
                cancel);
    }

    /**
     * Clearing active before updateScanState makes devicesObserved false, so a running scan stops
     * even while observers are still subscribed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        active = false;
        updateScanState();
    }

    /**
     * A second release of the same subscription throws IllegalStateException, so each observer
     * lowers observerCount at most once.
     */
    private void releaseObserver(Holder<Boolean> closed, Subscription observer) {
        if (closed.value) {
            throw new IllegalStateException();
        }
        observer.close();
        observerCount -= 1;
        closed.value = true;
        updateScanState();
    }

    /**
     * The three progress notifiers all send a "progress" notification with the progress value as
     * payload and differ only in name.
     */
    private static void notifyUnbindProgress(CommandContext command, Float progress) {
        command.notify("progress", progress);
    }

    private static void notifySyncProgress(CommandContext command, Float progress) {
        command.notify("progress", progress);
    }

    private static void notifyBindProgress(CommandContext command, Float progress) {
        command.notify("progress", progress);
    }

    /**
     * Wraps observeDevices as an Observable, so every subscription passes through the scan
     * bookkeeping.
     */
    private Observable<ArrayList<DeviceState>> nearbyDevicesListener() {
        return (observer) -> {
            return observeDevices(observer);
        };
    }

    private Subscription observeDevices(Callback<ArrayList<DeviceState>, ? extends RuntimeException> observer) {
        Subscription deviceObserver = nearbyDevices.addObserver(observer);
        // If the mapped observable returns no subscription, nothing is counted and null goes back
        // to the subscriber.
        if (deviceObserver == null) {
            return null;
        }

        Holder<Boolean> closed = new Holder<>(false);
        // Counted before updateScanState, so the first observer (count going from 0 to 1) starts
        // scanning.
        observerCount += 1;

        try {
            // If starting the scan throws, the device subscription is closed and its count taken
            // back before rethrowing, so neither stays registered.
            updateScanState();
        } catch (Exception ex) {
            deviceObserver.close();
            observerCount -= 1;
            throw ex;
        }
        // Sends the current lock set right away, so a new observer does not wait for the next scan
        // change.
        observer.invoke(toDeviceStates(this.scanner.getLocks()));

        // The returned subscription releases through releaseObserver, which rejects a double close
        // and can stop scanning when the count returns to zero.
        return () -> releaseObserver(closed, deviceObserver);
    }

    /**
     * Raw types let this serve as the MappedObservable mapper; the device list is carried inside a
     * Holder.
     */
    private static Holder wrapDevices(Map raw) {
        return new Holder<ArrayList<DeviceState>>(toDeviceStates(raw));
    }

    /**
     * Calls the scanner only on transitions. With active true, observerCount going from 0 to 1
     * makes devicesObserved true while scanEnabled is false, so startScanning runs. A second
     * observer (1 to 2) finds both values true and returns early.
     */
    private void updateScanState() {
        boolean devicesObserved = (active && (this.observerCount > 0));

        if (devicesObserved == scanEnabled) {
            return;
        }
        if (devicesObserved) {
            scanner.startScanning();
        } else {
            scanner.stopScanning();
        }
        scanEnabled = devicesObserved;
    }

    /**
     * Arguments are the device id, the lock id entered in the UI and a flag to skip the lock-id
     * check. The physical lock id given to executeOnLock is null, so the lock is addressed by
     * device id alone.
     */
    private Promise<SyncLockResult> bindLock(CommandContext command, CancellationToken cancel) {

        String deviceId = command.getObject(0, String.class);
        String uiLockId = command.getObject(1, String.class);
        Boolean skipLockIdCheck = command.getObject(2, Boolean.class);
        return scanner.executeOnLock(
                deviceId,
                null,
                (connection) -> {
                    return bindLockCommand(uiLockId, skipLockIdCheck, command, cancel, connection);
                }, cancel);
    }

    /**
     * Shared by read and sync: argument 0 is a BleLockDescriptor whose device id and physical lock
     * id select the lock, and the given relay command then runs on that connection.
     */
    private Promise<SyncLockResult> syncLock(CommandContext command, LockRelayCommand relayCommand, CancellationToken cancel) {
        BleLockDescriptor bleLock = command.getObject(0, BleLockDescriptor.class);
        return this.scanner.executeOnLock(
                bleLock.getDeviceId(),
                bleLock.getPhysicalLockId(),
                (connection) -> {
                    return this.runRelayCommand(
                            relayCommand,
                            command,
                            cancel,
                            connection);
                }, cancel);
    }

    private Promise<SyncLockResult> readLockState(CommandContext command, CancellationToken cancel) {
        return syncLock(command, new ReadLockRelayCommand(), cancel);
    }

    private Promise<SyncLockResult> syncLockState(CommandContext command, CancellationToken cancel) {
        return syncLock(command, new SyncLockRelayCommand(), cancel);
    }


    /**
     * Forwards progress as "progress" notifications; through toRelayCommand a failure becomes a
     * SyncLockResult.
     */
    private Promise runRelayCommand(LockRelayCommand relayCommand, CommandContext command, CancellationToken cancel, MessageExchange connection) {
        return toRelayCommand(relayCommand).startCommandAsync(lockManager,
                connection,
                (progress) -> BleLockPlugin.notifySyncProgress(command, progress),
                cancel);
    }

    /**
     * Turns a failed relay command into a result rather than an error. An AsyncException is
     * unwrapped to its root cause, and the validity error is mapped from that cause. The lock
     * state is read from the connection's session, and the service descriptor is attached only
     * when the cause is a ServiceException, otherwise null.
     */
    private static SyncLockResult buildSyncFailure(MessageExchange connection, Exception ex) {
        Log2.warn(logTag, "Couldn't sync lock.", ex);

        Exception extractedEx = ex;
        if (extractedEx instanceof AsyncException) {
            extractedEx = ((AsyncException) extractedEx).rootCause();
        }

        TkErrorDescriptor error = (extractedEx instanceof ServiceException) ? ((ServiceException) extractedEx).getDescriptor() : null;

        return new SyncLockResult(
                ErrorMapper.toValidityError(extractedEx),
                LockStateMapper.toLockState(connection.getSession()),
                error);
    }

    /**
     * recover replaces any failure with a SyncLockResult, so the returned promise resolves even
     * when the lock command fails.
     */
    private static Promise executeRelayCommand(LockRelayCommand relayCommand, LockCommandService lockService, MessageExchange connection, Callback<Float, RuntimeException> callback, CancellationToken cancel) {
        return relayCommand.startCommandAsync(lockService, connection, callback, cancel).recover((ex) -> {
            return buildSyncFailure(connection, ex);
        });
    }

    /**
     * Decorates a relay command with the same signature, so each caller gets failure recovery
     * through executeRelayCommand.
     */
    private LockRelayCommand toRelayCommand(LockRelayCommand relayCommand) {
        return (lockManager, connection, callback, cancel) -> {
            return executeRelayCommand(relayCommand, lockManager, connection, callback, cancel);
        };
    }

    /**
     * Argument 0 is the physical lock id; as in triggerLock, an empty device-id array is passed.
     */
    private Promise<CommandResult> unbindLock(CommandContext command, CancellationToken cancel) {
        String physicalLockId = command.getObject(0, String.class);
        return this.scanner.executeOnLocks(
                new String[0],
                physicalLockId,
                (connection) -> {
                    return this.unbindLockCommand(command, cancel, connection);
                }, cancel);
    }

    /**
     * The updater is kept across calls, so a later continuing request can reuse its downloaded
     * package and chunk position.
     */
    private Promise<Void> installFirmwareUpdate(CommandContext command, CancellationToken cancel) {
        if (this.firmwareUpdater == null) {
            this.firmwareUpdater = new FirmwareUpdater(scanner, firmwareService, lockManager);
        }

        return this.firmwareUpdater.start(command, cancel);
    }

    /**
     * Downloads a firmware package and uploads it to one lock. Between start calls it keeps the
     * package, the chunk position and the activation state, so an interrupted update can resume.
     */
    private static class FirmwareUpdater {
        private FirmwarePackage firmwarePackage;
        private BleLockPluginModels.UpdateFirmwareRequest updateRequest;

        /**
         * Set from the progress retry count on each progress event and passed back to
         * uploadFirmware as the starting position.
         */
        private int chunksSent;
        /**
         * Once true, upload errors are swallowed by handleError until the next reset.
         */
        private boolean activated;
        /**
         * Command from the most recent start call; all notifications go to it.
         */
        private CommandContext callback;

        private final BleLockManager scanner;
        private final LockCommandService firmwareTransfer;
        private final FirmwareManager firmwareDownloader;


        public FirmwareUpdater(BleLockManager scanner, FirmwareManager firmwareDownloader, LockCommandService firmwareTransfer) {
            this.scanner = scanner;
            this.firmwareDownloader = firmwareDownloader;
            this.firmwareTransfer = firmwareTransfer;
        }

        /**
         * updateRequest is left alone, since start has already replaced it with the new request.
         */
        private void reset() {
            this.firmwarePackage = null;
            this.chunksSent = 0;;
            activated = false;
        }

        /**
         * State is kept only when the new request asks to continue and matches the previous one in
         * device id, physical lock id and firmware info id. A first request, continueUpdate false
         * or any mismatch triggers a reset. For example, continuing with a different firmware info
         * id downloads afresh and uploads from chunk 0.
         */
        public Promise<Void> start(CommandContext callback, CancellationToken cancel) {
            BleLockPluginModels.UpdateFirmwareRequest previousRequest = this.updateRequest;
            this.updateRequest = callback.getFirstObject(BleLockPluginModels.UpdateFirmwareRequest.class);
            this.callback = callback;

            if (!this.updateRequest.continueUpdate() || previousRequest == null
                    || !previousRequest.getDeviceId().equals(this.updateRequest.getDeviceId())
                    || !previousRequest.getPhysicalLockId().equals(this.updateRequest.getPhysicalLockId())
                    || !previousRequest.getFirmwareInfoId().equals(this.updateRequest.getFirmwareInfoId())
            ) {
                reset();
            }

            return downloadFirmware(cancel)
                    .thenCompose((firmwarePackage) -> transmitFirmware(cancel, firmwarePackage))
                    .toVoid();
        }

        /**
         * Reuses the stored package only when continuing and a package was already downloaded.
         * Otherwise it sends a "download" notification, fetches by physical lock id and firmware
         * info id, and stores the result for a later resume.
         */
        private Promise<FirmwarePackage> downloadFirmware(CancellationToken cancel) {
            if (this.updateRequest.continueUpdate()
                    && this.firmwarePackage != null) {
                return Async.completedWith(this.firmwarePackage);
            }
            callback.notify("download", null);
            return this.firmwareDownloader.fetchFirmwarePackage(this.updateRequest.getPhysicalLockId(), this.updateRequest.getFirmwareInfoId(), cancel)
                    .then((firmwarePackage) -> storeFirmwarePackage(firmwarePackage));
        }

        private FirmwarePackage storeFirmwarePackage(FirmwarePackage pkg) {
            this.firmwarePackage = pkg;
            return pkg;
        }

        /**
         * A null package fails the promise; otherwise a "transmit" notification is sent and the
         * upload runs on a connection to the requested device and lock.
         */
        private Promise transmitFirmware(CancellationToken cancel, FirmwarePackage pkg) {
            if (pkg == null) {
                return Async.failed(new IllegalStateException("No firmware to install"));
            }
            callback.notify("transmit", null);
            return this.scanner.executeOnLock(
                    this.updateRequest.getDeviceId(),
                    this.updateRequest.getPhysicalLockId(),
                    (connection) -> {
                        return transferChunks(pkg, cancel, connection);
                    }, cancel);
        }

        /**
         * The upload starts at chunksSent, which is 0 after a reset or the last recorded position
         * when resuming.
         */
        private Promise transferChunks(FirmwarePackage pkg, CancellationToken cancel, MessageExchange connection) {
            return firmwareTransfer.uploadFirmware(connection, pkg, this.chunksSent, (progress) -> {
                this.onTransferProgress(progress);
            }, cancel).recover((e) -> handleError(e));
        }

        // Errors after the firmware was activated are ignored.
        @SneakyThrows
        private Void handleError(Exception e) {
            // Rethrowing keeps the promise failed; SneakyThrows allows the checked Exception
            // without a throws clause.
            if (!activated) {
                throw e;
            }
            return null;
        }

        /**
         * activated is set with |=, so once a progress event reports finished it stays true until
         * reset. Every event sends a "transmit" notification with the progress value, and after
         * activation also an "activate" notification.
         */
        private void onTransferProgress(LockCommandService.LockCommandProgress progress) {
            chunksSent = progress.getRetryCount();
            activated |= progress.isFinished();

            callback.notify("transmit", (progress.getProgress()));

            if(activated) {
                callback.notify("activate", null);
            }

            // The progress fraction is logged as a percentage, so 0.25 prints as 25.0; a null
            // progress prints "-".
            Log2.debug(logTag, "FW-upgrade progress: " + progress.getRetryCount() + " chunks, " + ((progress.getProgress() == null) ? "-"  : "" + 100f * progress.getProgress()) + "%.");
        }
    };
}
