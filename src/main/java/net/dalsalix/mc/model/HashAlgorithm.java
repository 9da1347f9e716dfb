package net.dalsalix.mc.model;

/**
 * Signature algorithm of a symmetric key; the constant names are the JSON values.
 */
public enum HashAlgorithm {
    Cmac8,
    Cmac2_8
}
