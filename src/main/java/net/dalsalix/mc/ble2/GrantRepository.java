/*
 * Declares the backend grant operations: listing the grants for a card and access id, saving a
 * grant for an owner, and revoking one by credential id.
 */
package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.Grant;

public interface GrantRepository {
  Promise<List<Grant>> getGrants(String cardId, String accessCardId, CancellationToken cancellationToken);
  
  Promise<Void> saveGrant(String ownerId, Grant grant, CancellationToken cancellationToken);
  
  Promise<Void> revokeGrant(String ownerId, String credentialId, CancellationToken cancellationToken);
}
