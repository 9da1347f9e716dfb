package net.dalsalix.mc.util;

/**
 * invoke may throw TException.
 */
public interface ThrowingRunnable<TException extends Exception> {
    void invoke() throws TException;
}
