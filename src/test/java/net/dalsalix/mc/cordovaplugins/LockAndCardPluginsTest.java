package net.dalsalix.mc.cordovaplugins;

import static net.dalsalix.testing.Await.await;
import static net.dalsalix.testing.Await.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.ui.MainWebViewActivity;
import net.dalsalix.mc.ui.SyncCardActivity;
import net.dalsalix.stub.backend.BackendStandIn;
import net.dalsalix.stub.card.CardRelay;
import net.dalsalix.stub.card.NfcCard;
import net.dalsalix.stub.card.ShadowType4IsoDep;
import net.dalsalix.stub.lock.BleLockStandIn;
import net.dalsalix.stub.lock.LockStandIn;
import net.dalsalix.stub.lock.ShadowLockGatt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The page's lock and card calls, against the stand-in lock and card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LockAndCardPluginsTest.BleApp.class, shadows = {ShadowLockGatt.class, ShadowType4IsoDep.class})
public class LockAndCardPluginsTest extends PageTest {

    /** The app on a phone with BLE switched on: the app reads both when it starts. */
    public static class BleApp extends App {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
            super.onCreate();
        }
    }

    private static final byte[] LOCK_ID = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] CARD_UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    @Before
    public void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void aScanFindsTheAdvertisingLock() throws Exception {
        new BleLockStandIn("C0:11:22:33:44:55", LOCK_ID, activity.getString(R.string.tk_ble_service_uuid),
                new LockStandIn(LOCK_ID, 1, "t1", 1)).advertise();
        String scan = page.exec("BleLockPlugin", "ble_scan_for_locks_nearby", "[]");
        JSONObject update;
        do {
            update = new JSONObject(page.next(scan).payload);
        } while (!"event__observer_update".equals(update.getString("event"))
                || update.getJSONArray("data").length() == 0);
        assertEquals("C0:11:22:33:44:55", update.getJSONArray("data").getJSONObject(0).getString("deviceId"));
    }

    /** Bluetooth switched on or off as the system reports it. */
    private void setBluetooth(boolean on) {
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScanRefusedWithBluetoothOffLeavesNoScanRunningOnceTheNextScanCloses() throws Exception {
        setBluetooth(false);
        assertEquals(9, page.result(page.exec("BleLockPlugin", "ble_scan_for_locks_nearby", "[]")).status);
        setBluetooth(true);
        String scan = page.exec("BleLockPlugin", "ble_scan_for_locks_nearby", "[]");
        JSONObject registration;
        do {
            registration = new JSONObject(page.next(scan).payload);
        } while (!"event__observer_registration_id".equals(registration.getString("event")));
        ShadowBluetoothLeScanner scanner = shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        idleUntil(() -> !scanner.getScanCallbacks().isEmpty());
        page.result(page.exec("BleLockPlugin", "action__close_observer", "[\"" + registration.getString("data") + "\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    /** Signs Ann in and makes her owner account the current one; returns its id. */
    private String signIn(App app) throws Exception {
        String owner = backend.addOwner(backend.addUser("com.google", "google:ann@example.com", "ann@example.com"), "Ann");
        await(app.getTagService().logon(new Identity("com.google", "google:ann@example.com"), null, NoCancellation.token));
        app.getScreenFactory().onNameChanged(owner);
        return owner;
    }

    /** The activity the page's call started for a result. */
    private ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    @Test
    public void aDownloadedFirmwareGoesToTheUpgradeScreenWithItsIds() throws Exception {
        String owner = signIn((App) activity.getApplication());
        backend.addLock(owner, "AQIDBAUGBwg=", "t1", "Door", 1);
        JsonObject info = new JsonObject();
        info.addProperty("versionName", "2.0");
        backend.addFirmware("fw1", info, new JsonObject());

        String device = "tpky.plugins.tapkeyDevice";
        String ids = "\"physicallockId\":\"AQIDBAUGBwg=\",\"firmwareId\":\"fw1\"";
        assertEquals(1, page.result(page.exec(device, "action_download_firmware", "[{" + ids + "}]")).status);
        page.exec(device, "action_upgrade_firmware", "[{\"ownerId\":\"" + owner + "\"," + ids + "}]");
        Intent upgrade = startedForResult().intent;
        assertEquals(owner, upgrade.getStringExtra("extra__owner_id"));
        assertEquals("fw1", upgrade.getStringExtra("extra__firmware_id"));
    }

    @Test
    public void aCardSyncStartedByThePageAnswersWithTheCardUid() throws Exception {
        CardRelay.install(backend);
        App app = (App) activity.getApplication();
        String owner = signIn(app);
        shadowOf(app.getPackageManager()).setSystemFeature("com.nxp.mifare", true);
        NfcCard card = new NfcCard(CARD_UID, app.getString(R.string.tk_tapkey_card_uri) + "BBEiM0RVZg",
                backend.addCard(owner, CARD_UID, "Front door"));

        String sync = page.exec("CardSyncPlugin", "action_sync_native", "[]");
        ShadowActivity.IntentForResult started = startedForResult();
        ActivityController<SyncCardActivity> screen = Robolectric.buildActivity(SyncCardActivity.class, started.intent).setup();
        screen.newIntent(card.tapIntent());
        for (int i = 0; i < 2000 && !screen.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            String shown = ((TextView) screen.get().findViewById(R.id.main_text)).getText().toString();
            card.setPresent(!shown.equals(app.getString(R.string.card_read_remove_title)));
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        assertEquals("sBBEiM0RVZg==", page.result(sync).payload);
    }
}
