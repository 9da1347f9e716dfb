package net.dalsalix.mc.util;

/**
 * invoke declares no throws, so implementations can throw only unchecked exceptions.
 */
public interface Function<T1, TRes, TException extends Exception> {
    TRes invoke(T1 arg1);
}
