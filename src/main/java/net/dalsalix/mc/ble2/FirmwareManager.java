/*
 * Declares fetching a firmware package for an owner and firmware id, with cancellation support.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.FirmwarePackage;

public interface FirmwareManager {
  Promise<FirmwarePackage> fetchFirmwarePackage(String ownerId, String cardId, CancellationToken cancellationToken);
}
