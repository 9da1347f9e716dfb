package net.dalsalix.mc.util;

/**
 * invoke declares no throws, so TException cannot make checked exceptions throwable.
 */
public interface Supplier<TRes, TException extends Exception> {
    TRes invoke();
}
