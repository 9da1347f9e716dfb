/*
 * Caches crypt artifacts per mobile id and lock id, grants per user id and grant id, and push
 * package lists, all in stores from the StorageProvider, and refreshes them from REST endpoints.
 * queryCryptArtifacts serves a still-valid cached entry or posts a key request whose response is
 * merged into the cache by mergeArtifacts, which also drops stale grants and starts a forced grant
 * fetch. Concurrent queries for the same mobile and lock share one pending promise. Every cache
 * change is announced through changeNotifier, and a change of the current user clears that user's
 * artifacts and grants.
 */
package net.dalsalix.mc.ble2;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ResultListener;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.KeyRequest;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.RevocationListDto;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.storage.Store;
import net.dalsalix.mc.util.DateConverter;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.mc.util.ThrowingRunnable;

public class DefaultCryptArtifactsRepository implements CryptArtifactsRepository
{
    private static final String TAG = DefaultCryptArtifactsRepository.class.getSimpleName();

    /**
     * Updated from the now field of server responses and read to decide when cached artifacts have
     * expired.
     */
    private final ClockOffset clock;
    private final StorageProvider cacheStore;
    private final ApiUrls urlBuilder;
    private final RequestSender requestExecutor;
    private final UserSession userSource;
    private final Subject<Void> changeNotifier;
    /**
     * In-flight queries keyed by mobile id and lock id; an entry lives from sending the request
     * until its promise settles.
     */
    private final Map<String, Promise<QueryCryptArtifactsResult>> pendingQueries = new HashMap<>();

    public DefaultCryptArtifactsRepository(
        ClockOffset clock,
        StorageProvider cacheStore,
        ApiUrls urlBuilder,
        RequestSender requestExecutor,
        Observable<User> currentUserObservable,
        UserSession userSource)
    {
        this.clock = clock;
        this.cacheStore = cacheStore;
        this.urlBuilder = urlBuilder;
        this.requestExecutor = requestExecutor;
        this.userSource = userSource;
        this.changeNotifier = new Subject<>();


        // Each emitted user triggers clearing of the cached artifacts and grants under that user's
        // ids.
        currentUserObservable.addObserver(ob -> {
            onUserChanged(ob);
        });
    }

    private Promise<CryptArtifacts> fetchCryptArtifacts(String url, CancellationToken cancellationToken)
    {
        return this.requestExecutor.sendRequest(
            url, RestRequest.HttpMethod.GET, null, CryptArtifacts.class, cancellationToken);
    }

    /**
     * Turns one cached artifacts entry into CachedKeyInformation. An entry without a grant id is
     * first re-fetched by its key id and merged into the cache, which may supply the grant id; the
     * resulting artifacts then go through refreshArtifacts to attach the grant. The raw Promise
     * yields CachedKeyInformation.
     */
    private Promise resolveArtifacts(
        String mobileId, CancellationToken cancellationToken, String userId, boolean forceRefresh, CryptArtifacts cryptArtifacts)
    {
        Promise<CryptArtifacts> hydratedCryptArtifactsPromise = Async.completedWith(cryptArtifacts);
        if (cryptArtifacts.getGrantId() == null)
        {
            final String url = this.urlBuilder.keyUrl(mobileId, cryptArtifacts.getId());
            hydratedCryptArtifactsPromise = Async.invokeDirect(() -> fetchCryptArtifacts(url, cancellationToken))
                .then((fetchedCryptArtifacts) -> {
                    // The merge may replace the cached entry; if the fetched id differs from the
                    // cached one, the old entry is removed.
                    return mergeArtifactsResult(mobileId, userId, cryptArtifacts, fetchedCryptArtifacts);
                });
        }
        return hydratedCryptArtifactsPromise.thenCompose(hydratedCryptArtifacts -> {
            return refreshArtifacts(userId, forceRefresh, cancellationToken, hydratedCryptArtifacts);
        });
    }

