package net.dalsalix.mc.util;

/**
 * invoke may throw TException.
 */
public interface Function<T1, TRes, TException extends Exception> {
    TRes invoke(T1 arg1) throws TException;
}
