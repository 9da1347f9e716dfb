package net.dalsalix.mc.util;

/**
 * Simple interface for objects that can be observed.
 */
public interface Observable<T>
{
    /**
     * Adds an observer object.
     *
     * @param o The object to be added as a observer.
     * @throws IllegalArgumentException When o is null.
     */
    Subscription addObserver(Callback<T, ? extends RuntimeException> o);
}