    private Promise<Grant> fetchGrantFor(String userId, CryptArtifacts cryptArtifacts, boolean forceRefresh, CancellationToken cancellationToken)
    {
        return this.fetchGrant(userId, cryptArtifacts.getGrantId(), forceRefresh, cancellationToken);
    }

    /**
     * Uses handle rather than then, so a failed grant fetch still produces CachedKeyInformation
     * with a null grant instead of failing the whole list built in listCachedKeyInformation.
     */
    private Promise refreshArtifacts(String userId, boolean forceRefresh, CancellationToken cancellationToken, CryptArtifacts hydrated)
    {
        return Async.invokeDirect(() -> {
            return fetchGrantFor(userId, hydrated, forceRefresh, cancellationToken);
        }).handle((grantResult) -> {
            return buildCachedKeyInformation(hydrated, grantResult);
        });
    }

    /**
     * Writes or removes the grant, then notifies only on a real change: a new grant that differs
     * from the previous one by equals, or the removal of an existing one. Re-fetching an identical
     * grant, or null over null, stays silent.
     */
    private Grant storeGrant(Store grantStore, String userId, String grantId, Grant grantPrevious, Grant grantCurrent)
    {
        if (grantCurrent == null) {
            grantStore.remove(userId, grantId);
        } else {
            grantStore.put(userId, grantId, grantCurrent);
        }
        if (((grantCurrent != null) && (!grantCurrent.equals(grantPrevious))) || ((grantCurrent == null) && (grantPrevious != null))) {
            changeNotifier.publish(null);
        }
        return grantCurrent;
    }

    /**
     * Reconciles the previously cached entry with a server response. A null response, no previous
     * entry, a null new id or a differing id counts as a replacement, so the old entry is removed
     * under its lock id. With the same id, a null key, null mobile artifacts or null server items
     * in the response are filled from the old entry. A grant id that changed or vanished is
     * removed from the grant store, the new entry is stored when it has a lock id, and its grant
     * is then fetched.
     */
    private QueryCryptArtifactsResult mergeArtifacts(
            String mobileId, String userId, CryptArtifacts cryptArtifactsPrevious, CryptArtifacts cryptArtifacts)
    {
        Store<CryptArtifacts> arStore = cacheStore.keyStore();

        boolean hasChanges = false;

        // Any response carrying a server timestamp also resyncs the shared clock.
        if ((cryptArtifacts != null) && (cryptArtifacts.getNow() != null)) {
            this.clock.setServerTime(cryptArtifacts.getNow());
        }

        if ((cryptArtifacts == null)
                || (cryptArtifactsPrevious == null)
            || (cryptArtifacts.getId() == null)
            || (!cryptArtifacts.getId().equals(cryptArtifactsPrevious.getId())))
        {
            /* Empty or refreshed crypt artifacts. */
            if ((cryptArtifactsPrevious != null) && (cryptArtifactsPrevious.getLockId() != null))
            {
                arStore.remove(mobileId, cryptArtifactsPrevious.getLockId());
                hasChanges = true;
            }
        }
        else
        {
            /* Id remains the same.
            Carry on old cached stuff. */
            if (cryptArtifacts.getKey() == null) {
                cryptArtifacts.setKey(cryptArtifactsPrevious.getKey());
            }
            if (cryptArtifacts.getMobileArtifacts() == null) {
                cryptArtifacts.setMobileArtifacts(cryptArtifactsPrevious.getMobileArtifacts());
            }

            if (cryptArtifacts.getServerItems() == null) {
                cryptArtifacts.setServerItems(cryptArtifactsPrevious.getServerItems());
            }
        }

        if (cryptArtifactsPrevious != null)
        {
            if ((userId != null) &&
                (cryptArtifactsPrevious.getGrantId() != null) &&
                ((cryptArtifacts == null) || (!cryptArtifactsPrevious.getGrantId().equals(cryptArtifacts.getGrantId()))))
            {
                removeGrant(userId, cryptArtifactsPrevious.getGrantId());
            }
        }

        /* Store the crypt artefacts. */
        if (cryptArtifacts != null)
        {
            if (cryptArtifacts.getLockId() != null) {
                arStore.put(mobileId, cryptArtifacts.getLockId(), cryptArtifacts);
                hasChanges = true;
            }

            Log2.debug(TAG, "Querying new crypt artifacts: completed, starting querying grants.");

            if ((userId != null) && (cryptArtifacts.getGrantId() != null))
            {
                final String fUserId = userId;
                final String fGrantId = cryptArtifacts.getGrantId();
                // Not chained into the returned result and not cancellable: the merge completes
                // without waiting for the grant, and a failure is only logged.
                fetchGrant(fUserId, fGrantId, true, NoCancellation.token)
                    .addCallback(new ResultListener<Grant>()
                    {
                        @Override
                        public void onResult(Result<? extends Grant> r)
                        {
                            try
                            {
                                r.get();
                                Log2.debug(TAG, "Querying key grant: completed.");
                            }
                            catch (Exception e)
                            {
                                Log2.warn(TAG, "Querying key grant: failed.", e);
                            }
                        }
                    });
            }
        }

        // One notification covers both the removal and the store; grant changes notify separately
        // in storeGrant.
        if (hasChanges)
        {
            changeNotifier.publish(null);
        }

        // The flag is false here and true for cache hits in queryCryptArtifacts.
        return new QueryCryptArtifactsResult(cryptArtifacts, false);
    }

