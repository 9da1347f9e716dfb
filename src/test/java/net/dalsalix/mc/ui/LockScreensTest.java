package net.dalsalix.mc.ui;

import static net.dalsalix.testing.Await.await;
import static net.dalsalix.testing.Await.idleUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.m.message.Element;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.locksync.BindLockRelayCommand;
import net.dalsalix.mc.model.locksync.LockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockRelayCommand;
import net.dalsalix.mc.model.locksync.UnbindLockRelayCommand;
import net.dalsalix.stub.backend.BackendStandIn;
import net.dalsalix.stub.card.ShadowType4IsoDep;
import net.dalsalix.stub.lock.BleLockStandIn;
import net.dalsalix.stub.lock.LockRelay;
import net.dalsalix.stub.lock.LockStandIn;
import net.dalsalix.stub.lock.NfcReaderStandIn;
import net.dalsalix.stub.lock.ShadowLockGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowType4IsoDep.class, ShadowLockGatt.class})
public class LockScreensTest {

    private static final byte[] LOCK_ID = {1, 2, 3, 4, 5};

    private BackendStandIn backend;
    private App app;
    private LockStandIn lock;
    private String ann;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(18080, "dalsalix").start();
        LockRelay.install(backend);
        ann = backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
        app = (App) RuntimeEnvironment.getApplication();
        await(app.getTagService().logon(new Identity("com.google", "google:ann@example.com"), null, NoCancellation.token));
        lock = new LockStandIn(LOCK_ID, 7, "fw1", 5);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the lock screen on a tap of the lock and takes the lock away once it asks for that. */
    private LockState sync(LockRelayCommand command) throws Exception {
        Activity screen = Robolectric.buildActivity(SyncLockActivity.class,
                SyncLockActivity.createIntent(app, command).putExtras(lock.tap())).setup().get();
        idleUntil(() -> text(screen, R.id.main_text).equals(app.getString(R.string.lock_sync__remove__title)));
        lock.remove();
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return SyncLockActivity.extractLockState(shadowOf(screen).getResultIntent());
    }

    /** The app on a device with BLE: the feature is read when the app builds its services. */
    public static class BleDeviceApp extends App {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    @Test
    @Config(application = BleDeviceApp.class)
    public void aScanFindsTheLockAndTheBleTriggerOpensItButNotUnderAnotherId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        app.getReaderEvents().updateBluetoothState();
        new BleLockStandIn("C0:11:22:33:44:55", LOCK_ID, app.getString(R.string.tk_ble_service_uuid), lock).advertise();

        app.getReaderDriver().startScanning();
        idleUntil(() -> app.getReaderDriver().getLocks().containsKey("C0:11:22:33:44:55"));
        assertArrayEquals(LOCK_ID, app.getReaderDriver().getLocks().get("C0:11:22:33:44:55").getIncompleteLockId());

        Intent trigger = new Intent(app, TriggerBleLockActivity.class)
                .putExtra("EXTRA__BLE_LOCK", new String[] {"C0:11:22:33:44:55"});
        Activity other = Robolectric.buildActivity(TriggerBleLockActivity.class,
                new Intent(trigger).putExtra("EXTRA__PHYSICAL_LOCK_ID", "BQYHCA==")).setup().get();
        idleUntil(() -> other.findViewById(R.id.ble_status).getVisibility() == View.VISIBLE);
        assertFalse(lock.isOpen());

        Robolectric.buildActivity(TriggerBleLockActivity.class,
                trigger.putExtra("EXTRA__PHYSICAL_LOCK_ID", Base64.encodeToString(LOCK_ID, Base64.NO_WRAP))).setup();
        idleUntil(lock::isOpen);
    }

