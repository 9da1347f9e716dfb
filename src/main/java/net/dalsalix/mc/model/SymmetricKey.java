package net.dalsalix.mc.model;

/**
 * A lock key from the crypt artifacts: its wire reference, the key bytes and its algorithms.
 * Filled by gson.
 */
public class SymmetricKey {
    private byte[] keyRef;
    private byte[] key;
    private SymmetricCipherAlgorithm cipherAlgorithm;
    private HashAlgorithm hashAlgorithm;

    public byte[] getKeyRef() {
        return keyRef;
    }

    public byte[] getKey() {
        return key;
    }

    public SymmetricCipherAlgorithm getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }
}
