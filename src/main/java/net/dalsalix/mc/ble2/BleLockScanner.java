/*
 * Discovers locks from BLE advertisements, caches them by Bluetooth address in an expiring map,
 * and runs message exchanges with one or more locks over a GATT connection. The scanner, created
 * lazily in getScanner, hands each advertisement to onAdvertisement, which parses its records and
 * stores a BleLock; getLocks and observeLocks read that cache. executeOnLocks resolves device IDs,
 * either given directly or matched from the advertisement payload, and calls executeOnLock for
 * each ID. executeOnLock builds a channel and runs connectAndSend through a per-address throttle.
 * connectAndSend connects with retries, sends an empty packet, hands the reply to a
 * MessageExchange for the caller's action and then closes the channel; firstPositiveResult merges
 * the results from several locks.
 */
package net.dalsalix.mc.ble2;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Schedulers;
import net.dalsalix.mc.async.Throttle;
import net.dalsalix.mc.ble.DeviceInfo;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.protocol.codec.Serialization;

/**
 * The central class in the BLE lock handling. Comprises the scanner logic, a cache of discovered locks
 * and communication logic (i.e. logic to establish BLE connection to a lock and to send a message to it).
 */
public class BleLockScanner implements BleLockManager {
    /**
     * Public and static, so one flag switches debug logging and the logging channel wrapper for
     * every instance; setVerbose writes the same field.
     */
    public static boolean verbose = false;
    private static final String TAG = "g";

    /**
     * Pairs the raw advertisement with the BleLock built from it; the advertisement is kept
     * because executeOnLock takes the device from it to build the channel.
     */
    private final static class AdvertisedLock {
        private final net.dalsalix.mc.ble.DeviceInfo advertisement;
        private final BleLock lock;

        public AdvertisedLock(net.dalsalix.mc.ble.DeviceInfo advertisement, BleLock lock) {
            this.advertisement = advertisement;
            this.lock = lock;
        }

        public net.dalsalix.mc.ble.DeviceInfo getAdvertisement() {
            return advertisement;
        }

        public BleLock getLock() {
            return lock;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AdvertisedLock)) return false;

            AdvertisedLock that = (AdvertisedLock) o;