    /**
     * Any grant failure is logged and the key information is built with a null grant.
     */
    private static CachedKeyInformation buildCachedKeyInformation(CryptArtifacts cryptArtifacts, Result<? extends Grant> grantResult) {
        Grant grant;
        try {
            grant = grantResult.get();
        } catch (Exception e)
        {
            Log2.error(TAG,"fetching grant information failed", e);
            grant = null;
        }

        return new CachedKeyInformation(cryptArtifacts, grant);
    }

    /**
     * Clears by the incoming user's mobile id and user id, and notifies even when nothing was
     * cached.
     */
    private void onUserChanged(User user)
    {
        cacheStore.keyStore().clear(user.getMobileId());
        cacheStore.keyGrantStore().clear(user.getId());
        changeNotifier.publish(null);
    }

    /**
     * Refreshes when no time is given; when nothing is cached or validBefore is missing or empty;
     * when there is no cached revocation list and the caller's serial is null or lower than the
     * cached one; when validBefore cannot be parsed; or when now is at or after validBefore.
     * Example: validBefore 12:00 with now 12:00 refreshes, with now 11:59 it does not.
     */
    private boolean needsRefresh(CryptArtifacts cryptArtifacts, Long rclSerialNumber, Date now)
    {
        if (now == null) {
            return true;
        }
        if ((cryptArtifacts == null)
          || (cryptArtifacts.getValidBefore() == null)
          || ("".equals(cryptArtifacts.getValidBefore()))) {
            return true;
        }
        // With no cached revocation list, a caller serial of 3 against a cached serial of 5 forces
        // a refresh; 5 or 7 falls through to the date check.
        if ((cryptArtifacts.getRevocationList() == null) && ((rclSerialNumber == null) || (rclSerialNumber < cryptArtifacts.getRclSerialNumber()))) {
            return true;
        }
        try {
            Date validBefore = DateConverter.parseDate(cryptArtifacts.getValidBefore());

            return !now.before(validBefore);
        } catch (Exception e) {
            Log2.error(TAG,"Couldn't parse old crypt artifacts date.", e);
        }

        return true;
    }

    /**
     * Unwraps the merged artifacts for the promise chain in resolveArtifacts.
     */
    private CryptArtifacts mergeArtifactsResult(
        String mobileId, String userId, CryptArtifacts cryptArtifacts, CryptArtifacts cryptArtifacts2)
    {
        QueryCryptArtifactsResult qcar = mergeArtifacts(mobileId, userId, cryptArtifacts, cryptArtifacts2);
        return (qcar == null) ? null : qcar.getCryptArtifacts();
    }

    @Override
    public List<PushPackage> listPushPackages(String mobileId)
    {
        Store<PushPackage.List> arStore = cacheStore.pushPackageStore();
        return arStore.get("", mobileId);
    }

