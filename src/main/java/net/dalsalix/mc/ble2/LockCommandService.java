/*
 * Declares lock operations carried out over a MessageExchange: sync by id or for the connected
 * lock, forced sync, reset, firmware upload, public state and status reads, admin settings, lock
 * and unlock, lock mode, time and ping. Every operation is asynchronous, returns a Promise and
 * takes a CancellationToken. sendPayload is the one method that works on NFC tag operations
 * instead of an exchange.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.iso7816.NdefTagOperations;

public interface LockCommandService {

  /**
   * Progress type used only by uploadFirmware, combining a fraction, a retry count and a
   * completion flag, while the sync methods report just a Float.
   */
  interface LockCommandProgress {
    Float getProgress();
    int getRetryCount();
    boolean isFinished();
  }

  /**
   * Like syncLock, but addresses a lock by id and adds a force flag; networkRetryCount is a boxed
   * Integer, so callers can pass null.
   */
  Promise<SyncLockCommandResult> syncLockById(String id,
                                              MessageExchange exchange,
                                              boolean force,
                                              Integer networkRetryCount,
                                              Callback<Float, RuntimeException> progressCallback,
                                              CancellationToken cancellationToken);

  Promise<SyncLockCommandResult> syncLock(MessageExchange exchange,
                                          Integer networkRetryCount,
                                          Callback<Float, RuntimeException> progressCallback,
                                          CancellationToken cancellationToken);

  Promise<Void> resetLock(MessageExchange exchange, CancellationToken cancellationToken);

  Promise<Void> uploadFirmware(MessageExchange exchange,
                               FirmwarePackage firmware,
                               int timeoutInSeconds,
                               Callback<LockCommandProgress, RuntimeException> progressCallback,
                               CancellationToken cancellationToken);

  Promise<PublicStateInfo> getPublicState(MessageExchange exchange,
                                          CancellationToken cancellationToken);

  /**
   * minFwVersion is passed as raw bytes, while selectedLockId and numLocks are plain ints.
   */
  Promise<CommandResult> updateAdminSettings(MessageExchange exchange,
                                             boolean resetAllowed,
                                             int selectedLockId,
                                             int numLocks,
                                             byte[] minFwVersion,
                                             CancellationToken cancellationToken);

  /**
   * The only method whose result is the nested custom-commands result rather than a model type.
   */
  Promise<net.dalsalix.mc.m.message.CustomCommands.CustomCommandsResult> getLockStatus(MessageExchange exchange,
                                                                       CancellationToken cancellationToken);

  Promise<CommandResult> unlock(MessageExchange exchange,
                                CancellationToken cancellationToken);

  Promise<CommandResult> lock(MessageExchange exchange,
                              CancellationToken cancellationToken);

  /**
   * Takes crypt artifacts alongside the target mode and the admin operation type.
   */
  Promise<CommandResult> setLockMode(MessageExchange exchange,
                                     CryptArtifacts artifacts,
                                     TkLockMode lockMode,
                                     AdminModeOperationType admOptOperation,
                                     CancellationToken CancellationToken);

  /**
   * offset is in milliseconds and is added to the phone's current time.
   */
  Promise<CommandResult> setTime(MessageExchange exchange,
                                 long offset,
                                 CancellationToken cancellationToken);

  Promise<CommandResult> ping(MessageExchange exchange,
                              CancellationToken CancellationToken);


  /**
   * Takes the same parameters as syncLock.
   */
  Promise<SyncLockCommandResult> forceSync(MessageExchange exchange,
                                           Integer networkRetryCount,
                                           Callback<Float, RuntimeException> progressCallback,
                                           CancellationToken cancellationToken);

  /**
   * Takes NDEF tag operations rather than a MessageExchange.
   */
  Promise<Void> sendPayload(NdefTagOperations tagOperations, CancellationToken cancellationToken);
}
