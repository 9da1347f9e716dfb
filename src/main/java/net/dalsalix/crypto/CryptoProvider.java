package net.dalsalix.crypto;

import net.dalsalix.cipher.CipherEngine;

/**
 * Makes block ciphers on the platform's JCE provider.
 */
public class CryptoProvider {
    private static final CryptoProvider INSTANCE = new CryptoProvider();

    public static CryptoProvider getInstance() {
        return INSTANCE;
    }

    public CipherEngine createCipher(BlockCipherType type, CipherMode mode, PaddingMode padding) {
        return new CipherEngine(type.jceName, type.jceName + "/" + mode.name() + "/" + padding.jceName);
    }
}
