package net.dalsalix.mc.util;

/**
 * invoke declares no throws clause, so implementations can throw only unchecked exceptions
 * whatever TException is.
 */
public interface ThrowingRunnable<TException extends Exception> {
    void invoke();
}
