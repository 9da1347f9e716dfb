package net.dalsalix.mc.util;

import java.io.Closeable;

/**
 * Represents the subscription to a event. Calling the close method removes the observer that was
 * added to the event.
 */
public interface Subscription extends Closeable
{
    /**
     * close declares no IOException, so callers need no catch.
     */
    @Override
    void close();
}
