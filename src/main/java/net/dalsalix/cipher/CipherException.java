package net.dalsalix.cipher;

/**
 * A failure of the underlying cipher (bad key, IV, padding or data length).
 */
public class CipherException extends Exception {
    public CipherException(Throwable cause) {
        super(cause);
    }
}
