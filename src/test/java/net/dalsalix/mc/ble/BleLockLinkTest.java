package net.dalsalix.mc.ble;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.stub.lock.BleLockStandIn;
import net.dalsalix.stub.lock.ShadowLockGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLockGatt.class)
public class BleLockLinkTest {

    private static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    private static byte[] reversed(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
        return out;
    }

    /** Timers run on a real timer thread, so this waits up to a second for the outcome. */

    @Test
    public void aScannedLockEchoesAMessageSpanningManyFramesWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        new BleLockStandIn("C0:11:22:33:44:55", new byte[]{9, 8, 7}, SERVICE, BleLockLinkTest::reversed).advertise();

        List<DeviceInfo> found = new ArrayList<>();
        ForegroundScanner scan = new ForegroundScanner(new ScannerFactory(app, UUID.fromString(SERVICE)).createScanner(), found::add);
        scan.connect();
        shadowOf(Looper.getMainLooper()).idle();
        scan.disconnect();
        assertEquals(1, found.size());
        assertArrayEquals(new byte[]{1, 9, 8, 7}, AdvertisementParser.parseRecords(found.get(0).getData()).iterator().next());

        NfcChannel channel = new LengthPrefixedTransport(new ReliableBleTransport(new GattConnection(found.get(0).getDevice(),
                SERVICE, SERVICE.replace("0001-", "0003-"), SERVICE.replace("0001-", "0002-")), 34));
        await(channel.connect(NoCancellation.token));

        byte[] message = new byte[1500];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        byte[] reply = await(channel.write(message, NoCancellation.token).thenCompose(v -> channel.read(NoCancellation.token)));
        assertArrayEquals(reversed(message), reply);
        await(channel.close());
    }
}