            // Equality and hash use only the lock, so entries with different advertisements but
            // equal locks compare equal.
            return lock != null ? lock.equals(that.lock) : that.lock == null;
        }

        @Override
        public int hashCode() {
            return lock != null ? lock.hashCode() : 0;
        }
    }

    /**
     * Holds the per-address Throttle kept in connectionThrottles.
     */
    private final static class ConnectionThrottle {
        private final net.dalsalix.mc.async.Throttle rateLimiter;

        public ConnectionThrottle(net.dalsalix.mc.async.Throttle rateLimiter) {
            this.rateLimiter = rateLimiter;
        }

        public net.dalsalix.mc.async.Throttle getRateLimiter() {
            return rateLimiter;
        }
    }

    private final net.dalsalix.mc.clock.ClockOffset sessionContext;
    /**
     * One thread at maximum priority; createChannel binds every channel to this scheduler, so
     * channel work for all locks runs on that single thread.
     */
    private final net.dalsalix.mc.async.Scheduler executor = Schedulers.fromExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "Keyvale BLE");
            result.setPriority(Thread.MAX_PRIORITY);
            return result;
        }
    }));

    /**
     * Keyed by the Bluetooth address under which onAdvertisement stores each lock; entries expire
     * after the configured cache duration.
     */
    private final net.dalsalix.mc.util.ExpiringMap<String, AdvertisedLock> discoveredLocks;
    /**
     * Entries expire after 250 ms.
     */
    private final net.dalsalix.mc.util.ExpiringMap<String, ConnectionThrottle> connectionThrottles;
    private final DeviceStateProvider bluetoothStatus;

    /**
     * Created lazily by getScanner and reused afterwards.
     */
    private net.dalsalix.mc.ble.ConnectionControl scanner;

    private final DeviceDetector scannerFactory;
    private final String serviceUuid;

    /**
     * Derived from serviceUuid in the constructor and passed with it to each GattConnection.
     */
    private final String uuidType3;
    private final String uuidType2;

    public BleLockScanner(net.dalsalix.mc.clock.ClockOffset sessionContext,
                          SettingsStore settings,
                          DeviceDetector scannerFactory,
                          String serviceUuid,
                          DeviceStateProvider bluetoothStatus) {
        this.sessionContext = sessionContext;
        this.scannerFactory = scannerFactory;
        this.bluetoothStatus = bluetoothStatus;

        Integer lockCacheDurationInSeconds = settings.getBleLockCacheDuration();

        this.serviceUuid = serviceUuid;

        net.dalsalix.mc.util.Pair<Long, Long> uuid = parseUuid(serviceUuid);
        long msb = uuid.getFirst();
        long lsb = uuid.getSecond();

        // The derived UUIDs differ from the service UUID only in bits 32 to 47.
        msb &= ~0xffff00000000L;

        // For a service UUID 12345678-abcd-…, the second group becomes 0003 here and 0002 below;
        // all other digits stay the same.
        uuidType3 = formatUuid(msb | 0x300000000L, lsb);
        uuidType2 = formatUuid(msb | 0x200000000L, lsb);

        // A null setting falls back to 10 s; otherwise seconds are converted to milliseconds, e.g.
        // 30 becomes 30000.
        int lockCacheDuration = lockCacheDurationInSeconds != null ? lockCacheDurationInSeconds * 1000 : 10000;
        discoveredLocks = new net.dalsalix.mc.util.ExpiringMap<>(lockCacheDuration);
        connectionThrottles = new net.dalsalix.mc.util.ExpiringMap<>(250L);
    }

    private static String formatUuid(long msb, long lsb) {
        // Rebuilds the 8-4-4-4-12 text form from the two halves; each shift moves a group into the
        // low bits, and toHexGroup keeps only that group's digits.
        return (
            toHexGroup(msb >> 32, 8) + '-' +
            toHexGroup(msb >> 16, 4) + '-' +
            toHexGroup(msb, 4) + '-' +
            toHexGroup(lsb >> 48, 4) + '-' +
            toHexGroup(lsb, 12));
    }

    /**
     * A leading 1 digit is forced above the group so that toHexString always yields digitCount+1
     * characters, and then dropped to keep zero padding: value 0x2 with 4 digits gives mask
     * 0x10000, hex "10002", result "0002".
     */
    private static String toHexGroup(long value, int digitCount) {
        long mask = 1L << (digitCount * 4);
        value &= (mask - 1);
        String s = Long.toHexString(mask | value);
        return s.substring(1);
    }

    /**
     * Reads each group as hex and packs them: groups one to three fill the high half with the
     * first group in bits 32–63, and groups four and five fill the low half with the fourth in
     * bits 48–63. A string without exactly five dash-separated parts throws
     * IllegalArgumentException; a non-hex group makes Long.decode throw NumberFormatException.
     */
    private static net.dalsalix.mc.util.Pair<Long, Long> parseUuid(String uuid) {
        String[] parts = uuid.split("-");
        if (parts.length != 5) {
            throw new IllegalArgumentException("Invalid UUID string: " + uuid);
        }

        // The 0x prefix makes Long.decode read each group as hexadecimal.
        for (int i = 0; i < 5; i++)
            parts[i] = "0x" + parts[i];

        long big = Long.decode(parts[0]);
        big <<= 16;
        big = big | Long.decode(parts[1]);
        big <<= 16;
        big = big | Long.decode(parts[2]);

        long little = Long.decode(parts[3]);
        little <<= 48;
        little = little | Long.decode(parts[4]);

        return new net.dalsalix.mc.util.Pair<>(big, little);
    }

    @Override
    public void startScanning() {
        if (verbose) {
            net.dalsalix.mc.util.Log2.debug(TAG, "start foreground scanning");
        }
        // Only NO_BLE and BLUETOOTH_DISABLED abort with a ServiceException; any other state goes
        // on to the scanner.
        switch (bluetoothStatus.getBluetoothState()) {
            case NO_BLE:
                throw new net.dalsalix.mc.error.ServiceException(new TkErrorDescriptor("BLE_NOT_SUPPORTED", "ble is not supported with this device", null));
            case BLUETOOTH_DISABLED:
                throw new net.dalsalix.mc.error.ServiceException(new TkErrorDescriptor("BLE_NOT_ENABLED", "ble is not enabled", null));
        }
        net.dalsalix.mc.ble.ConnectionControl scanner = getScanner();
        // connect is invoked only when a scanner exists and isConnected reports true; otherwise
        // the call just logs.
        if (scanner == null || !scanner.isConnected()) {
            net.dalsalix.mc.util.Log2.error(TAG, "Can't start scanning. bluetooth adapter was null or not enabled");
        } else {
            scanner.connect();
        }
    }

    @Override
    public void stopScanning() {
        if (verbose) {
            net.dalsalix.mc.util.Log2.debug(TAG, "stop scanning");
        }
        net.dalsalix.mc.ble.ConnectionControl scanner = getScanner();
        if (scanner == null) {
            net.dalsalix.mc.util.Log2.error(TAG, "Can't stop scanning. bluetooth adapter was null");
            return;
        }

        scanner.disconnect();
    }

    @Override
    public Map<String, BleLock> getLocks() {
        return toLockMap(discoveredLocks.snapshot());
    }

    @Override
    public net.dalsalix.mc.util.Observable<Map<String, BleLock>> observeLocks() {
        // Each change of the cache is mapped through snapshotLocks, so observers get a fresh
        // BleLock map rather than the internal entries.
        return new net.dalsalix.mc.util.MappedObservable<>(discoveredLocks.observe(), BleLockScanner::snapshotLocks);
    }

    public static void setVerbose(boolean verbose) {
        BleLockScanner.verbose = verbose;
    }

    /**
     * Creates the scanner on first use and caches it; the factory receives the service UUID and a
     * callback that routes each advertisement to onAdvertisement.
     */
    public net.dalsalix.mc.ble.ConnectionControl getScanner() {
        {
            BleLockScanner self = this;
            if (scanner == null) {
                scanner = this.scannerFactory.detectDevice(serviceUuid, deviceInfo -> self.onAdvertisement(deviceInfo));
            }
        }

        return scanner;
    }

    @Override
    public <TOut> net.dalsalix.mc.async.Promise<TOut> executeOnLocks(String[] physicalLockIds, String leAdvertisementPayloadBase64, net.dalsalix.mc.util.Function<MessageExchange, net.dalsalix.mc.async.Promise<TOut>, RuntimeException> action, net.dalsalix.mc.async.CancellationToken cancellationToken) {
        // Without explicit IDs, the locks whose advertised ID occurs in the payload are used.
        if ((physicalLockIds == null || physicalLockIds.length == 0) && leAdvertisementPayloadBase64 != null) {
            physicalLockIds = findDeviceIdsByData(leAdvertisementPayloadBase64);
        }

        if (physicalLockIds == null || physicalLockIds.length == 0) {
            return net.dalsalix.mc.async.Async.failed(new IllegalStateException("at least one deviceId needed"));
        }

        // All matching locks are still tried; only the first non-null result is kept.
        if (physicalLockIds.length != 1)
            net.dalsalix.mc.util.Log2.info(TAG, "Lock ID collision. Found " + physicalLockIds.length + " coliding IDs.");

        List<net.dalsalix.mc.async.Promise<TOut>> promiseList = new ArrayList<>(physicalLockIds.length);

        for (String lockId : physicalLockIds) {
            // The payload is passed on as the expected lock ID, which sendToCard compares with the
            // Base64 lock ID from the session record.
            promiseList.add(
                    executeOnLock(lockId, leAdvertisementPayloadBase64, action, cancellationToken));
        }

        // allResults yields one Result per lock, which firstPositiveResult reduces to a single
        // promise.
        return Async.allResults(promiseList)
                .thenCompose(xs -> firstPositiveResult(xs));
    }

    /**
     * Matches by hex substring: a lock is selected when the hex of its incomplete lock ID occurs
     * anywhere in the hex of the decoded payload, e.g. ID bytes 0A0B match a payload decoding to
     * 010A0B02. Returns an empty array when nothing matches.
     */
    private String[] findDeviceIdsByData(String advertisedIdBase64) {

        Map<String, BleLock> locks = getLocks();

        ArrayList<String> lockIds = new ArrayList<>();
        for (BleLock lock : locks.values()) {
            String lockIdHex = Serialization.toHex(lock.getIncompleteLockId());

            // Decoded again for each cached lock; a malformed Base64 string makes Base64.decode
            // throw IllegalArgumentException.
            byte[] payload = Base64.decode(advertisedIdBase64, Base64.DEFAULT);

            String advertisementHex = Serialization.toHex(payload);

            if (advertisementHex.contains(lockIdHex))
                lockIds.add(lock.getDeviceId());
        }

        return lockIds.toArray(new String[lockIds.size()]);
    }

    @Override
    public <TOut> net.dalsalix.mc.async.Promise<TOut> executeOnLock(String deviceId, String leAdvertisementPayloadBase64, net.dalsalix.mc.util.Function<MessageExchange, net.dalsalix.mc.async.Promise<TOut>, RuntimeException> action, net.dalsalix.mc.async.CancellationToken cancellationToken) {

        // The payload lookup fills in the device ID only when exactly one lock matches.
        if (deviceId == null && leAdvertisementPayloadBase64 != null) {
            String[] deviceIds = findDeviceIdsByData(leAdvertisementPayloadBase64);

            if (deviceIds.length == 1)
                deviceId = deviceIds[0];
        }

        final String deviceIdFinal = deviceId;

        AdvertisedLock advertisedLock = discoveredLocks.get(deviceIdFinal);

        // A lock missing from the cache fails the promise, while a missing device below throws
        // directly to the caller.
        if (advertisedLock == null)
            return Async.failed(new IllegalStateException("Bluetooth lock not found"));

        String bluetoothAddress = advertisedLock.getLock().getBluetoothAddress();

        NfcChannel channel = createChannel(advertisedLock.getAdvertisement().getDevice());

        if (channel == null)
            throw new IllegalStateException("lock not found");

        // One throttle per Bluetooth address: it is reused while its cache entry lives, otherwise
        // a new one is created, and in both cases it is stored again under the address.
        ConnectionThrottle throttle = connectionThrottles.get(bluetoothAddress);

        if (throttle == null) {
            Throttle rateLimiter = new Throttle(250L, 0);

            throttle = new ConnectionThrottle(rateLimiter);
        }

        connectionThrottles.put(bluetoothAddress, throttle);

        // Shared by the stages of connectAndSend. startTimestamp is set once the connection is up.
        // outerClose holds the close promise, so the channel is closed only once, either by the
        // cancellation timeout or by finishCommunication.
        net.dalsalix.mc.util.Holder<Long> startTimestamp = new net.dalsalix.mc.util.Holder<>(0L);
        net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose = new net.dalsalix.mc.util.Holder<>();

        // The whole connect-and-send sequence runs through this address's throttle with the
        // caller's cancellation token.
        return throttle.getRateLimiter().execute(
                () -> BleLockScanner.this.connectAndSend(deviceIdFinal, bluetoothAddress, channel, cancellationToken, startTimestamp, outerClose, leAdvertisementPayloadBase64, action),
                cancellationToken);
    }

    private static net.dalsalix.mc.async.Promise<Void> connect(net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken) {
        return channel.connect(cancellationToken);
    }

    /**
     * The empty write starts the exchange; the lock's reply, read next, initializes the
     * MessageExchange.
     */
    private static net.dalsalix.mc.async.Promise<Void> writeEmptyPacket(net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken) {
        return channel.write(new byte[0], cancellationToken);
    }

    private static net.dalsalix.mc.async.Promise<byte[]> readPacket(net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken, Void v) {
        return channel.read(cancellationToken);
    }

    /**
     * Setting timeout to null tells loopUntilConnected to stop the retry loop.
     */
    private static Void onConnectSucceeded(Integer attempt, net.dalsalix.mc.util.Holder<Integer> timeout, Void v) {
        net.dalsalix.mc.util.Log2.debug(TAG, "connection succeeded on attempt " + attempt);

        timeout.value = null;
        return null;
    }

    /**
     * Cancellation or the last allowed attempt rethrows the original exception unchanged through
     * sneakyThrow. Any other failure doubles the delay and completes normally, so the loop goes
     * on.
     */
    private static Void onConnectFailed(net.dalsalix.mc.async.CancellationToken cancellationToken, Integer attempt, int maxAttempts, net.dalsalix.mc.util.Holder<Integer> timeout, Exception ex) {
        if (cancellationToken.isCancelled()) {
            throw sneakyThrow(ex);
        } else if (attempt >= (maxAttempts - 1)) {
            net.dalsalix.mc.util.Log2.info(TAG, "failed to establish BLE connection - giving up");
            throw sneakyThrow(ex);
        } else {
            net.dalsalix.mc.util.Log2.info(TAG, "failed to establish BLE connection - retrying");

            timeout.value = timeout.value * 2;

            return null;
        }
    }

    /**
     * A null timeout means connected, so the loop breaks. Otherwise it waits the current timeout
     * and continues; because the start value of 250 is doubled before each wait, the first retry
     * waits 500 ms and the next 1000 ms.
     */
    private static net.dalsalix.mc.async.Promise<LoopControl> loopUntilConnected(net.dalsalix.mc.util.Holder<Integer> timeout, net.dalsalix.mc.async.CancellationToken cancellationToken, Void v) {
        if (timeout.value == null) {
            return Async.completedWith(LoopControl.Break);
        } else {
            return Async.delay(timeout.value, cancellationToken).fromValue(LoopControl.Continue);
        }
    }

    /**
     * One attempt: connect, then either mark success or apply the retry rules, then decide whether
     * to loop.
     */
    private static net.dalsalix.mc.async.Promise<LoopControl> connectWithRetries(net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken, net.dalsalix.mc.util.Holder<Integer> timeout, int maxAttempts, Integer attempt) {
        return Async.invokeDirect(() -> connect(channel, cancellationToken))
                .then(v -> onConnectSucceeded(attempt, timeout, v))
                .recover(ex -> onConnectFailed(cancellationToken, attempt, maxAttempts, timeout, ex))
                .thenCompose(v -> loopUntilConnected(timeout, cancellationToken, v));
    }

    /**
     * Unregisters the cancellation callback once the session ends, so a later cancel no longer
     * schedules a force-close.
     */
    private static void closeCommunication(net.dalsalix.mc.async.Registration registration) {
        registration.close();
    }

    /**
     * Runs 5 s after cancellation and closes the channel only if nothing has closed it yet. It
     * stores the promise so finishCommunication reuses it instead of closing again.
     */
    private static void forceCloseOnTimeout(net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose, net.dalsalix.mc.nfc.NfcChannel channel) {
        if (outerClose.value == null) {
            net.dalsalix.mc.util.Log2.info(TAG, "Cancellation timed out, so we force close the BLE connection.");
            outerClose.value = channel.close();
        }
    }

    /**
     * Taken after the connection is up, so the duration logged by finishCommunication leaves out
     * connect time.
     */
    private static Object recordTimestamp(net.dalsalix.mc.util.Holder<Long> startTimestamp, Void v) {
        startTimestamp.value = System.currentTimeMillis();
        return null;
    }

    /**
     * Copies into a new HashMap and drops the advertisements; changes to the result don't touch
     * the cache.
     */
    private static Map<String, BleLock> toLockMap(Map<String, AdvertisedLock> advertisedLocks) {
        Map<String, BleLock> result = new HashMap<>();
        for (Map.Entry<String, AdvertisedLock> e : advertisedLocks.entrySet()) {
            result.put(e.getKey(), e.getValue().getLock());
        }
        return result;
    }

    private static net.dalsalix.mc.util.Holder<Map<String, BleLock>> snapshotLocks(Map<String, AdvertisedLock> advertisedLocks) {
        return new net.dalsalix.mc.util.Holder<>(toLockMap(advertisedLocks));
    }

    private static void scheduleCancel(net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose, net.dalsalix.mc.nfc.NfcChannel channel) {
        Schedulers.defaultScheduler().scheduleDelayed(() -> forceCloseOnTimeout(outerClose, channel), 5000L);
    }

    /**
     * A non-null value beats any failure: [null, failure, "x"] gives "x", [null, failure] gives
     * that failure, and [null, null] completes with null. Result.get throwing marks a failure, and
     * only the first failure is kept; later non-null values are only logged.
     */
    private static net.dalsalix.mc.async.Promise firstPositiveResult(List results) {
        net.dalsalix.mc.async.Result firstFailure = null;
        Object o = null;

        for (net.dalsalix.mc.async.Result result : (List<net.dalsalix.mc.async.Result>) results) {
            try {
                Object res = result.get();

                if (res == null)
                    continue;

                if (o == null) {
                    o = res;
                    continue;
                }

                net.dalsalix.mc.util.Log2.error(TAG, "Multiple locks with same physicalLockId detected. Only returning the first positive result.");
            } catch (Exception e) {
                if (firstFailure == null)
                    firstFailure = result;
            }
        }

        if (o != null) {
            return Async.completedWith(o);
        } else if (firstFailure != null) {
            return Async.fromResult(firstFailure);
        } else {
            return Async.completedWith(null);
        }
    }

    /**
     * With bit 0x80 of the header set, the lock is not connectable. Null or empty data throws
     * IllegalArgumentException.
     */
    private boolean isConnectable(byte[] advertisementData) {
        if (advertisementData == null || advertisementData.length == 0) {
            throw new IllegalArgumentException();
        }

        return (advertisementData[0] & 0x80) == 0;
    }

    /**
     * Returns {header, remaining bytes} for a record of type 0x01, e.g. header 0x81 followed by 0A
     * 0B gives {81} and {0A 0B}; any other type gives null. An empty record makes buffer.get throw
     * BufferUnderflowException, which onAdvertisement's catch logs.
     */
    private byte[][] parseAdvertisement(byte[] advertisementData) {
        byte[][] associatedData = new byte[2][];

        ByteBuffer buffer = ByteBuffer.wrap(advertisementData);

        byte header = buffer.get();

        // The MSB in the advertisement flag denotes connectability, so it's ignored when checking the header type.
        if ((header & 0x7f) != 0x01)
            return null;

        associatedData[0] = new byte[]{header};
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        associatedData[1] = data;

        return associatedData;
    }

    private <TOut> net.dalsalix.mc.async.Promise<TOut> connectAndSend(String deviceId, String bluetoothAddress, net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken, net.dalsalix.mc.util.Holder<Long> startTimestamp, net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose, String leAdvertisementPayloadBase64, net.dalsalix.mc.util.Function<MessageExchange, net.dalsalix.mc.async.Promise<TOut>, RuntimeException> action) {
        BleLockScanner self = this;
        // Order matters: connect with retries, stamp the start time, run the exchange, then touch
        // the cache entries and close the channel.
        return  Async.invokeDirect(() -> self.prepareConnection(deviceId, bluetoothAddress, channel, cancellationToken))
                .then(v -> recordTimestamp(startTimestamp, v))
                .thenCompose(v -> self.runSession(cancellationToken, outerClose, channel, leAdvertisementPayloadBase64, action, v))
                .thenRun(() -> self.finishCommunication(bluetoothAddress, deviceId, startTimestamp, outerClose, channel));
    }

    private net.dalsalix.mc.async.Promise<Void> prepareConnection(String deviceId, String bluetoothAddress, net.dalsalix.mc.nfc.NfcChannel channel, net.dalsalix.mc.async.CancellationToken cancellationToken) {
        // Both cache entries are expired before connecting and touched again in
        // finishCommunication.
        discoveredLocks.expire(deviceId);
        connectionThrottles.expire(bluetoothAddress);

        net.dalsalix.mc.util.Holder<Integer> timeout = new net.dalsalix.mc.util.Holder<>(250);

        // Allows up to four connect attempts through Async.repeat; timeout carries the growing
        // delay between them.
        int maxAttempts = 4;
        return Async.repeat(maxAttempts, attempt -> BleLockScanner.connectWithRetries(channel, cancellationToken, timeout, maxAttempts, attempt));
    }

    private <TOut> net.dalsalix.mc.async.Promise<TOut> sendToCard(net.dalsalix.mc.nfc.NfcChannel channel, String expectedLockId, net.dalsalix.mc.util.Function<MessageExchange, net.dalsalix.mc.async.Promise<TOut>, RuntimeException> action, byte[] response) {
        // The session gets a wrapper whose connect and close stay local, so the BLE channel opened
        // by prepareConnection remains open until finishCommunication closes it.
        net.dalsalix.mc.protocol.SessionContext nfcSession = net.dalsalix.mc.util.ConnectionSupport.asSession(wrapSingleConnection(channel), 598);

        MessageExchange mex = new MessageExchange(sessionContext,
                nfcSession,
                net.dalsalix.mc.m.message.TransportType.BLE);

        mex.initialize(response);

        // When an expected ID is given and the session record holds a different lock ID, the
        // promise completes with null instead of running the action, and firstPositiveResult then
        // skips it.
        if (expectedLockId != null) {
            byte[] lockIdBytes = mex.getSession().getRecord().getLockId();

            String lockId = Base64.encodeToString(lockIdBytes, Base64.NO_WRAP);

            if (!expectedLockId.equals(lockId)) {
                return net.dalsalix.mc.async.Async.completedWith(null);
            }
        }

        return action.invoke(mex);
    }

    private <TOut> net.dalsalix.mc.async.Promise<TOut> runSession(net.dalsalix.mc.async.CancellationToken cancellationToken, net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose, net.dalsalix.mc.nfc.NfcChannel channel, String expectedLockId, net.dalsalix.mc.util.Function<MessageExchange, net.dalsalix.mc.async.Promise<TOut>, RuntimeException> action, Object u1) {
        // From here on, a cancel schedules a force-close 5 s later; finallyDo closes this
        // registration when the chain completes.
        net.dalsalix.mc.async.Registration cancellationRegistration = cancellationToken.register(() -> scheduleCancel(outerClose, channel));
        
        BleLockScanner self = this;

        return Async.invokeDirect(() -> writeEmptyPacket(channel, cancellationToken))
                .thenCompose(v -> readPacket(channel, cancellationToken, v))
                .thenCompose(response -> self.sendToCard(channel, expectedLockId, action, response))
                .finallyDo(() -> closeCommunication(cancellationRegistration));
    }

    private net.dalsalix.mc.async.Promise<Void> finishCommunication(String bluetoothAddress, String deviceId, net.dalsalix.mc.util.Holder<Long> startTimestamp, net.dalsalix.mc.util.Holder<net.dalsalix.mc.async.Promise<Void>> outerClose, net.dalsalix.mc.nfc.NfcChannel channel) {
        connectionThrottles.touch(bluetoothAddress);
        discoveredLocks.touch(deviceId);

        long duration = System.currentTimeMillis() - startTimestamp.value;
        net.dalsalix.mc.util.Log2.debug(TAG, "BLE communication sequence w/o connect took " + (duration / 1000d) + " ms.");

        // Closes the channel unless the cancellation timeout already did, and returns that same
        // close promise.
        if (outerClose.value == null) {
            outerClose.value = channel.close();
        }

        return outerClose.value;
    }

    /**
     * A null device gives null, which executeOnLock turns into an IllegalStateException. Otherwise
     * a GATT connection on the service UUID and both derived UUIDs is wrapped in
     * ReliableBleTransport and LengthPrefixedTransport and bound to the single BLE thread; verbose
     * adds a logging wrapper.
     */
    private NfcChannel createChannel(net.dalsalix.mc.ble.AsyncBluetoothDevice device) {
        if (device == null) {
            return null;
        }

        net.dalsalix.mc.ble.LengthPrefixedTransport connection = new net.dalsalix.mc.ble.LengthPrefixedTransport(
                new net.dalsalix.mc.ble.ReliableBleTransport(
                        new net.dalsalix.mc.ble.GattConnection(device, serviceUuid, uuidType3, uuidType2), 34));

        NfcChannel channel = net.dalsalix.mc.util.ConnectionSupport.bindScheduler(executor, connection);

        return verbose ? net.dalsalix.mc.util.ConnectionSupport.withLogging(channel) : channel;
    }

    // The returned channel may be connected only once until it is closed; its connect and close
    // don't reach the wrapped channel.
    private static NfcChannel wrapSingleConnection(NfcChannel channel) {
        return new NfcChannel() {
            private boolean connected = false;

            @Override
            public net.dalsalix.mc.async.Promise<Void> close() {
                connected = false;
                return Async.completed();
            }

            @Override
            public net.dalsalix.mc.async.Promise<Void> connect(net.dalsalix.mc.async.CancellationToken cancellationToken) {
                if (connected) {
                    return Async.failed(new IOException("Already connected."));
                }
                connected = true;
                return Async.completed();
            }

            @Override
            public net.dalsalix.mc.async.Promise<Void> write(byte[] data, net.dalsalix.mc.async.CancellationToken cancellationToken) {
                // write and read fail with IOException unless connect has been called since the
                // last close; the flag belongs to each wrapper.
                if (!connected) {
                    return Async.failed(new IOException("Not connected."));
                }
                return channel.write(data, cancellationToken);
            }

            @Override
            public net.dalsalix.mc.async.Promise<byte[]> read(net.dalsalix.mc.async.CancellationToken cancellationToken) {
                if (!connected) {
                    return Async.failed(new IOException("Not connected."));
                }
                return channel.read(cancellationToken);
            }
        };
    }

    private void onAdvertisement(DeviceInfo deviceInfo) {
        try {
            String bluetoothAddress = deviceInfo.getAddress();
            int rssi = deviceInfo.getMtu();

            // Devices without advertisement data are ignored.
            if (deviceInfo.getData() == null)
                return;

            byte[][] parsedData = null;

            // The first record that parses as a lock header is used, and later records are not
            // examined.
            for (byte[] record : net.dalsalix.mc.ble.AdvertisementParser.parseRecords(deviceInfo.getData())) {
                parsedData = parseAdvertisement(record);

                if (parsedData != null)
                    break;
            }

            if (parsedData == null) {
                if (verbose) {
                    net.dalsalix.mc.util.Log2.debug(TAG, "Discovered Device was not a KeyvaleLock!");
                }
                return;
            }

            byte[] incompleteLockId = parsedData[1];

            boolean connectable = isConnectable(parsedData[0]);

            if (verbose) {
                net.dalsalix.mc.util.Log2.debug(TAG, "Discovered Keyvale device with (possibly incomplete) lockId: "
                        + Serialization.toHex(incompleteLockId) + ", RSSI:" + rssi);
            }

            // The address fills the key and several BleLock fields, so a new advertisement from
            // the same address is stored under the same key.
            BleLock lock = new BleLock(bluetoothAddress, incompleteLockId, connectable, bluetoothAddress, bluetoothAddress, 0.0, System.currentTimeMillis(), rssi);
            discoveredLocks.put(bluetoothAddress, new AdvertisedLock(deviceInfo, lock));
        } catch (Exception e) {
            net.dalsalix.mc.util.Log2.info(TAG, "Couldn't handle BLE advertising.", e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions pass through
        // unwrapped. The method never returns; callers write throw sneakyThrow(ex) so flow
        // analysis sees the branch end.
        throw (T) thrown;
    }
}
