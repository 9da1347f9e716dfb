package net.dalsalix.mc.util;

/**
 * invoke may throw TException.
 */
public interface BiFunction<T1, T2, TRes, TException extends Exception> {
    TRes invoke(T1 arg1, T2 arg2) throws TException;
}
