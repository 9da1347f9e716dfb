package net.dalsalix.mc.util;

/**
 * accept declares no throws, so implementations can throw only unchecked exceptions.
 */
public interface BiCallback<TArg1, TArg2, TException extends Exception> {
    void accept(TArg1 arg1, TArg2 arg2);
}
