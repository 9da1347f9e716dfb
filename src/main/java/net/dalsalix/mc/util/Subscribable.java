/*
 * Registers a handler that takes an item and returns a promised Boolean; the Subscription it
 * returns unregisters the handler.
 */
package net.dalsalix.mc.util;

import net.dalsalix.mc.async.Promise;

public interface Subscribable<T> {
    Subscription subscribe(Function<T, Promise<Boolean>, ? extends RuntimeException> handler);
}
