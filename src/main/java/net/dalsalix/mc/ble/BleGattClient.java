/*
 * Wraps an Android BluetoothGatt so that connect, disconnect, MTU requests, service discovery and
 * characteristic or descriptor writes return promises. Each kind of operation owns a PendingSlot
 * holding at most one open task. startOperation fills the slot and calls the GATT method. The
 * matching callback is rescheduled onto the executor, where finishOperation takes the task out of
 * the slot and completes or fails it. Connection state callbacks drive the connect and disconnect
 * slots and cancel every other pending task when the link goes down. Notifications, connection
 * states and MTU changes are also published through three Subjects.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.async.Schedulers;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * GATT client that turns the callbacks of a {@link BluetoothGatt} into promises.
 */
@TargetApi(18)
public class BleGattClient implements GattClient {

    private static final String TAG = BleGattClient.class.getSimpleName();

    /**
     * Device passed to connectGatt and to the system-wide connection state query.
     */
    private final BluetoothDevice device;

    private final BluetoothManager manager;

    /**
     * Set by connect2 and cleared when the GATT is closed. Callbacks compare the BluetoothGatt
     * they receive against this field and drop results from a different one.
     */
    private BluetoothGatt gatt;

    // -1 until the first connection state has been reported
    private int gattState = -1;

    /**
     * Non-null while a connection attempt is in progress; isConnected is false while it is set.
     */
    private final PendingSlot<Void> connectSlot = new PendingSlot<>();

    /**
     * Non-null while a disconnect is in progress. connect waits on it before starting, and
     * isConnected is false while it is set.
     */
    private final PendingSlot<Void> disconnectSlot = new PendingSlot<>();

    private final PendingSlot<Integer> mtuSlot = new PendingSlot<>();

    private final PendingSlot<Void> servicesSlot = new PendingSlot<>();

    private final PendingSlot<BluetoothGattCharacteristic> characteristicReadSlot = new PendingSlot<>();

    private final PendingSlot<Void> characteristicWriteSlot = new PendingSlot<>();

    private final PendingSlot<BluetoothGattDescriptor> descriptorReadSlot = new PendingSlot<>();

    private final PendingSlot<Void> descriptorWriteSlot = new PendingSlot<>();

    /**
     * Every slot, so that cancelPending and connect2 can sweep them all in one pass.
     */
    private final List<PendingSlot<?>> allSlots = Arrays.asList(
        connectSlot,
        disconnectSlot,
        mtuSlot,
        servicesSlot,

        characteristicReadSlot,
        characteristicWriteSlot,
        descriptorReadSlot,
        descriptorWriteSlot
    );

    /**
     * Created once and handed to each connectGatt call, wrapped in a LoggingGattCallback when
     * debug logging is on.
     */
    private final BluetoothGattCallback gattCallback;

    /**
     * Every callback hops onto this scheduler before touching slots or subjects. It is reset to
     * the default scheduler on each connect.
     */
    private Scheduler executor;

    /**
     * Emits copies of changed characteristics.
     */
    private final Subject<BluetoothGattCharacteristic> characteristicChangedSubject = new Subject<>();

    /**
     * Emits the new GATT connection state.
     */
    private final Subject<Integer> connectionStateSubject = new Subject<>();

    /**
     * Emits the new MTU.
     */
    private final Subject<Integer> mtuSubject = new Subject<>();

