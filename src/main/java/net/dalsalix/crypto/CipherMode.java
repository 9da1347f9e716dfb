package net.dalsalix.crypto;

public enum CipherMode {
    CBC,
    ECB
}
