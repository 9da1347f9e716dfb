package net.dalsalix.mc.model;

/**
 * Cipher of a symmetric key; the constant names are the JSON values.
 */
public enum SymmetricCipherAlgorithm {
    Aes
}
