package net.dalsalix.mc.util;

/**
 * invoke declares no throws, so TException cannot make checked exceptions throwable.
 */
public interface Callback<TArg1, TException extends Exception> {
    void invoke(TArg1 arg1);
}
