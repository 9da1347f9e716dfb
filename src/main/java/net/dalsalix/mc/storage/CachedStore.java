/*
 * Wraps another Store with an LRU cache of values keyed by domain and key. Reads check the cache
 * first and fill it from the delegate on a miss. Writes go to the delegate and then to the cache,
 * a removal drops one cache entry, and clear or migrate evict the whole cache. Listing calls pass
 * straight through.
 */
package net.dalsalix.mc.storage;

import android.net.Uri;
import android.util.LruCache;

import java.util.List;
import java.util.Set;

import net.dalsalix.mc.util.Holder;

/**
 * This class is not thread-safe!
 */
public class CachedStore<T>
implements Store<T> {

    private final Store<T> delegate;
    /**
     * Values are boxed in Holder so a null result can be cached: LruCache rejects null values, and
     * a null Holder from get means a miss.
     */
    private final LruCache<String, Holder<T>> cache;

    public CachedStore(Store<T> delegate, int maxSize) {
        this.delegate = delegate;
        // maxSize counts entries, since sizeOf is not overridden; the least recently used entry is
        // evicted first.
        cache = new LruCache<>(maxSize);
    }


    private String cacheKey(String domain, String key) {
        // Encoding the domain removes any ';' from it, so the first ';' always ends the domain and
        // distinct pairs give distinct cache keys.
        return Uri.encode(domain) + ";" + key;
    }

    @Override
    public T get(String domain, String key) {
        String cacheKey = cacheKey(domain, key);
        Holder<T> cached = cache.get(cacheKey);
        if (cached != null) {
            return cached.value;
        }

        T result = delegate.get(domain, key);
        T clone = result;
        cache.put(cacheKey, new Holder<T>(clone));
        return result;
    }

    @Override
    public void migrate(int oldVersion) {
        cache.evictAll();
        delegate.migrate(oldVersion);
    }

    @Override
    public void clear(String domain) {
        // Evicts every domain, not just the cleared one, because cache keys are not grouped by
        // domain.
        cache.evictAll();
        delegate.clear(domain);
    }

    @Override
    public void put(String domain, String key, T value) {
        String cacheKey = cacheKey(domain, key);

        // The delegate write comes first, so if it throws, the cache keeps its previous value.
        delegate.put(domain, key, value);

        T clone = value;
        cache.put(cacheKey, new Holder<T>(clone));
    }

    @Override
    public List<T> getAll2(String domain) {
        return delegate.getAll2(domain);
    }

    @Override
    public void remove(String domain, String key) {
        String cacheKey = cacheKey(domain, key);
        cache.remove(cacheKey);

        delegate.remove(domain, key);
    }

    @Override
    public Set<String> keys(String domain) {
        return delegate.keys(domain);
    }
}
