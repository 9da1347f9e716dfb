package net.dalsalix.mc.util;

/**
 * invoke declares no throws, so implementations can throw only unchecked exceptions.
 */
public interface BiFunction<T1, T2, TRes, TException extends Exception> {
    TRes invoke(T1 arg1, T2 arg2);
}
