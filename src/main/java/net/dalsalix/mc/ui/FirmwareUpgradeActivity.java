/*
 * Drives a firmware upgrade of one lock and hands the lock's final state back to the caller. The
 * firmware package and an optional BLE device id arrive as intent extras in handleNewTag. With a
 * device id, the upgrade starts through BleLockManager.executeOnLock; the same work is also given
 * to the base class as a command provider. The first command uploads the firmware, but if an
 * earlier attempt already finished uploading and the lock reports the new version, it only reads
 * the public state. An upload result switches to a state-reading command and a 20-second reboot
 * timer; a state result compares versions and, on a match, waits for the restart and finishes with
 * RESULT_OK.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.LockStateMapper;

public class FirmwareUpgradeActivity extends ResultListActivity<FirmwareUpgradeActivity.Result> {

    public FirmwareUpgradeActivity()
    {
        super(null);
        // The provider set here builds the full upload chain. startRebootWait later replaces it
        // with one that only reads the public state.
        setCommandProvider(new CommandSource<Result>()
        {
            @Override
            public Promise<Result> createCommand(Context context, LockCommandService cryptoService,
                                                 MessageExchange httpService, CancellationToken cancellation)
            {
                return buildUpgradeChain(cryptoService, httpService, cancellation);
            }
        });
    }

    private static final String tag = FirmwareUpgradeActivity.class.getSimpleName();

    /**
     * Set in onCreate; every status change on screen goes through it.
     */
    private FirmwareUpgradeView view;

    /**
     * Without a device id, the upgrade activity takes the NFC branch: waitForRestart resets the
     * lock, and onResume starts nothing.
     */
    public static Intent createIntent(Context context, String firmwareId, String physicalLockId, String ownerId,
                                      FirmwarePackage firmwarePackage)
    {
        return createIntentWithDevice(context, firmwareId, physicalLockId, ownerId, firmwarePackage, null);
    }

    public static Intent createIntentWithDevice(Context context, String firmwareId, String physicalLockId, String ownerId,
                                                FirmwarePackage firmwarePackage, String bleDeviceId)
    {
        // These extra keys must match the ones handleNewTag reads back.
        return new Intent(context, FirmwareUpgradeActivity.class)
                .putExtra("extra__physicallock_id", physicalLockId)
                .putExtra("extra__firmware_id", firmwareId)
                .putExtra("extra__owner_id", ownerId)
                .putExtra("extra__firmware_package", firmwarePackage)
                .putExtra("bleDeviceId", bleDeviceId);
    }

    private BleLockManager bleController;
    private FirmwarePackage firmwarePackage;
    /**
     * Null means NFC. It is only set in handleNewTag, when the firmware extra is present, and it
     * decides the restart wait, the retry button and BLE scanning.
     */
    private String bleDeviceId;

    /**
     * Recovery step for a failed BLE upgrade: it logs the error, shows a toast with the message
     * and shows the error view with the retry button. Returning null gives the recover callback
     * its value.
     */
    private Object reportError(Exception exception)
    {
        Log2.error(tag, "Couldn't upgrade.", exception);
        Toast.makeText(this, "Couldn't upgrade: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        view.showError(true);
        return null;
    }

    /**
     * Puts the lock state under the key lockStateFromResult reads and closes with RESULT_OK. The
     * wait argument is the completed restart wait and is not read.
     */
    private Object finishWithResult(LockState lockState, Promise<Void> wait)
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("update_firmware_result__lock_state", lockState);
        setResult(RESULT_OK, resultIntent);
        finish();
        return null;
    }

    private ErrorMessageFormatter upgradeService;

    /**
     * Shows the numeric result type in a toast: 0 after an upload, 1 after a state read.
     */
    private Object showSuccess(FirmwareUpgradeActivity.Result result)
    {
        Toast.makeText(this, "Success: " + result.getResultType(), Toast.LENGTH_LONG).show();
        return null;
    }

    private LockCommandService lockManager;

    /**
     * Used by startUpgrade on the BLE path. It uses the lock command service from onCreate and the
     * token of the upgrade's own source, so onPause can cancel it.
     */
    private Promise<Result> runUpgrade(CancellationTokenSource cancellation, MessageExchange httpService)
    {
        return buildUpgradeChain(lockManager, httpService, cancellation.getToken());
    }

    /**
     * Without a firmware package there is nothing to install, so the chain completes with a null
     * Result. When finished is set, an earlier attempt reported that the upload was complete, so
     * the lock's public state is read first and its version compared before deciding whether to
     * upload again.
     */
    private Promise<Result> buildUpgradeChain(LockCommandService cryptoService, MessageExchange httpService, CancellationToken cancellation)
    {
        if (firmwarePackage == null) {
            return Async.completedWith(null);
        }

        view.showSync();

        Promise<Boolean> checked;
        if (finished) {
            // Upgrade has been sent before, check whether the new version is already installed.
            checked = cryptoService.getPublicState(httpService, cancellation).then(this::isVersionInstalled);
        } else {
            // Didn't start upgrade yet, continue.
            checked = Async.completedWith(false);
        }

        return checked.thenCompose(b ->
                continueUpgrade(cryptoService, httpService, cancellation, b));
    }

    private Promise<Result> continueUpgrade(LockCommandService cryptoService, MessageExchange httpService, CancellationToken cancellation,
                                            Boolean alreadyInstalled) {
        Promise<Result> operationChain;
        // An installed version gives a PUBLICSTATE result, which onCommandCompleted treats as install
        // finished. Otherwise the upload gets the chunk count onProgress recorded on an earlier
        // attempt.
        if (alreadyInstalled) {
            operationChain = cryptoService.getPublicState(httpService, cancellation).then(FirmwareUpgradeActivity::stateResult);
        } else {
            operationChain = cryptoService.uploadFirmware(httpService, firmwarePackage, uploadedChunks, this::onProgress, cancellation)
                    .then(FirmwareUpgradeActivity::voidResult);
        }
        return operationChain;
    }

    /**
     * NFC upgrades reset the lock with a token that cannot be cancelled, so cancelling the current
     * upgrade does not stop the reset. BLE upgrades just wait 3000 ms.
     */
    private Promise<Void> waitForRestart(MessageExchange httpService)
    {
        if (bleDeviceId == null) {
            // firmware upgrade over NFC!
            return lockManager.resetLock(httpService, NoCancellation.token);
        }
        else {
            // firmware upgrade over BLE!
            return Async.delay(3000L);
        }
    }

    /**
     * Reads the lock state that a finished upgrade returns. It returns null for a null intent, a
     * missing key or a value of another type; the last two cases are logged with a short reason.
     */
    public static LockState lockStateFromResult(Intent intent)
    {
        if (intent == null) {
            return null;
        }

        String errorTag = null;
        Bundle stateExtras = intent.getExtras();
        if (stateExtras != null && stateExtras.containsKey("update_firmware_result__lock_state")) {
            try {
                return ((LockState) stateExtras.getSerializable("update_firmware_result__lock_state"));
            } catch (ClassCastException exception) {
                errorTag = "can't read result";
            }
        }
        else {
            errorTag = "no result!";
        }
        Log2.error(tag, errorTag);
        return null;
    }

    /**
     * Outcome of one command. Type 0 follows an upload and carries no lock state; type 1 follows a
     * public state read and carries the mapped lock state. onCommandCompleted branches on the
     * type.
     */
    public static class Result
    {
        static final int RESULT_TYPE_FIRMWARE_UPDATE = 0;
        static final int RESULT_TYPE_PUBLICSTATE = 1;

        public Result(int resultType) { this.resultType = resultType; }

        public Result(int resultType, LockState lockState) { this.resultType = resultType; this.lockState = lockState; }

        private int resultType;
        private LockState lockState;

        public int getResultType() { return resultType; }
        public LockState getLockState() { return lockState; }
    }

    private static Result voidResult(Void unused) {
        return new Result(Result.RESULT_TYPE_FIRMWARE_UPDATE);
    }

    private static Result stateResult(PublicStateInfo info) {
        return new Result(Result.RESULT_TYPE_PUBLICSTATE, LockStateMapper.toLockState(info));
    }

    /**
     * Holds the retry count from the last progress report and is passed back to uploadFirmware on
     * the next attempt. onCreate resets it to 0.
     */
    private int uploadedChunks;
    /**
     * Becomes true once any progress report says the upload is finished; the |= keeps it true
     * across later reports and attempts.
     */
    private boolean finished;

    /**
     * Called by uploadFirmware for each progress report. A null fraction is logged as "-" and
     * makes the bar indeterminate; a fraction of 0.5 is logged as 50.0%.
     */
    private void onProgress(LockCommandService.LockCommandProgress progress)
    {
        uploadedChunks = progress.getRetryCount();
        finished |= progress.isFinished();
        Log2.debug(tag, "FW-upgrade progress: "+progress.getRetryCount()+" chunks, "+(progress.getProgress() == null ? "-" : "" + (progress.getProgress() * 100))+"%.");
        view.setProgress(progress.getProgress());
    }

    /**
     * Handles a public state read after the upload. The reboot timer is cancelled first so its
     * timeout view cannot replace the outcome shown here. A version mismatch shows the failure
     * view; a match shows the remove view, waits for the restart and then finishes.
     */
    private void onInstallFinished(MessageExchange httpService, LockState lockState)
    {
        // cancel the timeout
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        if (firmwarePackage.getInfo().getVersionCode() != lockState.getFirmwareVersionInt()) {
            Log2.error(tag, "firmware installation failed");
            view.showFailed();
        } else {
            view.showRemove();
            Async.tryCall(() -> this.waitForRestart(httpService))
                .then((x) -> finishWithResult(lockState, x))
                .await();
        }
    }

    /**
     * Returns false if the state, its public state or the version is missing, so a partial reply
     * leads to a fresh upload.
     */
    private Boolean isVersionInstalled(PublicStateInfo stateInfo) {
        return stateInfo != null && stateInfo.getPublicState() != null &&
            stateInfo.getPublicState().getFwVersion() != null &&
            stateInfo.getPublicState().getFwVersion() == firmwarePackage.getInfo().getVersionCode();
    }

    private CountDownTimer timeoutTimer;

    /**
     * Entered after the upload completes. From then on every command only reads the public state,
     * which gives type 1 results for onInstallFinished to check. The timer runs for 20 s and ticks
     * every 500 ms.
     */
    private void startRebootWait()
    {
        view.showReboot();
        view.setProgress(0.0f);
        setCommandProvider(new CommandSource<Result>()
                {
                    private Result toStateResult(net.dalsalix.mc.async.Result<? extends PublicStateInfo> publicStateInfo) throws AsyncException {
                        return new Result(Result.RESULT_TYPE_PUBLICSTATE,
                            LockStateMapper.toLockState(publicStateInfo.get()));
                    }

                    @Override
                    public Promise<Result> createCommand(Context context, LockCommandService cryptoService,
                                                         MessageExchange httpService, CancellationToken cancellation) {
                        return cryptoService.getPublicState(httpService, cancellation)
                            .handle(this::toStateResult);
                    }
                });

        timeoutTimer = new CountDownTimer(20000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Fills the bar with the elapsed time: with 15000 ms left it shows 1 - 0.75 =
                // 0.25.
                view.setProgress(1-((float) millisUntilFinished/20000));
            }

            @Override
            public void onFinish() {
                // Clearing the field tells onInstallFinished there is no timer to cancel. The view
                // then switches to the show-lock-and-reboot state.
                timeoutTimer = null;
                view.showLockAndReboot();
            }
        };
        timeoutTimer.start();
    }

    /**
     * Source of the running BLE upgrade, or null. onResume starts an upgrade only while this is
     * null, and onPause cancels it.
     */
    private CancellationTokenSource currentUpgrade;

    /**
     * Any running upgrade is cancelled before the new source is registered, so at most one BLE
     * upgrade is active. reportError handles failures inside the chain; an exception thrown while
     * starting is caught here, cancels the new source and clears the field.
     */
    private void startUpgrade()
    {
        CancellationTokenSource cancelation = new CancellationTokenSource();
        try {
            if (currentUpgrade != null) {
                currentUpgrade.cancel();
                currentUpgrade = null;
            }
            currentUpgrade = cancelation;
            view.showSync();

            bleController.executeOnLock(bleDeviceId, null,
                    (httpService) -> runUpgrade(cancelation, httpService), cancelation.getToken())
                .then(this::showSuccess)
                .recover(this::reportError)
                .await();
        } catch (Exception exception) {
            Log2.error(tag, "Couldn't start upgrade.", exception);
            Toast.makeText(this, "Couldn't start upgrade.", Toast.LENGTH_LONG).show();
            cancelation.cancel();
            currentUpgrade = null;
        }
    }

    @Override
    protected void onCommandCompleted(MessageExchange httpService, net.dalsalix.mc.async.Result<? extends Result> result) {
        try {
            Result info = result.get();
            if (info.getResultType() == Result.RESULT_TYPE_FIRMWARE_UPDATE)
                startRebootWait();
            else {
                onInstallFinished(httpService, info.getLockState());
            }

        } catch (AsyncException exception) {
            Log2.error(tag, "Failed", exception.rootCause());
            view.showError(bleDeviceId != null);
        }
    }

    @Override
    protected void handleNewTag(Intent intent)
    {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String firmwareId = bundle.getString("extra__firmware_id");
                String ownerId = bundle.getString("extra__owner_id");
                String physicalLockId = bundle.getString("extra__physicallock_id");
                String bleDeviceId = bundle.getString("bleDeviceId");

                try {
                    FirmwarePackage firmware = (FirmwarePackage)bundle.getSerializable("extra__firmware_package");
                    if (firmware != null) {
                        firmwarePackage = firmware;
                        // A package without info shows an empty version string.
                        view.setVersionString(firmwarePackage.getInfo() == null ? "" : firmwarePackage.getInfo().getVersionName());
                        this.bleDeviceId = bleDeviceId;
                    }
                } catch (ClassCastException classCastException) {
                    Log2.error(tag, "can't parse firmware package", classCastException);
                }

                Log2.debug(tag, "FirmwareId: " + firmwareId + " ownerId: " + ownerId + " physicallockId: " + physicalLockId);

                // Tests the extra read here, not the field, and runs before
                // super.handleNewTag.
                if (bleDeviceId != null) {
                    startUpgrade();
                }
            }
        } catch (Exception exception) {
            Log2.error(tag, "Couldn't handle tag.", exception);
            view.showError(false);
        }
        super.handleNewTag(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        view = (FirmwareUpgradeView)View.inflate(this, R.layout.activity_upgrade_firmware, null);
        setContentView(view);
        uploadedChunks = 0;

        App app = getApp();
        lockManager = app.getCrypto();
        upgradeService = app.getStorage();
        bleController = getApp().getComponent().getReaderDriver();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        if (currentUpgrade != null) {
            currentUpgrade.cancel();
            currentUpgrade = null;
        }
        if (bleDeviceId != null) {
            bleController.stopScanning();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleDeviceId != null) {
            if (currentUpgrade == null) {
                startUpgrade();
            }
            bleController.startScanning();
        }
    }

    /**
     * Handler for the retry button; startUpgrade cancels any running attempt first.
     */
    public void onBleRetryClick(View view) {
        startUpgrade();
    }
}
