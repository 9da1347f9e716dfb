/*
 * Stands in for a BLE lock (the device end of the app's BLE lock link) under Robolectric. It
 * advertises the lock service with the manufacturer record the app's scanner reads, accepts the
 * GATT connection (TX written without response, RX notifying through its CCCD), answers the link
 * hello, acknowledges frames, reassembles the length-prefixed messages and hands each whole one
 * to a MessageHandler, whose reply goes back in frames as RX notifications.
 * Needs ShadowLockGatt; advertise() needs the adapter switched on.
 */
package net.dalsalix.stub.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public class BleLockStandIn {

    /** The lock's protocol logic: gets each whole message and returns the reply, or null for none. */
    public interface MessageHandler {
        byte[] onMessage(byte[] message);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** MTU the lock announces in its hello. */
    private static final int MTU = 80;
    /** Frames the lock receives before it has to acknowledge. */
    private static final int WINDOW = 16;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] lockId;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic rx;
    private final MessageHandler handler;

    private BluetoothGatt gatt;
    private ShadowLockGatt link;
    /** Last frame id taken in order from the app, last id sent, last id the app confirmed. */
    private int rxSeq, txSeq, acked, burst;
    private int frameSize, peerWindow;
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();

    public BleLockStandIn(String address, byte[] lockId, String serviceUuid, MessageHandler handler) {
        this.adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.lockId = lockId;
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.handler = handler;
        service = new BluetoothGattService(this.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(derivedUuid(3),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(derivedUuid(2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        reset();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Adds the lock to the results of later LE scans: flags, the service UUID, and a manufacturer
     * record of company id, header 0x01 (type 1, top bit clear = connectable) and the lock id.
     */
    public void advertise() {
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 5 + lockId.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});
        ad.put((byte) 17).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        ad.put((byte) (4 + lockId.length)).put((byte) 0xFF).putShort((short) 0xFFFF).put((byte) 0x01).put(lockId);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** The TX (3) and RX (2) characteristics differ from the service UUID in bits 32 to 47. */
    private UUID derivedUuid(long type) {
        long msb = serviceUuid.getMostSignificantBits() & ~0xffff00000000L | type << 32;
        return new UUID(msb, serviceUuid.getLeastSignificantBits());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        link = Shadow.extract(newGatt);
        link.attach(this);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(rx);
        reset();
        link.notifyConnection(device.getAddress());
    }

    private void reset() {
        rxSeq = txSeq = acked = burst = 0;
        frameSize = 20;
        peerWindow = 16;
        inbound.reset();
        outbound.clear();
    }

    /** A frame written by the app: hello, disconnect, or payload, id and acknowledgement. */
    void onWrite(UUID characteristic, byte[] frame) {
        int n = frame.length;
        if (!characteristic.equals(derivedUuid(3)) || n == 0) {
            return;
        }
        if (n == 1) {
            reset();
            return;
        }
        if (n >= 6 && frame[0] == 1 && frame[n - 1] == (byte) 0xFF) {
            // 01 type mtuLo mtuHi window flags FF; answered with the lock's own, flags 0.
            reset();
            frameSize = Math.min(frame[2] & 0xFF | (frame[3] & 0xFF) << 8, MTU - 3);
            peerWindow = frame[4] & 0xFF;
            notifyApp(new byte[]{1, 2, (byte) MTU, (byte) (MTU >> 8), (byte) WINDOW, 0, (byte) 0xFF});
            return;
        }
        acked = frame[n - 1] & 0x7F;
        int seq = frame[n - 2] & 0xFF;
        int id = seq & 0x7F;
        if (id != 0x7F && id == next(rxSeq)) {
            inbound.write(frame, 0, n - 2);
            rxSeq = id;
        }
        if ((seq & 0x80) != 0) {
            notifyApp(new byte[]{0x7F, (byte) rxSeq});
        }
        deliverMessages();
        sendFrames();
    }

    /** Each message is a 2-byte big-endian length and the body. */
    private void deliverMessages() {
        byte[] in = inbound.toByteArray();
        int at = 0;
        while (in.length - at >= 2) {
            int length = (in[at] & 0xFF) << 8 | in[at + 1] & 0xFF;
            if (in.length - at - 2 < length) {
                break;
            }
            byte[] reply = handler.onMessage(Arrays.copyOfRange(in, at + 2, at + 2 + length));
            at += 2 + length;
            if (reply != null) {
                byte[] framed = ByteBuffer.allocate(2 + reply.length).putShort((short) reply.length).put(reply).array();
                for (int from = 0; from < framed.length; from += frameSize - 2) {
                    outbound.add(Arrays.copyOfRange(framed, from, Math.min(framed.length, from + frameSize - 2)));
                }
            }
        }
        inbound.reset();
        inbound.write(in, at, in.length - at);
    }

    /** Sends while the app's window has room; asks for an ack every half window and at the end. */
    private void sendFrames() {
        while (!outbound.isEmpty() && (txSeq - acked + 127) % 127 < peerWindow) {
            byte[] payload = outbound.poll();
            txSeq = next(txSeq);
            boolean ask = outbound.isEmpty() || ++burst >= peerWindow / 2 || (txSeq - acked + 127) % 127 >= peerWindow;
            if (ask) {
                burst = 0;
            }
            byte[] frame = Arrays.copyOf(payload, payload.length + 2);
            frame[payload.length] = (byte) (ask ? txSeq | 0x80 : txSeq);
            frame[payload.length + 1] = (byte) rxSeq;
            notifyApp(frame);
        }
    }

    private static int next(int id) {
        return (id + 1) % 127;
    }

    /** Notifies only once the app has switched RX notifications on. */
    private void notifyApp(byte[] frame) {
        if (!Arrays.equals(rx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        rx.setValue(frame);
        link.getGattCallback().onCharacteristicChanged(gatt, rx);
    }
}
