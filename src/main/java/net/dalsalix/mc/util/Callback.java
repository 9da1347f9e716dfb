package net.dalsalix.mc.util;

/**
 * invoke may throw TException.
 */
public interface Callback<TArg1, TException extends Exception> {
    void invoke(TArg1 arg1) throws TException;
}
