package net.dalsalix.crypto;

public enum BlockCipherType {
    Aes("AES");

    final String jceName;

    BlockCipherType(String jceName) {
        this.jceName = jceName;
    }
}