    @Test
    public void aTapOnTheLockGoesThroughTheLauncherToTheNfcTriggerWhichOpensIt() throws Exception {
        Intent tap = lock.tap();
        assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        Robolectric.buildActivity(TriggerLockActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        idleUntil(lock::isOpen);
    }

    @Test
    public void aBoundLockOpensOnTheNfcTriggerOnlyForAUserWithAGrant() throws Exception {
        String owner = backend.addOwner(ann, "Ann");
        String lockId = lock.register(backend, owner);
        Activity refused = Robolectric.buildActivity(TriggerLockActivity.class, TriggerLockActivity.createIntent(app, lock.tap())).setup().get();
        idleUntil(() -> refused.findViewById(R.id.trigger_lock__warning_wrapper).getVisibility() == View.VISIBLE);
        assertFalse(lock.isOpen());

        backend.addGrant(owner, lockId, ann, null);
        Robolectric.buildActivity(TriggerLockActivity.class, TriggerLockActivity.createIntent(app, lock.tap())).setup();
        idleUntil(lock::isOpen);
    }

    @Test
    public void aWarningWithoutATapActionDropsTheEarlierWarningsAction() {
        TriggerLockView view = (TriggerLockView) View.inflate(app, R.layout.activity__trigger_lock__base, null);
        int[] closes = {0};
        view.showWarning(new TriggerLockView.WarningInfo(R.string.nfc_error_title_generic, R.string.nfc_error_detail_generic, v -> closes[0]++, null));
        view.showWarning(new TriggerLockView.WarningInfo(R.string.nfc_error_title_lock_too_young, R.string.nfc_error_detail_lock_too_young,
                R.string.nfc_error_button_lock_too_young, null, v -> {}, null));

        view.findViewById(R.id.trigger_lock__warning_wrapper).performClick();
        assertEquals(0, closes[0]);
    }

    /** Holds the phone to the lock's reader and runs the screens its card emulation starts. */
    private Activity holdToTheReader() throws Exception {
        new NfcReaderStandIn(lock).hold(app);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(TriggerLockActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void atTheLocksReaderCardEmulationOpensTheLockOnlyForAUserWithAGrant() throws Exception {
        String owner = backend.addOwner(ann, "Ann");
        String lockId = lock.register(backend, owner);
        Activity refused = holdToTheReader();
        idleUntil(() -> refused.findViewById(R.id.trigger_lock__warning_wrapper).getVisibility() == View.VISIBLE);
        assertFalse(lock.isOpen());

        backend.addGrant(owner, lockId, ann, null);
        Activity opened = holdToTheReader();
        idleUntil(() -> opened.findViewById(R.id.trigger_lock__success_wrapper).getVisibility() == View.VISIBLE);
        assertTrue(lock.isOpen());
    }

    @Test
    public void syncSetsTheLockClockAndReturnsItsState() throws Exception {
        lock.setClockOffset(-3_600_000);

        LockState state = sync(new SyncLockRelayCommand(Base64.encodeToString(LOCK_ID, Base64.NO_WRAP)));

        assertArrayEquals(LOCK_ID, state.getLockId());
        assertTrue(Math.abs(lock.getTime().getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void aLockBoundThroughTheRelayOpensForAGrantedUserAndUnbindEndsItsOwnership() throws Exception {
        String owner = backend.addOwner(ann, "Ann");
        String physicalLockId = Base64.encodeToString(LOCK_ID, Base64.NO_WRAP);
        sync(new BindLockRelayCommand(owner, false));
        assertEquals(owner, lock.getOwner());
        assertFalse(lock.isAdmin());
        backend.addGrant(owner, backend.ownersLock(owner, physicalLockId), ann, null);
        Robolectric.buildActivity(TriggerLockActivity.class, TriggerLockActivity.createIntent(app, lock.tap())).setup();
        idleUntil(lock::isOpen);

        sync(new UnbindLockRelayCommand());
        assertNull(lock.getOwner());
        assertNull(backend.ownersLock(owner, physicalLockId));
    }

    @Test
    public void setTimeSetsTheLockClock() throws Exception {
        lock.setClockOffset(-3_600_000);

        Activity screen = Robolectric.buildActivity(SetTimeActivity.class, lock.tap().setClass(app, SetTimeActivity.class)).setup().get();

        idleUntil(() -> text(screen, R.id.set_time_result).equals(app.getString(R.string.set_time_success)));
        assertTrue(Math.abs(lock.getTime().getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void aFirmwareUpgradeTransmitsThePackageAndEndsWithTheNewVersion() throws Exception {
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        FirmwarePackage upgrade = new FirmwarePackage(new FirmwarePackage.FirmwareInfo(), null);
        upgrade.getInfo().setManufacturerId(7);
        upgrade.getInfo().setFwType("fw1");
        upgrade.getInfo().setCompatibleFromVersion(1);
        upgrade.getInfo().setVersionCode(6);
        upgrade.setContent(upgrade.new FirmwareContent());
        upgrade.getContent().setChunkSize(100);
        upgrade.getContent().setFirmwareData(image);
        upgrade.getContent().setFileDescriptor(new byte[] {6, 0, 0, 0});

        ActivityController<FirmwareUpgradeActivity> controller = Robolectric.buildActivity(FirmwareUpgradeActivity.class,
                FirmwareUpgradeActivity.createIntent(app, "f1", Base64.encodeToString(LOCK_ID, Base64.NO_WRAP), "o-ann", upgrade)).setup();
        Activity screen = controller.get();
        controller.newIntent(lock.tap());
        idleUntil(() -> text(screen, R.id.main_text).equals(app.getString(R.string.firmware_upgrade__reboot__title)));
        assertArrayEquals(image, lock.getFirmware());
        assertEquals(6, lock.getFwVersion());

        controller.newIntent(lock.tap());
        idleUntil(() -> text(screen, R.id.main_text).equals(app.getString(R.string.firmware_upgrade__remove__title)));
        lock.remove();
        idleUntil(screen::isFinishing);
        assertEquals(6, FirmwareUpgradeActivity.lockStateFromResult(shadowOf(screen).getResultIntent()).getFirmwareVersionInt());
    }

    @Test
    public void theAdminCardLinkTogglesTheTappedLocksAdminMode() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tpky://adminCard?d=" + Uri.encode("{\"id\":\"c1\",\"lockId\":\"AQIDBAU=\"}")));
        assertEquals(SimulateAdminCardActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ActivityController<SimulateAdminCardActivity> controller = Robolectric.buildActivity(SimulateAdminCardActivity.class, link).setup();
        controller.newIntent(lock.tap());
        idleUntil(() -> app.getString(R.string.simulate_admin_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.isAdmin());
    }

    @Test
    public void theAdminScreenListsTheLocksCustomCommandsRunsOneAndConfirmsAnUnbind() throws Exception {
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class, AdminActivity.createIntent(app, true)).setup();
        AdminActivity screen = controller.get();
        controller.newIntent(lock.tap());
        ListView list = screen.findViewById(R.id.admin_customCommands);
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getCount());

        list.performItemClick(null, 1, 1);
        Robolectric.buildActivity(SimpleCommandResultActivity.class, shadowOf(screen).getNextStartedActivity().putExtras(lock.tap())).setup();
        idleUntil(() -> lock.getLastCustomCommand() != null);
        assertEquals(((Element) list.getItemAtPosition(1)).getName(), lock.getLastCustomCommand().getName());

        screen.findViewById(R.id.admin_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncLockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