    /**
     * Query crypt artifacts from the storage or from the server.
     */
    @Override
    public Promise<QueryCryptArtifactsResult> queryCryptArtifacts(
        String userId,
        String mobileId,
        String lockId,
        Long rclSerialNumber,
        Date serverTime,
        CancellationToken cancellationToken)
    {
        Log2.debug(TAG, "Querying new crypt artifacts: begin");

        // Joins mobile id and lock id with a separator, so the same pair always maps to one
        // pending query.
        final String queryKey = mobileId + ";##;" + lockId;
        boolean reuseExistingQuery = false;

        Promise<QueryCryptArtifactsResult> resultPromise = null;

        // A pending query for the same pair is returned as is; the cancellation token, user id,
        // serial and time passed to this call are not used for it.
        if (this.pendingQueries.containsKey(queryKey))
        {
            resultPromise = this.pendingQueries.get(queryKey);
            reuseExistingQuery = true;
        }

        if (!reuseExistingQuery)
        {
            CryptArtifacts currentCryptArtifacts = getValidCryptArtifacts(
                userId, mobileId, lockId);

            // The cached entry has already passed the expiry check in getValidCryptArtifacts;
            // needsRefresh adds the revocation-list and supplied-time rules.
            boolean needsRefresh = needsRefresh(
                currentCryptArtifacts, rclSerialNumber, serverTime);

            if (!needsRefresh)
            {
                resultPromise = Async.completedWith(
                    currentCryptArtifacts != null ?
                        new QueryCryptArtifactsResult(currentCryptArtifacts, true) : null);
            }
            else
            {
                KeyRequest.ReplacementInfo replacementInfo = null;
                if (currentCryptArtifacts != null)
                {
                    // An existing entry's id is sent along as replacement info, and the same entry
                    // is the previous value mergeArtifacts reconciles against.
                    replacementInfo = new KeyRequest.ReplacementInfo(currentCryptArtifacts.getId());
                }
                String url = this.urlBuilder.keysRequestUrl(mobileId, 0b111111);
                KeyRequest body = new KeyRequest(lockId, rclSerialNumber, replacementInfo);

                resultPromise = this.requestExecutor
                    .sendRequest(url, RestRequest.HttpMethod.POST, body, CryptArtifacts.class, cancellationToken)
                    .then(newCryptArtifacts -> {
                        return mergeArtifacts(mobileId, userId, currentCryptArtifacts, newCryptArtifacts);
                    });

                // The mapped promise is registered before finallyDo is attached, so later callers
                // share it. finallyDo removes the entry once the request settles, on success or
                // failure, letting the next query start a new request.
                this.pendingQueries.put(queryKey, resultPromise);
                resultPromise = resultPromise.finallyDo(new ThrowingRunnable<RuntimeException>()
                {
                    @Override
                    public void invoke()
                    {
                        pendingQueries.remove(queryKey);
                    }
                });
            }
        }

        return resultPromise;
    }

    /**
     * Fetches the revocation list for the cached serial and writes it into the cached entry.
     * Without a cached entry it resolves to null and sends nothing. The entry is re-read after the
     * response because it may have expired or been removed meanwhile; if it is gone the promise
     * fails with IllegalStateException.
     */
    @Override
    public Promise<Void> updateRevocationList(
        String userId, String mobileId, String lockId, CancellationToken cancellationToken)
    {
        CryptArtifacts artifacts = getValidCryptArtifacts(userId, mobileId, lockId);
        if (artifacts == null) {
            return Async.completedWith(null);
        }
        long oldRevocationListSerialNo = artifacts.getRclSerialNumber();
        String url = this.urlBuilder.rclUrl(mobileId, lockId, oldRevocationListSerialNo);
        return this.requestExecutor.sendRequest(
            url, RestRequest.HttpMethod.GET, null, RevocationListDto.class, cancellationToken)
            .then(rclDto -> {
                CryptArtifacts artifacts2 = getValidCryptArtifacts(userId, mobileId, lockId);
                if (artifacts2 == null) {
                    throw new IllegalStateException();
                }
                if ((rclDto != null) && (rclDto.getRcl() != null)) {
                    // A lower serial than the cached one is ignored: cached 9 with received 7
                    // keeps 9. An equal or higher serial overwrites the list and notifies.
                    if (artifacts2.getRclSerialNumber() > rclDto.getRclSerialNo()) {
                        return null;
                    }
                    artifacts2.setRclSerialNumber(rclDto.getRclSerialNo());
                    artifacts2.setRevocationList(rclDto.getRcl());

                    Store<CryptArtifacts> arStore = cacheStore.keyStore();
                    arStore.put(mobileId, lockId, artifacts2);
                    changeNotifier.publish(null);
                }
                return null;
            });
    }

