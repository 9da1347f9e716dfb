package net.dalsalix.mc.util;

/**
 * accept may throw TException.
 */
public interface BiCallback<TArg1, TArg2, TException extends Exception> {
    void accept(TArg1 arg1, TArg2 arg2) throws TException;
}
