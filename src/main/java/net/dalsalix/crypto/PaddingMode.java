package net.dalsalix.crypto;

public enum PaddingMode {
    Pkcs5("PKCS5Padding"),
    None("NoPadding");

    final String jceName;

    PaddingMode(String jceName) {
        this.jceName = jceName;
    }
}