    @Override
    public Promise<Void> updatePushPackages(
        String mobileId, String userId, CancellationToken cancellationToken)
    {
        // The Gson TypeToken keeps the generic ArrayList<PushPackage> type, so the response is
        // deserialized into PushPackage elements.
        Type pushPackageList = (new TypeToken<ArrayList<PushPackage>>(){}).getType();
        String url = this.urlBuilder.pushPackagesUrl(mobileId, userId);
        return this.requestExecutor.sendRequest(
            url, RestRequest.HttpMethod.GET, null, pushPackageList, cancellationToken)
        .then(pushPackages -> {
            Store<PushPackage.List> pushPackageStore = cacheStore.pushPackageStore();
            pushPackageStore.put("", userId, new PushPackage.List((ArrayList)pushPackages));
            return null;
        });
    }

    /**
     * Returns the cached grant unless forceRefresh is set or nothing is cached, in which case it
     * fetches the grant and stores it via storeGrant. A null grant id resolves to null without a
     * request, and a failing cache read becomes a failed promise instead of a thrown exception.
     */
    @Override
    public Promise<Grant> fetchGrant(
        String userId, String grantId, boolean forceRefresh, CancellationToken cancellationToken)
    {
        Store grantStore = cacheStore.keyGrantStore();

        if (grantId == null) {
            return Async.completedWith(null);
        }
        Grant grantCurrent;
        try
        {
            grantCurrent = (Grant)grantStore.get(userId, grantId);
        }
        catch (Exception e)
        {
            return Async.failed(e);
        }

        if ((forceRefresh) || (grantCurrent == null))
        {
            // The value from before the fetch is kept so storeGrant can tell whether the grant
            // changed.
            final Grant grantPrevious = grantCurrent;
            DefaultCryptArtifactsRepository self = this;
            String url = this.urlBuilder.userGrantsUrl(userId, grantId);
            return requestExecutor.sendRequest(url, RestRequest.HttpMethod.GET, null, Grant.class, cancellationToken)

                .then(grant -> {
                    return self.storeGrant(grantStore, userId, grantId, grantPrevious, grant);
                });
        }
        else
        {
            return Async.completedWith(grantCurrent);
        }
    }

    /**
     * Resolves every cached artifacts entry under the user's mobile id into CachedKeyInformation
     * with mapAll, first dropping null entries returned by the store.
     */
    @Override
    public Promise<List<CachedKeyInformation>> listCachedKeyInformation(
        User user, boolean forceRefresh, CancellationToken cancellationToken)
    {
        Store<CryptArtifacts> arStore = cacheStore.keyStore();

        String userId = user.getId();
        String mobileId = user.getMobileId();
        List<CryptArtifacts> cryptArtifactsList = arStore.getAll2(mobileId);

        List<CryptArtifacts> filteredCryptArtifactsList = new ArrayList<>();
        for (CryptArtifacts cryptArtifacts : cryptArtifactsList)
        {
            /* Ignore null values. */
            if (cryptArtifacts != null) {
                filteredCryptArtifactsList.add(cryptArtifacts);
            }
        }

        return Async.mapAll(filteredCryptArtifactsList, (cryptArtifacts) -> {
            return resolveArtifacts(mobileId, cancellationToken, userId, forceRefresh, cryptArtifacts);
        });
    }

