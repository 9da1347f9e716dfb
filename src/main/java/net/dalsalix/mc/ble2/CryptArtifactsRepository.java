/*
 * Contract for a client-side cache of crypt artifacts, grants and push packages that is kept in
 * sync with a server. The synchronous getters read the local cache. The Promise-returning methods
 * contact the server, update the cache and accept a CancellationToken. observeUpdates lets callers
 * react when cached data changes.
 */
package net.dalsalix.mc.ble2;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.util.Observable;

public interface CryptArtifactsRepository
{

    List<PushPackage> listPushPackages(String mobileId);

    /**
     * Serves cached artifacts for one lock or fetches new ones; rclSerialNumber and date let the
     * implementation judge whether the cached copy is stale.
     */
    Promise<QueryCryptArtifactsResult> queryCryptArtifacts(
        String userId, String mobileId, String lockId, Long rclSerialNumber, Date date, CancellationToken cancellationToken);

    Promise<Void> updateRevocationList(
        String userId, String mobileId, String keyId, CancellationToken cancellationToken);

    Promise<Void> updatePushPackages(String userId, String mobileId, CancellationToken cancellationToken);

    Promise<Grant> fetchGrant(
        String userId, String grantId, boolean forceRefresh, CancellationToken cancellationToken);

    Promise<List<CachedKeyInformation>> listCachedKeyInformation(
        User user, boolean forceRefresh, CancellationToken cancellationToken);

    CryptArtifacts getCryptArtifacts(String userId, String lockId);

    CryptArtifacts getValidCryptArtifacts(String userId, String mobileId, String lockId);

    CryptArtifacts getCryptArtifactsForUser(User user, String lockId);

    LockType findLockTypeByPhysicalId(byte[] physicalId);

    Observable<Void> observeUpdates();

    boolean removeCryptArtifacts(String userId, String mobileId, String lockId, String artifactsId);

    void removePushPackages(String mobileId);
}