    public BleGattClient(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
        // The Bluetooth stack calls these methods; none of them completes a task directly. Each
        // one schedules the work on the executor.
        this.gattCallback = new BluetoothGattCallback() {

            private void handleConnectionState(int newState, BluetoothGatt connectingGatt) {
                // The state is recorded even for a GATT that is no longer current, before the
                // staleness check.
                gattState = newState;

                // A callback for a GATT other than the current one is ignored. If there is no
                // current GATT at all, every pending task is failed.
                if (gatt != connectingGatt) {
                    if (gatt == null) {
                        Log2.info(TAG, "received onConnectionStateChange(newState:" + newState + ") while disconnected.");
                        cancelPending("illegal state - not conencted");
                    } else {
                        Log2.warn(TAG, "GATT impl. changed.");
                    }
                    return;
                }
                switch (newState) {
                    // The slot is cleared before the task completes, so isConnected already holds
                    // for any code that runs once the connection promise resolves. If connect
                    // found the device already connected, the slot is empty and nothing completes
                    // here.
                    case BluetoothGatt.STATE_CONNECTED: {
                        TaskCompletionSource<Void> connectionPending = connectSlot.get();
                        connectSlot.clear();
                        if (connectionPending != null) {
                            connectionPending.setResult(null);
                        }
                        break;
                    }
                    case BluetoothGatt.STATE_DISCONNECTED: {
                        TaskCompletionSource<Void> disconnectionPending = disconnectSlot.get();
                        disconnectSlot.clear();
                        // Every other pending operation fails first, and only then does the
                        // disconnect task complete. tryComplete is used because the disconnect
                        // timeout may already have failed it.
                        cancelPending("new state disconnected");
                        if (disconnectionPending != null) {
                            disconnectionPending.tryComplete(null);
                        }
                        break;
                    }
                    case BluetoothGatt.STATE_DISCONNECTING: {
                        TaskCompletionSource<Void> disconnectionPending = disconnectSlot.get();
                        disconnectSlot.clear();
                        cancelPending("new state disconnecting");
                        // The disconnect task is put back after the sweep, because cancelPending
                        // would otherwise fail it too; it stays open until the disconnected state
                        // arrives.
                        disconnectSlot.set(disconnectionPending);
                        break;
                    }
                }
                // Published for every state, including ones the switch does not handle.
                connectionStateSubject.publish(newState);
            }

            // Captures the status and value on the callback thread and completes the slot later on
            // the executor.
            private <T> void postResult(BluetoothGatt gattCb, int status, T value, PendingSlot<T> slot) {
                executor.schedule(() -> completeOperation(gattCb, status, value, slot));
            }

            private void publishMtu(int mtu) {
                mtuSubject.publish(mtu);
            }

            private void publishCharacteristic(BluetoothGattCharacteristic characteristic) {
                characteristicChangedSubject.publish(characteristic);
            }

            // Rejects results from a stale GATT. Otherwise it takes and clears the slot before
            // completing, so a continuation can start the next operation of the same kind. Any
            // status other than GATT_SUCCESS fails the task with a generic exception.
            private <T> void finishOperation(BluetoothGatt gattCb, int status, T value, PendingSlot<T> slot) {
                if (gatt != gattCb) {
                    // We have something stale here.
                    Log2.warn(TAG, "GATT impl. changed in regular callback.");
                    return;
                }
                TaskCompletionSource<T> pending = slot.get();
                slot.clear();
                if (pending == null) {
                    Log2.error(TAG, "Unexpected callback.");
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    pending.tryFail(new Exception("Operation failed."));
                    return;
                }

                pending.tryComplete(value);
            }

            // Untyped bridge used by the scheduled lambda in postResult; it forwards unchanged to
            // finishOperation.
            private void completeOperation(BluetoothGatt gattCb, int status, Object value, PendingSlot slot) {
                finishOperation(gattCb, status, value, slot);
            }

            // Builds a separate characteristic from the UUID, properties, permissions, value and
            // write type read at callback time, so the object published later on the executor is
            // not the stack's own instance. Descriptors and the parent service are not carried
            // over.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gattCb, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gattCb, characteristic);

                // -- make a copy --
                BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(
                    characteristic.getUuid(),
                    characteristic.getProperties(),
                    characteristic.getPermissions());
                characteristicCopy.setValue(characteristic.getValue());
                characteristicCopy.setWriteType(characteristic.getWriteType());

                // Notifications arriving while a connect or disconnect is pending, or while not
                // connected, are dropped.
                if (isConnected())
                    executor.schedule(() -> publishCharacteristic(characteristicCopy));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gattCb, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gattCb, characteristic, status);
                postResult(gattCb, status, characteristic, characteristicReadSlot);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gattCb, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gattCb, characteristic, status);
                postResult(gattCb, status, null, characteristicWriteSlot);
            }

            // Only newState is passed on; the status argument is not used.
            @Override
            public void onConnectionStateChange(BluetoothGatt gattCb, int status, int newState) {
                super.onConnectionStateChange(gattCb, status, newState);

                executor.schedule(() -> handleConnectionState(newState, gattCb));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gattCb, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gattCb, descriptor, status);
                postResult(gattCb, status, descriptor, descriptorReadSlot);

            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gattCb, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gattCb, descriptor, status);
                postResult(gattCb, status, null, descriptorWriteSlot);
            }

            // Completes a pending requestMtu and, when connected, also publishes the MTU to
            // observers. The publication does not depend on the status.
            @Override
            public void onMtuChanged(BluetoothGatt gattCb, int mtu, int status) {
                super.onMtuChanged(gattCb, mtu, status);
                postResult(gattCb, status, mtu, mtuSlot);
                if (isConnected()) {
                    executor.schedule(() -> publishMtu(mtu));
                }
            }

            // Passed through only; no slot or subject is tied to RSSI reads or reliable writes.
            @Override
            public void onReadRemoteRssi(BluetoothGatt gattCb, int rssi, int status) {
                super.onReadRemoteRssi(gattCb, rssi, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gattCb, int status) {
                super.onReliableWriteCompleted(gattCb, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gattCb, int status) {
                super.onServicesDiscovered(gattCb, status);
                postResult(gattCb, status, null, servicesSlot);
            }
        };

        // Callbacks can only arrive after connect2, which assigns the executor again.
        executor = Schedulers.defaultScheduler();
    }

    /**
     * These four helpers adapt a BluetoothGatt call to the function shape startOperation expects.
     * A false return means the stack did not start the request.
     */
    private static Boolean requestMtu(int mtu, BluetoothGatt gattCb) {
        return gattCb.requestMtu(mtu);
    }

    private static Boolean discoverServices(BluetoothGatt gattCb) {
        return gattCb.discoverServices();
    }

    private static Boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt gattCb) {
        return gattCb.writeCharacteristic(characteristic);
    }

    private static Boolean writeDescriptor(BluetoothGattDescriptor descriptor, BluetoothGatt gattCb) {
        return gattCb.writeDescriptor(descriptor);
    }

    /**
     * tryFail returns false when the disconnect already finished, so the warning is logged only
     * when the timeout actually failed the task.
     */
    private static Object onDisconnectTimeout(TaskCompletionSource<Void> pending, Void ignored) {
        if (!pending.tryFail(new CancellationException("disconnection timeout"))) {
            // Timeout didn't happen.
        } else {
            Log2.warn(TAG, "disconnection attempt timed out after " + DISCONNECT_TIMEOUT + " ms.");
        }
        return null;
    }

    /**
     * close and clearing gatt run in finally, so the GATT is released even if disconnect throws.
     */
    private Void disconnectAndClose(BluetoothGatt gattCb, Void ignored) {
        try {
            if (debugLogging) Log2.debug(TAG, "gatt.disconnect()");
            gattCb.disconnect();
        } finally {
            if (debugLogging) Log2.debug(TAG, "gatt.close()");
            gattCb.close();
            gatt = null;
        }
        return null;
    }

    /**
     * Turns a failed disconnect into success, so that connect proceeds regardless of how the
     * previous disconnect ended.
     */
    private static Void ignoreError(Exception ignored) {
        return null;
    }

    /**
     * Upper bound on waiting for the disconnected state before the disconnect task fails.
     */
    private static final int DISCONNECT_TIMEOUT = 10 * 1000; // ms

    /**
     * Minimum time between connectGatt and a disconnect issued before any connected state is
     * reported. Example: a disconnect 300 ms after connecting waits the remaining 700 ms.
     */
    private static final int CONNECT_DELAY = 1000; // ms

    private long connectStartTime;

    /**
     * Holds at most one open task. set overwrites without checking, so callers check get first.
     */
    private static class PendingSlot<T> {
        private TaskCompletionSource<T> pending;

        public void clear() {
            pending = null;
        }

        public void set(TaskCompletionSource<T> pending) {
            this.pending = pending;
        }

        public TaskCompletionSource<T> get() {
            return pending;
        }
    }

    /*
     * Requests the MTU.
     * Returns a promise with the new MTU; below API 21 the default MTU of 23.
     */
    @Override
    public Promise<Integer> requestMtu(int mtu) {
        // requestMtu exists on BluetoothGatt from API 21. Below that, the promise completes with
        // 23 without contacting the device.
        if (Build.VERSION.SDK_INT >= 21)
            return startOperation(gattImpl -> requestMtu(mtu, gattImpl), mtuSlot);
        else
            return Async.completedWith(23);
    }

    /**
     * The debug wrapper is chosen from the static flag as it stands when the client is created.
     */
    public static GattClient create(BluetoothManager manager, BluetoothDevice device) {
        GattClient client = new BleGattClient(manager, device);
        if (debugLogging)
            client = AsyncDeviceFactory.wrap(client);
        return client;
    }

    @Override
    public Promise<Void> writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return startOperation(gattImpl -> writeCharacteristic(characteristic, gattImpl), characteristicWriteSlot);
    }

    @Override
    public Promise<Void> writeDescriptor(BluetoothGattDescriptor descriptor) {
        return startOperation(gattImpl -> writeDescriptor(descriptor, gattImpl), descriptorWriteSlot);
    }

    /**
     * A zero or negative delay completes at once. Example: 1500 ms after connecting, CONNECT_DELAY
     * gives -500 and nothing waits.
     */
    private static Promise<Void> delayFor(long delay) {
        return delay > 0 ? Async.delay(delay) : Async.<Void>completed();
    }

    private Promise<Void> connectAfterDelay(Context context, Void ignored) {
        return connect2(context);
    }

    /**
     * The disconnect slot is read only once, at call time. A connect issued during a disconnect
     * starts after that disconnect completes or fails.
     */
    @Override
    public Promise<Void> connect(Context context) {
        // wait for disconnect before promising we are connected.
        TaskCompletionSource<Void> disconnection = this.disconnectSlot.get();
        Promise<Void> waitForDisconnect = disconnection == null
                ? Async.<Void>completed() : disconnection.getTask().recover(BleGattClient::ignoreError);

        return waitForDisconnect.thenCompose(ignored -> connectAfterDelay(context, ignored));
    }

    /**
     * Fails fast when not connected or when an operation of the same kind is already open.
     * Different kinds each have their own slot and can be pending together.
     */
    private <T> Promise<T> startOperation(Function<BluetoothGatt, Boolean, RuntimeException> op, PendingSlot<T> pending) {
        Exception error;
        if (!isConnected()) {
            error = new IOException("not connected");
        } else if (pending.get() != null) {
            error = new IllegalStateException("another call is pending");
        } else {
            // The task goes into the slot before the GATT call, so a callback scheduled by that
            // call finds it.
            TaskCompletionSource<T> task = new TaskCompletionSource<>();
            pending.set(task);
            boolean requestDone;
            try {
                requestDone = op.invoke(gatt);
            } catch (Exception e) {
                // The slot is cleared only if it still holds this task, leaving alone anything
                // cancelPending or a callback has put there since.
                if (pending.get() == task)
                    pending.clear();
                return Async.failed(e);
            }
            // A true return means the stack accepted the request; the task then completes from the
            // callback.
            if (requestDone)
                return task.getTask();
            if (pending.get() == task)
                pending.clear();
            error = new Exception("Couldn't start operation.");
        }
        return Async.failed(error);
    }

    /**
     * Clears each slot before failing its task, so code reacting to the failure sees an empty
     * slot. The connect and disconnect slots are swept too.
     */
    private void cancelPending(String reason) {
        for (PendingSlot<?> slot : allSlots) {
            TaskCompletionSource<?> pending = slot.get();
            if (pending != null) {
                slot.clear();
                pending.tryFail(new NotConnectedException("Cancelled by different operation (" + reason + ")."));
            }
        }
    }

    /**
     * Any pending operation, including an unfinished connect and an earlier disconnect, is failed
     * first. Without a GATT this completes at once.
     */
    @Override
    public Promise<Void> disconnect() {
        cancelPending("user disconnects");
        final BluetoothGatt gattImpl = gatt;
        if (gattImpl == null) {
            return Async.<Void>completed();
        }

        // Taken when a state other than disconnected has been reported: disconnect and wait for
        // the callback, bounded by the timeout.
        if (gattState != BluetoothGatt.STATE_DISCONNECTED
                && gattState != -1
        ) {
            final TaskCompletionSource<Void> disconnectPending = new TaskCompletionSource<>();
            // After DISCONNECT_TIMEOUT, onDisconnectTimeout fails the task unless it has already
            // completed.
            Async.delay(DISCONNECT_TIMEOUT)
                    .then(ignored -> onDisconnectTimeout(disconnectPending, ignored))
                    .await();

            // Set before gattImpl.disconnect, so the disconnected-state callback finds the task to
            // complete.
            disconnectSlot.set(disconnectPending);
            if (debugLogging) Log2.debug(TAG, "gatt.disconnect()");
            try {
                gattImpl.disconnect();
            } catch (Exception e) {
                disconnectPending.tryFail(e);
            }
            // The GATT is closed however the task ends: callback, timeout or a throwing
            // disconnect.
            return disconnectPending.getTask()
                    .finallyDo(() -> closeGatt(gattImpl));
        }

        // Reached when no state was ever reported (-1) or the state is already disconnected; there
        // is no callback to wait for, so the GATT is disconnected and closed directly after the
        // rest of CONNECT_DELAY.
        final long delay = CONNECT_DELAY - (SystemClock.elapsedRealtime() - connectStartTime);

        return Async.invokeDirect(() -> delayFor(delay))
            .then(ignored -> disconnectAndClose(gattImpl, ignored));
    }

    /**
     * Used once the disconnect task settles; clearing gatt lets a later connect2 pass its check.
     */
    private void closeGatt(BluetoothGatt gattImpl) {
        if (debugLogging) Log2.debug(TAG, "gatt.close()");
        gattImpl.close();
        gatt = null;
    }

    /**
     * Static, so it applies to every client in the process.
     */
    private static boolean debugLogging;

    public static void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Asks the system manager about the device's GATT link. The answer does not depend on this
     * client's own gatt field.
     */
    private int getConnectionState() {
        return manager.getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * Runs after any earlier disconnect has settled; refuses while a GATT exists or a connect is
     * pending.
     */
    private Promise<Void> connect2(Context context) {
        TaskCompletionSource<Void> connectPendingBefore = connectSlot.get();
        if (gatt != null || connectPendingBefore != null) {
            return Async.failed(connectPendingBefore == null
                    ? new IllegalStateException("Already connected.")
                    : new IllegalStateException("Connection pending."));
        }

        // Leftover tasks in any slot are dropped with a warning.
        for (PendingSlot<?> slot : allSlots) {
            TaskCompletionSource<?> pending = slot.get();
            if (pending != null) {
                Log2.warn(TAG, "Unexpected pending call when connecting.");
                slot.clear();
            }
        }

        Promise<Void> connection;
        // If the system already reports the device connected, the returned promise is complete at
        // once and connectSlot stays empty. connectGatt is still called below, and isConnected
        // remains false until a connected state callback arrives.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            Log2.info(TAG, "Connecting to a BLE device that seems to be already connected.");
            connection = Async.completedWith(null);
        } else {
            final TaskCompletionSource<Void> connectPending = new TaskCompletionSource<>();
            connectSlot.set(connectPending);
            connection = connectPending.getTask();
        }

        executor = Schedulers.defaultScheduler();
        try {
            if (debugLogging) Log2.debug(TAG, "bleDevice.connectGatt");
            BluetoothGattCallback gattCb = debugLogging
                    ? new LoggingGattCallback(TAG, gattCallback)
                    : gattCallback;

            // autoConnect is false. The callback wrapper is decided per connection from the debug
            // flag.
            gatt = device.connectGatt(context, false, gattCb);

            // Read by disconnect to compute the remaining CONNECT_DELAY.
            connectStartTime = SystemClock.elapsedRealtime();

        } catch (Exception e) {
            return Async.failed(e);
        }
        return connection;
    }

    /**
     * Requires a current GATT, a reported connected state, and neither a connect nor a disconnect
     * in progress.
     */
    private boolean isConnected() {
        return gatt != null
                && gattState == BluetoothGatt.STATE_CONNECTED
                && connectSlot.get() == null
                && disconnectSlot.get() == null;
    }

    @Override
    public Promise<Void> discoverServices() {
        return startOperation(BleGattClient::discoverServices, servicesSlot);
    }

    @Override
    public Observable<BluetoothGattCharacteristic> observeCharacteristics() {
        return characteristicChangedSubject.asObservable();
    }

    @Override
    public Observable<Integer> observeConnectionState() {
        return connectionStateSubject.asObservable();
    }

    @Override
    public Observable<Integer> observeMtuChanges() {
        return mtuSubject.asObservable();
    }

    /**
     * null when no connection is open or after the GATT has been closed.
     */
    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }
}