    @Override
    public CryptArtifacts getCryptArtifacts(String userId, String lockId)
    {
        return getValidCryptArtifacts(userId, "", lockId);
    }

    /**
     * Entries whose validBefore lies before the server-adjusted current time are deleted through
     * removeCryptArtifacts, together with their grant, and null is returned, so expired entries
     * are purged on read. Entries without validBefore are kept. Unlike needsRefresh, the exact
     * validBefore instant still counts as valid here.
     */
    @Override
    public CryptArtifacts getValidCryptArtifacts(String userId, String mobileId, String lockId)
    {
        Store<CryptArtifacts> store = cacheStore.keyStore();

        CryptArtifacts ca = store.get(mobileId, lockId);
        if (ca == null) {
            return null;
        }

        if ((ca.getValidBefore() != null)) {
            Date currentTime = this.clock.getServerTime().getBestTime();
            Date validBefore = DateConverter.parseDate(ca.getValidBefore());
            if (currentTime.after(validBefore))
            {
                removeCryptArtifacts(userId, mobileId, lockId, ca.getId());
                return null;
            }
        }

        return ca;
    }

    @Override
    public CryptArtifacts getCryptArtifactsForUser(User user, String lockId)
    {
        return getValidCryptArtifacts(user.getId(), user.getMobileId(), lockId);
    }

    /**
     * Encodes the raw id as Base64 without line breaks to match the stored string form. It then
     * scans every user's cached grants and returns the lock type of the first grant whose bound
     * lock has that id. Returns null for a null id or when nothing matches.
     */
    @Override
    public LockType findLockTypeByPhysicalId(byte[] physicalLockIdBytes)
    {
        if (physicalLockIdBytes == null)
        {
            return null;
        }

        List<User> users = this.userSource.getUsers();
        Store<Grant> grantStore = this.cacheStore.keyGrantStore();

        String physicalLockId = Base64.encodeToString(physicalLockIdBytes, Base64.NO_WRAP);

        for (User user : users)
        {
            if (user == null) {
                continue;
            }

            for (Grant grant : grantStore.getAll2(user.getId()))
            {
                if (grant == null) {
                    continue;
                }

                Lock lock = grant.getBoundLock();
                if ((lock == null) || (!physicalLockId.equals(lock.getPhysicalLockId())))
                {
                    continue;
                }
                return lock.getLockType();
            }
        }
        return null;
    }

    @Override
    public Observable<Void> observeUpdates() {
        return this.changeNotifier.asObservable();
    }

    /**
     * With an artifacts id, removes only when the cached entry has that id, also dropping its
     * grant if a user id is given, and returns false otherwise. A null artifacts id removes
     * whatever is cached for the lock and leaves grants untouched. Every removal notifies
     * observers.
     */
    @Override
    public boolean removeCryptArtifacts(String userId, String mobileId, String lockId, String artifactsId)
    {
        Store<CryptArtifacts> store = cacheStore.keyStore();
        if (artifactsId != null)
        {
            CryptArtifacts ca = (CryptArtifacts)store.get(mobileId, lockId);
            if ((ca == null) || (!artifactsId.equals(ca.getId()))) {
                return false;
            }

            if ((userId != null) && (ca.getGrantId() != null)) {
                removeGrant(userId, ca.getGrantId());
            }
        }
        store.remove(mobileId, lockId);
        changeNotifier.publish(null);
        return true;
    }

    private void removeGrant(String userId, String grantId)
    {
        Store grantStore = cacheStore.keyGrantStore();
        grantStore.remove(userId, grantId);
    }

    /**
     * Removes all push packages stored under the given id.
     *
     * @param userId The id the push packages are stored under.
     */
    @Override
    public void removePushPackages(String userId)
    {
        Store pushPackageStore = cacheStore.pushPackageStore();
        pushPackageStore.remove("", userId);

        // Notifies even when nothing was stored under the id.
        this.changeNotifier.publish(null);
    }
}
