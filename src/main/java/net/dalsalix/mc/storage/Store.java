/*
 * Defines a typed key-value store split into named domains, with per-key get, put and remove,
 * per-domain listing and clearing, and a hook for data-version migration.
 */
package net.dalsalix.mc.storage;

import java.util.List;
import java.util.Set;

public interface Store<T> {

    T get(String domain, String key);

    void migrate(int oldVersion);

    void clear(String domain);

    void put(String domain, String key, T value);

    List<T> getAll2(String domain);

    void remove(String domain, String key);

    Set<String> keys(String domain);
}
