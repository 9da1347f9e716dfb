package net.dalsalix.mc.util;

/**
 * invoke may throw TException.
 */
public interface Supplier<TRes, TException extends Exception> {
    TRes invoke() throws TException;
}
