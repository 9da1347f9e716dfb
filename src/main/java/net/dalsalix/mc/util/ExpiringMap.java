/*
 * A map whose entries are removed once they go unaccessed for longer than expiryMillis, with every
 * change in content published to observers as a snapshot. lastAccess keeps a timestamp for each
 * key. A repeating timer on the default scheduler starts when the first entry arrives and runs
 * evictExpired each period. scheduledToken identifies the current timer, and clearing it when the
 * map empties makes the pending run return without rescheduling.
 */
package net.dalsalix.mc.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.async.Schedulers;

public class ExpiringMap<K, V> {
    private final static String TAG = "j";
    private final Map<K, V> values;
    private final Map<K, Long> lastAccess;
    private final Subject<Map<K, V>> subject;
    private final long expiryMillis;
    /**
     * Identity of the active timer; null when none is scheduled.
     */
    private Object scheduledToken;

    @SuppressWarnings("WeakerAccess")
    public ExpiringMap(long expiryMillis) {
        this.expiryMillis = expiryMillis;
        this.values = new HashMap<>();
        this.lastAccess = new HashMap<>();
        this.subject = new Subject<>();
    }

    /**
     * Returns at once if a timer already exists. The runnable captures the token it was created
     * with and reschedules itself each period only while that token is still current. A false
     * result from scheduleDelayed throws RejectedExecutionException.
     */
    private void scheduleExpiry() {
        if (scheduledToken != null) {
            return;
        }

        Scheduler scheduler = Schedulers.defaultScheduler();
        this.scheduledToken = new Object();
        Object token = this.scheduledToken;

        boolean success = scheduler.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != scheduledToken) {
                    return;
                }

                evictExpired();

                scheduler.scheduleDelayed(this, expiryMillis);
            }
        }, expiryMillis);

        if (!success) {
            throw new RejectedExecutionException();
        }
    }

    private void cancelExpiry() {
        if (this.scheduledToken == null) {
            return;
        }

        this.scheduledToken = null;
    }

    /**
     * Iterates over a copy of the entry set because remove changes lastAccess during the loop.
     * Example with expiryMillis 1000: an entry last accessed at 5000 is kept at a check at 6000
     * (6000 >= 6000) and removed at 6001.
     */
    private void evictExpired() {
        long now = System.currentTimeMillis();
        for (Map.Entry<K, Long> entry : new HashSet<>(this.lastAccess.entrySet())) {
            // Keys that expire has given a null timestamp are skipped here.
            if (entry.getValue() == null) {
                continue;
            }

            if ((entry.getValue() + expiryMillis) >= now) {
                continue;
            }

            remove(entry.getKey());
        }
    }

    public Map<K, V> snapshot() {
        return new HashMap<>(values);
    }

    public void expire(K key) {
        if (!values.containsKey(key)) {
            return;
        }

        // Only a key already present gets the null timestamp; its value stays readable through
        // get.
        lastAccess.put(key, null);
    }

    /**
     * Publishes only when the value is new or not equal to the old one by equals; putting an equal
     * value again publishes nothing but still refreshes the timestamp.
     */
    public void put(K key, V value) {
        boolean wasEmpty = values.isEmpty();
        boolean exists = values.containsKey(key);
        V oldValue = values.get(key);

        values.put(key, value);

        // A new key gets the current time; an existing key gets a fresh time unless expire has set
        // its timestamp to null.
        if (!exists || lastAccess.get(key) != null) {
            lastAccess.put(key, System.currentTimeMillis());
        }

        if (oldValue == null || !oldValue.equals(value)) {
            this.subject.publish(snapshot());
        }

        // The timer starts only on the change from empty to nonempty, so one timer runs at a time.
        if (wasEmpty) {
            scheduleExpiry();
        }
    }

    public Observable<Map<K, V>> observe() {
        return this.subject.asObservable();
    }

    /**
     * Refreshes the timestamp of any tracked key, including one that expire set to null; unknown
     * keys are ignored.
     */
    public void touch(K key) {
        if (!lastAccess.containsKey(key)) {
            return;
        }

        lastAccess.put(key, System.currentTimeMillis());
    }

    public V get(K key) {
        return values.get(key);
    }

    public void remove(K key) {
        if (values.containsKey(key)) {
            values.remove(key);
            lastAccess.remove(key);

            this.subject.publish(snapshot());
        }

        // Checked even when the key was absent, so calling remove on an empty map also clears
        // scheduledToken.
        if (values.isEmpty()) {
            cancelExpiry();
        }
    }
}
