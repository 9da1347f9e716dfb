package net.dalsalix.crypto;

import java.security.SecureRandom;

public class RandomSource {
    private static final RandomSource INSTANCE = new RandomSource();

    private final SecureRandom random = new SecureRandom();

    public static RandomSource getInstance() {
        return INSTANCE;
    }

    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
