package net.dalsalix.cipher;

/**
 * One encryption or decryption pass over a byte range.
 */
public interface CipherTransform {
    byte[] transform(byte[] data, int offset, int length) throws CipherException;
}
